/*
 * Lists the couriers of the cached dictionary and narrows them while the user types. sortList
 * holds every courier, and filter rebuilds showList and the adapter's strings together, so a row
 * position always indexes showList. A click returns the chosen SortModel with result code 1. The
 * cancel view finishes with no result set.
 */
package cn.com.welnelio.merchant.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import cn.com.welnelio.merchant.R;
import cn.com.welnelio.merchant.activity.selectExpress.SortModel;
import cn.com.welnelio.merchant.entity.ExpressDict;
import cn.com.welnelio.merchant.util.Tools;

import java.util.ArrayList;
import java.util.List;

/**
 * 选择快递公司: the couriers of the cached express dictionary. A picked courier goes back with
 * result code 1 and the SortModel under "express" (SendOutGoodsrActivity, request 11).
 */
public class ExpressListActivity extends BaseActivity {

	private EditText express_edt;
	private ListView express_listview;
	/** Every courier of the dictionary. */
	private List<SortModel> sortList = new ArrayList<SortModel>();
	/** The couriers shown, those whose name contains the filter text. */
	private List<SortModel> showList = new ArrayList<SortModel>();
	private ArrayAdapter<String> adapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_expresslist_layout);
		// Each ExpressDict becomes a SortModel of name and code, kept in dictionary order, which
		// filter preserves.
		ArrayList<ExpressDict> items = Tools.getExpressDictList(this);
		for (ExpressDict ed : items) {
			sortList.add(new SortModel(ed.getExpressName(), ed.getExpressCode()));
		}
		// The adapter starts with an empty list, and filter("") fills it with every name, since
		// any string contains the empty string.
		adapter = new ArrayAdapter<String>(this, R.layout.select_city_item,
				R.id.title, new ArrayList<String>());
		express_listview = (ListView) findViewById(R.id.express_listview);
		express_listview.setAdapter(adapter);
		filter("");
		express_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent data = new Intent();
				// Position maps straight into showList because filter appends to showList and the
				// adapter in the same order.
				data.putExtra("express", showList.get(position));
				// Cancel calls finish without setResult, so the caller then gets Android's default
				// RESULT_CANCELED instead of 1.
				setResult(1, data);
				finish();
			}
		});
		express_edt = (EditText) findViewById(R.id.express_edt);
		express_edt.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The text is trimmed first, so input made only of spaces shows the full list.
				filter(s.toString().trim());
			}
		});
		findViewById(R.id.express_canncel).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}

	/**
	 * This is a case-sensitive substring match. For example, "ab" keeps "xaby" and drops "ba".
	 * Each ArrayAdapter clear and add notifies the ListView by default.
	 */
	private void filter(String text) {
		showList.clear();
		adapter.clear();
		for (SortModel sm : sortList) {
			if (sm.getName().contains(text)) {
				showList.add(sm);
				adapter.add(sm.getName());
			}
		}
	}
}
