/*
 * Lists a lock's unlock records for a date range, shown under sticky group headers, and can pull
 * the operation log from the lock to upload it. The range bounds live as epoch-millisecond Long
 * tags on textDate1 and textDate2. initData sets them to the current month so far, and the date
 * pickers overwrite them. A search passes both tags to HttpAction through JYDHttpActionRequest,
 * whose success callback swaps dataList on the UI thread and refreshes the adapter. The right
 * action-bar button reads the log from the lock with TTLockClient and sends the JSON to the server
 * without changing the list.
 */
package com.drasalin.tt.activity;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.base.util.AndroidUtil;
import com.base.util.DensityUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.recyclerView.StickyDecoration;
import com.base.widgets.recyclerView.listener.GroupListener;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.UnlockRecord;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.drasalin.tt.activity.bean.TTDevice;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.callback.GetOperationLogCallback;
import com.ttlock.bl.sdk.entity.LockError;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class Activity_TTLOCK_UnlockRecord extends MyBaseActivity {

    /**
     * The visible text of textDate1 and textDate2 is only for display; their tags hold the start
     * and end of the range as Long milliseconds, and every query reads those tags.
     */
    TextView textDate1, textDate2,textActionbarTitle;
    View tip;

    TTDevice ttDevice;

    /**
     * sdf formats both date labels with the timeFormat1 pattern from resources.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1));
    SimpleDateFormat sdf1 = new SimpleDateFormat(getStr(R.string.timeFormat1));
    SimpleDateFormat sdf2 = new SimpleDateFormat(AndroidUtil.getPointInTime());

    /**
     * Clicks are dispatched by view id for back, reading the lock log, searching and the two date
     * labels.
     */
    public View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnRight:
                    getLoading().show("");
                    // The lock log is read with the device's lockData and MAC; on success the JSON
                    // is uploaded with the lock id, and the loading dialog is dismissed on a lock
                    // error, a failed response, no response and success alike.
                    TTLockClient.getDefault().getOperationLog(12, ttDevice.getLockData(), ttDevice.getLockMac(), new GetOperationLogCallback() {
                        @Override
                        public void onGetLogSuccess(String logJson) {
                            // These handlers only dismiss the loading dialog, so the list on
                            // screen stays as it was until the next search.
                            HttpAction.getInstance().doTTUnlockRecord(new HttpActionResponse() {
                                @Override
                                public void doResponseSuccess(int method, Object data) {
                                    super.doResponseSuccess(method, data);
                                    getLoading().dismiss();
                                }

                                @Override
                                public void doResponseFalse(int method, String result) {
                                    super.doResponseFalse(method, result);
                                    getLoading().dismiss();
                                }

                                @Override
                                public void doNoneResponse(int method) {
                                    super.doNoneResponse(method);
                                    getLoading().dismiss();
                                }
                            }, 1, ttDevice.getLockId(), logJson);
                        }

                        @Override
                        public void onFail(LockError error) {
                            getLoading().dismiss();
                            alert(error.getDescription());
                        }
                    });
                    break;
                case R.id.btnSearch:

                    // The cast unboxes the tag, so it needs a Long there; initData and onDateSet
                    // are the only places in this class that set it.
                    mJYDHttpRequest.doGetUnlockLog((long) textDate1.getTag(), (long) textDate2.getTag());
                    break;
                case R.id.textDate1:
                    showDialog1();
                    break;
                case R.id.textDate2:
                    showDialog2();
                    break;
            }
        }
    };

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // The device is looked up by the "id" intent extra and cast to TTDevice.
        ttDevice = (TTDevice) DataManager.getTTDeviceData().get(getIntent().getStringExtra("id"));
        // With no device, the screen returns RESULT_OK with "deviceNotFount" set and closes before
        // init, so no view or listener touches a null ttDevice.
        if (ttDevice == null) {
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
        } else {
            init(this, R.layout.tt_activity_unlock_record);
            // The first query runs as soon as the screen opens, with the default range that
            // initData stored in the tags.
            mJYDHttpRequest.doGetUnlockLog((long) textDate1.getTag(), (long) textDate2.getTag());
        }
    }

    @Override
    protected void initView() {
        textDate1 = (TextView) findViewById(R.id.textDate1);
        textDate2 = (TextView) findViewById(R.id.textDate2);
        tip = findViewById(R.id.tip);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        setTitle();
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        findViewById(R.id.btnRight).setOnClickListener(mOnClick);
        ((TextView) findViewById(R.id.textRight)).setText(R.string.readUnlockRecord);

    }

    /**
     * The alias is shown when it is non-empty; otherwise the lock name is used.
     */
    void setTitle(){
        if(StringUtil.isEmptyString(ttDevice.getLockAlias()))
            textActionbarTitle.setText(ttDevice.getLockName());
        else
            textActionbarTitle.setText(ttDevice.getLockAlias());

    }

    @Override
    protected void initData() {
        // The start is the 1st of the current month at 00:00:00.000 and the end is today at
        // 23:59:59.999. On the 15th of a month, for example, the range spans the 1st through the
        // end of the 15th in local time.
        Calendar c = Calendar.getInstance();
        Calendar c1, c2;
        c1 = getTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH), 1, 0, 0, 0, 0);
        c2 = getTime(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 59, 59, 999);
        textDate1.setText(sdf.format(c1.getTime()));
        textDate1.setTag(c1.getTime().getTime());
        textDate2.setText(sdf.format(c2.getTime()));
        textDate2.setTag(c2.getTime().getTime());
        initRcView();
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnSearch).setOnClickListener(mOnClick);
        textDate1.setOnClickListener(mOnClick);
        textDate2.setOnClickListener(mOnClick);
    }

    /**
     * The Calendar starts from now, but every field from year down to millisecond is overwritten,
     * so the result depends only on the arguments and the default time zone. The month is
     * zero-based as in Calendar, and the calendar's default leniency rolls out-of-range days into
     * the next month.
     */
    private Calendar getTime(int year, int month, int day, int hour, int minute, int second, int mill) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, second);
        c.set(Calendar.MILLISECOND, mill);
        return c;
    }

    final int DATE_DIALOG_start = 1;
    final int DATE_DIALOG_end = 2;
    /**
     * action records which label the open picker edits, 1 for the start and 2 for the end.
     * showDialog1 and showDialog2 set it, and mDateListener reads it when a date is confirmed.
     */
    int action = 0;

    /**
     * The picker is seeded from the date already stored in textDate1's tag, so it opens on the
     * current start date.
     */
    void showDialog1() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date((long) textDate1.getTag()));
        mDatePickerDialog1 = new DatePickerDialog(this, 0, mDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        action = 1;
        // Cancel only closes the dialog and leaves the tag and label unchanged.
        mDatePickerDialog1.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        mDatePickerDialog1.dismiss();
                        break;
                }
            }
        });
        // The dialog itself is the positive listener; DatePickerDialog's own click handling then
        // passes the picked date to mDateListener.
        mDatePickerDialog1.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), mDatePickerDialog1);
        mDatePickerDialog1.show();
    }

    void showDialog2() {
        Calendar c = Calendar.getInstance();
        // The end picker is seeded from textDate2's tag in the same way.
        c.setTime(new Date((long) textDate2.getTag()));
        mDatePickerDialog2 = new DatePickerDialog(this, 0, mDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        action = 2;
        mDatePickerDialog2.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_NEGATIVE:
                        mDatePickerDialog2.dismiss();
                        break;
                }
            }
        });
        mDatePickerDialog2.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.ok), mDatePickerDialog2);
        mDatePickerDialog2.show();
    }

    DatePickerDialog mDatePickerDialog1;
    DatePickerDialog mDatePickerDialog2;

    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {

        @Override
        public void onDateSet(DatePicker datepicker, int year, int month, int day) {
            // A start date snaps to 00:00:00.000 and an end date to 23:59:59.999, so both bounds
            // cover whole days. Picking the 10th as the end, for example, includes every record up
            // to the last millisecond of the 10th.
            if (action == 1) {
                Date d = getTime(year, month, day, 0, 0, 0, 0).getTime();
                textDate1.setText(sdf.format(d));
                textDate1.setTag(d.getTime());
            } else if (action == 2) {
                Date d = getTime(year, month, day, 23, 59, 59, 999).getTime();
                textDate2.setText(sdf.format(d));
                textDate2.setTag(d.getTime());
            }
        }
    };
    JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    /**
     * This object both starts the unlock-log request and receives its result, because it is passed
     * to doGetTTUnlockLog as the response handler.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {
        private void doGetUnlockLog(final long temp1, final long temp2) {
            getLoading().show("");

            // The request runs on a new thread after a 500 ms pause; if that sleep is interrupted,
            // the trace is printed and the request is still sent.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    HttpAction.getInstance().doGetTTUnlockLog(mJYDHttpRequest, 218, ttDevice.getLockId(), temp1, temp2);
                }
            }).start();
        }

        @Override
        public void doResponseSuccess(int method, Object data) {
            super.doResponseSuccess(method, data);
            getLoading().dismiss();
            // The result is cast to a list of UnlockRecord, and updateData touches views, so it is
            // posted to the UI thread.
            runOnUiThread(() -> updateData((List<UnlockRecord>) data));
        }

        @Override
        public void doResponseFalse(int method, String result) {
            super.doResponseFalse(method, result);
            getLoading().dismiss();
        }

        @Override
        public void doNoneResponse(int method) {
            super.doNoneResponse(method);
            getLoading().dismiss();
        }
    }

    /**
     * The list starts empty so the adapter reports zero rows before the first response; updateData
     * later replaces the reference instead of copying into it.
     */
    private List<UnlockRecord> dataList = new ArrayList<>();

    RecyclerView mRecyclerView;
    public RecyclerView.Adapter mAdapter;

    void initRcView() {
        mRecyclerView = findViewById(R.id.rv);
        StickyDecoration decoration = StickyDecoration.Builder
                .init(new GroupListener() {
                    @Override
                    public String getGroupName(int position) {
                        // Positions outside the list get a null group name; valid positions use
                        // the record's own group value.
                        if (dataList.size() > position && position > -1) {
                            return dataList.get(position).getGroup();
                        } else {
                            return null;
                        }
                    }
                })
                .setGroupBackground(ResourceUtil.getColor(R.color.baseGray))
                .setGroupHeight(DensityUtil.dip2px(this, 25))
                .setDivideColor(ResourceUtil.getColor(R.color.baseGray_bg))
                .setDivideHeight(DensityUtil.dip2px(this, 1))
                .setGroupTextColor(ResourceUtil.getColor(R.color.baseBlack))
                .setGroupTextSize(DensityUtil.sp2px(this,15))
                .setTextSideMargin(DensityUtil.dip2px(this, 10))
                .build();

        //创建一个LinearLayoutManager
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        //设置布局管理器
        mRecyclerView.setLayoutManager(layoutManager);
        //添加分割线
        mRecyclerView.addItemDecoration(decoration);
        // The adapter reads the dataList field on every call rather than capturing it, so a list
        // assigned in updateData is picked up after notifyDataSetChanged.
        mAdapter = new RecyclerView.Adapter<Holder>() {

            @Override
            public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
                View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_unlock_record_adapter, parent, false);
                return new Holder(v);
            }

            @Override
            public void onBindViewHolder(Holder holder, int position) {
                UnlockRecord item = dataList.get(position);
                holder.textPassword.setText(item.getUnlockUser());
                holder.textTime.setText(item.getUnlockTime());
                holder.textType.setText(item.getOperationType());
            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }
        };


        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * The given list is kept by reference, and the empty-result tip is shown only when the list
     * has no records.
     */
    void updateData(List<UnlockRecord> dataList) {
        this.dataList = dataList;
        if(dataList.isEmpty())
            tip.setVisibility(View.VISIBLE);
        else
            tip.setVisibility(View.GONE);
        mAdapter.notifyDataSetChanged();
    }

    /**
     * Holder looks up the three row text views once per inflated row; textPassword displays the
     * record's unlock user.
     */
    static class Holder extends RecyclerView.ViewHolder {
        public TextView textPassword, textTime, textType;

        public Holder(View itemView) {
            super(itemView);
            textPassword = (TextView) itemView.findViewById(R.id.textPassword);
            textType = (TextView) itemView.findViewById(R.id.textType);
            textTime = (TextView) itemView.findViewById(R.id.textTime);
        }
    }
}
