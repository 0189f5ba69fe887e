/*
 * Shows a lock device's warning history as a paged list grouped under sticky date headers.
 * onCreate finds the device map from the "eq_id" extra, and initData builds the date formatters
 * and the adapter, then asks for the first page ending now. getData fetches data point history
 * through BaseTuyaDeviceProxyFactory, turns each entry into a Record, and appends one shared
 * loadMore row that shows the paging status. The adapter, the sticky header listener and getData
 * all read and write the same dataList field, and the scroll listener asks for further pages while
 * the server reports more.
 */
package com.drasalin.elock.activity.main.next.device;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.util.DensityUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.recyclerView.PowerfulStickyDecoration;
import com.base.widgets.recyclerView.listener.PowerGroupListener;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.Grouping;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.tuya.BaseTuyaDeviceProxyFactory;
import com.tuya.smart.sdk.api.ITuyaDataCallback;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class Activity_WarningRecord extends MyBaseActivity {
    TextView textActionbarTitle;
    View tip;
    RecyclerView mRecyclerView;
    public RecyclerView.Adapter mAdapter;
    SimpleDateFormat timeFormat = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
    SimpleDateFormat sdf1;
    SimpleDateFormat sdf2;
    Map<String, Object> bluetoothLock;
    Product product;
    /**
     * endTime is kept from the last refresh so later pages reuse it; page counts successful
     * responses since that refresh.
     */
    int page = 0;
    long endTime = 0L;
    public View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Only the back button is handled, although the right button shares this listener.
            if (v.getId() == R.id.btnBack) {
                finish();
            }
        }
    };
    /**
     * Replaced in initData and again in the adapter constructor, so every reader goes through the
     * field rather than a saved reference.
     */
    private List<Record> dataList = new ArrayList<>();
    /**
     * hasMore holds the last response's hasNext; loading blocks a second request until the current
     * one succeeds or fails.
     */
    boolean hasMore = false;
    boolean loading = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The device map is looked up by the id passed in the launching intent.
        bluetoothLock = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
        // Without a device the screen has nothing to show, so the caller gets the flag as a result
        // and init is skipped.
        if (bluetoothLock == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
            return;
        }
        product = DeviceManager.getProductByDevice(bluetoothLock);
        init(this, R.layout.activity_warning_record);
    }

    @Override
    protected void initView() {
        tip = findViewById(R.id.tip);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = findViewById(R.id.textActionbarTitle);
        setTitle();
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        ((ImageView) findViewById(R.id.imgRight)).setImageDrawable(ResourceUtil.getDrawable(R.drawable.icon_setting));
        findViewById(R.id.btnRight).setOnClickListener(mOnClick);
    }

    private void setTitle() {
        // The device id is shown as the title when the name is empty.
        if (StringUtil.isEmptyString(bluetoothLock.get("eq_name").toString()))
            textActionbarTitle.setText(bluetoothLock.get("eq_id").toString());
        else
            textActionbarTitle.setText(bluetoothLock.get("eq_name").toString());
    }

    @Override
    protected void initData() {
        // The list is new and empty at this point, so the tip always starts visible.
        dataList = new LinkedList<>();
        if (dataList.isEmpty()) {
            tip.setVisibility(View.VISIBLE);
        } else {
            tip.setVisibility(View.GONE);
        }
        sdf1 = new SimpleDateFormat(getString(R.string.timeFormat1));
        sdf2 = new SimpleDateFormat(AndroidUtil.getPointInTime());
        initRcView();
        // A non-null end time makes this a fresh load starting at page 0.
        getData(System.currentTimeMillis());
    }

    /**
     * A single sentinel row, compared by reference; its group text switches between the loading
     * and no-more strings.
     */
    Record loadMore = new Record("LOAD-MORE");

    void getData(Long endTime) {
        // Returns while a request is in flight, so repeated scroll events cannot start overlapping
        // fetches.
        if (loading)
            return;
        loading = true;

        // A non-null endTime starts a refresh: page resets to 0, the dialog is shown and the list
        // is cleared on success; null continues from the stored endTime with the current page.
        if (endTime != null) {
            this.endTime = endTime;
            page = 0;
            getLoading().show("");
        }
        BaseTuyaDeviceProxyFactory.getDPHistory(bluetoothLock.get("eq_tuya_device_id").toString(), "101", page, this.endTime, new ITuyaDataCallback<JSONObject>() {
            @Override
            public void onSuccess(JSONObject result) {
                Console.log("history", result.toJSONString());
                JSONArray array = result.getJSONArray("dps");
                hasMore = result.getBoolean("hasNext");
                // Tests the captured parameter, not the field, so only a refresh clears the rows.
                if (endTime != null)
                    dataList.clear();
                try {
                    for (int i = 0; i < array.size(); i++) {
                        Record record = new Record();
                        JSONObject object = array.getJSONObject(i);
                        // timeStamp is in seconds, so 90 becomes 90,000 ms; sdf1 formats it as the
                        // header group and sdf2 as the row time.
                        record.setGroup(sdf1.format(object.getLong("timeStamp") * 1000L));
                        record.time = sdf2.format(object.getLong("timeStamp") * 1000L);
                        // Each listed value maps to one warning string; any other value leaves
                        // flag as an empty string.
                        switch (object.getString("value")) {
                            case "1":
                                record.flag = getStr(R.string.gbwarning0);
                                break;
                            case "2":
                                record.flag = getStr(R.string.gbwarning1);
                                break;
                            case "4":
                                record.flag = getStr(R.string.gbwarning2);
                                break;
                            case "8":
                                record.flag = getStr(R.string.gbwarning3);
                                break;
                            case "16":
                                record.flag = getStr(R.string.gbwarning4);
                                break;
                            case "32":
                                record.flag = getStr(R.string.gbwarning5);
                                break;
                            case "64":
                                record.flag = getStr(R.string.gbwarning6);
                                break;
                        }
                        dataList.add(record);
                    }
                    // The sentinel is removed before being re-added so it stays last and appears
                    // once; when there are no rows it is left out.
                    dataList.remove(loadMore);
                    loadMore.setGroup(getString(hasMore ? R.string.loading : R.string.noMore));
                    if (!dataList.isEmpty()) {
                        dataList.add(loadMore);
                    }
                } catch (Exception e) {
                }
                page++;
                // A non-empty list always ends with the sentinel, so a size above 1 means at least
                // one real record.
                tip.setVisibility(dataList.size() > 1 ? View.GONE : View.VISIBLE);
                mAdapter.notifyDataSetChanged();
                onLoadingFinish();
            }

            @Override
            public void onError(String errorCode, String errorMsg) {
                alert(errorCode + " | " + errorMsg);
                onLoadingFinish();
            }

            // Both outcomes dismiss the dialog and clear the flag so the next getData can run.
            void onLoadingFinish() {
                getLoading().dismiss();
                loading = false;
            }
        });
    }

    void initRcView() {
        DPRecordAdapter adapter = new DPRecordAdapter();
        mRecyclerView = findViewById(R.id.rv);
        PowerfulStickyDecoration decoration = PowerfulStickyDecoration.Builder
                .init(new PowerGroupListener() {
                    @Override
                    public String getGroupName(int position) {
                        // Consecutive rows with the same group string share one sticky header.
                        return dataList.get(position).getGroup();
                    }

                    @Override
                    public View getGroupView(int position) {
                        View view = getLayoutInflater().inflate(R.layout.activity_warning_record_adapter_group, null, false);
                        // The sentinel's group holds status text, so its header is hidden and the
                        // text is shown in the row instead.
                        if (dataList.get(position) == loadMore)
                            view.findViewById(R.id.viewGroup).setVisibility(View.GONE);
                        else {
                            view.findViewById(R.id.viewGroup).setVisibility(View.VISIBLE);
                            ((TextView) view.findViewById(R.id.textGroup)).setText(dataList.get(position).getGroup());
                        }
                        return view;
                    }
                })
                .setGroupHeight(DensityUtil.dip2px(mContext, 21))
                .setDivideColor(ResourceUtil.getColor(R.color.baseGray_bg))
                .setDivideHeight(DensityUtil.dip2px(mContext, 1))
                .build();
        mRecyclerView.addItemDecoration(decoration);

        // 设置LayoutManager为LinearLayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mAdapter = adapter;
        mRecyclerView.setAdapter(adapter);

        mRecyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                // canScrollVertically(1) is false once the list is at its bottom, which is when
                // the next page is fetched.
                if (!recyclerView.canScrollVertically(1)) {
                    if (hasMore) {
                        getData(null);
                    }
                }
            }
        });
    }

    @Override
    protected void setListener() {
    }

    /**
     * The group inherited from Grouping holds the date header; time and flag start empty so
     * binding never sets null text.
     */
    class Record extends Grouping {
        String time = "";
        String flag = "";

        public Record() {
        }

        public Record(String group) {
            setGroup(group);
        }
    }

    class DPRecordAdapter extends RecyclerView.Adapter {
        public DPRecordAdapter() {
            super();
            // Runs from initRcView, after initData has set the field, and swaps in a fresh
            // ArrayList that getData then fills.
            dataList = new ArrayList<Record>();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.activity_warning_record_adapter, parent, false);
            Holder holder = new Holder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            Holder mHolder = (Holder) holder;
            Record record = dataList.get(position);
            // Reference comparison picks out the sentinel even if a record has the same group
            // text.
            if (record == loadMore) {
                mHolder.textNoMore.setVisibility(View.VISIBLE);
                mHolder.textNoMore.setText(record.getGroup());
            } else {
                mHolder.textNoMore.setVisibility(View.GONE);
                mHolder.textLeft.setText(record.time);
                mHolder.textMessage.setText(record.flag);
            }
        }

        @Override
        public int getItemCount() {
            return dataList.size();
        }

        class Holder extends RecyclerView.ViewHolder {
            public TextView textMessage, textLeft, textNoMore;

            public Holder(View itemView) {
                super(itemView);
                textMessage = itemView.findViewById(R.id.textMessage);
                textLeft = itemView.findViewById(R.id.textLeft);
                textNoMore = itemView.findViewById(R.id.textNoMore);
            }
        }
    }
}
