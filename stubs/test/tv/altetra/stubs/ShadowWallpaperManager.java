package tv.altetra.stubs;

import android.app.WallpaperManager;
import android.graphics.Bitmap;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for Robolectric's own WallpaperManager shadow, which cannot load with SDK 35 (some of
 * its members name android.app.wallpaper.WallpaperDescription, an SDK 36 class): the home screen
 * keeps the wallpaper the app sets.
 */
@Implements(WallpaperManager.class)
public class ShadowWallpaperManager {
    /**
     * Static: stays across tests unless reset.
     */
    public static Bitmap wallpaper;

    @Implementation
    protected void setBitmap(Bitmap bitmap) {
        wallpaper = bitmap;
    }
}
