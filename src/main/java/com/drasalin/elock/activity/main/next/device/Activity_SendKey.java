/*
 * Shows a two-page pager for sending a key for one device, which is looked up in DataManager by
 * the "eq_id" intent extra. The tab buttons and swiping both move the pager. The buttons recolor
 * themselves, and a page listener slides a bitmap underline one tab width per page. The adapter
 * builds both fragments into the shared mFragments list, initData then uses that list to size the
 * underline, and the fragments read the device map back through this activity.
 */
package com.drasalin.elock.activity.main.next.device;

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
import androidx.viewpager.widget.ViewPager;

import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseFragmentActivity;
import com.drasalin.elock.main.data.DataManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_SendKey extends MyBaseFragmentActivity {

	//顶部菜单栏
	private Button btnNotLimit, btnTimeLimit;
	//横线动画条
	private ImageView imgTabLine;
	/**
	 * Width of one tab in pixels, the screen width split evenly across the pages; both the
	 * underline bitmap width and its translation use it.
	 */
	private int tabWidth;
	//屏幕尺寸信息
	private DisplayMetrics dm = new DisplayMetrics();

	private ViewPager mViewPager;

	//适配器，用于保存两个片段
	private KeyFragmentAdapter adapter = null;
	/**
	 * Filled only by the KeyFragmentAdapter constructor, so it stays empty until initData creates
	 * the adapter.
	 */
	List<Fragment> mFragments = new ArrayList<>();
	
	/**
	 * Device record for the eq_id extra; package-visible so the fragments can read eq_id, eq_name
	 * and eq_timezone from it.
	 */
	Map<String,Object> device;
	TextView textActionbarTitle;

	View.OnClickListener mOnClick = new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			int vId = view.getId();
			if(vId == R.id.btnBack){
				finish();
			}else if (vId == R.id.btnNotLimit) {
				// Both buttons go gray first, so only the tapped one ends up highlighted.
				resetTab();
				btnNotLimit.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
				mViewPager.setCurrentItem(0);
			}else if (vId == R.id.btnTimeLimit) {
				resetTab();
				btnTimeLimit.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
				mViewPager.setCurrentItem(1);
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		//获取设备列表信息
		device = (Map) DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
		// A missing device ends the screen before init, so no views or fragments are built; the
		// caller gets RESULT_OK with the deviceNotFount flag set.
		if(device==null){
			setResult(RESULT_OK,new Intent().putExtra("deviceNotFount",true));
			forceFinish();
			return;
		}
		init(this, R.layout.activity_device_send_key);
	}

	@Override
	protected void initView() {
		mViewPager = (ViewPager) findViewById(R.id.viewPage);
		imgTabLine = (ImageView) findViewById(R.id.imgTabLine);
		btnTimeLimit = (Button) findViewById(R.id.btnTimeLimit);
		btnNotLimit = (Button) findViewById(R.id.btnNotLimit);
		btnNotLimit.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
	}

	@Override
	protected void setActionBar() {
		StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
		textActionbarTitle = (TextView)findViewById(R.id.textActionbarTitle);
		findViewById(R.id.btnBack).setOnClickListener(mOnClick);
		setTitle();
	}

	@Override
	protected void initData() {
		// The adapter must exist before the division below, because its constructor is what fills
		// mFragments; with an empty list the division would be by zero. mViewPager must already be
		// set by initView.
		adapter = new KeyFragmentAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(adapter);
		getWindowManager().getDefaultDisplay().getMetrics(dm);
		// Example: a 1080-pixel-wide screen with two pages gives tabWidth 540, so the underline
		// bitmap is 540 by 10 pixels, filled with the selection color.
		tabWidth = dm.widthPixels / mFragments.size();
		//设置滑动条的长度
		Bitmap bitmap = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
		imgTabLine.setImageBitmap(bitmap);
	}

	@Override
	protected void setListener() {
		btnTimeLimit.setOnClickListener(mOnClick);
		btnNotLimit.setOnClickListener(mOnClick);
		mViewPager.addOnPageChangeListener(new PageListener());
	}

	void setTitle(){
		// Falls back to the device id as the title when the name is empty.
		if(StringUtil.isEmptyString(device.get("eq_name").toString())){
			textActionbarTitle.setText(device.get("eq_id").toString());
		}else
			textActionbarTitle.setText(device.get("eq_name").toString());
	}

	/**
	 * FragmentPagerAdapter会保存我们加载过的所有的Fragment
	 * FragmentPagerAdapter不会去重新释放Fragment的View
	 */
	public class KeyFragmentAdapter extends FragmentPagerAdapter {
		private FragmentManager fragmentManager;

		/**
		 * Appends both pages to the activity's mFragments on each construction; page 0 is
		 * Fragment1 and page 1 is Fragment2, matching the indexes the tab buttons select.
		 */
		public KeyFragmentAdapter(FragmentManager fm) {
			super(fm);
			mFragments.add(new Activity_SendKey_Fragment1());
			mFragments.add(new Activity_SendKey_Fragment2());
			this.fragmentManager = fm;
		}

		@Override
		public Fragment getItem(int pos) {
			return mFragments.get(pos);
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}

		/**
		 * 显示对应的Fragment，参数position就是对应的第几个Fragment
		 */
		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The fragment may have been hidden by destroyItem, so it is shown again here.
			Fragment f = (Fragment) super.instantiateItem(container, position);
			fragmentManager.beginTransaction().show(f).commit();
			return f;
		}

		/**
		 * 不销毁Fragment，只将其隐藏
		 */
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Does not call super, so the fragment stays attached to the manager and keeps its
			// view; instantiateItem shows it again when the page returns.
			Fragment f = mFragments.get(position);
			fragmentManager.beginTransaction().hide(f).commit();
		}

		@Override
		public int getItemPosition(Object object) {
			// POSITION_NONE makes the ViewPager treat every item as changed whenever the adapter's
			// data set is reported changed.
			return FragmentPagerAdapter.POSITION_NONE;
		}
	}

	/**
	 * 页卡切换监听
	 */
	public class PageListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int state) {
		}

		@Override
		public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

			Matrix matrix = new Matrix();

			// The base offset is the left edge of the current page's tab; any other position adds
			// none.
			switch (position) {
				case 0:
					matrix.setTranslate(0, 0);
					break;
				case 1:
					matrix.setTranslate(tabWidth, 0);
					break;
				default:
					break;
			}
			// Example: with tabWidth 540, position 0 and positionOffset 0.5 mid-swipe put the line
			// at 270; fully on page 1 it sits at 540.
			matrix.postTranslate(tabWidth * positionOffset, 0);
			imgTabLine.setImageMatrix(matrix);
		}

		@Override
		public void onPageSelected(int position) {
		}
	}

	private void resetTab(){
		btnTimeLimit.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
		btnNotLimit.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
	}

}
