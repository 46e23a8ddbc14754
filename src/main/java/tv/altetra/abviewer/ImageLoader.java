/*
 * Loads thumbnails off the UI thread. DisplayImage shows a cached bitmap at once, or shows a
 * placeholder and pushes a request onto a stack. One worker thread, started on the first request,
 * pops the newest request first. It reads the bytes through DownloadImageData, downloading and
 * saving them when absent, and decodes a downsampled bitmap. The result is cached by URL and
 * posted to the UI only if the view still maps to that URL.
 */
package tv.altetra.abviewer;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.widget.ImageView;

import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import java.util.WeakHashMap;

import tv.altetra.rinch.R;

public class ImageLoader {

	private Context context;
	/**
	 * Latest URL per view; weak keys let discarded views be collected, and the map is synchronized
	 * because the worker reads it.
	 */
	private Map<ImageView, String> map = Collections
			.synchronizedMap(new WeakHashMap<ImageView, String>());
	/**
	 * Bitmaps are held softly by URL, so the memory can be reclaimed and the entry then reads as a
	 * miss.
	 */
	private HashMap<String, SoftReference<Bitmap>> cache = new HashMap<String, SoftReference<Bitmap>>();
	private PhotosQueue photosQueue = new PhotosQueue();
	private PhotosLoader photoLoaderThread;
	private String imageUrl;
	private String imageName;
	private DownloadImageData downloadImageData;

	public ImageLoader(Context context) {
		this.context = context;
		photoLoaderThread = new PhotosLoader();
		photoLoaderThread.setPriority(Thread.NORM_PRIORITY);
		downloadImageData = new DownloadImageData(context);
	}

	public void DisplayImage(ImageView imageView, String name, String url) {
		this.imageUrl = url;
		// This overwrites any earlier URL for a recycled view, which makes older pending results
		// skip display.
		map.put(imageView, url);
		Bitmap bitmap = get(url);
		if (bitmap != null) {
			imageView.setImageBitmap(bitmap);
		} else {
			loadphoto(url, name, imageView);
			imageView.setImageResource(R.drawable.loadingbitmap);
		}
	}

	public Bitmap get(String id) {
		Bitmap bitmap = null;
		if (!cache.containsKey(id))
			return null;
		SoftReference<Bitmap> ref = cache.get(id);
		// A collected reference gives null, and the caller then loads again.
		bitmap = ref.get();
		return bitmap;
	}

	public void loadphoto(String url, String name, ImageView imageView) {
		// Pending requests for the same view are dropped before the new one is pushed.
		photosQueue.Clean(imageView);
		PhotoInfo p = new PhotoInfo(url, name, imageView);
		synchronized (photosQueue.stack) {
			photosQueue.stack.push(p);
			// Wakes the worker if it is waiting on an empty stack.
			photosQueue.stack.notifyAll();
		}
		// 启动图片加载线程
		if (photoLoaderThread.getState() == Thread.State.NEW)
			photoLoaderThread.start();
	}
	
	public  Bitmap getBitmap(String imageName,String imageUrl){
		  Bitmap bitmap=null;
		  try{
			  byte [] data= downloadImageData.readImage(imageName);
			  // Local copy first; on a miss the bytes are downloaded and saved for next time.
			  if(data==null){
				  data=downloadImageData.downloadResource(imageName, imageUrl);
				  Bitmap  tempbm=BitmapFactory.decodeByteArray(data, 0, data.length);
				  
				  downloadImageData.saveImage(imageName,data);
			  }
			  BitmapFactory.Options options = new BitmapFactory.Options();
			  // A bounds-only pass reads the image size without decoding the pixels.
			  options.inJustDecodeBounds = true;
			  BitmapFactory.decodeByteArray(data,0, data.length,options);
			  
			  float realWidth = options.outWidth;
			  float realHeight = options.outHeight;
			  float desiredScale = realWidth;
			  if(realHeight>realWidth){
				  desiredScale=realHeight;
			  }
			  // Sample size is the longer side divided by 100. 1920x1080 gives 19; BitmapFactory
			  // rounds that down to 16 and decodes about 120x67. Sides under 200 px give 1.
			  int scale = (int) (desiredScale / 100f);
			  if(scale<=0){
				  scale=1;
			  }
			  options.inSampleSize = scale;
			  options.inJustDecodeBounds = false;
			  bitmap=BitmapFactory.decodeByteArray(data,0, data.length,options);
			  
		  }catch(Exception e){
		  }
		  
		  return bitmap;
	  }

	// 图片下载任务
	private class PhotoInfo {
		public String url;
		public ImageView imageView;
		public String imageName;

		public PhotoInfo(String u, String Name, ImageView i) {
			url = u;
			imageView = i;
			imageName = Name;
		}
	}

	class PhotosQueue {
		private Stack<PhotoInfo> stack = new Stack<PhotoInfo>();

		// 删除该图片控件的下载任务
		public void Clean(ImageView image) {
			for (int j = 0; j < stack.size(); j++) {
				if (stack.get(j).imageView == image)
					stack.remove(j);
			}
		}
	}

	class PhotosLoader extends Thread {

		public void run() {

			try {
				while (true) {

					// Waits while empty; the size is checked again after waking, because the wait
					// can end with nothing to pop.
					if (photosQueue.stack.size() == 0) {
						synchronized (photosQueue.stack) {
							photosQueue.stack.wait();
						}
					}

					if (photosQueue.stack.size() != 0) {
						PhotoInfo photoInfo;
						synchronized (photosQueue.stack) {
							photoInfo = photosQueue.stack.pop();
						}
						Bitmap bmp= getBitmap(photoInfo.imageName,photoInfo.url);
						// A null result is cached too, so get returns null for it and a later
						// display retries.
						cache.put(photoInfo.url,
								new SoftReference<Bitmap>(bmp));
						String tag = map.get(photoInfo.imageView);
						// A mismatch means the view was reused for another URL, so this bitmap is
						// not shown.
						if (tag != null && tag.equals(photoInfo.url)) {
							BitmapDisplayer bd = new BitmapDisplayer(bmp,
									photoInfo.imageView);
							// Requires the view's context to be an Activity in order to reach the
							// UI thread.
							Activity a = (Activity) photoInfo.imageView
									.getContext();
							a.runOnUiThread(bd);
						}
					}
					// Ends the loop on interrupt; an interrupt during wait ends it through the
					// catch.
					if (Thread.interrupted())
						break;
				}
			} catch (InterruptedException e) {
			}
		}
	}
	// 在UI线程显示图片

	class BitmapDisplayer implements Runnable {
		Bitmap bitmap;

		ImageView imageView;

		public BitmapDisplayer(Bitmap b, ImageView i) {
			bitmap = b;
			imageView = i;
		}

		public void run() {
			// A null bitmap leaves the placeholder in place.
			if (bitmap != null)
				imageView.setImageBitmap(bitmap);
		}
	}
}
