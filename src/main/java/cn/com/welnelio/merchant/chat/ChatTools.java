/*
 * Static helpers for the chat screens. They locate the image cache folder and estimate thumbnail
 * sizes from an image's decoded bounds, using calculateInSampleSize. They also build image URLs
 * from the configured host plus a size suffix, format message times, and show or hide the soft
 * keyboard. They post one replaceable notification per conversation, with a ring throttle whose
 * last play time is kept in MyApplication. The rest strip the server part from a jId, fetch an
 * image by URL and encode a bitmap as PNG.
 */
package cn.com.welnelio.merchant.chat;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.BaseActivity;
import cn.com.welnelio.merchant.activity.ChatActivity;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.http.HttpRestClient;

import com.loopj.android.http.BinaryHttpResponseHandler;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.http.Header;

public class ChatTools {

	/**
	 * Returns the absolute path of the app's external "chat" files folder, creating that folder if
	 * it does not exist yet.
	 */
	public static String getCacheImageFilePath(Context context) {
		File file = context.getExternalFilesDir("/chat");
		if (!file.exists()) {
			file.mkdir();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Scales down only when the image is larger than the requested box on either side, and picks
	 * the smaller rounded ratio so neither side drops below the box. Example: height 800 with
	 * reqHeight 100 gives 8, width 1000 with reqWidth 200 gives 5, so the result is 5. Math.max
	 * keeps the result at least 1 when one ratio rounds to 0: height 150 over 100 gives 2, width
	 * 40 over 200 gives 0, so the result is 1.
	 */
	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		int inSampleSize = 1;
		int height = options.outHeight;
		int width = options.outWidth;
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = Math.round((float) height / reqHeight);
			final int widthRatio = Math.round((float) width / reqWidth);
			inSampleSize = Math.max(1, heightRatio < widthRatio ? heightRatio : widthRatio);
		}
		return inSampleSize;
	}

	public static int[] getThumbnailImageSize(String filepath, Context context) {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Only outWidth and outHeight are filled; no pixels are loaded.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(filepath, options);

		int big = context.getResources().getDimensionPixelSize(
				R.dimen.chat_message_picture_big);
		int small = context.getResources().getDimensionPixelSize(
				R.dimen.chat_message_picture_small);
		// Portrait images are fitted to a box that is small wide and big tall, and landscape or
		// square ones to the opposite box.
		if (options.outHeight > options.outWidth) {
			options.inSampleSize = calculateInSampleSize(options, small, big);
		} else {
			options.inSampleSize = calculateInSampleSize(options, big, small);
		}
		// The size comes from integer division by the sample factor, so it can be a pixel smaller
		// than the actual decoded bitmap.
		int newW = options.outWidth / options.inSampleSize;
		int newH = options.outHeight / options.inSampleSize;
		return new int[] { newW, newH };
	}

	public static String getImageUrlByHost(String path) {
		if (path == null) {
			return null;
		} else {
			// String.replace swaps every occurrence of the scheme prefix for the configured image
			// host, not only the leading one.
			if (path.contains(Constant.HTTP_PATH)) {
				return path.replace(Constant.HTTP_PATH, Config.IMAGE_PATH);
			} else {
				// A path without the scheme is treated as relative to the image host.
				return Config.IMAGE_PATH + path;
			}

		}
	}

	public static String getThumbnailImageUrl(String imgUrl) {
		if (imgUrl == null) {
			return null;
		}
		// The suffix is appended to the full URL to request the server's 200x200 variant.
		return imgUrl + "_200x200";
	}

	public static String getBigImageUrl(String imgUrl) {
		if (imgUrl == null) {
			return null;
		}
		return imgUrl + "_1000x1000";
	}

	/**
	 * Same calendar day as now gives "HH:mm". Any other day keeps the yyyy-MM-dd text minus
	 * everything up to the first dash, leaving "MM-dd".
	 */
	public static String getStrTime(long lcc_time) {
		SimpleDateFormat dateFtYMD = new SimpleDateFormat("yyyy-MM-dd");
		SimpleDateFormat timeFtHM = new SimpleDateFormat("HH:mm");
		long timeToday = System.currentTimeMillis();
		String todayStr = dateFtYMD.format(new Date(timeToday));
		String re_StrTime = dateFtYMD.format(new Date(lcc_time));
		if (re_StrTime.equals(todayStr)) {
			re_StrTime = timeFtHM.format(new Date(lcc_time));
		} else {
			int begin = re_StrTime.indexOf("-") + 1;
			re_StrTime = re_StrTime.substring(begin, re_StrTime.length());
		}
		return re_StrTime;
	}

