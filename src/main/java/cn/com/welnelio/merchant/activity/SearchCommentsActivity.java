/*
 * Searches the merchant's goods reviews by goods name and lets the merchant reply to a reviewer or
 * phone them. A Done action on the search box, a pull-down or a load-more calls getOrderList. It
 * posts a signed, paged request for five rows and appends the parsed reviews to orderList, the
 * same list the adapter draws. Results reach the UI as Handler messages: case 0 rebuilds the
 * per-row reply-panel flags from index_position and redraws, and the other cases show toasts.
 * Tapping a row's reply area toggles index_position, and the reply button sends the text through
 * replyReview.
 */
package cn.com.welnelio.merchant.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.TextView.OnEditorActionListener;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.Comments;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.Tools;
import cn.com.welnelio.merchant.util.XListView;
import cn.com.welnelio.merchant.util.XListView.IXListViewListener;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click, list-refresh and editor-action listener, so the delete view, the
 * XListView pulls and the search box all route back into this activity.
 */
public class SearchCommentsActivity extends BaseActivity implements
		OnClickListener, IXListViewListener, OnEditorActionListener {

	private EditText search_edittext;

	private TextView search_cancel;

	private XListView order_listview;

	private SharedPreferences preferences;

	private String sessionId;

	private MyApplication myApplication;

	private String sign;

	private ProgressDialog prodialog;

	/**
	 * 1-based page sent to the server; it is reset to 1 for each new search and stepped back when
	 * a page request fails or is refused.
	 */
	private int currentPage = 1;

	private CommentsAdapter mAdapter;

	private MyDialog builder;

	/**
	 * Page count from the last successful list answer; onLoadMore sends no request once
	 * currentPage passes it. It starts at 0, so a load-more before any search only stops the
	 * footer animation.
	 */
	private int toltalPage = 0;

	private LinearLayout eva_nodata;

	private TextView norecord_text_to;

	/**
	 * This and isReply are sent unchanged with every list request; nothing in this class assigns
	 * them again.
	 */
	private int reviewLevel = 99;

	private int isReply = 99;

	/**
	 * Every loaded row across pages. The adapter holds this same list object, so addAll followed
	 * by a redraw shows the new rows.
	 */
	List<Comments> orderList = new ArrayList<Comments>();

	/**
	 * Holds only the last parsed page; handler case 0 reads it to tell whether that page brought
	 * any rows.
	 */
	List<Comments> orderList2 = new ArrayList<Comments>();

	private long merchantId;

	private boolean onRefresh_number = true;

	/**
	 * Reply box of the row whose panel is open, set by getView; the reply button of any row reads
	 * its text from here.
	 */
	private TextView tv;

	/**
	 * Position of the row whose reply panel is open, or -1 when none is open.
	 */
	private int index_position = -1;

	/**
	 * One flag per orderList row, rebuilt in handler case 0 and true only at index_position. With
	 * 5 rows and index_position 2 it holds false, false, true, false, false.
	 */
	public List<Boolean> reply_gk_list = new ArrayList<Boolean>();

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_search_comments);

		myApplication = (MyApplication) getApplication();

		myApplication.addActivity(this);

		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);

		// The fallback values apply when nothing is stored under these keys.
		sessionId = preferences.getString("sessionId", "sessionId");

		merchantId = preferences.getLong("merchantId", 10000L);

		initView();

		eva_nodata = (LinearLayout) this.findViewById(R.id.eva_nodata);

		norecord_text_to = (TextView) this.findViewById(R.id.norecord_text_to);

		// The adapter gets orderList itself, which later code fills in place.
		mAdapter = new CommentsAdapter(this, orderList);

		order_listview.setAdapter(mAdapter);

	}

	private void initView() {

		order_listview = (XListView) findViewById(R.id.order_listview);

		order_listview.setDivider(null);

		// Load-more stays enabled; onLoadMore itself decides whether another page exists.
		order_listview.setPullLoadEnable(true);

		order_listview.setXListViewListener(this);

		search_edittext = (EditText) findViewById(R.id.myeditText);

		search_cancel = (TextView) findViewById(R.id.delete);

		search_cancel.setOnClickListener(this);

		search_edittext.setOnEditorActionListener(this);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {

		// The delete view closes the search screen rather than clearing the text.
		case R.id.delete:

			finish();

			break;
		}
	}

	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

		// Only IME_ACTION_DONE starts a search, but true is returned for every action, so the
		// editor's default handling never runs.
		switch (actionId) {

		case EditorInfo.IME_ACTION_DONE:

			if (Tools.isConnect(getApplicationContext())) {

				// A new search empties the rows and restarts at page 1, so pages from the previous
				// query are not mixed in.
				orderList.clear();
				mAdapter.notifyDataSetChanged();
				currentPage = 1;

				// The handler dismisses this loading dialog when the next message arrives,
				// whichever case it is.
				builder = Tools.showLoading(this, "加载中");

				getOrderList();

			} else {

				handler.sendEmptyMessage(2);
			}

			// 隐藏软键盘
			Tools.hideInputMethod(this);
			break;

		}

		return true;
	}

	@Override
	public void onRefresh() {

		// onRefresh_number works as a busy flag. It is false while a page request is in flight and
		// set back to true when its answer or failure is handled. While it is false, a second pull
		// only shows the "refresh too much" toast.
		if (onRefresh_number) {

			if (Tools.isConnect(getApplicationContext())) {

				// The flag stays cleared until the page request of buttonClick is answered.
				onRefresh_number = false;

				buttonClick();

				// Cleared before the asynchronous answer arrives, so handler case 0 rebuilds
				// reply_gk_list with every panel closed.
				index_position = -1;

			} else {

				// With no connection the pull animation stops at once and the flag is restored, so
				// a later pull can try again.
				onLoad();

				onRefresh_number = true;

				handler.sendEmptyMessage(2);
			}

		} else {

			handler.sendEmptyMessage(3);
		}

	}

	@Override
	public void onLoadMore() {

		if (onRefresh_number) {

			// The page is advanced before the bound check. With currentPage 2 and toltalPage 2,
			// the next pull makes it 3, which is over the total, so only the footer is stopped and
			// no request is sent.
			currentPage++;

			if (currentPage <= toltalPage) {

				if (Tools.isConnect(getApplicationContext())) {

					onRefresh_number = false;

					getOrderList();

				} else {

					onLoad();

					// Undoes the increment so the same page is asked for once the connection
					// returns.
					currentPage--;

					onRefresh_number = true;

					handler.sendEmptyMessage(2);
				}
			} else {

				onLoad();
			}

		} else {

			handler.sendEmptyMessage(3);
		}

	}

	/**
	 * Ends both the pull-down and the footer animation and stamps the refresh time; it is called
	 * on each path that finishes or skips a list request.
	 */
	private void onLoad() {

		order_listview.stopRefresh();

		order_listview.stopLoadMore();

		order_listview.setRefreshTime(Tools.getHourAndMin());
	}

	/**
	 * Starts a fresh first-page load for the current search text and drops the loaded rows;
	 * onRefresh uses it for pull-down.
	 */
	public void buttonClick() {
		onRefresh_number = false;
		currentPage = 1;
		orderList.clear();
		mAdapter.notifyDataSetChanged();
		getOrderList();
	}

	private void getOrderList() {
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		// paramValues and params carry the same fields, and the sign is computed over the map
		// without sign itself. A field added to one must therefore be added to the other.
		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_reviewList);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// Five reviews per page; goodsName sends the search box text as the filter.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage + "");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("reviewLevel", reviewLevel + "");
		paramValues.put("isReply", isReply + "");
		paramValues.put("goodsName", search_edittext.getText().toString());
		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_reviewList);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("limit", "5");
		params.put("currentPage", currentPage + "");
		params.put("merchantId", merchantId + "");
		params.put("reviewLevel", reviewLevel + "");
		params.put("isReply", isReply + "");
		params.put("goodsName", search_edittext.getText().toString());
		params.put("sessionId", sessionId);
		params.put("sign", sign);

		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				// The body is decoded with the platform default charset.
				String response = new String(responseBody);

				Log.i("dzq", response);

				Gson gson = new Gson();
				// ResultCode is read from the whole body first, to spot an error reply before the
				// list is parsed.
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());

				// A non-empty solution field is treated as an error reply. Its message is shown as
				// a toast through handler case 1, and a refused load-more asks for the same page
				// next time.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {

					if (currentPage > 1) {

						currentPage--;
					}

					Message msg = new Message();
					msg.what = 1;
					msg.obj = rc.getMessage();
					handler.sendMessage(msg);

				} else {

					// If goodsReviewList is missing, the JSONException is swallowed and
					// reviewListJson stays null. Gson then returns null and case 0 treats the page
					// as empty. If only toltalPage is missing, the list is still used and
					// toltalPage keeps its old value.
					String reviewListJson = null;
					try {
						JSONObject jsonObject = new JSONObject(response);
						reviewListJson = jsonObject.getString("goodsReviewList");
						toltalPage = Integer.parseInt(jsonObject.getString("toltalPage"));
					} catch (JSONException e) {

					}
					orderList2 = gson.fromJson(reviewListJson,
							new TypeToken<List<Comments>>() {
							}.getType());

					// Rows are appended, so pages accumulate in orderList until a new search or a
					// refresh clears it.
					if (orderList2 != null && orderList2.size() != 0) {

						orderList.addAll(orderList2);

					}

					handler.sendEmptyMessage(0);
				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				// This path resets the busy flag itself, because the case 2 message it sends does
				// not.
				onLoad();

				onRefresh_number = true;

				// A failed load-more asks for the same page next time.
				if (currentPage > 1) {

					currentPage--;
				}

				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * Phones the reviewer, trying the phone field first and then tel. A value that is null, empty
	 * or the text "null" counts as missing, and if both are missing handler case 4 shows a toast.
	 * ACTION_CALL places the call without a dialer step and needs the CALL_PHONE permission.
	 */
	public void Call(Comments comments) {

		String number = comments.getPhone();

		if (number == null || number.equals("null") || number.length() == 0) {

			number = comments.getTel();

		}

		if (number == null || number.equals("null") || number.length() == 0) {

			handler.sendEmptyMessage(4);

		} else {

			Intent intent = new Intent();
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
		}

	}

	/**
	 * Posts a merchant reply to this review of orderList. The review itself is updated when the
	 * response arrives, so a reload meanwhile does not mark another row.
	 */
	private void replyReview(final String replyContent, final Comments comments) {

		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();

		Map<String, String> paramValues = new HashMap<String, String>();
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_replyReview);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("reviewId", comments.getId());
		paramValues.put("replyContent", replyContent);

		sign = StringUtil.sign(paramValues, Config.app_secret);

		params.put("appKey", Config.app_key);
		params.put("method", Config.merchant_order_replyReview);
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("merchantId", merchantId + "");
		params.put("reviewId", comments.getId());
		params.put("replyContent", replyContent);
		params.put("sessionId", sessionId);
		params.put("sign", sign);

		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers,
					byte[] responseBody) {

				String response = new String(responseBody);

				Log.i("dzq", response);

				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());

				if (rc.getSolution() != null && rc.getSolution().length() > 0) {

					// An error reply with code "21" calls myApplication.exit and opens
					// LoginActivity instead of showing a toast; no handler message is sent on this
					// path.
					if (rc.getCode().equals("21")) {

						myApplication.exit();

						Intent intent = new Intent(
								SearchCommentsActivity.this,
								LoginActivity.class);

						startActivity(intent); // 跳转回登录页面

					} else {

						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						handler.sendMessage(msg);
					}

				} else {

					// Stays false when isSuccess is missing or unreadable, so such a reply is
					// reported as a failed reply through case 6.
					boolean isSuccess = false;

					try {

						JSONObject jsonObject = new JSONObject(response);
						isSuccess = jsonObject.getBoolean("isSuccess");

					} catch (JSONException e) {

						e.printStackTrace();

					}

					if (isSuccess) {

						// 101 is the replied state that getView and the huifu listener test. This
						// object is the one held in orderList, so the case 0 redraw shows the
						// reply, and clearing index_position closes the panel.
						comments.setIsReply(101);
						comments.setReplyContent(replyContent);
						index_position = -1;
						handler.sendEmptyMessage(0);

					} else {

						handler.sendEmptyMessage(6);

					}

				}
			}

			@Override
			public void onFailure(int statusCode, Header[] headers,
					byte[] responseBody, Throwable error) {

				// A failed request only shows the no-connection toast, and the review stays
				// unreplied.
				handler.sendEmptyMessage(2);
			}
		});
	}

	/**
	 * Draws one review per row. Panel visibility comes from the activity's reply_gk_list, and taps
	 * are handed back to the activity's handler, Call and replyReview.
	 */
	public class CommentsAdapter extends BaseAdapter {

		private List list = null;

		private Context mContext;

		public CommentsAdapter(Context mContext, List list) {

			this.mContext = mContext;

			this.list = list;
		}

		/**
		 * Handler case 0 passes orderList, the object the adapter already holds, so this mostly
		 * just redraws.
		 */
		public void updateListView(List list) {

			this.list = list;

			notifyDataSetChanged();
		}

		@Override
		public int getCount() {

			return list.size();
		}

		@Override
		public Object getItem(int position) {

			return list.get(position);
		}

		@Override
		public long getItemId(int position) {

			return position;
		}

		/**
		 * Keeps the row's child views in the convertView tag, so a recycled row skips the
		 * findViewById calls.
		 */
		final class ViewHolder {

			TextView goodsName;
			TextView goodsId;
			TextView goodsPrice;
			TextView goodsSpecShow;
			TextView goodsCount;
			ImageView imagePath;
			TextView goodsOrderId;
			TextView buyTimeStr;
			LinearLayout reviewScore;
			TextView reviewContent;
			LinearLayout huifu;
			LinearLayout call;
			RelativeLayout reply_rl;
			EditText reply_edittext;
			Button reply_button;
			RelativeLayout user_review;
			TextView userReview;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			final Comments comments = (Comments) list.get(position);

			ViewHolder holder = null;

			if (convertView == null) {

				holder = new ViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.comments_item, null);

				holder.goodsName = (TextView) convertView
						.findViewById(R.id.goodsName);
				holder.goodsId = (TextView) convertView
						.findViewById(R.id.goodsId);
				holder.goodsPrice = (TextView) convertView
						.findViewById(R.id.goodsPrice);
				holder.goodsSpecShow = (TextView) convertView
						.findViewById(R.id.goodsSpecShow);
				holder.goodsCount = (TextView) convertView
						.findViewById(R.id.goodsCount);
				holder.imagePath = (ImageView) convertView
						.findViewById(R.id.imagePath);
				holder.reviewScore = (LinearLayout) convertView
						.findViewById(R.id.reviewScore);
				holder.goodsOrderId = (TextView) convertView
						.findViewById(R.id.goodsOrderId);
				holder.buyTimeStr = (TextView) convertView
						.findViewById(R.id.buyTimeStr);
				holder.reviewScore = (LinearLayout) convertView
						.findViewById(R.id.reviewScore);
				holder.reviewContent = (TextView) convertView
						.findViewById(R.id.reviewContent);
				holder.huifu = (LinearLayout) convertView
						.findViewById(R.id.huifu);
				holder.call = (LinearLayout) convertView.findViewById(R.id.call);
				holder.reply_rl = (RelativeLayout) convertView
						.findViewById(R.id.reply_rl);
				holder.reply_edittext = (EditText) convertView
						.findViewById(R.id.reply_edittext);
				holder.reply_button = (Button) convertView
						.findViewById(R.id.reply_button);
				holder.user_review = (RelativeLayout) convertView
						.findViewById(R.id.user_review);
				holder.userReview = (TextView) convertView
						.findViewById(R.id.userReview);

				holder.huifu.setTag(holder.reply_rl);

				convertView.setTag(holder);

			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			Log.i("dzq",
					reply_gk_list.size() + "-" + position);

			// Panel flags are applied only once reply_gk_list is non-empty; before that, a row
			// keeps whatever visibility its layout or its recycled view had.
			if (reply_gk_list.size() != 0) {

				if (reply_gk_list.get(position)) {

					holder.reply_rl.setVisibility(View.VISIBLE);

					// The open row's box becomes the shared source of reply text.
					tv = holder.reply_edittext;

				} else {

					holder.reply_rl.setVisibility(View.GONE);

				}

			}

			// A recycled row still holds the previous row's stars, so they are removed before five
			// new ones are added.
			holder.reviewScore.removeAllViewsInLayout();

			holder.goodsOrderId.setText(comments.getGoodsOrderId());

			holder.buyTimeStr.setText(comments.getBuyTimeStr());

			holder.goodsName.setText(comments.getGoodsName());

			holder.goodsId.setText(comments.getGoodsId() + "");

			holder.goodsPrice.setText("￥" + comments.getUnitPriceByYuan());

			holder.goodsSpecShow.setText(comments.getGoodsSpecShow());

			holder.goodsCount.setText("x" + comments.getGoodsCount());

			ImageCacheUtil.IMAGE_CACHE.get(Config.IMAGE_PATH
					+ comments.getImagePath() + Config.IMAGE_SIZE,
					holder.imagePath);

			int score = comments.getReviewScore();

			Drawable star1 = getResources().getDrawable(R.drawable.star1);

			Drawable star2 = getResources().getDrawable(R.drawable.star2);

			// Five stars, with the first score of them filled. A score of 3 gives star1 for i = 1
			// to 3 and star2 for 4 and 5; a score of 0 gives five star2.
			for (int i = 1; i <= 5; i++) {

				ImageView imageView = new ImageView(mContext);
				// Each star takes a fresh id from the class-wide counter.
				++viewId;
				imageView.setId(viewId);
				holder.reviewScore.addView(imageView);
				// addView into a LinearLayout gives the child LinearLayout.LayoutParams, so this
				// cast holds; the margin is set on that object after adding.
				LayoutParams param = (LayoutParams) imageView.getLayoutParams();
				param.leftMargin = 10; // 设置左边距

				if (i <= score) {

					imageView.setImageDrawable(star1);

				} else {

					imageView.setImageDrawable(star2);
				}

			}

			holder.reviewContent.setText(comments.getReviewContent());

			// Visibility is reset first because a recycled row may have been hidden for an
			// unreplied review. 100 hides the reply block and 101 fills it with replyContent.
			holder.user_review.setVisibility(View.VISIBLE);

			if (comments.getIsReply() == 100) {

				holder.user_review.setVisibility(View.GONE);

			} else if (comments.getIsReply() == 101) {

				holder.userReview.setText(comments.getReplyContent());
			}

			holder.huifu.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// For an unreplied review, a tap on the same row closes its panel and a tap on
					// another row moves the panel there. Case 0 then rebuilds the flags and
					// redraws.
					if (comments.getIsReply() == 100) {

						if (index_position == position) {

							index_position = -1;

						} else {

							index_position = position;
						}

						handler.sendEmptyMessage(0);
					}

					// A review that already has a reply only gets the case 7 toast.
					if (comments.getIsReply() == 101) {

						handler.sendEmptyMessage(7);
					}

				}
			});

			holder.call.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					Call(comments);
				}
			});

			holder.reply_button.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {

					// The text comes from tv, the box of the open panel, not from this row's
					// holder.
					String replyContent = tv.getText().toString();

					// Accepted lengths run from 2 to 1000 characters inclusive. A 1-character or a
					// 1001-character text gets the case 5 toast and sends no request.
					if (replyContent.length() < 2 || replyContent.length() > 1000) {

						handler.sendEmptyMessage(5);

					} else {

						if (Tools.isConnect(getApplicationContext())) {

							replyReview(replyContent, comments);

							// 隐藏软键盘
							Tools.hideInputMethod(SearchCommentsActivity.this);

						} else {

							handler.sendEmptyMessage(2);
						}

					}

				}
			});

			return convertView;
		}

	}

	/**
	 * Handles every UI outcome in one switch, dismissing any showing loading dialog first,
	 * whatever the message.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {

			if (builder != null && builder.isShowing()) {

				builder.dismiss();
			}

			switch (msg.what) {

			// Follows a loaded page or a local change: it ends the pull animations, releases the
			// busy flag, switches between the list and the no-data view, then rebuilds the reply
			// flags before redrawing.
			case 0:

				onLoad();

				onRefresh_number = true;

				if (orderList.size() != 0) {

					order_listview.setVisibility(View.VISIBLE);
					eva_nodata.setVisibility(View.GONE);
					// Rows exist but the last page brought none, so the end of the data is marked
					// on the footer.
					if (orderList2 == null || orderList2.size() == 0) {

						Toast.makeText(getApplicationContext(), "没有更多数据了！",
								Toast.LENGTH_SHORT).show();

						order_listview.getmFooterView().setState1(1);

					}

				} else {

					norecord_text_to.setText("您没有相关的评论");

					// An empty result hides the list and shows the no-data view, until a search
					// finds reviews again.
					order_listview.setVisibility(View.GONE);

					eva_nodata.setVisibility(View.VISIBLE);

					Toast.makeText(getApplicationContext(), "没有更多数据了！",
							Toast.LENGTH_SHORT).show();
				}

				// A new list is built each time, so its size matches orderList when getView
				// indexes it.
				reply_gk_list = new ArrayList<Boolean>();

				for (int i = 0; i < orderList.size(); i++) {

					if (i == index_position) {

						reply_gk_list.add(true);

					} else {

						reply_gk_list.add(false);
					}

				}

				mAdapter.updateListView(orderList);

				break;

			// msg.obj carries the server's message text; this case also ends the pull animation
			// and releases the busy flag.
			case 1:

				onLoad();

				onRefresh_number = true;

				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();

				break;

			// Cases 2 to 7 only show a toast and leave the busy flag as it is.
			case 2:

				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();

				break;

			case 3:

				Toast.makeText(getApplicationContext(),
						R.string.refresh_toomuch, Toast.LENGTH_SHORT).show();

				break;

			case 4:

				Toast.makeText(getApplicationContext(), R.string.no_haoma,
						Toast.LENGTH_SHORT).show();

				break;

			case 5:

				Toast.makeText(getApplicationContext(), R.string.less_2,
						Toast.LENGTH_SHORT).show();

				break;

			case 6:

				Toast.makeText(getApplicationContext(), R.string.huifu_fail,
						Toast.LENGTH_SHORT).show();

				break;

			case 7:

				Toast.makeText(getApplicationContext(),
						R.string.huifu_justOnce, Toast.LENGTH_SHORT).show();

				break;
			}
		}
	};

	int count = 0;
	/**
	 * Counter for star view ids, which grows by five for each bound row.
	 */
	int viewId = 2133131248;
}
