/*
 * Shows the unlock log of one device, chosen by the "eq_id" intent extra, for a date range the
 * user picks, and lists it in a RecyclerView grouped under sticky day headers. The range is kept
 * as epoch-millisecond Longs in the tags of the two date TextViews: initData seeds them, the date
 * listener overwrites them, and both the first load in onCreate and the search button send them as
 * strings. The request runs on a new thread through HttpAction with request code 218. The inner
 * response handler turns each UnlockRecordVO into an UnlockRecord on the UI thread, resolving
 * fingerprint users through fingerMap, and hands the list to updateData. The shared action field
 * tells the single date listener which end of the range a pick belongs to.
 */
package com.drasalin.elock.activity.main.next.device;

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
import com.base.util.CommonUtils;
import com.base.util.DensityUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.base.widgets.recyclerView.StickyDecoration;
import com.base.widgets.recyclerView.listener.GroupListener;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.Finger;
import com.drasalin.elock.bean.UnlockRecord;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.drasalin.elock.main.net.bean.UnlockRecordVO;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Activity_UnlockRecord extends MyBaseActivity {

    /**
     * Each dialog is rebuilt every time it is opened; the field holds the latest one so its cancel
     * button can dismiss it.
     */
    DatePickerDialog mDatePickerDialog1, mDatePickerDialog2;
    TextView textActionbarTitle, textDate1, textDate2;
    RecyclerView mRecyclerView;
    public RecyclerView.Adapter mAdapter;
    /**
     * sdf fills the two range TextViews, while sdf1 uses the same pattern to build each record's
     * group key, so records with equal formatted text share one sticky header.
     */
    SimpleDateFormat sdf = new SimpleDateFormat(getStr(R.string.timeFormat1));
    SimpleDateFormat sdf1 = new SimpleDateFormat(getStr(R.string.timeFormat1));
    /**
     * Formats the time shown on each row.
     */
    SimpleDateFormat sdf2 = new SimpleDateFormat(AndroidUtil.getPointInTime());

    View tip;
    /**
     * action stays 0 until a dialog is first opened, and is then set just before show, so
     * onDateSet always writes to the field of the dialog opened last.
     */
    final int DATE_DIALOG_start = 1;
    final int DATE_DIALOG_end = 2;
    int action = 0;
    /**
     * A start pick is pinned to 00:00:00.000 and an end pick to 23:59:59.999, so both chosen days
     * are fully inside the range; for example, picking the 5th as end stores the 5th at
     * 23:59:59.999 local time. The tags must stay Long because showDialog1 and showDialog2 cast
     * them back.
     */
    private DatePickerDialog.OnDateSetListener mDateListener = new DatePickerDialog.OnDateSetListener() {
        @Override
        public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
            if (action == DATE_DIALOG_start) {
                Calendar c = getTime(year, monthOfYear, dayOfMonth, 0, 0, 0, 0);
                Date d = c.getTime();
                textDate1.setText(sdf.format(d));
                textDate1.setTag(d.getTime());
            } else if (action == DATE_DIALOG_end) {
                Calendar c = getTime(year, monthOfYear, dayOfMonth, 23, 59, 59, 999);
                Date d = c.getTime();
                textDate2.setText(sdf.format(d));
                textDate2.setTag(d.getTime());
            }
        }
    };
    public View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack://返回
                    finish();
                    break;
                case R.id.btnSearch:
                    // Sends whatever range the tags hold right now; toString turns each Long into
                    // its decimal millisecond string.
                    mJYDHttpRequest.doGetUnlockLog(targetDevice.get("eq_id").toString(),
                            textDate1.getTag().toString(), textDate2.getTag().toString());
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
    /**
     * Device fields read by key ("eq_id", "eq_name"); fingerMap is keyed by finger number as a
     * decimal string so it can be matched against UnlockRecordVO.getUser().
     */
    Map<String, Object> targetDevice;
    Map<String, Finger> fingerMap;
    /**
     * One instance both starts the request and is handed to HttpAction as the receiver of its
     * callbacks.
     */
    JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String eqid = getIntent().getStringExtra("eq_id");
        targetDevice = DataManager.getDeviceData().get(eqid);
        // An unknown id returns RESULT_OK with "deviceNotFount" set and stops before the layout is
        // built, so no view field is touched.
        if (targetDevice == null) {
            Intent i = new Intent();
            i.putExtra("deviceNotFount", true);
            setResult(RESULT_OK, i);
            forceFinish();
            return;
        }
        init(this, R.layout.activity_unlock_record);
        // The tags must already hold the Longs set in initData; a null tag would throw here.
        mJYDHttpRequest.doGetUnlockLog(targetDevice.get("eq_id").toString(),
            textDate1.getTag().toString(), textDate2.getTag().toString());
    }

    @Override
    protected void initView() {
        textDate1 = findViewById(R.id.textDate1);
        textDate2 = findViewById(R.id.textDate2);
        tip = findViewById(R.id.tip);
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = findViewById(R.id.textActionbarTitle);
        setTitle();
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }
    void setTitle(){
        // Falls back to the raw eq_id when the device has no name.
        if (StringUtil.isEmptyString(targetDevice.get("eq_name").toString())) {
            textActionbarTitle.setText(targetDevice.get("eq_id").toString());
        } else {
            textActionbarTitle.setText(targetDevice.get("eq_name").toString());
        }
    }

    @Override
    protected void initData() {
        Calendar ca = Calendar.getInstance();

        // The default range runs from the first day of the current month at 00:00:00.000 to today
        // at 23:59:59.999; on the 17th it covers the 1st through the 17th.
        Calendar c1 = getTime(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), 1, 0, 0, 0, 0);
        Calendar c2 = getTime(ca.get(Calendar.YEAR), ca.get(Calendar.MONTH), ca.get(Calendar.DAY_OF_MONTH), 23, 59, 59, 999);

        textDate1.setText(sdf.format(c1.getTime()));
        textDate1.setTag(c1.getTime().getTime());
        textDate2.setText(sdf.format(c2.getTime()));
        textDate2.setTag(c2.getTime().getTime());
        initRcView();

        //先获取指纹列表
        List<Finger> fingerList = DeviceManager.getDeviceFingerprint(targetDevice.get("eq_id").toString());
        fingerMap = new HashMap<>();
        for (int i = 0; i < fingerList.size(); i++) {
            fingerMap.put(fingerList.get(i).getFingerNo() + "", fingerList.get(i));
        }
    }

    @Override
    protected void setListener() {
        findViewById(R.id.btnSearch).setOnClickListener(mOnClick);
        textDate1.setOnClickListener(mOnClick);
        textDate2.setOnClickListener(mOnClick);
    }

    /**
     * Starts from the current instant and overwrites every field from year down to millisecond, so
     * nothing of "now" is left in the result. The month is 0-based, as Calendar and DatePicker
     * both use it.
     */
    private Calendar getTime(int year, int month, int day, int hour, int min, int seconds, int millisecond) {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, min);
        c.set(Calendar.SECOND, seconds);
        c.set(Calendar.MILLISECOND, millisecond);
        return c;
    }

    /**
     * The picker opens on the date already held in the start tag.
     */
    void showDialog1() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date((Long) textDate1.getTag()));
        mDatePickerDialog1 = new DatePickerDialog(this, 0, mDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        action = DATE_DIALOG_start;
        mDatePickerDialog1.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DatePickerDialog.BUTTON_NEGATIVE) {
                    mDatePickerDialog1.dismiss();
                }
            }
        });
        // DatePickerDialog is itself a click listener, and on the positive button it reports the
        // picked date to mDateListener.
        mDatePickerDialog1.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), mDatePickerDialog1);
        mDatePickerDialog1.show();
    }

    /**
     * Mirrors showDialog1 for the end of the range.
     */
    void showDialog2() {
        Calendar c = Calendar.getInstance();
        c.setTime(new Date((Long) textDate2.getTag()));
        mDatePickerDialog2 = new DatePickerDialog(this, 0, mDateListener, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
        action = DATE_DIALOG_end;
        mDatePickerDialog2.setButton(DatePickerDialog.BUTTON_NEGATIVE, getString(R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                if (which == DatePickerDialog.BUTTON_NEGATIVE) {
                    mDatePickerDialog2.dismiss();
                }
            }
        });
        mDatePickerDialog2.setButton(DatePickerDialog.BUTTON_POSITIVE, getString(R.string.ok), mDatePickerDialog2);
        mDatePickerDialog2.show();
    }

    void initRcView() {
        mRecyclerView = findViewById(R.id.rv);
        StickyDecoration decoration = StickyDecoration.Builder
          .init(new GroupListener() {
              @Override
              public String getGroupName(int position) {
                  //获取组名，用于判断是否是同一组
                  if (dataList.size() > position && position > -1) {
                      return dataList.get(position).getGroup();
                  }
                  return null;
              }
          })
          .setGroupBackground(ResourceUtil.getColor(R.color.baseGray))//背景色
          .setGroupHeight(DensityUtil.dip2px(this, 25))//高度
          .setDivideColor(ResourceUtil.getColor(R.color.baseGray_bg))//分割线颜色
          .setDivideHeight(DensityUtil.dip2px(this, 1))//分割线高度
          .setGroupTextColor(ResourceUtil.getColor(R.color.baseBlack))//字体颜色
          .setGroupTextSize(DensityUtil.sp2px(this, 15))//字体大小
          .setTextSideMargin(DensityUtil.dip2px(this, 10))//左右边距
          .build();
        LinearLayoutManager manager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        mRecyclerView.setLayoutManager(manager);
        mRecyclerView.addItemDecoration(decoration);
        //设置adapter
        mAdapter = new RecyclerView.Adapter() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                View adapter = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_unlock_record_adapter,
                  parent, false);
                return new Holder(adapter);
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                Holder myholder = (Holder) holder;
                UnlockRecord data = dataList.get(position);

                // textPassword shows the unlock user, which for fingerprint records already
                // carries the resolved name; type, longitude and latitude are kept but not shown.
                myholder.textPassword.setText(data.getUnlockUser());
                myholder.textTime.setText(data.getUnlockTime());
                myholder.textType.setText(data.getOperationType());

            }

            @Override
            public int getItemCount() {
                return dataList.size();
            }
        };
        mRecyclerView.setAdapter(mAdapter);
    }

    /**
     * Starts empty so the adapter reports zero rows before the first response; updateData replaces
     * it whole rather than adding to it.
     */
    private List<UnlockRecord> dataList = new ArrayList<>();

    /**
     * Runs on the UI thread (it is called from runOnUiThread); the empty-state tip is shown only
     * when the new list has no records.
     */
    void updateData(List<UnlockRecord> data) {
        dataList = data;
        if (dataList.isEmpty()) {
            tip.setVisibility(View.VISIBLE);
        } else {
            tip.setVisibility(View.GONE);
        }
        mAdapter.notifyDataSetChanged();
    }


    static class Holder extends RecyclerView.ViewHolder {
        public TextView textPassword;
        public TextView textType;
        public TextView textTime;

        public Holder(View itemView) {
            super(itemView);
            textPassword = itemView.findViewById(R.id.textPassword);
            textType = itemView.findViewById(R.id.textType);
            textTime = itemView.findViewById(R.id.textTime);
        }
    }

    /**
     * Code 218 links the request sent in doGetUnlockLog to the branch handled in
     * doResponseSuccess.
     */
    private class JYDHttpActionRequest extends HttpActionResponse {
        private void doGetUnlockLog(String eqid, String startlog, String endlog) {
            // The loading indicator opened here is closed in each of the three response callbacks.
            getLoading().show("");
            (new Thread(new Runnable() {
                public void run() {
                    try {
                        // Waits half a second before sending; an interruption only prints the
                        // trace, and the request is still sent.
                        Thread.sleep(500L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    HttpAction.getInstance().doGetUnlockLog(mJYDHttpRequest, 218,eqid, startlog, endlog);
                }
            })).start();
        }

        @Override
        public void doResponseSuccess(final int code, final Object response) {
            super.doResponseSuccess(code, response);
            // The loading indicator is dismissed on the callback's own thread; only the list
            // building is posted to the UI thread.
            getLoading().dismiss();
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Any other code is ignored apart from the dismiss above.
                    if (code == 218) {
                        List<UnlockRecord> newData = new ArrayList<>();
                        List<UnlockRecordVO> list = (List<UnlockRecordVO>) response;
                        for (int i = 0; i < list.size(); i++) {
                            UnlockRecord l = new UnlockRecord();
                            UnlockRecordVO on = list.get(i);
                            // The same instant is formatted twice: sdf2 gives the row time and
                            // sdf1 gives the day header key.
                            l.setUnlockTime(sdf2.format(new Long(on.getUnlockTime())));
                            l.setGroup(sdf1.format(new Long(on.getUnlockTime())));
                            l.setUnlockUser(on.getUser());
                            // Maps the operation code to a label; codes 3, 4 and 8 share the
                            // password label, and an unknown code gives an empty label.
                            switch (on.getOperationType().toString()) {
                                case "0":
                                    l.setOperationType(getString(R.string.app));
                                    break;
                                case "1":
                                    l.setOperationType(getString(R.string.card));
                                    break;
                                case "2":
                                    l.setOperationType(getString(R.string.adminPassword));
                                    break;
                                case "3":
                                    l.setOperationType(getString(R.string.password));
                                    break;
                                case "4":
                                    l.setOperationType(getString(R.string.password));
                                    break;
                                case "5":
                                    l.setOperationType(getString(R.string.fingerprint));
                                    // The displayed user id goes through autoGeneric0Before with
                                    // 3, but fingerMap is looked up with the raw value from the
                                    // record.
                                    String maybeUserName = CommonUtils.autoGeneric0Before(on.getUser(), 3);
                                    Finger maybeFinger = fingerMap.get(on.getUser());
                                    //开锁时间加59秒仍晚于指纹创建时间，才视为当前这枚指纹
                                    if (maybeFinger != null && (new Long(on.getUnlockTime())) + 59000 > maybeFinger.getCreateTime()) {
                                        maybeUserName += "( " + maybeFinger.getUsername() + " )";
                                    } else {
                                        maybeUserName += "( 已重置 )";
                                    }
                                    l.setUnlockUser(maybeUserName);
                                    break;
                                case "6":
                                    l.setOperationType(getString(R.string.key));
                                    break;
                                case "7":
                                    l.setOperationType(getString(R.string.rote));
                                    break;
                                case "8":
                                    l.setOperationType(getString(R.string.password));
                                    break;
                                default:
                                    l.setOperationType("");
                                    break;
                            }
                            // Type 1 maps to the close label, 2 to open, and anything else to an
                            // empty string.
                            switch (on.getType().toString()) {
                                case "1":
                                    l.setType(getString(R.string.close));
                                    break;
                                case "2":
                                    l.setType(getString(R.string.open));
                                    break;
                                default:
                                    l.setType("");
                                    break;
                            }
                            // Longitude and latitude are kept as strings on the record.
                            l.setLon(on.getLon() + "");
                            l.setLat(on.getLat() + "");
                            newData.add(l);
                        }
                        updateData(newData);
                    }
                }
            });
        }

        @Override
        public void doResponseFalse(int code, String msg) {
            super.doResponseFalse(code, msg);
            getLoading().dismiss();
        }

        @Override
        public void doNoneResponse(int code) {
            super.doNoneResponse(code);
            getLoading().dismiss();
        }

    }

}
