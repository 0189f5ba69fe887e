/*
 * Shows one lock's send-password screen as a four-page ViewPager with a row of tab buttons and a
 * sliding indicator line. The lock comes from DataManager, looked up by the "id" intent extra.
 * Constructing KeyFragmentAdapter gives each button its page index as a tag and fills mFragments,
 * so initData relies on it running first. The button visibility and the indicator width both
 * depend on that. Button clicks move the pager, and PageListener slides the indicator as pages
 * scroll.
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

public class Activity_TTLOCK_SendPassword extends MyBaseFragmentActivity {


    TextView                                      textActionbarTitle;
    private DisplayMetrics dm                   = new DisplayMetrics();
    //动画图片
    private ImageView      imgTabLine;

    //切换按钮
    private Button        btnMenu1;
    private Button        btnMenu2;
    private Button        btnMenu3;
    private Button        btnMenu4;


    /**
     * Width in pixels of one tab and of the indicator bitmap: screen width divided by the page
     * count, e.g. 1080 / 4 = 270.
     */
    private int           tabWidth;


    private ViewPager     mViewPager;
    private KeyFragmentAdapter adapter                  = null;
    /**
     * Filled by the KeyFragmentAdapter constructor and read both by the adapter and by the
     * tabWidth calculation.
     */
    List<Fragment>  mFragments  = new ArrayList<Fragment>();
    TTDevice ttDevice;
    //点击事件
    View.OnClickListener mOnClick    = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Each tab button carries its page index as an Integer tag, set in the adapter
            // constructor. All tabs are greyed first, then only the clicked one is highlighted
            // before the pager jumps.
            int id = v.getId();
            if (id == R.id.btnBack) {
                finish();
            } else if (id == R.id.btnMenu1) {
                resetTab();
                btnMenu1.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                mViewPager.setCurrentItem((int)btnMenu1.getTag());
            } else if (id == R.id.btnMenu2) {
                resetTab();
                btnMenu2.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                mViewPager.setCurrentItem((int)btnMenu2.getTag());
            } else if (id == R.id.btnMenu3) {
                resetTab();
                btnMenu3.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                mViewPager.setCurrentItem((int)btnMenu3.getTag());
            } else if (id == R.id.btnMenu4) {
                resetTab();
                btnMenu4.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                mViewPager.setCurrentItem((int)btnMenu4.getTag());
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The stored device is looked up by the "id" extra and cast to TTDevice.
        ttDevice = (TTDevice) DataManager.getTTDeviceData().get(getIntent().getStringExtra("id"));
        if(ttDevice == null) {
            // The caller is told through a RESULT_OK result carrying the "deviceNotFount" flag.
            // Returning here skips init, because setTitle dereferences ttDevice.
            setResult(RESULT_OK,new Intent().putExtra("deviceNotFount",true));
            forceFinish();
            return;
        }
        init(this, R.layout.tt_activity_device_send_password);

    }

    @Override
    protected void initView() {
        mViewPager = (ViewPager) findViewById(R.id.viewPage);
        imgTabLine = (ImageView) findViewById(R.id.imgTabLine);

        btnMenu1 = (Button) findViewById(R.id.btnMenu1);
        btnMenu2 = (Button) findViewById(R.id.btnMenu2);
        btnMenu3 = (Button) findViewById(R.id.btnMenu3);
        btnMenu4 = (Button) findViewById(R.id.btnMenu4);

        // The first tab starts highlighted to match page 0, which the pager shows first.
        btnMenu1.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));

    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this,R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        setTitle();
    }

    @Override
    protected void initData() {
        //栏目数据初始化
        adapter = new KeyFragmentAdapter(getSupportFragmentManager());
        // Creating the adapter just above has already tagged the buttons and added the four
        // fragments that the lines below read.
        mViewPager.setAdapter(adapter);
        // A button is shown only if it received a page-index tag. All four are tagged in the
        // adapter constructor, so all are visible here.
        btnMenu1.setVisibility(btnMenu1.getTag() == null ? View.GONE : View.VISIBLE);
        btnMenu2.setVisibility(btnMenu2.getTag() == null ? View.GONE : View.VISIBLE);
        btnMenu3.setVisibility(btnMenu3.getTag() == null ? View.GONE : View.VISIBLE);
        btnMenu4.setVisibility(btnMenu4.getTag() == null ? View.GONE : View.VISIBLE);

        // Divides the display width by the number of fragments, which is four once the adapter
        // exists.
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        //获取滚动条宽
        tabWidth = dm.widthPixels / mFragments.size();

        // Builds a 10-pixel-high bar of tab width, filled with the selection colour, to serve as
        // the moving indicator.
        Bitmap bitmap = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
        imgTabLine.setImageBitmap(bitmap);

    }

    @Override
    protected void setListener() {
        btnMenu1.setOnClickListener(mOnClick);
        btnMenu2.setOnClickListener(mOnClick);
        btnMenu3.setOnClickListener(mOnClick);
        btnMenu4.setOnClickListener(mOnClick);
        mViewPager.addOnPageChangeListener(new PageListener());
    }

    /**
     * Shows the lock alias when it is non-empty and falls back to the lock name otherwise.
     */
    void setTitle(){
        if(StringUtil.isEmptyString(ttDevice.getLockAlias()))
            textActionbarTitle.setText(ttDevice.getLockName());
        else
            textActionbarTitle.setText(ttDevice.getLockAlias());
    }





    /**
     * Sets every tab back to grey, so that only the tab highlighted afterwards stands out.
     */
    private void resetTab()
    {
        btnMenu1.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
        btnMenu2.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
        btnMenu3.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
        btnMenu4.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
    }


    /**
     * Its constructor also writes to the outer activity: it tags buttons 0–3 and appends four
     * fragments with indices 1–4. The tag gives the pager position, while setIndex receives that
     * position plus one.
     */
    public class KeyFragmentAdapter extends FragmentPagerAdapter {
        private FragmentManager fragmentManager;

        public KeyFragmentAdapter(FragmentManager fm) {
            super(fm);
            btnMenu1.setTag(0);
            btnMenu2.setTag(1);
            btnMenu3.setTag(2);
            btnMenu4.setTag(3);

            mFragments.add(new Activity_TTLOCK_SendPassword_Fragment().setIndex(1));
            mFragments.add(new Activity_TTLOCK_SendPassword_Fragment().setIndex(2));
            mFragments.add(new Activity_TTLOCK_SendPassword_Fragment().setIndex(3));
            mFragments.add(new Activity_TTLOCK_SendPassword_Fragment().setIndex(4));

            this.fragmentManager = fm;
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {

            // The fragment returned by the base class is explicitly shown, undoing the hide done
            // in destroyItem.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            fragmentManager.beginTransaction().show(fragment).commit();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment fragment = mFragments.get(position);
            fragmentManager.beginTransaction().hide(fragment).commit();
        }

        @Override
        public int getItemPosition(Object object) {
            // Reports every item as changed, so a notifyDataSetChanged call makes the pager
            // instantiate all pages again.
            return POSITION_NONE;
        }
    }

    // 为选项卡绑定监听器
    public class PageListener implements ViewPager.OnPageChangeListener {

        public void onPageScrollStateChanged(int state) {
        }

        /**
         * Places the indicator at the page's left edge plus the scrolled fraction of a tab. For
         * example, position 1 with offset 0.5 and tabWidth 270 gives 270 + 135 = 405 px.
         */
        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Matrix matrix = new Matrix();
            matrix.setTranslate(position * tabWidth, 0.0F);
            matrix.postTranslate((float)(positionOffset * tabWidth), 0.0F);
            imgTabLine.setImageMatrix(matrix);

        }

        /**
         * Page selection does nothing, so swiping does not change button colours. Only clicks do
         * that.
         */
        public void onPageSelected(int position) {
        }

    }

}