	public static void setInputShow(boolean bShow, Context context, View view) {
		InputMethodManager imm;
		if (bShow) {
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Showing forces the keyboard onto the view, then also toggles it.
			imm.showSoftInput(view, InputMethodManager.SHOW_FORCED);
			imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
		} else {
			imm = (InputMethodManager) context
					.getSystemService(Context.INPUT_METHOD_SERVICE);
			// Hiding needs the view's window token, so the view must be attached to a window.
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}

	public static void showNotification(BaseActivity cxt, MsgBean notify,
			String title) {
		Notification n = new Notification();
		NotificationManager mNotifMan = (NotificationManager) cxt
				.getSystemService(Context.NOTIFICATION_SERVICE);
		// The jId hash is both the notification id and the PendingIntent request code, so each
		// conversation has one notification and one intent.
		int jId = notify.getjId().hashCode();

		// Any earlier notification for the same conversation is removed before the new one is
		// posted.
		mNotifMan.cancel(jId);
		n.ledARGB = Color.GREEN;
		n.ledOffMS = 0;
		n.ledOnMS = 1;
		n.flags |= Notification.FLAG_SHOW_LIGHTS;
		n.flags |= Notification.FLAG_ONLY_ALERT_ONCE;
		n.flags |= Notification.FLAG_AUTO_CANCEL;
		n.icon = R.drawable.mail_icon;
		// play the sound at most once every two seconds
		if (System.currentTimeMillis()
				- MyApplication.getInstance().getLastPlayTime() >= 2000L) {
			n.vibrate = null;
			n.sound = Uri.parse("android.resource://" + cxt.getPackageName()
					+ "/" + R.raw.ring_out);
			MyApplication.getInstance().setLastPlayTime(
					System.currentTimeMillis());
		} else {
			n.vibrate = null;
		}

		// current session
		Intent in = new Intent(cxt, ChatActivity.class);
		in.putExtra("isPrivate", true);
		in.putExtra("extra_jid", notify.getjId());
		in.putExtra("to", notify.getTo());
		// FLAG_UPDATE_CURRENT refreshes the extras of an existing intent with the same request
		// code.
		PendingIntent pi = PendingIntent.getActivity(cxt, jId, in,
				PendingIntent.FLAG_UPDATE_CURRENT);
		String content;
		// Message type 1 is shown with the photo-message string instead of its body.
		if (notify.getMsgType() == 1) {
			content = cxt.getString(R.string.chat_type_photo_message);
		} else {
			content = notify.getMsg();
		}
		n.tickerText = content;
		n.setLatestEventInfo(cxt, title, content, pi);
		n.when = notify.getTimeStamp();
		mNotifMan.notify(jId, n);
	}

	public static String getUserNameIndexOf(String jId) {
		// Only a jId containing "@" plus the server name is cut at its first "@", so
		// "u1@server/res" becomes "u1". Null, empty and other ids come back unchanged.
		if (!TextUtils.isEmpty(jId) && jId.contains("@" + Constant.SERVER_NAME)) {
			String jId2UserId = jId.split("@")[0];
			return jId2UserId;
		} else {
			return jId;
		}

	}

	public static void updateUserPhoto(final TCPSocket tcpChatClient,
			String url) {
		if (!TextUtils.isEmpty(url)) {

			// The response handler accepts only JPEG and PNG content types.
			String[] allowedTypes = new String[] { "image/jpeg",
					"image/png" };
			HttpRestClient.get(url,
					new BinaryHttpResponseHandler(allowedTypes) {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] binaryData) {

						}

						@Override
						public void onFailure(int statusCode,
								Header[] headers, byte[] binaryData,
								Throwable error) {
							// Failures are only printed; nothing is returned to the caller.
							error.printStackTrace();
						}

					});

		}
	}

	public static byte[] bitmap2Bytes(Bitmap bm) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// PNG is lossless, so the quality value 100 has no effect on the output.
		bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
		return baos.toByteArray();
	}

}
