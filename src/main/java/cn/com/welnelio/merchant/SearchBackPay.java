/*
 * Lets a merchant search refund records by goods name and keeps a history of past search terms. A
 * term typed with the keyboard's done action, or tapped in the history list, becomes the keyword,
 * resets to page 1 and posts a signed request. The refund entries in the reply are appended to
 * myList, which backs a pull-to-refresh list; pulling down restarts the search and pulling up
 * requests the next page. History is one comma-joined string stored under "poiStr" in private
 * preferences and shown newest first, at most seven entries plus a clear row. The onRefresh_number
 * flag blocks a second refresh or load-more while a request is pending, and handler message 4
 * releases it.
 */
package cn.com.welnelio.merchant;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.activity.ReturnMoneyDetail;
import cn.com.welnelio.merchant.adapter.BackPayAdapter;
import cn.com.welnelio.merchant.config.Config;
import cn.com.welnelio.merchant.config.ResultCode;
import cn.com.welnelio.merchant.entity.RefundsGoods;
import cn.com.welnelio.merchant.util.StringUtil;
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

public class SearchBackPay extends Activity implements TextView.OnEditorActionListener,XListView.IXListViewListener{

	private static int REQUEST_CODE = 0;
	private SharedPreferences mySharedPreferences=null;
	private SharedPreferences.Editor editor;
	private EditText et;
	private LinearLayout search_linear_delete;
	private LinearLayout search_linear_yuyin;
	private TextView ets_histvshow;
	private TextView tvtv;
	private RelativeLayout ets_rl_r1;
	private RelativeLayout ets_rl_clear;
	private Button etsbtn_clear;
	private ListView lv;
	
	private LinearLayout eva_nodata;//搜索不到数据时 页面
	
	private String lng=null;
	private String lat=null;
	private String destinationLng=null;
	private String destinationLat= null;
	private Button back;
	private Button titleright ;
   /**
    * Counts the history entries copied into data in onCreate; the copy loop stops once it reaches
    * 7.
    */
   private int historyCount=0;
   /**
    * Comma-joined search history, loaded in onCreate and written back to preferences on each add
    * or clear; new terms are appended, so the newest is last.
    */
   String poiStr = "";
   /**
    * Rows of the history list: search terms newest first followed by the clear row, or only the
    * placeholder row when there is no history.
    */
   List<String> data=new ArrayList<String>();
   List<String> key=new ArrayList<String>();
   List<String> city=new ArrayList<String>();
   private TextView ml_maplocation; 
   private String CName ;
   private String selectedKey = "没有数据"; 
   
