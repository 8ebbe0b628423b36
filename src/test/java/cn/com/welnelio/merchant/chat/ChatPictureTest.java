/*
 * Tests pictures in a conversation with native graphics, so that Bitmaps and JPEG decoding behave
 * as they do on a device. One test picks a photo from the album and follows it to the buyer, then
 * fetches the served file from the address in the message. Other tests open a received picture in
 * BrowserPictureActivity, page the viewer while ImageLoader is paused, and size a thumbnail. Each
 * conversation is set up by the buyer writing first and the merchant opening it from the list.
 */
package cn.com.welnelio.merchant.chat;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ListView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import javax.imageio.ImageIO;

import org.jivesoftware.smack.packet.Message;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import com.nostra13.universalimageloader.core.ImageLoader;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.ChatActivity;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.picture.BrowserPictureActivity;
import cn.com.welnelio.merchant.picture.TouchImageView;

/** Pictures in a conversation: real bitmaps (native graphics), as a phone decodes them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatPictureTest extends ChatUiTest {

	/** The buyer writes first; the merchant opens that conversation from the list. */
	private static ChatActivity conversationWith(Buyer buyer, String first, int type) throws Exception {
		// The conversation counts as shown once the message list has two rows; the picture test
		// below uses row 1 as the buyer's message.
		return conversationWith(buyer, first, type,
				chat -> ((ListView) chat.findViewById(R.id.chat_message_listView)).getCount() == 2);
	}

	@Test
	public void aPictureFromTheAlbumIsUploadedAndReachesTheBuyerAsItsAddress() throws Exception {
		Buyer buyer = buyer("buyer7");
		ChatActivity chat = conversationWith(buyer, "发张实物图看看", 0);

		// open_close_button reveals more_operate_layout. get_picture_layout then starts a pick
		// intent for a result, which the shadow captures in place of a gallery.
		tap(chat, R.id.open_close_button);
		assertEquals(View.VISIBLE, chat.findViewById(R.id.more_operate_layout).getVisibility());
		tap(chat, R.id.get_picture_layout);
		ShadowActivity.IntentForResult pick = shadowOf(chat).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

		// The gallery answers with a photo on the phone: 64x48, red.
		BufferedImage photo = new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB);
		// Every pixel is 0xd03030, so the red channel anywhere is 0xd0, which is 208. A JPEG round
		// trip can shift it slightly, which is why the check below allows 12 either way.
		for (int x = 0; x < 64; x++) {
			for (int y = 0; y < 48; y++) {
				photo.setRGB(x, y, 0xd03030);
			}
		}
		File file = File.createTempFile("photo", ".jpg");
		ImageIO.write(photo, "jpg", file);
		// Feeding the pick result back with the temp file's URI makes the chat upload the file and
		// send the buyer a message.
		shadowOf(chat).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));

		// The message arrives with type 1, the same type the full-screen test uses for the picture
		// it sends. Its body is a path under upload/.
		Message received = buyer.next();
		assertEquals(1, Buyer.type(received));
		String address = received.getBody();
		assertTrue(address, address.startsWith("upload/"));
		// The address serves the uploaded picture.
		BufferedImage served;
		// Config.IMAGE_PATH plus that path is read and decoded; a width of 64 and a height of 48
		// show that the picture was served at its original size.
		try (InputStream in = new URL(Config.IMAGE_PATH + address).openStream()) {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			in.transferTo(bytes);
			served = ImageIO.read(new ByteArrayInputStream(bytes.toByteArray()));
		}
		assertEquals(64, served.getWidth());
		assertEquals(48, served.getHeight());
		// (rgb >> 16) & 0xff takes the red byte of the centre pixel (32, 24), which must be within
		// 12 of 0xd0.
		assertEquals(0xd0, (served.getRGB(32, 24) >> 16) & 0xff, 12);
		Files.delete(file.toPath());
	}

	@Test
	public void tappingAPictureOpensItFullScreen() throws Exception {
		Buyer buyer = buyer("buyer8");
		// The buyer sends goods/1003 as a type 1 message, so row 1 shows it in the left-side image
		// view.
		ChatActivity chat = conversationWith(buyer, "goods/1003", 1);

		ListView messages = chat.findViewById(R.id.chat_message_listView);
		View picture = row(messages, 1).findViewById(R.id.chat_image_left_imageView);
		picture.performClick();
		BrowserPictureActivity browser = next(BrowserPictureActivity.class);
		// The labels 1 and /1 mean the viewer holds a single picture and shows the first.
		assertEquals("1", text(browser, R.id.page_textview_1));
		assertEquals("/1", text(browser, R.id.page_textview_2));
		// The picture is loaded from the image host in its large size (the host serves at most 400px).
		waitLong("the picture", () -> {
			TouchImageView image = browser.findViewById(R.id.imageView);
			return image != null && image.getDrawable() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth() == 400;
		});
		Bitmap shown = ((BitmapDrawable) ((TouchImageView) browser.findViewById(R.id.imageView)).getDrawable()).getBitmap();
		assertEquals(400, shown.getHeight());
		// The progress bar is checked only after the picture has arrived, since it is expected to
		// be GONE once loading ends.
		waitLong("the spinner to stop", () -> browser.findViewById(R.id.progressBar).getVisibility() == View.GONE);
	}

	@Test
	public void swipingPastPicturesStillLoadingKeepsTheViewerOpen() {
		// Pausing ImageLoader keeps every page loading while the pager moves, which is the case
		// under test.
		ImageLoader.getInstance().pause(); // the pictures are still on their way
		try {
			// The viewer gets three image paths and FROM_FILE; that extra selects the source the
			// paths are read from.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), BrowserPictureActivity.class)
					.putStringArrayListExtra(BrowserPictureActivity.EXTRA_IMGS,
							new ArrayList<>(Arrays.asList("goods/1004", "goods/1005", "goods/1006")))
					.putExtra(BrowserPictureActivity.EXTRA_FROM, BrowserPictureActivity.FROM_FILE);
			BrowserPictureActivity browser = open(BrowserPictureActivity.class, intent);
			ViewPager pager = browser.findViewById(R.id.pager);
			// Going to page 1 and then to page 2 makes the pager release page 0 while its load is
			// pending; the viewer must stay open and label the third page 3.
			pager.setCurrentItem(1);
			pager.setCurrentItem(2); // the first page is let go
			ShadowLooper.idleMainLooper();
			assertEquals("3", text(browser, R.id.page_textview_1));
		} finally {
			// resume() runs in finally, so a failure above still leaves ImageLoader running for
			// later tests.
			ImageLoader.getInstance().resume();
		}
	}

	@Test
	public void aTallNarrowPictureIsSizedForItsBubble() throws Exception {
		File file = File.createTempFile("tall", ".jpg");
		ImageIO.write(new BufferedImage(20, 400, BufferedImage.TYPE_INT_RGB), "jpg", file);
		// For a file 20 wide and 400 high, getThumbnailImageSize must return {20, 400}, the same
		// order as the BufferedImage's width and height.
		assertArrayEquals(new int[] { 20, 400 },
				ChatTools.getThumbnailImageSize(file.getPath(), RuntimeEnvironment.getApplication()));
		Files.delete(file.toPath());
	}
}
