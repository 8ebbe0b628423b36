/*
 * Feeds a chat ListView from one list of MsgBean rows, where real messages are mixed with
 * synthetic time rows. The two add methods insert a time row whenever two neighbouring messages
 * are at least TIME_GAP apart. getItemViewType maps each row to one of five layouts by three
 * tests: is it a time row, did the current user send it, and is it an image. getView inflates or
 * recycles a Holder for that layout and binds text, avatars, pictures and send state. Bound views
 * carry their MsgBean as a tag, which the click listeners read to open a goods page, browse the
 * chat's images or retry a failed send. None of the mutators call notifyDataSetChanged, so callers
 * must do that after changing the list.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.MyGoodDetail;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.ChatActivity;
import cn.com.welnelio.merchant.chat.BigTableInformation;
import cn.com.welnelio.merchant.chat.ChatTools;
import cn.com.welnelio.merchant.chat.MsgBean;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.picture.BrowserPictureActivity;
import cn.com.welnelio.merchant.view.MallDialog;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.ArrayList;

public class ChatMessageListAdapter extends BaseAdapter {

	/**
	 * One minute in milliseconds. Neighbouring messages at least this far apart get a time row
	 * between them; the test is >=, so messages exactly 60000 ms apart already count.
	 */
	public static final int TIME_GAP = 1 * 60 * 1000;

	private ChatActivity activity;

	/**
	 * Rows in display order, oldest first. Synthetic time rows share this list with real messages,
	 * so indexes here are ListView positions, not message counts.
	 */
	private ArrayList<MsgBean> msgBeans = new ArrayList<MsgBean>();

	/**
	 * View type ids must stay within 0 to UI_STYLE_SUM - 1, as ListView requires of
	 * getItemViewType; TIME_MESSAGE_UI_TYPE also serves as the msgType of the synthetic time rows.
	 */
	public static final int COMMON_MESSAGE_LEFT_UI_TYPE = 0;// 通用的文字消息
	public static final int IMAGE_MESSAGE_LEFT_UI_TYPE = 1;// 收到的图片消息
	public static final int COMMON_MESSAGE_RIGHT_UI_TYPE = 2;// 通用的文字消息
	public static final int IMAGE_MESSAGE_RIGHT_UI_TYPE = 3;// 发送的图片消息
	public static final int TIME_MESSAGE_UI_TYPE = 4;// 显示日期天的UI样式

	/**
	 * Returned by getViewTypeCount; ListView requires every getItemViewType result to be below
	 * this, so it must grow with any new layout.
	 */
	public static final int UI_STYLE_SUM = 5;// UI样式总数

	private DisplayImageOptions headOptions;
	private DisplayImageOptions imgOptions;

	/**
	 * The conversation being shown; its shop logo is the avatar on every received (left-hand) row.
	 */
	private BigTableInformation bigTableInformation;

	public ChatMessageListAdapter(ChatActivity activity,
			BigTableInformation bigTableInformation) {
		this.activity = activity;

		// Avatar options: cropped to a circle, with chat_user_icon shown while loading, on failure
		// and for an empty URI.
		headOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.chat_user_icon)
				.showImageOnLoading(R.drawable.chat_user_icon)
				.showImageOnFail(R.drawable.chat_user_icon)
				.displayer(new CircleBitmapDisplayer()).
				build();

		// Picture options: drawn without scaling, corners rounded with radius 10, default_img_big
		// shown while loading and on failure.
		imgOptions = new DisplayImageOptions.Builder()
				.imageScaleType(ImageScaleType.NONE)
				.showImageOnFail(R.drawable.default_img_big)
				.showImageOnLoading(R.drawable.default_img_big)
				.cacheOnDisk(true)
				.cacheInMemory(true)
				.displayer(new RoundedBitmapDisplayer(10)).build();

		this.bigTableInformation = bigTableInformation;
	}

	/**
	 * Appends each message in order through add(MsgBean), so a time row goes before any of them
	 * that is TIME_GAP or more newer than the row before it, the current last row included.
	 */
	public void add(ArrayList<MsgBean> msgBeans) {
		for (MsgBean msgBean : msgBeans) {
			add(msgBean);
		}
	}

	/**
	 * Prepends an older page, expected oldest first, ahead of the rows already held. Both this
	 * list and the page must be non-empty, since the page's last element and this list's first are
	 * read without a check.
	 */
	public void add(ArrayList<MsgBean> msgBeans, int index) {
		int pos = 0;
		int size = msgBeans.size();
		MsgBean lastMsgBean = msgBeans.get(size - 1);
		MsgBean firstMsgBean = this.msgBeans.get(0);
		// When the newest message of the page is at least TIME_GAP older than the current first
		// row, a time row for that first row is put at index 0. The page is then inserted before
		// it, so that time row ends up between the page and the old rows. A list that already
		// starts with a time row gets none.
		if (firstMsgBean.getMsgType() != TIME_MESSAGE_UI_TYPE
				&& firstMsgBean.getTimeStamp() - lastMsgBean.getTimeStamp() >= TIME_GAP) {
			this.msgBeans.add(0, new MsgBean(TIME_MESSAGE_UI_TYPE,
					firstMsgBean.getTimeStamp()));
		}
		// The page always opens with its own time row at position 0, whatever the gap; pos then
		// tracks where the next page row goes, so the page keeps its order ahead of the older
		// rows.
		this.msgBeans.add(pos, new MsgBean(TIME_MESSAGE_UI_TYPE, msgBeans.get(0).getTimeStamp()));
		pos++;
		this.msgBeans.add(pos, msgBeans.get(0));
		pos++;
		// Inside the page a time row is added only on a gap of at least TIME_GAP. For page stamps
		// 0, 30000 and 100000 the rows become time(0), m0, m1, time(100000), m2.
		for (int i = 1; i < msgBeans.size(); i++) {
			MsgBean preMsgBean = msgBeans.get(i - 1);
			MsgBean nextMsgBean = msgBeans.get(i);
			if (nextMsgBean.getTimeStamp() - preMsgBean.getTimeStamp() >= TIME_GAP) {
				this.msgBeans.add(pos, new MsgBean(TIME_MESSAGE_UI_TYPE, nextMsgBean.getTimeStamp()));
				pos++;
			}
			this.msgBeans.add(pos, nextMsgBean);
			pos++;
		}
	}

	/**
	 * Only empties the list; the caller still has to notify the view.
	 */
	public void clear() {
		msgBeans.clear();
	}

	/**
	 * Hands out the adapter's own list, so changes made through it are what the adapter draws.
	 */
	public ArrayList<MsgBean> getMsgBeans() {
		return msgBeans;
	}

	@Override
	public int getCount() {
		return msgBeans != null ? msgBeans.size() : 0;
	}

	@Override
	public int getViewTypeCount() {
		return UI_STYLE_SUM;
	}

	@Override
	public int getItemViewType(int position) {
		// A real message whose msgType is 4 would also be classed as a time row here, since that
		// value marks the synthetic rows.
		MsgBean msg = msgBeans.get(position);
		int viewStyle;
		if (msg.getMsgType() == TIME_MESSAGE_UI_TYPE) {
			viewStyle = TIME_MESSAGE_UI_TYPE;
		} else {
			// 消息类型 1 为图片消息
			if (isOwnerMsg(msg)) {
				viewStyle = msg.getMsgType() == 1 ? IMAGE_MESSAGE_RIGHT_UI_TYPE
						: COMMON_MESSAGE_RIGHT_UI_TYPE;
			} else {
				viewStyle = msg.getMsgType() == 1 ? IMAGE_MESSAGE_LEFT_UI_TYPE
						: COMMON_MESSAGE_LEFT_UI_TYPE;
			}
		}
		return viewStyle;
	}

	@Override
	public Object getItem(int i) {
		return msgBeans != null ? msgBeans.get(i) : null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		Holder holder = null;
		int viewType = getItemViewType(i);
		// ListView only hands back a view made for the same getItemViewType, so the Holder in its
		// tag has the fields this viewType needs.
		if (view == null) {
			if (viewType == COMMON_MESSAGE_LEFT_UI_TYPE) {
				view = LayoutInflater.from(activity).inflate(
						R.layout.chat_left_common_msg_item_layout, null);
				holder = new Holder();
				holder.leftChatMsg = (TextView) view
						.findViewById(R.id.chat_msg_left_textView);
				// This listener acts only when the tag holds a bean, which binding sets just for
				// goods-link messages (type 3).
				holder.leftChatMsg.setOnClickListener(onClickListener);
				holder.leftUserIcon = (ImageView) view
						.findViewById(R.id.chat_user_icon_left_imageView);
				view.setTag(holder);
			} else if (viewType == IMAGE_MESSAGE_LEFT_UI_TYPE) {
				view = LayoutInflater.from(activity).inflate(
						R.layout.chat_left_image_msg_item_layout, null);
				holder = new Holder();
				holder.leftUserIcon = (ImageView) view
						.findViewById(R.id.chat_user_icon_left_imageView);
				holder.leftPicture = (ImageView) view
						.findViewById(R.id.chat_image_left_imageView);
				holder.leftPicture.setOnClickListener(clickPhotoListener);
				view.setTag(holder);
			} else if (viewType == COMMON_MESSAGE_RIGHT_UI_TYPE) {
				view = LayoutInflater.from(activity).inflate(
						R.layout.chat_right_common_msg_item_layout, null);
				holder = new Holder();
				holder.rightChatMsg = (TextView) view
						.findViewById(R.id.chat_msg_right_textView);
				holder.rightChatMsg.setOnClickListener(onClickListener);
				holder.rightUserIcon = (ImageView) view
						.findViewById(R.id.chat_user_icon_right_imageView);
				holder.progress = (ImageView) view
						.findViewById(R.id.chat_loading_imageView);
				holder.sendFail = (ImageView) view
						.findViewById(R.id.chat_send_fail_imageView);
				view.setTag(holder);
			} else if (viewType == IMAGE_MESSAGE_RIGHT_UI_TYPE) {
				view = LayoutInflater.from(activity).inflate(
						R.layout.chat_right_image_msg_item_layout, null);
				holder = new Holder();
				holder.rightUserIcon = (ImageView) view
						.findViewById(R.id.chat_user_icon_right_imageView);
				holder.rightPicture = (ImageView) view
						.findViewById(R.id.chat_image_right_imageView);
				holder.rightPicture.setOnClickListener(clickPhotoListener);
				holder.progress = (ImageView) view
						.findViewById(R.id.chat_loading_imageView);
				holder.sendFail = (ImageView) view
						.findViewById(R.id.chat_send_fail_imageView);
				view.setTag(holder);
			} else if (viewType == TIME_MESSAGE_UI_TYPE) {
				view = LayoutInflater.from(activity).inflate(
						R.layout.chat_time_item_layout, null);
				holder = new Holder();
				holder.timeTextView = (TextView) view
						.findViewById(R.id.chat_time_textView);
				view.setTag(holder);
			}
		} else {
			holder = (Holder) view.getTag();
		}

		MsgBean msgBean = (MsgBean) getItem(i);
		if (msgBean != null) {
			if (viewType == COMMON_MESSAGE_LEFT_UI_TYPE) {// 普通的文字消息
				// Type 3 text keeps the bean as tag so onClickListener can open the goods page;
				// other text clears the tag, which a recycled view would otherwise carry over, so
				// tapping it does nothing.
				if (msgBean.getMsgType() == 3) {
					holder.leftChatMsg.setText(msgBean.getMsg());
					holder.leftChatMsg.setTag(msgBean);
				} else {
					holder.leftChatMsg.setText(msgBean.getMsg());
					holder.leftChatMsg.setTag(null);
				}
				String photoUrl = bigTableInformation.getShopLogo();
				if (photoUrl != null && photoUrl.startsWith("http://")) {
					ImageLoader.getInstance().displayImage(photoUrl,
							holder.leftUserIcon, headOptions);
				} else {
					ImageLoader.getInstance().displayImage(
							Config.IMAGE_PATH + photoUrl+"_150x150",
							holder.leftUserIcon, headOptions);
				}
			} else if (viewType == IMAGE_MESSAGE_LEFT_UI_TYPE) {// 收到的图片消息
				String photoUrl = bigTableInformation.getShopLogo();
				if (photoUrl != null && photoUrl.startsWith("http://")) {
					ImageLoader.getInstance().displayImage(photoUrl,
							holder.leftUserIcon, headOptions);
				} else {
					ImageLoader.getInstance().displayImage(
							Config.IMAGE_PATH + photoUrl+"_150x150",
							holder.leftUserIcon, headOptions);
				}
				// The tag lets clickPhotoListener find which of the conversation's images was
				// tapped.
				holder.leftPicture.setTag(msgBean);

				String picPath = msgBean.getMsg();
				if (!picPath.contains("file://")) {// 网络地址
					// Remote pictures are resolved against the image host and switched to their
					// thumbnail URL before loading.
					picPath = ChatTools.getImageUrlByHost(picPath);
					picPath = ChatTools.getThumbnailImageUrl(picPath);
					ImageLoader.getInstance().displayImage(picPath,
							holder.leftPicture, imgOptions);
				}
			} else if (viewType == COMMON_MESSAGE_RIGHT_UI_TYPE) {// 发送的文字消息
				if (msgBean.getMsgType() == 3) {
					holder.rightChatMsg.setText(msgBean.getMsg());
					holder.rightChatMsg.setTag(msgBean);
				} else {
					holder.rightChatMsg.setText(msgBean.getMsg());
					holder.rightChatMsg.setTag(null);
				}
				// Sent rows also show a progress or failure icon taken from the message's send
				// state.
				setMessageSendState(holder, msgBean);
				String path = MyApplication.getInstance().getCurrentUser()
						.getShopLogo();
				if (path != null && path.startsWith("http://")) {
					ImageLoader.getInstance().displayImage(path,
							holder.rightUserIcon, headOptions);
				} else {
					ImageLoader.getInstance().displayImage(
							Config.IMAGE_PATH + path+"_150x150",
							holder.rightUserIcon, headOptions);
				}
			} else if (viewType == IMAGE_MESSAGE_RIGHT_UI_TYPE) {// 发送的图片消息
				String path = MyApplication.getInstance().getCurrentUser()
						.getShopLogo();
				if (path != null && path.startsWith("http://")) {
					ImageLoader.getInstance().displayImage(path,
							holder.rightUserIcon, headOptions);
				} else {
					ImageLoader.getInstance().displayImage(
							Config.IMAGE_PATH + path+"_150x150",
							holder.rightUserIcon, headOptions);
				}
				// The tag lets clickPhotoListener find which of the conversation's images was
				// tapped.
				holder.rightPicture.setTag(msgBean);
				setMessageSendState(holder, msgBean);

				String picPath = msgBean.getMsg();
				if (!picPath.contains("file://")) {// 网络地址
					picPath = ChatTools.getImageUrlByHost(picPath);
					picPath = ChatTools.getThumbnailImageUrl(picPath);
					ImageLoader.getInstance().displayImage(picPath,
							holder.rightPicture, imgOptions);
				} else {// 本地地址
					// For a local file the picture view is resized to the thumbnail size ChatTools
					// computes, and the current layout params are kept if either dimension is 0.
					// The cast requires the picture's parent to be a LinearLayout.
					int[] size = ChatTools.getThumbnailImageSize(picPath,
							activity);
					if (size[0] != 0 && size[1] != 0) {
						LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) holder.rightPicture
								.getLayoutParams();
						params.width = size[0];
						params.height = size[1];
						holder.rightPicture.setLayoutParams(params);
					}
					ImageLoader.getInstance().displayImage(picPath,
							holder.rightPicture, imgOptions);
				}
			} else if (viewType == TIME_MESSAGE_UI_TYPE) {
				// A time row shows its own timestamp, which was copied from the message that
				// follows it.
				holder.timeTextView.setText(ChatTools.getStrTime(msgBean
						.getTimeStamp()));
			}
		}
		return view;
	}

	/**
	 * Collects the msg field of every image message (type 1) in list order; these are the stored
	 * values, not the thumbnail URLs used for display.
	 */
	private ArrayList<String> findAllImageMsgListUrl() {
		ArrayList<String> urls = new ArrayList<String>();
		for (MsgBean msgbean : msgBeans) {
			if (msgbean.getMsgType() == 1) {
				urls.add(msgbean.getMsg());
			}
		}
		return urls;
	}

	/**
	 * 重新设置消息的发送状态 0表示发送中，1表示发送成功，2表示发送失败
	 * 
	 * @param holder
	 * @param msgBean
	 */
	private void setMessageSendState(Holder holder, MsgBean msgBean) {
		// 重新设置消息发送状态
		AnimationDrawable mLoadingAnimDraw;
		int sendState = msgBean.getSendState();
		// Tagging the fail icon on every bind keeps a recycled view pointing at the message it now
		// shows; the retry dialog reads this tag.
		holder.sendFail.setTag(msgBean);
		// The progress icon's background must be an AnimationDrawable, or the casts in each branch
		// fail.
		if (sendState == 0) {
			holder.progress.setVisibility(View.VISIBLE);
			holder.sendFail.setVisibility(View.GONE);
			// 设置动画
			mLoadingAnimDraw = (AnimationDrawable) holder.progress
					.getBackground();
			if (!mLoadingAnimDraw.isRunning()) {
				mLoadingAnimDraw.start();
			}
		} else if (sendState == 1) {
			holder.progress.setVisibility(View.GONE);
			holder.sendFail.setVisibility(View.GONE);
			// 设置动画
			mLoadingAnimDraw = (AnimationDrawable) holder.progress
					.getBackground();
			if (mLoadingAnimDraw.isRunning()) {
				mLoadingAnimDraw.stop();
			}
		} else {
			// Any state other than 0 or 1 is handled as a failure.
			holder.progress.setVisibility(View.GONE);
			holder.sendFail.setVisibility(View.VISIBLE);
			// The listener is replaced on each bind and reads the message from the icon's tag only
			// when clicked, so a retry always targets the row currently shown.
			holder.sendFail.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					final MallDialog mallDialog = new MallDialog(activity);
					mallDialog.setMessage(activity
							.getString(R.string.retry_send_message_tips));
					mallDialog.setPositiveButton(
							activity.getString(R.string.send_message_button),
							new View.OnClickListener() {
								@Override
								public void onClick(View view) {
									mallDialog.dismiss();
									activity.retrySendMessage((MsgBean) v
											.getTag());
								}
							});
					mallDialog
							.setNegativeButton(
									activity.getString(R.string.cancel_message_button),
									new View.OnClickListener() {
										@Override
										public void onClick(View view) {
											mallDialog.dismiss();
										}
									});
					mallDialog.show();
				}
			});
			// 设置动画
			mLoadingAnimDraw = (AnimationDrawable) holder.progress
					.getBackground();
			// The animation is stopped so that a recycled row that was sending no longer spins.
			if (mLoadingAnimDraw.isRunning()) {
				mLoadingAnimDraw.stop();
			}
		}
	}

	/**
	 * 判断是否是自己发送的消息
	 * 
	 * @param msgBean
	 * @return
	 */
	private boolean isOwnerMsg(MsgBean msgBean) {
		// A message is the user's own when its jId equals the current user's chat user; this needs
		// getCurrentUser to return a user, since its result is dereferenced.
		return MyApplication.getInstance().getCurrentUser().getChatUser()
				.equals(msgBean.getjId());
	}

	/**
	 * Opens the goods detail page for a goods-link message. The Config.QCODE_GOOD part is removed,
	 * dots become slashes and the first slash-separated piece is passed as goodsInfoId; a
	 * remainder of 123.html becomes 123/html and yields 123.
	 */
	View.OnClickListener onClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MsgBean msgBean = (MsgBean) v.getTag();
			if (msgBean != null) {
				// 消息类型 3 为商品链接消息
				if (msgBean.getMsgType() == 3
						&& !TextUtils.isEmpty(msgBean.getMsg())) {
					String msg = msgBean.getMsg();
					msg = msg.replace(Config.QCODE_GOOD, "");
					String goodid = msg.replace(".", "/");
					// 获取商品id...
					String[] s = goodid.split("/");
					Intent intent = new Intent(activity, MyGoodDetail.class);
					intent.putExtra("goodsInfoId", s[0]);
					activity.startActivity(intent);
				}
			}
		}
	};

	/**
	 * Opens the picture browser on every image message in the conversation, starting at the tapped
	 * one. indexOf matches by msg value, so if two images share a value the first is chosen.
	 */
	View.OnClickListener clickPhotoListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MsgBean msgBean = (MsgBean) v.getTag();
			ArrayList<String> urls = findAllImageMsgListUrl();
			int pos = urls.indexOf(msgBean.getMsg());
			BrowserPictureActivity.enterBigImagePage(urls, activity, pos, 1);
		}
	};

	/**
	 * Appends one message. An empty list gets a time row first. Otherwise a time row is added when
	 * the message is at least TIME_GAP newer than the last row: last at 600000 and new at 660000
	 * gives a gap of 60000 and so a time row. An older message gives a negative gap and never gets
	 * one.
	 */
	public void add(MsgBean msgBean) {
		if (msgBeans.size() > 0) {
			MsgBean lastMsgBean = msgBeans.get(msgBeans.size() - 1);
			if (msgBean.getTimeStamp() - lastMsgBean.getTimeStamp() >= TIME_GAP) {
				msgBeans.add(new MsgBean(TIME_MESSAGE_UI_TYPE, msgBean
						.getTimeStamp()));
			}
			msgBeans.add(msgBean);
		} else {
			msgBeans.add(new MsgBean(TIME_MESSAGE_UI_TYPE, msgBean
					.getTimeStamp()));
			msgBeans.add(msgBean);
		}
	}

	/**
	 * Only the fields that belong to the row's view type are set; the rest stay null.
	 */
	static class Holder {
		ImageView leftUserIcon;
		TextView leftChatMsg;
		ImageView leftPicture;
		ImageView rightUserIcon;
		TextView rightChatMsg;
		ImageView rightPicture;
		ImageView progress;
		ImageView sendFail;
		TextView timeTextView;
	}
}
