/*
 * One page of the picture browser. It reads its index, URL and source mode from its arguments and
 * inflates a TouchImageView with an animated progress image. In onActivityCreated it starts a
 * Universal Image Loader display, with the fragment itself as the listener. The callbacks hide the
 * progress image, retry a failed load once with an IMAGE_PATH address, and on success hand the
 * bitmap and URI to the TouchImageView. The activity's adapter calls cancelWork before it destroys
 * the page.
 */
package cn.com.welnelio.merchant.picture;

import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.chat.ChatTools;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.util.Logger;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public class ImageDetailFragment extends Fragment implements
		ImageLoadingListener {
	private static final String IMAGE_DATA_EXTRA = "resId";
	private static final String IMAGE_FROM_EXTRA = "image_from_extra";
	private static final String URL_DATA_EXTRA = "url_data_extra";
	private int mImageNum;
	private String mUrl;
	private TouchImageView mImageView;
	private ImageView mProgressBar;
	private Logger log = Logger.getLogger();
	/**
	 * Number of fallback attempts already made; it is reset to 0 on success, so each run of
	 * failures gets at most one retry.
	 */
	private int retry = 0;
	private int from;
	private DisplayImageOptions options;

	/**
	 * Values go into the arguments Bundle so they survive when FragmentManager recreates the
	 * fragment.
	 */
	public static ImageDetailFragment newInstance(int imageNum, String url, int from) {
		final ImageDetailFragment f = new ImageDetailFragment();
		final Bundle args = new Bundle();
		args.putInt(IMAGE_DATA_EXTRA, imageNum);
		args.putString(URL_DATA_EXTRA, url);
		args.putInt(IMAGE_FROM_EXTRA, from);
		f.setArguments(args);
		return f;
	}

	public TouchImageView getTouchImageView() {
		return mImageView;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// mImageNum is -1 when no arguments were set.
		mImageNum = getArguments() != null ? getArguments().getInt(
				IMAGE_DATA_EXTRA) : -1;
		mUrl = getArguments().getString(URL_DATA_EXTRA);
		from = getArguments().getInt(IMAGE_FROM_EXTRA);
		// Failed loads show default_img_big; loaded images are cached both in memory and on disk.
		options = new DisplayImageOptions.Builder()
				.showImageOnFail(R.drawable.default_img_big).cacheOnDisk(true)
				.cacheInMemory(true).build();

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		final View v = inflater.inflate(R.layout.image_detail_fragment,
				container, false);
		mImageView = (TouchImageView) v.findViewById(R.id.imageView);
		// Tapping the image closes the whole browser activity, not just this page.
		mImageView.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				getActivity().finish();
			}
		});
		mProgressBar = (ImageView) v.findViewById(R.id.progressBar);
		// The layout must give the progress view an AnimationDrawable background, otherwise this
		// cast fails.
		AnimationDrawable drawable = (AnimationDrawable) mProgressBar
				.getBackground();
		drawable.start();

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (from == BrowserPictureActivity.FROM_FILE) {
			if (mUrl.contains("file://")) {
				ImageLoader.getInstance().displayImage(mUrl, mImageView,
						options, this);
			} else {
				ImageLoader.getInstance().displayImage(
						ChatTools.getBigImageUrl(ChatTools
								.getImageUrlByHost(mUrl)), mImageView, options, this);
			}
		} else {
			if (mUrl.contains("http:")) {
				ImageLoader.getInstance().displayImage(mUrl, mImageView,
						options, this);
			} else {
				ImageLoader.getInstance().displayImage(
						Config.IMAGE_PATH + mUrl + ".jpg", mImageView, options,
						this);
			}
		}
	}

	/**
	 * After this call mImageView is null, so it must run only after the view's last use.
	 */
	public void cancelWork() {
		ImageLoader.getInstance().cancelDisplayTask(mImageView);
		// Detaches the drawable so it holds no reference to the view after this fragment is gone.
		// A page whose image has not loaded yet has no drawable.
		if (mImageView.getDrawable() != null) {
			mImageView.getDrawable().setCallback(null);
		}
		mImageView.recycle();
		mImageView = null;
	}

	public void onLoadingStarted(String imageUri, View view) {
		mProgressBar.setVisibility(View.VISIBLE);
	}

	public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
		// The single retry always uses the IMAGE_PATH + url + ".jpg" form, whatever the source
		// mode; a second failure only hides the progress image and keeps the fail drawable.
		if (retry < 1) {
			retry++;
			ImageLoader.getInstance().displayImage(
					Config.IMAGE_PATH + mUrl + ".jpg", mImageView, options,
					this);
		}
		mProgressBar.setVisibility(View.GONE);
	}

	public void onLoadingComplete(String imageUri, View view,
			Bitmap loadedImage) {
		mProgressBar.setVisibility(View.GONE);
		// Resetting the counter lets a later failure on this page get its one retry again.
		retry = 0;
		// The loaded bitmap and the URI that was actually used, which may be the fallback address,
		// are stored on the TouchImageView.
		mImageView.bitmap = loadedImage;
		mImageView.setUrl(imageUri);
	}

	/**
	 * A cancelled load only hides the progress image and does not trigger a retry.
	 */
	public void onLoadingCancelled(String imageUri, View view) {
		mProgressBar.setVisibility(View.GONE);
	}
}
