/*
 * Lets the user pick an express company from a popup list and type a tracking number, then opens
 * LogisticsDetail with both values. The company list is loaded once in onCreate and shared by the
 * popup adapter and the item-click handler, so a tapped position indexes the same entry. Picking
 * an item writes the company name into the express text view, and the search click later reads it
 * back from there. Both inputs are checked for blankness before the next screen starts.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.adapter.ExpressDictAdapter;
import cn.com.welnelio.merchant.entity.ExpressDict;
import cn.com.welnelio.merchant.util.StringUtil;
import cn.com.welnelio.merchant.util.TitleMenuUtil;
import cn.com.welnelio.merchant.util.Tools;

import java.util.ArrayList;

public class SearchLogistics extends BaseActivity implements OnClickListener {

	private TextView express;
	private ImageView options;
	private PopupWindow menuWindow;
	private EditText express_number;
	private String sign;
	private String expressName;
	private String expressNo;
	private String name;
	private String code;
	private LinearLayout wuliu_linear_search;
	private ExpressDictAdapter mAdapter;
	/**
	 * Shared with mAdapter, so the position passed to the popup's item listener indexes this list
	 * directly.
	 */
	ArrayList<ExpressDict> items;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search_logistics);
		new TitleMenuUtil(this, "查物流").show();
		items = Tools.getExpressDictList(this);
		mAdapter = new ExpressDictAdapter(this, items);
		init();
	}

	/**
	 * Must run after setContentView, because every findViewById here depends on the inflated
	 * layout.
	 */
	private void init() {
		options = (ImageView) findViewById(R.id.options);
		options.setOnClickListener(this);
		express = (TextView) findViewById(R.id.express);
		express.setOnClickListener(this);
		express_number = (EditText) findViewById(R.id.express_number);
		wuliu_linear_search = (LinearLayout) findViewById(R.id.wuliu_linear_search);
		wuliu_linear_search.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent i = new Intent(getApplication(), LogisticsDetail.class);
				expressNo = express_number.getText().toString();
				expressName = express.getText().toString();
				// replaceBlank is applied before the length check, so input made only of
				// whitespace counts as empty; the company is checked first, so at most one toast
				// shows per click.
				if (StringUtil.replaceBlank(expressName).length() == 0) {
					Toast.makeText(getApplicationContext(), "请选择物流公司",
							1000).show();
				} else if (StringUtil.replaceBlank(expressNo).length() == 0) {
					Toast.makeText(getApplicationContext(), "请输入快递单号",
							1000).show();
				} else {
					i.putExtra("expressName", expressName);
					i.putExtra("expressNo", expressNo);
					// A fixed "noID" is sent in place of a real order id, alongside the entered
					// name and number.
					i.putExtra("merchantOrderId", "noID");
					startActivityForResult(i, 9);
				}
			}
		});
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// The options icon and the company text both open the same company popup.
		case R.id.options:
			menu_press();
			break;
		case R.id.express:
			menu_press();
			break;
		default:
			break;
		}
	}

	/**
	 * Each call inflates a fresh list and builds a new PopupWindow, replacing the menuWindow
	 * reference that the item listener dismisses.
	 */
	public void menu_press() {
		View view = getLayoutInflater().inflate(R.layout.express_options, null);
		ListView listview = (ListView) view.findViewById(R.id.listview);
		listview.setAdapter(mAdapter);
		listview.setOnItemClickListener(new OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				menuWindow.dismiss();
				express.setText(items.get(position).getExpressName());
			}
		});
		menuWindow = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		menuWindow.setFocusable(true);
		menuWindow.setOutsideTouchable(true);
		menuWindow.update();
		// Setting a background drawable is what lets the outside-touch setting dismiss the popup
		// on older Android releases.
		menuWindow.setBackgroundDrawable(new BitmapDrawable());
		final int[] location = new int[2];
		options.getLocationOnScreen(location);
		int x = location[0];
		int y = location[1];
		int h = options.getHeight();
		// Anchored to the top right of express_main, 20 px in from the right edge and 10 px below
		// the options icon's screen top; with the icon at y = 300 the popup's top sits at 310.
		menuWindow.showAtLocation((View) findViewById(R.id.express_main),
				Gravity.RIGHT | Gravity.TOP, 20, y + 10);
	}
}
