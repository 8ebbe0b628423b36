package cn.com.welnelio.merchant.util;

import android.widget.ImageView;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * The app's shared image cache: {@code IMAGE_CACHE.get(url, imageView)} shows the picture at that
 * address in the view. Loading and caching (memory and disk) are Universal Image Loader's, which
 * MyApplication configures at start-up.
 */
public class ImageCacheUtil {

	/**
	 * One shared instance, so every call uses the same display options.
	 */
	public static final ImageCache IMAGE_CACHE = new ImageCache();

	public static class ImageCache {
		/**
		 * Built once and reused for every call; memory and disk caching are both on.
		 */
		private final DisplayImageOptions options = new DisplayImageOptions.Builder()
				.cacheInMemory(true).cacheOnDisk(true).build();

		/**
		 * Loads the picture at {@code url} into {@code imageView} in the background.
		 */
		public void get(String url, ImageView imageView) {
			// Returns at once; the picture arrives later. ImageLoader must already be configured,
			// which MyApplication does at start-up.
			ImageLoader.getInstance().displayImage(url, imageView, options);
		}
	}
}