   private SearchAdapter searchAdapter;
   private XListView refund_listview;
   private BackPayAdapter myAdapter;
   /**
    * All refund rows loaded so far for the current keyword; it backs myAdapter and is cleared
    * whenever a search restarts at page 1.
    */
   private java.util.List<RefundsGoods> myList = new ArrayList<RefundsGoods>();
   /**
    * Holds only the page from the latest reply, before it is appended to myList.
    */
   private java.util.List<RefundsGoods> moreList = new ArrayList<RefundsGoods>();
   private String name;
   /**
    * 1-based page number sent with each request; each page asks for 5 rows.
    */
   private int currentPage = 1;
   /**
    * True when no search request is pending; refresh and load-more set it false before requesting,
    * and message 4 sets it back to true.
    */
   private boolean onRefresh_number = true;
   private long merchantId;
   String sessionId;
   String sign;
	
   
   
   
   @Override
protected void onCreate(Bundle savedInstanceState) {	
	super.onCreate(savedInstanceState);
	setContentView(R.layout.activity_search_back_pay);
	
	mySharedPreferences = getSharedPreferences("mySearchBakcPay", Activity.MODE_PRIVATE);
	this.editor = mySharedPreferences.edit();

	this.et = ((EditText)findViewById(R.id.myeditText));
    et.setOnEditorActionListener(this);
    // Both values come from the logged-in user and are sent with every request, so a current user
    // must exist when this screen opens.
    sessionId = MyApplication.getInstance().getCurrentUser().getSessionId();
    merchantId = MyApplication.getInstance().getCurrentUser().getMerchantId();
    
	eva_nodata = (LinearLayout) findViewById(R.id.eva_nodata);
	
	
      poiStr = mySharedPreferences.getString("poiStr", "");
      
      lv = (ListView)findViewById(R.id.mylocation_lv);
  		searchAdapter=new SearchAdapter(SearchBackPay.this, data);
  		lv.setAdapter(searchAdapter);
      
      refund_listview = (XListView) findViewById(R.id.refund_listview);
      refund_listview.setPullLoadEnable(true);
      refund_listview.setXListViewListener(this);
      // 去掉listview的分隔线
      refund_listview.setDivider(null);
      refund_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

  		@Override
  		public void onItemClick(AdapterView<?> parent, View view,
  				int position, long id) {
  			Intent i = new Intent(SearchBackPay.this, ReturnMoneyDetail.class);
  			// Position is reduced by 1 before indexing myList, so a tap at position 1 opens item
  			// 0; the refund id goes to the detail screen as a string, with request code 10.
  			i.putExtra("refundId", "" + myList.get(position - 1).getId());
  			startActivityForResult(i, 10);
  		}
      	});
      // The dialog callback handed to the adapter does nothing on this screen.
      myAdapter = new BackPayAdapter(getApplication(), myList, sessionId, new ShowDialogInterface() {
  		
  		@Override
  		public void showMyDialog() {
  		}
  	});
      
      refund_listview.setAdapter(myAdapter);
      
      if(poiStr!=null && !poiStr.equals(""))
        {//按逗号拆分,最多显示7条
        	System.out.println("加载历史记录····4··");
        	if(poiStr.contains(","))//若有","则说明有多个记录
        	{
        		// For a stored "a,b,c" the loop walks backwards and adds c, b, a; with ten stored
        		// terms only the last seven, the newest, are shown.
        		String[] searches = poiStr.split(",");
        		
        	// 由最新数据向老数据排列，最多显示7个
        		for(int i =  searches.length-1; i>=0 ;i--)
        		{
        			if(historyCount==7)
        			{
        				break;
        			}
        			data.add(searches[i]);
           		historyCount++;
        		}
        		data.add("清除搜索记录");
        		
        	}
        	else
        	{	
        		
        		// A string without a comma holds exactly one term, so it is shown unchanged.
        		data.add(poiStr);//一个记录
        		data.add("清除搜索记录");
        	}
        	searchAdapter.notifyDataSetChanged();
    		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
    			@Override
    			public void onItemClick(AdapterView<?> arg0, View arg1,
    					int arg2, long arg3) {
    				// The placeholder row is ignored and the clear row wipes the history; any
    				// other row becomes the keyword and restarts the search through buttonClick.
    				if(!data.get(arg2).endsWith("没有搜索记录"))
    				{
    					if(data.get(arg2).endsWith("清除搜索记录"))
    					{
    						deleteData();	
    						
    					}
    					else
    					{
    						CName = data.get(arg2);
    						et.setText(CName);
    						name = CName;
    						buttonClick();
    	    				
    					}
    			
    				}
    			};
    		});	
          
          
        }
        else 
        {
      		data.add("没有搜索记录");
        }
      
  	    // Tapping this view finishes the activity and closes the search screen.
  	    ml_maplocation = (TextView)findViewById(R.id.delete);
  		ml_maplocation.setOnClickListener(new View.OnClickListener() 
  		{	
  			@Override
  			public void onClick(View v) 
  			{
  				
  				finish();	
  			}
  		});

}
  //          每一次打开后，点击搜索，如果之前已有记录就无法添加到历史记录中
    public void addData(String name)//添加记录
	{	
		// contains is a substring test on the whole joined string, so "app" is not added once
		// "apple" is stored, and an empty term is never stored.
		if(!poiStr.contains(name))//若包含此名则不加入
		{
			// The first term is stored without a leading comma, so the split in onCreate yields no
			// empty entry.
			if(poiStr!=null&&!poiStr.equals(""))
			 poiStr+=","+name;	
			else
			 poiStr+=name;
		// commit writes the history synchronously before the method returns.
		editor.putString("poiStr",poiStr);
		editor.commit();
		}
		
		
	}
    public void deleteData()//清除所有记录
	{
		// A fresh editor replaces the field so later addData calls write through it.
		poiStr = "";
		editor=mySharedPreferences.edit();
		editor.putString("poiStr","");
		editor.commit();
		// Only the history rows are reset; refund rows already loaded stay on screen.
		data.clear();
		data.add("没有搜索记录");
		searchAdapter.notifyDataSetChanged();			
	}
    /**
	  * 退款搜索
	  * 
	  */
	private void getData(final String name) {
		
		// A new client is created for each request, and the reply arrives through the handler
		// callbacks below.
		AsyncHttpClient client = new AsyncHttpClient();
		RequestParams params = new RequestParams();
		// paramValues carries the same fields as params except sign, so the signature covers every
		// field sent; both maps must change together when a parameter is added.
		Map<String, String> paramValues = new HashMap<String, String>();

		paramValues.put("goodsName", name);//搜索关键字
		paramValues.put("sessionId", sessionId);
		paramValues.put("appKey", Config.app_key);
		paramValues.put("method", "merchant.refund.refundPage");//方法
		paramValues.put("version", "1.0");
		paramValues.put("format", "json");
		paramValues.put("locale", "zh_cn");
		paramValues.put("merchantId", merchantId+"");
		// Page size 5; the myList.size() < 5 check in onSuccess compares against this value.
		paramValues.put("limit", "5");
		paramValues.put("currentPage", String.valueOf(currentPage));//当前页

		sign = StringUtil.sign(paramValues, Config.app_secret);//签名

		params.put("sessionId", sessionId);
		params.put("appKey", Config.app_key);
		params.put("method", "merchant.refund.refundPage");//方法
		params.put("version", "1.0");
		params.put("format", "json");
		params.put("locale", "zh_cn");
		params.put("goodsName", name);
		params.put("limit", "5");
		params.put("currentPage", String.valueOf(currentPage));
		params.put("merchantId", merchantId+"");
		params.put("sign", sign);
		client.post(Config.PATH, params, new AsyncHttpResponseHandler() {
						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// The reply bytes are decoded with the platform default charset.
							String response = new String(responseBody);
							Log.i("MSG", response);
							Gson gson = new Gson();
							ResultCode rc = gson.fromJson(response,
									new TypeToken<ResultCode>() {
									}.getType());

							// A non-empty solution field is treated as a server-side error: its
							// message is shown, a page that a load-more advanced is stepped back
							// and message 4 ends the loading state.
							if (rc.getSolution() != null
									&& rc.getSolution().length() > 0) {
								if (currentPage > 1) {
									currentPage--;
								}
								Toast.makeText(getApplicationContext(), rc.getMessage(),
										Toast.LENGTH_SHORT).show();
								mHandler.sendEmptyMessage(4);
							} else {
								String str = null;
								try {
									JSONObject jo = new JSONObject(response);
									str = jo.getString("refunds");
								} catch (JSONException e) {
									e.printStackTrace();
								}
	
								// If the JSON has no refunds field, or a null one, moreList is
								// made an empty list and the page is taken as empty.
								moreList = gson.fromJson(str,
										new TypeToken<List<RefundsGoods>>() {
										}.getType());
								if (moreList == null) moreList = new ArrayList<RefundsGoods>();
	
								// Pages are appended, so load-more builds up rows; buttonClick and
								// onEditorAction clear myList first for a new search.
								myList.addAll(moreList);
								if (moreList.size() == 0) {
									Toast.makeText(getApplicationContext(), R.string.no_data,
											Toast.LENGTH_SHORT).show();
									// An empty page, whether the first or a later one, shows the
									// no-data toast and updates the footer.
									refund_listview.getmFooterView().setState1(1);
								}
								// With zero rows in total, the no-data view replaces the list;
								// with 1 to 4 rows the list is shown again and the footer is
								// updated, while 5 or more leaves visibility unchanged.
								if (myList.size() == 0) {
									eva_nodata.setVisibility(View.VISIBLE);
									refund_listview.setVisibility(View.GONE);
								} else if (myList.size() < 5) {
									eva_nodata.setVisibility(View.GONE);
									refund_listview.setVisibility(View.VISIBLE);
									refund_listview.getmFooterView().setState2(1);
								}
	
								// Message 4 sets onRefresh_number back to true after a request;
								// the error reply and onFailure send it too.
								mHandler.sendEmptyMessage(4);
							}
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							if (currentPage > 1) {
								currentPage--;
							}
							mHandler.sendEmptyMessage(4);
							// Message 4 goes first to end the pull state and release the flag,
							// then message 2 shows the no-network toast.
							mHandler.sendEmptyMessage(2);
						}
			});
	}
	  	 
	 /**
	  * Bound to the looper of the thread that constructs the activity; the HTTP callbacks and the
	  * pull listeners route their UI updates through it.
	  */
	 private Handler mHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				// Case 1 rebinds taps on history rows to search at once, and reads key at the same
				// index, so key needs an entry for every row in data.
				case 1:
					searchAdapter.notifyDataSetChanged();
					 lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
							@Override
							public void onItemClick(AdapterView<?> arg0, View arg1,
									int arg2, long arg3) {
								getData(data.get(arg2));
								
								CName = data.get(arg2);
								// Same substring rule as addData; commit runs even when nothing
								// was added.
								if(!poiStr.contains(CName))
								{
									if(poiStr!=null&&!poiStr.equals(""))
									poiStr+=","+CName;	
									else
									poiStr+=CName;
									editor.putString("poiStr",poiStr);
								}
								editor.commit();
								
								
								
								// 模糊搜索的逻辑，当点击后，取到对应模糊搜索的名字
								selectedKey = key.get(arg2);
								System.out.println("模糊选择的地方 Name``" + selectedKey);
							
							};
						});	
					break;
				case 2:
					Toast.makeText(SearchBackPay.this.getApplicationContext(), R.string.no_internet,
							Toast.LENGTH_SHORT).show();
					break;

				// Sent when a refresh or load-more arrives while onRefresh_number is false.
				case 3:
					Toast.makeText(SearchBackPay.this.getApplicationContext(), R.string.refresh_toomuch,
							Toast.LENGTH_SHORT).show();
					break;

				// Ends both pull states, releases the pending-request flag and redraws the refund
				// list.
				case 4:
					onLoad();
					onRefresh_number = true;
					myAdapter.notifyDataSetChanged();
					break;
				}
			}
		};
		
		private void onLoad() {
			refund_listview.stopRefresh();
			refund_listview.stopLoadMore();
			refund_listview.setRefreshTime(Tools.getHourAndMin());
		}

		/**
		 * Starts over at page 1 with the last searched keyword, typed or tapped in the history.
		 */
		public void buttonClick() {

			// Neither connectivity nor onRefresh_number is checked here; onRefresh does both
			// before calling it, while a history tap calls it directly.
			currentPage = 1;
			myList.clear();
			myAdapter.notifyDataSetChanged();
			getData(name);//开始执行搜索请求

		}
		
		@Override
		public void onRefresh() {
			System.out.println("刷新更多···");
			// While a request is pending, message 3 is shown instead of starting another.
			if (onRefresh_number) {
				if (Tools.isConnect(getApplicationContext())) {
					onRefresh_number = false;
					buttonClick();
				} else {
					// Without a network, the flag stays released and onLoad ends the pull state at
					// once.
					onRefresh_number = true;
					onLoad();
					mHandler.sendEmptyMessage(2);
				}
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}

		@Override
		public void onLoadMore() {
			System.out.println("加载更多···");
			if (onRefresh_number) {
				// The page is advanced before the connectivity check; with no network it is
				// stepped back, so the same page is asked for next time.
				currentPage++;
				if (Tools.isConnect(getApplicationContext())) {
					onRefresh_number = false;
					getData(name);
				} else {
					currentPage--;
					onRefresh_number = true;
					onLoad();
					mHandler.sendEmptyMessage(2);
				}
			} else {
				mHandler.sendEmptyMessage(3);
			}
		}
		
	   
	   
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {

    	boolean action =false;
    	// The text is read on every editor action, so name changes even for actions other than
    	// done.
    	name = this.et.getText().toString();
		System.out.println(" content111" + name);
		
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			System.out.println(" content221" + name);
		}
		switch (actionId) {
		
		// Only the done action starts a search, and it returns true to consume the event.
		case EditorInfo.IME_ACTION_DONE://因implements  OnEditorActionListener 故可用监听软键盘输入法的这个枚举事件
			name = this.et.getText().toString();
			System.out.println(" content" + name);
			
			// The term is saved to history before the empty check below; an empty term is left out
			// by addData's substring rule.
			addData(name);//点击搜索后，把内容存起来
			
				myList.clear();
				myAdapter.notifyDataSetChanged();
				currentPage = 1;
				// The history list is hidden and the results list is shown for the new search.
				lv.setVisibility(View.GONE);
				refund_listview.setVisibility(View.VISIBLE);
				// An empty keyword shows a toast and sends no request, leaving the cleared list
				// empty.
				if (name.length() != 0) {
					if (Tools.isConnect(getApplicationContext())) {
						
						getData(name);
					} else {
						mHandler.sendEmptyMessage(2);
					}
					// The keyboard is hidden only when a keyword was entered.
					Tools.hideInputMethod(SearchBackPay.this);
				} else {
					Toast.makeText(SearchBackPay.this, R.string.no_content, Toast.LENGTH_LONG).show();
				}
		
			action = true;
			break;
		default:
			break;
		
		}	
		
		return action;
	}

	
}
