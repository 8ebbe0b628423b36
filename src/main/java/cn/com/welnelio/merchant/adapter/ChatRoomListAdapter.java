/*
 * Feeds the conversation list, one row per BigTableInformation. Each row shows the other party's
 * name, an unread badge, the latest message's preview and time, and a circular shop-logo avatar.
 * Rows are recycled through a Holder kept in the view's tag. notifyDataChanged swaps in a new list
 * and redraws.
 */
package cn.com.welnelio.merchant.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.chat.BigTableInformation;
import cn.com.welnelio.merchant.chat.ChatTools;
import cn.com.welnelio.merchant.chat.MsgBean;
import cn.com.welnelio.merchant.config.Config;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.display.CircleBitmapDisplayer;

import java.util.ArrayList;

public class ChatRoomListAdapter extends BaseAdapter {

	private Context context;
	/**
	 * May be null, in which case getCount reports no rows and getItem returns null.
	 */
	private ArrayList<BigTableInformation> bigTableInformations;

	private DisplayImageOptions options;

	public ChatRoomListAdapter(Context context,
			ArrayList<BigTableInformation> bigTableInformations) {
		this.context = context;
		this.bigTableInformations = bigTableInformations;

		// Avatar options: circle crop, with chat_user_icon shown while loading, on failure and for
		// an empty URI.
		options = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisk(true)
				.showImageForEmptyUri(R.drawable.chat_user_icon)
				.showImageOnLoading(R.drawable.chat_user_icon)
				.showImageOnFail(R.drawable.chat_user_icon)
				.displayer(new CircleBitmapDisplayer())
				.build();
	}

	@Override
	public int getCount() {
		return bigTableInformations != null ? bigTableInformations.size() : 0;
	}

	@Override
	public Object getItem(int i) {
		return bigTableInformations != null ? bigTableInformations.get(i)
				: null;
	}

	@Override
	public long getItemId(int i) {
		return 0;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		Holder holder;
		// A recycled row already holds its Holder in the tag, so the child views are looked up
		// only once per inflated row.
		if (view == null) {
			holder = new Holder();
			view = LayoutInflater.from(context).inflate(
					R.layout.chat_room_item_layout, null);
			holder.userIcon = (ImageView) view
					.findViewById(R.id.chat_icon_imageView);
			holder.chatRoomTitle = (TextView) view
					.findViewById(R.id.chat_room_title_textView);
			holder.chatNewlyMsg = (TextView) view
					.findViewById(R.id.chat_room_newly_msg_textView);
			holder.chatNewlyTime = (TextView) view
					.findViewById(R.id.chat_room_time_textView);
			holder.chatUnReadCount = (TextView) view
					.findViewById(R.id.chat_list_news_count_textView);

			view.setTag(holder);
		} else {
			holder = (Holder) view.getTag();
		}

		BigTableInformation bigTableInformation = (BigTableInformation) getItem(i);
		if (bigTableInformation != null) {
			holder.chatRoomTitle.setText(bigTableInformation.getUserName());

			int unReadCount = bigTableInformation.getUnReadCount();
			// The badge shows only for a positive count. Above 99 the exact count is followed by a
			// plus sign, so 150 shows as 150+.
			if (unReadCount > 0) {
				holder.chatUnReadCount.setVisibility(View.VISIBLE);
				if (unReadCount > 99) {
					holder.chatUnReadCount.setText(String
							.valueOf(unReadCount) + "+");
				} else {

					holder.chatUnReadCount.setText(String.valueOf(unReadCount));
				}
			} else {
				holder.chatUnReadCount.setVisibility(View.GONE);
			}

			MsgBean msgBean = bigTableInformation.getLatestMsgBean();
			if (msgBean != null) {
				// 消息类型 1 为图片消息，2 为语音消息
				if (msgBean.getMsgType() == 1) {
					holder.chatNewlyMsg.setText(context
							.getString(R.string.chat_type_photo_message));
				} else if (msgBean.getMsgType() == 2) {
					holder.chatNewlyMsg.setText(context
							.getString(R.string.chat_type_voice_message));
				} else {
					// Any type other than picture or voice shows its msg text as the preview.
					holder.chatNewlyMsg.setText(msgBean.getMsg());
				}
				// The time shown is that of the latest message, formatted by ChatTools.
				holder.chatNewlyTime.setText(ChatTools.getStrTime(msgBean
						.getTimeStamp()));
			}
			String photoUrl = bigTableInformation.getShopLogo();
			if (photoUrl != null && photoUrl.startsWith("http://")) {
				ImageLoader.getInstance().displayImage(photoUrl,
						holder.userIcon, options);
			} else {
				ImageLoader.getInstance().displayImage(
						Config.IMAGE_PATH + photoUrl+"_150x150",
						holder.userIcon, options);
			}
		}
		return view;
	}

	/**
	 * Replaces the list reference itself rather than copying its contents, then asks the ListView
	 * to redraw.
	 */
	public void notifyDataChanged(
			ArrayList<BigTableInformation> bigTableInformations) {
		this.bigTableInformations = bigTableInformations;
		super.notifyDataSetChanged();
	}

	static class Holder {
		ImageView userIcon;
		TextView chatRoomTitle;
		TextView chatNewlyMsg;
		TextView chatNewlyTime;
		TextView chatUnReadCount;
	}

}
