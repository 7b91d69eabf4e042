/*
 * Onboarding screen that pages through four feature layouts and offers a setup button. The base
 * class calls setUpView, which inflates the pages in order, hands the list to ViewPageAdapter on
 * the pager and binds CircleIndicator to that pager. The button opens NetManagerActivity without
 * finishing this screen, so pressing back returns here. The page-change callbacks are registered
 * but do nothing.
 */
package com.evrino.hugo;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.AppCompatButton;
import android.view.LayoutInflater;
import android.view.View;

import com.evrino.hugo.adapter.ViewPageAdapter;
import com.evrino.hugo.server.NetManagerActivity;
import com.evrino.hugo.view.CircleIndicator;

import java.util.ArrayList;

/**
 * 初始引导界面
 *
 */

public class GuideActivity extends BaseAppCompatActivity implements ViewPager.OnPageChangeListener {
	private ArrayList<View> views;
	private View view1;
	private View view2;
	private View view3;
	private View view4;
	private ViewPager viewPager;
	CircleIndicator indicator;
	private AppCompatButton hugo_feature_setup_button;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	protected void setUpContentView() {
		setContentView(R.layout.activity_feature_hugo);
	}

	@Override
	protected void setUpView() {
		initView();
	}

	@Override
	protected void setUpData(Bundle savedInstanceState) {
	}

	/**
	 * 处理数据显示
	 */
	private void initView() {
		//实例化控件
		viewPager = (ViewPager) findViewById(R.id.hugo_feature_view_pager);
		indicator = (CircleIndicator) findViewById(R.id.indicator);

		//视图集合
		LayoutInflater inflater = LayoutInflater.from(this);
		// Inflated without a parent because the adapter places them in the pager. The order they
		// are added below is the page order.
		view1 = inflater.inflate(R.layout.hugo_feature_one, null);
		view2 = inflater.inflate(R.layout.hugo_feature_two, null);
		view3 = inflater.inflate(R.layout.hugo_feature_three, null);
		view4 = inflater.inflate(R.layout.hugo_feature_four, null);
		views = new ArrayList<View>();
		views.add(view1);
		views.add(view2);
		views.add(view3);
		views.add(view4);

		viewPager.setOnPageChangeListener(this);
		viewPager.setAdapter(new ViewPageAdapter(views));
		// Bound after the adapter is set, so the pager already holds its four pages when the
		// indicator attaches.
		indicator.setViewPager(viewPager);

		hugo_feature_setup_button = (AppCompatButton) findViewById(R.id.hugo_feature_setup_button);
		hugo_feature_setup_button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// This screen is not finished, so it stays on the back stack.
				startActivity(new Intent(GuideActivity.this, NetManagerActivity.class));
			}
		});
	}
	@Override
	public void onPageScrolled(int position, float positionOffset,
							   int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
