/*
 * Runs a three-page swipeable intro by inflating three layouts into a list and handing it to a
 * ViewPager through FirstShowAdapter. The "isfirst" extra read in onCreate is stored in a field
 * and used only when the last page itself is tapped. Both tap handlers on that page start another
 * activity and then finish this one.
 */
package cn.com.welnelio.merchant;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import cn.com.welnelio.merchant.activity.LoginActivity;
import cn.com.welnelio.merchant.activity.Setting;
import cn.com.welnelio.merchant.adapter.FirstShowAdapter;

import java.util.ArrayList;
import java.util.List;

public class FirstShow extends Activity {
	
	private View viewpager_yindao_1, viewpager_yindao_2, viewpager_yindao_3;
	// 定义ViewPager对象
	private ViewPager vp_yindao;

	// 定义一个ArrayList来存放View
	private List<View> listViews;

	private View v_dot0;
	private View v_dot1;
	private View v_dot2;
	
	private int isfirst ; 

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.firstshow);
		Log.e("firstshow", "firstshow");
		Intent intent = getIntent() ; 
		// A missing extra yields 0, so a launch without it is treated like a first run and a tap
		// on the last page leads to LoginActivity.
		isfirst=intent.getIntExtra("isfirst", 0) ; 
		initView() ; 
	}

	private void initView() {
		vp_yindao = (ViewPager) findViewById(R.id.vp_yindao);

		v_dot0 = findViewById(R.id.v_dot0);
		v_dot1 = findViewById(R.id.v_dot1);
		v_dot2 = findViewById(R.id.v_dot2);

		listViews = new ArrayList<View>(); // 将要分页显示的View装入数组中

		LayoutInflater mInflater = getLayoutInflater();
		viewpager_yindao_1 = mInflater.inflate(R.layout.first_viewpager1, null);
		viewpager_yindao_2 = mInflater.inflate(R.layout.first_viewpager2, null);
		viewpager_yindao_3 = mInflater.inflate(R.layout.first_viewpager3, null);
		
		// The goto_login button always opens LoginActivity, whatever isfirst holds.
		viewpager_yindao_3.findViewById(R.id.goto_login).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent i = new Intent() ; 
				i.setClass(getApplicationContext(),LoginActivity.class) ; 
				startActivity(i) ; 
				// Finishing here means Back from the next screen does not come back to the intro.
				FirstShow.this.finish() ; 
			}
		});
		

		viewpager_yindao_3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent i = new Intent() ; 
				// Any nonzero isfirst sends the tap to Setting instead of LoginActivity.
				if (isfirst==0) {
					i.setClass(getApplicationContext(),LoginActivity.class) ; 
				}else {
					i.setClass(getApplicationContext(),Setting.class) ; 
				}
				startActivity(i) ; 
				FirstShow.this.finish() ; 
			}
		});

		// The order in which the views are added is the order the pages appear in, so the page
		// with both tap handlers is the last one.
		listViews.add(viewpager_yindao_1);
		listViews.add(viewpager_yindao_2);
		listViews.add(viewpager_yindao_3);

		vp_yindao.setAdapter(new FirstShowAdapter(listViews));
		vp_yindao.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

			@Override
			public void onPageSelected(int arg0) {

			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}

}
