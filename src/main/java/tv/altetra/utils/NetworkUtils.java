/*
 * Reports whether the device has an active network that is connected. isConnected is asked only
 * when an active network exists; with none, the result is false.
 */
package tv.altetra.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class NetworkUtils {
    public final static boolean hasDataConnection(Context context) {
        ConnectivityManager connectivityManager = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = connectivityManager.getActiveNetworkInfo();
        return (activeNetwork == null) ? false : activeNetwork.isConnected();
    }
}
