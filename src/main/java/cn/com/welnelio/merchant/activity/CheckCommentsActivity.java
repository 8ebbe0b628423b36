/*
 * Shows the reviews on one merchant order in a pull-to-refresh list and lets the merchant phone
 * the reviewer or post a reply. getOrderList and replyReview send signed POST requests, and their
 * callbacks update orderList or a single Comments object. Each callback then posts a numbered
 * message to handler, which shows a toast or rebuilds the row state and redraws. CommentsAdapter
 * reads the same orderList plus reply_gk_list, which is derived from index_position, to decide
 * which single row has its reply editor open.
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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.MyApplication;
import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.Comments;
import cn.com.welnelio.merchant.util.ImageCacheUtil;
import cn.com.welnelio.merchant.util.MyDialog;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.Tools;
import cn.com.welnelio.merchant.util.XListView;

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
 * Acts as both the click listener for the title bar and the XListView listener, so pull-to-refresh
 * and load-more land in onRefresh and onLoadMore here.
 */
public class CheckCommentsActivity extends BaseActivity implements
		View.OnClickListener, XListView.IXListViewListener {
	// 总页数
	private int toltalPage = 0;
	/**
	 * One-based page number sent with each list request; it is reset to 1 on refresh and moved
	 * back by one when a page request fails.
	 */
	private int currentPage = 1;
	/**
	 * Sent unchanged as 99 in every list request, together with isReply below, as the server's
	 * filter fields.
	 */
	private int reviewLevel = 99;
	private int isReply = 99;
	/**
	 * Read from preferences, falling back to 10000 when no value is stored; sessionId likewise
	 * falls back to the literal "sessionId".
	 */
	private long merchantId;
	private String merchantOrderId;
	private SharedPreferences preferences;
	private String sign;
	private String sessionId;
	private ImageView search, titleback_image_back;
	private XListView order_listview;
	private CommentsAdapter mAdapter;
	/**
	 * The adapter holds this same list object, so clearing or appending to it changes what the
	 * list shows after the next notify.
	 */
	List<Comments> orderList = new ArrayList<Comments>();
	/**
	 * Holds only the rows of the latest page before they are appended to orderList.
	 */
	List<Comments> orderList2 = new ArrayList<Comments>();
	private MyApplication myApplication;
	/**
	 * True when no list request is in flight.
	 */
	private boolean onRefresh_number = true;
	private ProgressDialog prodialog;
	private MyDialog builder; // 进度条
	/**
	 * Set in getView to the edit box of the row whose editor is open; the reply button reads its
	 * text from here rather than from its own row.
	 */
	private TextView tv;

	/**
	 * One flag per comment, true only for the row whose reply editor is open; an empty list means
	 * the rows are left as inflated.
	 */
	public List<Boolean> reply_gk_list = new ArrayList<Boolean>();
	private int index_position = -1;// 选择展开回复的position

	/**
	 * Every message first closes the loading dialog, so any outcome of the first load ends the
	 * spinner.
	 */
	private Handler handler = new Handler() {

		public void handleMessage(android.os.Message msg) {
			if (builder != null && builder.isShowing())
				builder.dismiss();

			switch (msg.what) {
			case 0:
				onLoad();
				onRefresh_number = true;
				if (orderList == null || orderList.size() == 0) {
					Toast.makeText(getApplicationContext(), R.string.no_comments, Toast.LENGTH_SHORT)
							.show();
				}

				// Rebuilt in full so its size always matches orderList; for example, five comments
				// with index_position 2 give false, false, true, false, false.
				reply_gk_list = new ArrayList<Boolean>();
				for (int i = 0; i < orderList.size(); i++) {
					if (i == index_position) {
						reply_gk_list.add(true);
					} else {
						reply_gk_list.add(false);
					}
				}

				// Passes the same list the adapter already holds, so this mainly triggers a redraw
				// with the new flags.
				mAdapter.updateListView(orderList);
				break;
			case 1:
				onLoad();
				onRefresh_number = true;
				Toast.makeText(getApplicationContext(), (String) msg.obj,
						Toast.LENGTH_SHORT).show();
				break;
			// Cases 2 to 7 only toast: 2 no connection, 3 a request already running, 4 from Call
			// with no number, 5 reply length out of range, 6 reply rejected, and 7 a row that
			// already has a reply.
			case 2:
				Toast.makeText(getApplicationContext(), R.string.no_internet,
						Toast.LENGTH_SHORT).show();
				break;
			case 3:
				Toast.makeText(getApplicationContext(), R.string.refresh_toomuch, Toast.LENGTH_SHORT)
						.show();
				break;
			case 4:
				Toast.makeText(getApplicationContext(), R.string.no_haoma, Toast.LENGTH_SHORT).show();
				break;
			case 5:
				Toast.makeText(getApplicationContext(), R.string.less_2, Toast.LENGTH_SHORT)
						.show();
				break;
			case 6:
				Toast.makeText(getApplicationContext(), R.string.huifu_fail,
						Toast.LENGTH_SHORT).show();
				break;
			case 7:
				Toast.makeText(getApplicationContext(), R.string.huifu_justOnce,
						Toast.LENGTH_SHORT).show();
				break;
			default:
				break;
			}

		};

	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_check_comments);
		this.merchantOrderId = getIntent().getStringExtra("merchantOrderId");
		myApplication = (MyApplication) getApplication();
		myApplication.addActivity(this);

		preferences = getSharedPreferences("Welnelio", MODE_PRIVATE);
		sessionId = preferences.getString("sessionId", "sessionId");
		merchantId = preferences.getLong("merchantId", 10000);

		initView();

		mAdapter = new CommentsAdapter(this, orderList);
		order_listview.setAdapter(mAdapter);

		// Without a connection no request is made and only the message 2 toast appears; the list
		// stays empty until a refresh.
		if (Tools.isConnect(getApplicationContext())) {
			builder = Tools.showLoading(this, "加载中");
			getOrderList();
		} else {
			handler.sendEmptyMessage(2);
		}
	}

	private void initView() {
		new TitleMenuUtil(this, "评论").show();

		order_listview = (XListView) findViewById(R.id.order_listview);
		order_listview.setDivider(null);
		order_listview.setPullLoadEnable(false);
		order_listview.setXListViewListener(this);

		// The load-more footer is disabled above and its state is set once here, so paging starts
		// only through onLoadMore.
		order_listview.getmFooterView().setState2(1);
	}

	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.titleback_image_back:
			finish();
			break;
		case R.id.search:
			Intent intent = new Intent(this, SearchOrderActivity.class);

			Toast.makeText(getApplicationContext(), "该功能暂没实现", Toast.LENGTH_SHORT)
					.show();
			break;
		default:
			break;
		}
	}

	public void onRefresh() {
		// Only one request runs at a time: the flag is cleared before the call and set again when
		// its answer (message 0 or 1) or its failure arrives.
		if (onRefresh_number) {
			if (Tools.isConnect(getApplicationContext())) {
				onRefresh_number = false;
				buttonClick();
				// The open editor is forgotten so that, when message 0 rebuilds reply_gk_list for
				// the reloaded rows, they all come back collapsed.
				index_position = -1;
			} else {
				onLoad();
				onRefresh_number = true;
				handler.sendEmptyMessage(2);
			}
		} else {
			handler.sendEmptyMessage(3);
		}
	}

	public void onLoadMore() {
		if (onRefresh_number) {
			// The page is advanced before the bounds check; for example, with toltalPage 3 and
			// currentPage 3 it becomes 4, no request is sent, and only the spinner stops.
			currentPage++;
			if (currentPage <= toltalPage) {
				if (Tools.isConnect(getApplicationContext())) {
					onRefresh_number = false;
					getOrderList();
				} else {
					onLoad();
					// The page is stepped back so a later attempt asks for the same page again.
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

	private void onLoad() {
		order_listview.stopRefresh();
		order_listview.stopLoadMore();
		order_listview.setRefreshTime(Tools.getHourAndMin());
	}

	/**
	 * The adapter is notified right after clearing so it never draws rows that are no longer in
	 * the list; the first page is then fetched.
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
		// The sign is computed from this map only, so it is kept identical, key for key, to the
		// fields posted below apart from sign itself.
		Map<String, String> paramValues = new HashMap<String, String>();
		// 创建数字签名

		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", Config.merchant_order_reviewList);
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		// The server is asked for five reviews per page; toltalPage from the answer bounds
		// onLoadMore.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", currentPage + "");
		paramValues.put("merchantId", merchantId + "");
		paramValues.put("reviewLevel", reviewLevel + "");
		paramValues.put("isReply", isReply + "");
		paramValues.put("merchantOrderId", merchantOrderId);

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
		params.put("merchantOrderId", merchantOrderId);
		params.put("sessionId", sessionId);
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {

			@Override
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("dzq", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				// A non-empty solution field marks an error answer. Code "21" closes the app's
				// activities and opens LoginActivity; any other error shows the server's message
				// through message 1.
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {
					if (rc.getCode().equals("21")) {
						myApplication.exit();
						Intent intent = null;
						intent = new Intent(CheckCommentsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						handler.sendMessage(msg);
					}
				} else {
					JSONObject obj;
					String result = null;
					try {
						obj = new JSONObject(response);
						result = obj.getString("goodsReviewList");
						// 总页码
						toltalPage = Integer.parseInt(obj
								.getString("toltalPage"));

					} catch (JSONException e) {
					}

					// If the JSON lookup above failed, result is still null and Gson returns null
					// for it, so no rows are added but message 0 still ends the refresh.
					orderList2 = gson.fromJson(result,
							new TypeToken<List<Comments>>() {
							}.getType());
					if (orderList2 != null && orderList2.size() != 0) {
						orderList.addAll(orderList2);
					}
					handler.sendEmptyMessage(0);
				}

			}

			@Override
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				onLoad();
				onRefresh_number = true;
				// Only the page-advance from onLoadMore is undone; a failed first page keeps
				// currentPage at 1.
				if (currentPage > 1)
					currentPage--;
				handler.sendEmptyMessage(2);
			}
		});
	}

	public void Call(Comments orderDetail) {
		String number = orderDetail.getPhone();
		// A phone value counts as missing when it is null, empty, or the text "null"; then the tel
		// field is tried under the same test.
		if (number == null || number.equals("null") || number.length() == 0) {
			number = orderDetail.getTel();
		}
		if (number == null || number.equals("null") || number.length() == 0) {
			handler.sendEmptyMessage(4);
		} else {
			Intent intent = new Intent();
			// ACTION_CALL places the call directly instead of opening the dialer with the number
			// filled in.
			intent.setAction(Intent.ACTION_CALL);
			intent.setData(Uri.parse("tel:" + number));
			startActivity(intent);
		}
	}

	// 回复评论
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
		// The review id is read from the row's comment, not its position, as the list may be
		// reloaded before the answer arrives.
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
			public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
				String response = new String(responseBody);
				Log.i("dzq", response);
				Gson gson = new Gson();
				ResultCode rc = gson.fromJson(response,
						new TypeToken<ResultCode>() {
						}.getType());
				if (rc.getSolution() != null && rc.getSolution().length() > 0) {

					if (rc.getCode().equals("21")) {
						myApplication.exit();
						Intent intent = null;
						intent = new Intent(CheckCommentsActivity.this,
								LoginActivity.class);
						startActivity(intent);
					} else {
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rc.getMessage();
						handler.sendMessage(msg);
					}
				} else {
					JSONObject obj;
					boolean result = false;
					try {
						obj = new JSONObject(response);
						result = obj.getBoolean("isSuccess");
					} catch (JSONException e) {
						e.printStackTrace();
					}

					// On success the row is updated locally, marked 101 and given the reply text,
					// and redrawn without fetching the list again.
					if (result) {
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
			public void onFailure(int statusCode, Header[] headers, byte[] responseBody,
					Throwable error) {
				// Unlike the list request, this failure path leaves onRefresh_number and
				// currentPage as they are.
				handler.sendEmptyMessage(2);
			}
		});
	}

	public class CommentsAdapter extends BaseAdapter {
		private List list = null;
		private Context mContext;

		public CommentsAdapter(Context context, List list) {
			this.mContext = context;
			this.list = list;
		}

		/**
		 * Swaps the held list and redraws; the activity always passes orderList, the list the
		 * adapter already holds.
		 */
		public void updateListView(List list) {
			this.list = list;
			notifyDataSetChanged();
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		/**
		 * Row ids are positions, so they change whenever the list is reloaded.
		 */
		public long getItemId(int position) {
			return position;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {

			final Comments comments = (Comments) list.get(position);
			final ViewHolder viewHolder;

			// Row views are recycled, so everything below the holder setup has to set or reset
			// each widget for the current comment.
			if (convertView == null) {

				viewHolder = new ViewHolder();

				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.comments_item, null);
				viewHolder.goodsName = (TextView) convertView
						.findViewById(R.id.goodsName);
				viewHolder.goodsId = (TextView) convertView
						.findViewById(R.id.goodsId);
				viewHolder.goodsPrice = (TextView) convertView
						.findViewById(R.id.goodsPrice);
				viewHolder.goodsSpecShow = (TextView) convertView
						.findViewById(R.id.goodsSpecShow);
				viewHolder.goodsCount = (TextView) convertView
						.findViewById(R.id.goodsCount);
				viewHolder.imagePath = (ImageView) convertView
						.findViewById(R.id.imagePath);
				viewHolder.reviewScore = (LinearLayout) convertView
						.findViewById(R.id.reviewScore);
				viewHolder.goodsOrderId = (TextView) convertView
						.findViewById(R.id.goodsOrderId);
				viewHolder.buyTimeStr = (TextView) convertView
						.findViewById(R.id.buyTimeStr);
				viewHolder.reviewScore = (LinearLayout) convertView
						.findViewById(R.id.reviewScore);
				viewHolder.reviewContent = (TextView) convertView
						.findViewById(R.id.reviewContent);
				viewHolder.huifu = (LinearLayout) convertView
						.findViewById(R.id.huifu);
				viewHolder.call = (LinearLayout) convertView
						.findViewById(R.id.call);

				// 动画展开内部
				viewHolder.reply_rl = (RelativeLayout) convertView
						.findViewById(R.id.reply_rl);
				viewHolder.reply_edittext = (EditText) convertView
						.findViewById(R.id.reply_edittext);
				viewHolder.reply_button = (Button) convertView
						.findViewById(R.id.reply_button);

				// 用户回复展示
				viewHolder.user_review = (RelativeLayout) convertView
						.findViewById(R.id.user_review);
				viewHolder.userReview = (TextView) convertView
						.findViewById(R.id.userReview);

				// 将Holder存储到convertView中
				viewHolder.huifu.setTag(viewHolder.reply_rl);

				convertView.setTag(viewHolder);
			} else {
				// 通过Holder找回控件的引用
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// Before the first message 0 the flag list is empty, and visibility is not touched.
			if (reply_gk_list.size() != 0) {
				if (reply_gk_list.get(position)) {
					viewHolder.reply_rl.setVisibility(View.VISIBLE);
					tv = viewHolder.reply_edittext;

				} else {
					viewHolder.reply_rl.setVisibility(View.GONE);
				}
			}

			// A recycled row still holds the stars drawn for its previous comment, so they are
			// cleared before five new ones are added.
			viewHolder.reviewScore.removeAllViewsInLayout();

			// 绑定View里面的组件
			viewHolder.goodsOrderId.setText(comments.getGoodsOrderId());
			viewHolder.buyTimeStr.setText(comments.getBuyTimeStr());
			viewHolder.goodsName.setText(comments.getGoodsName());
			viewHolder.goodsId.setText(comments.getGoodsId() + "");
			viewHolder.goodsPrice.setText("￥" + comments.getUnitPriceByYuan());
			viewHolder.goodsSpecShow.setText(comments.getGoodsSpecShow());
			viewHolder.goodsCount.setText("x" + comments.getGoodsCount());
			String u = Config.IMAGE_PATH + comments.getImagePath()
					+ Config.IMAGE_SIZE;
			ImageCacheUtil.IMAGE_CACHE.get(u, viewHolder.imagePath);

			// 动态加入图片评价
			int len = comments.getReviewScore();
			Drawable drawable1 = getResources().getDrawable(R.drawable.star1);
			Drawable drawable2 = getResources().getDrawable(R.drawable.star2);
			// The first reviewScore stars use star1 and the rest use star2; a score of 3 gives
			// three star1 images followed by two star2 images.
			for (int i = 1; i <= 5; i++) {
				ImageView imageView = new ImageView(mContext);
				// Each star takes the next value of the shared viewId counter, so no two stars
				// drawn by this activity get the same id.
				imageView.setId(++viewId);
				viewHolder.reviewScore.addView(imageView);
				// The layout params are read after addView, because the LinearLayout supplies them
				// when the child is added; before that they are null.
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) imageView
						.getLayoutParams();
				layoutParams.leftMargin = 10;
				if (i <= len) {
					imageView.setImageDrawable(drawable1);
				} else {
					imageView.setImageDrawable(drawable2);
				}
			}
			viewHolder.reviewContent.setText(comments.getReviewContent());

			// 回复评论部分
			viewHolder.user_review.setVisibility(View.VISIBLE);
			if (comments.getIsReply() == 100) {
				viewHolder.user_review.setVisibility(View.GONE);
			} else if (comments.getIsReply() == 101) {
				viewHolder.userReview.setText(comments.getReplyContent());
			}

			viewHolder.huifu.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// 判断是否已经回复
					if (comments.getIsReply() == 100) {
						// Tapping an unreplied row opens its editor, and tapping the same row
						// again closes it; opening one row closes any other, since only one
						// index_position is kept.
						if (index_position == position) {
							index_position = -1;
						} else {
							index_position = position;
						}

						handler.sendEmptyMessage(0);
					}

					if (comments.getIsReply() == 101) {
						handler.sendEmptyMessage(7);
					}
				}
			});

			viewHolder.call.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {
					// 点击电话
					Call(comments);
				}
			});

			// 发布评论点击
			viewHolder.reply_button.setOnClickListener(new View.OnClickListener() {

				public void onClick(View v) {

					// Reads the edit box of the row whose editor was last drawn open, through the
					// shared tv field.
					String replyContent = tv.getText().toString();
					// 字数控制
					if (replyContent.length() < 2 || replyContent.length() > 1000)
						handler.sendEmptyMessage(5);
					else {

						// 判断是否连接网络
						if (Tools.isConnect(getApplicationContext())) {
							// The Comments object itself is handed over, so the success callback
							// marks the right review even if positions have shifted.
							replyReview(replyContent, comments);
							Tools.hideInputMethod(CheckCommentsActivity.this);
						} else {
							handler.sendEmptyMessage(2);
						}
					}
				}
			});
			return convertView;
		}

		final class ViewHolder {

			TextView goodsName, goodsId, goodsPrice, goodsSpecShow, goodsCount,
					goodsOrderId, buyTimeStr, reviewContent, userReview;
			ImageView imagePath;
			LinearLayout reviewScore, call, huifu;

			// 动画展开内部
			RelativeLayout reply_rl, user_review;
			EditText reply_edittext;
			Button reply_button;

		}
	}

	/**
	 * count is not read in the code shown; viewId is the running counter that getView increments
	 * for each star image.
	 */
	int count = 0, viewId = 2133131248;
}
