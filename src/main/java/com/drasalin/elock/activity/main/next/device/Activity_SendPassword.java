/*
 * Shows the send-password screen for one lock, looked up by the "eq_id" intent extra; if the lock
 * is not found it finishes at once with a "deviceNotFount" result. Otherwise the product's
 * function set picks the pager's pages: three Activity_SendPassword_Fragment2 pages or four
 * Activity_SendPassword_Fragment pages. The adapter constructor fills mFragments and tags each
 * used menu button with its page position. initData then hides untagged buttons and sizes the
 * sliding underline from the page count. Button clicks recolor the tabs and jump to the tagged
 * page, while swiping only moves the underline.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Activity;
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
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_SendPassword extends MyBaseFragmentActivity {

    /**
     * Lock record shared with the page fragments, which read "eq_id" and "eq_name" from it and
     * pass it to the password request.
     */
    Map<String, Object> bluetoothLock;
    Product product;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A missing id or an unknown id both give null here and take the early-exit path.
        bluetoothLock = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
        if (bluetoothLock == null) {
            // The flag lets the caller tell this exit apart from a normal close; returning before
            // init means no layout is ever inflated.
            setResult(Activity.RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
            return;
        }
        // The product's function set read in KeyFragmentAdapter decides how many pages and which
        // buttons exist.
        product = DeviceManager.getProductByDevice(bluetoothLock);
        init(this, R.layout.activity_device_send_password);
    }

    private ViewPager mViewPager;// 页卡内容
    private ImageView imgTabLine;// 页卡头标
    private Button btnMenu1;
    private Button btnMenu2;
    private Button btnMenu3;
    private Button btnMenu4;

    /**
     * One tab's share of the screen width in pixels; the underline bitmap is this wide and moves
     * this far per page.
     */
    private int tabWidth;
    private DisplayMetrics dm = new DisplayMetrics();

    TextView textActionbarTitle;

    @Override
    protected void initView() {
        mViewPager = (ViewPager) findViewById(R.id.viewPage);
        imgTabLine = (ImageView) findViewById(R.id.imgTabLine);

        btnMenu1 = (Button) findViewById(R.id.btnMenu1);
        btnMenu2 = (Button) findViewById(R.id.btnMenu2);
        btnMenu3 = (Button) findViewById(R.id.btnMenu3);
        btnMenu4 = (Button) findViewById(R.id.btnMenu4);
        // The first tab starts highlighted, matching the page the pager opens on.
        btnMenu1.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        setTitle();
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
     * Shared by the back button and all four tabs. Each tab reads its page position from its tag,
     * so the same button can lead to different pages depending on the product.
     */
    View.OnClickListener mOnClick = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnMenu1:
                    // Greys every tab first so that only the clicked one keeps the highlight
                    // color.
                    resetTab();
                    btnMenu1.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                    // In the three-page layout btnMenu3 carries tag 1, so it opens the second
                    // page, not the third.
                    mViewPager.setCurrentItem((Integer) btnMenu1.getTag());
                    break;
                case R.id.btnMenu2:
                    resetTab();
                    btnMenu2.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                    mViewPager.setCurrentItem((Integer) btnMenu2.getTag());
                    break;
                case R.id.btnMenu3:
                    resetTab();
                    btnMenu3.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                    mViewPager.setCurrentItem((Integer) btnMenu3.getTag());
                    break;
                case R.id.btnMenu4:
                    resetTab();
                    btnMenu4.setTextColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));
                    mViewPager.setCurrentItem((Integer) btnMenu4.getTag());
                    break;
            }
        }
    };

    /**
     * Only the underline follows swipes; tab text colors change only on button clicks.
     */
    public class PageListener implements ViewPager.OnPageChangeListener {

        public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            Matrix matrix = new Matrix();
            // Offset is position times tabWidth plus the fractional scroll. For example, with
            // tabWidth 270 at position 1 and offset 0.5, the line sits at 270 + 135 = 405 px.
            matrix.setTranslate(position * tabWidth, 0);// 平移
            matrix.postTranslate(positionOffset * tabWidth, 0);
            imgTabLine.setImageMatrix(matrix);// 设置动画
        }

        public void onPageScrollStateChanged(int state) {
        }

        public void onPageSelected(int position) {
        }

    }

    /**
     * Shows the lock's name, or its id when the name is empty; "eq_name" must be present, since
     * toString is called on it.
     */
    void setTitle() {
        if (StringUtil.isEmptyString(bluetoothLock.get("eq_name").toString()))
            textActionbarTitle.setText(bluetoothLock.get("eq_id").toString());
        else
            textActionbarTitle.setText(bluetoothLock.get("eq_name").toString());
    }

    private void resetTab() {
        btnMenu1.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
        btnMenu2.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
        btnMenu3.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
        btnMenu4.setTextColor(ResourceUtil.getColor(R.color.baseGray_font));
    }

    private KeyFragmentAdapter adapter = null;

    @Override
    protected void initData() {

        // The adapter constructor fills mFragments and sets the button tags, so it must run before
        // the visibility and width steps below.
        adapter = new KeyFragmentAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(adapter);

        // Buttons left untagged by the adapter are hidden; in the three-page layout that is
        // btnMenu2.
        btnMenu1.setVisibility(btnMenu1.getTag() == null ? View.GONE : View.VISIBLE);
        btnMenu2.setVisibility(btnMenu2.getTag() == null ? View.GONE : View.VISIBLE);
        btnMenu3.setVisibility(btnMenu3.getTag() == null ? View.GONE : View.VISIBLE);
        btnMenu4.setVisibility(btnMenu4.getTag() == null ? View.GONE : View.VISIBLE);

        getWindowManager().getDefaultDisplay().getMetrics(dm);
        // Splits the screen evenly over the pages; for example, 1080 px over 4 pages gives 270 px
        // per tab.
        tabWidth = dm.widthPixels / mFragments.size();

        // Builds a 10 px tall bar in the selection color, one tab wide, used as the moving
        // underline.
        Bitmap cursor = Bitmap.createBitmap(tabWidth, 10, Bitmap.Config.ARGB_8888);
        cursor.eraseColor(ResourceUtil.getColor(R.color.app_dyn_selection_text));// 初始化直线
        imgTabLine.setImageBitmap(cursor);
    }

    /**
     * Pages come from the activity's mFragments list rather than being created on demand, and the
     * constructor also assigns each visible button its page position.
     */
    public class KeyFragmentAdapter extends FragmentPagerAdapter {

        private FragmentManager fragmentManager;

        public KeyFragmentAdapter(FragmentManager fm) {
            super(fm);

            // fDyn3 is checked first and wins when both flags are present. Its pages carry indexes
            // 1, 3 and 4, and btnMenu2 gets no tag.
            if (product.getFunction2().contains(DeviceManager.fDyn3)) {
                btnMenu1.setTag(0);
                btnMenu3.setTag(1);
                btnMenu4.setTag(2);
                mFragments.add(new Activity_SendPassword_Fragment2().setIndex(1));
                mFragments.add(new Activity_SendPassword_Fragment2().setIndex(3));
                mFragments.add(new Activity_SendPassword_Fragment2().setIndex(4));
            } else if (product.getFunction2().contains(DeviceManager.fDyn1)) {
                btnMenu1.setTag(0);
                btnMenu2.setTag(1);
                btnMenu3.setTag(2);
                btnMenu4.setTag(3);
                mFragments.add(new Activity_SendPassword_Fragment().setIndex(1));
                mFragments.add(new Activity_SendPassword_Fragment().setIndex(2));
                mFragments.add(new Activity_SendPassword_Fragment().setIndex(3));
                mFragments.add(new Activity_SendPassword_Fragment().setIndex(4));
            }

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
            Fragment fragment = (Fragment) super.instantiateItem(container, position);
            // Shows the fragment again in case destroyItem hid it earlier.
            fragmentManager.beginTransaction().show(fragment).commit();
            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            Fragment fragment = mFragments.get(position);
            // Hides instead of detaching, so each fragment and its entered state stay in the
            // manager for reuse.
            fragmentManager.beginTransaction().hide(fragment).commit();
        }

        @Override
        public int getItemPosition(Object object) {
            // Tells the pager to treat every item as changed whenever it refreshes its data set.
            return POSITION_NONE;
        }
    }

    /**
     * Filled only by the KeyFragmentAdapter constructor; its size also sets tabWidth.
     */
    List<Fragment> mFragments = new ArrayList<>();
}
