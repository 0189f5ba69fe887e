/*
 * Shows a lock's key-sending screen as two pages in a ViewPager, where page 0 is the not-limited
 * fragment and page 1 the time-limited one. Tapping a tab button greys both buttons, highlights
 * the chosen one and moves the pager. A coloured bar one tab wide slides under the buttons as the
 * pager scrolls. Swiping moves only the bar, not the button colours. As with the password list, a
 * missing device ends the screen with a "deviceNotFount" result.
 */
package com.drasalin.tt.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseFragmentActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.tt.activity.bean.TTDevice;

import java.util.ArrayList;
import java.util.List;

public class Activity_TTLOCK_SendKey   extends  MyBaseFragmentActivity	{
	TTDevice device;
	public TextView textActionbarTitle;
	private int tabWidth;
    private ImageView imgTabLine;
    private ViewPager mViewPager;
	private Button btnTimeLimit,// 时间限制
			btnNotLimit;// 未限制
	/**
	 * Filled in initData with the current display metrics to size the tab indicator.
	 */
	private DisplayMetrics dm = new DisplayMetrics();
	
	View.OnClickListener mOnClick = new View.OnClickListener()	{
		public void onClick(View v)	{
			switch (v.getId()) {
				case R.id.btnBack:
					finish();
					break;
				case R.id.btnNotLimit:
					// Both buttons are greyed first so only the tapped one ends up highlighted.
					resetTab();
					btnNotLimit.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
					mViewPager.setCurrentItem(0);
					break;
				case R.id.btnTimeLimit:
					resetTab();
					btnTimeLimit.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
					mViewPager.setCurrentItem(1);
					break;
			}
		}
	};

	private void resetTab() {
		btnTimeLimit.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
		btnNotLimit.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)	{
		super.onCreate(savedInstanceState);
		
		device = (TTDevice) DataManager.getTTDeviceData().get(getIntent().getStringExtra("id"));
		if(device==null)	{
			setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
			return;
		}
		init(this, R.layout.tt_activity_device_send_key);
	}

	@Override
	protected void initView() {
		mViewPager = (ViewPager)findViewById(R.id.viewPage);
		imgTabLine = (ImageView) findViewById(R.id.imgTabLine);
		btnTimeLimit=(Button) findViewById(R.id.btnTimeLimit);
		btnNotLimit=(Button) findViewById(R.id.btnNotLimit);
		// Matches the pager's default first page, which is the not-limited fragment.
		btnNotLimit.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
	}

	@Override
	protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
		setTitle();
	}
	
	private KeyFragmentAdapter adapter = null;
    /**
     * Builds both fragments once and keeps them in the activity's mFragments list, so getCount
     * reflects that list.
     */
    public class KeyFragmentAdapter extends FragmentPagerAdapter {
		private FragmentManager fragmentManager;

		public KeyFragmentAdapter(FragmentManager fm) {
			super(fm);
			// Insertion order fixes the page indices the tab buttons use: 0 for not-limited, 1 for
			// time-limited.
			mFragments.add(new Activity_TTLOCK_SendKey_Fragment1());
			mFragments.add(new Activity_TTLOCK_SendKey_Fragment2());
			this.fragmentManager = fm;
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);

		}

		/*
		 * 在指定位置显示和隐藏
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			Fragment fragment = (Fragment) super.instantiateItem(container,
					position);
			// Every page the pager instantiates is explicitly shown, undoing an earlier hide.
			fragmentManager.beginTransaction().show(fragment).commit();
			return fragment;


		}
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Hides the fragment without calling super, so it stays attached and keeps its state
			// when scrolled away.
			Fragment fragment = mFragments.get(position);
			fragmentManager.beginTransaction().hide(fragment).commit();
		}
		@Override
		public int getItemPosition(Object object) {
			// Reporting POSITION_NONE makes the pager re-instantiate every page whenever the data
			// set is notified as changed.
			return PagerAdapter.POSITION_NONE;
		}

	}

    /**
     * Initialised at construction, so it exists before the adapter constructor adds to it.
     */
    List<Fragment> mFragments = new ArrayList<Fragment>();
    @Override
	protected void initData() {
		adapter = new KeyFragmentAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1080-pixel-wide display with two fragments gives a 540-pixel tab width.
		tabWidth = dm.widthPixels / mFragments.size();
		// A 10-pixel-tall strip filled with the selection colour serves as the tab indicator.
		Bitmap tabBitmap = Bitmap.createBitmap(tabWidth, 10,
				Bitmap.Config.ARGB_8888);
		tabBitmap.eraseColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
		imgTabLine.setImageBitmap(tabBitmap);
	}


	@Override
	protected void setListener() {
		btnTimeLimit.setOnClickListener(mOnClick);
		btnNotLimit.setOnClickListener(mOnClick);
		mViewPager.addOnPageChangeListener(new PageListener());
	}
	
	void setTitle() {
		if (StringUtil.isEmptyString(device.getLockAlias()))
			textActionbarTitle.setText(device.getLockName());
		else
			textActionbarTitle.setText(device.getLockAlias());
	}
	
	public class PageListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrolled(int index, float positionOffset,
								   int positionOffsetPixels) {
			// Places the bar at index × tabWidth, then adds the scroll fraction; with tabWidth
			// 540, index 0 at offset 0.5 gives 270 pixels.
			Matrix bmpMatrix = new Matrix();
			switch (index) {
				case 0:
					bmpMatrix.setTranslate(0, 0);
					break;
				case 1:
					bmpMatrix.setTranslate(tabWidth, 0);
					break;
			}
			bmpMatrix.postTranslate(tabWidth * positionOffset, 0);
			imgTabLine.setImageMatrix(bmpMatrix);
		}

		/**
		 * Left empty, so swipes move the indicator but leave the button colours as the last click
		 * set them.
		 */
		@Override
		public void onPageSelected(int position) {

		}

		@Override
		public void onPageScrollStateChanged(int state) {

		}
	}

}
