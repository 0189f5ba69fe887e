/*
 * Lists the locks that can be attached to, or detached from, one network box, and sends the change
 * to the server when a row's button is tapped. initData reads the box id and the mode flag from
 * the intent and filters the shared device data into locksData, which LocksAdapter draws.
 * locksData holds the same map objects as DataManager's device data, so onBind's update of
 * "eq_network" is seen by the adapter on the next notifyDataSetChanged. Rows are never removed: a
 * handled lock stays listed with its state image, and further taps on it are ignored.
 */
package com.drasalin.elock.activity.main.next.device.doorNetwork;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Activity_Device_NetBoxBind extends MyBaseActivity
{
    List<Map<String, Object>> locksData;
    /**
     * Id of the network box, compared with each lock's "eq_network" value to tell whether the lock
     * is attached to this box.
     */
    String devId;
    /**
     * Mode of the screen: true binds locks to the box, false unbinds them. The per-row locals in
     * getView and onClick share this name, so they reach the field through the outer-class
     * qualifier.
     */
    boolean isBind = false;
    ListView list;
    LocksAdapter adapter;
    TextView textActionbarTitle;
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        init(this, R.layout.activity_device_net_box_bind);
    }

    @Override
    protected void initView()
    {
        list = (ListView) findViewById(R.id.list);
    }

    @Override
    protected void setActionBar()
    {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
    }

    @Override
    protected void initData()
    {
        devId = getIntent().getStringExtra("id");
        isBind = getIntent().getBooleanExtra("flag", false);
        textActionbarTitle.setText(isBind ? R.string.bindLock : R.string.disbandLock);
        locksData = new ArrayList<>();
        for (String key : DataManager.getDeviceData().keySet())
        {
            Map<String, Object> deviceMap = DataManager.getDeviceData().get(key);
            if (isBind)
            {

                // Bind mode keeps locks not on this box, including locks attached to another box,
                // and only those for which isDeviceAdmin holds; the empty branch skips locks
                // already on this box.
                if (deviceMap.get("eq_network") != null && devId.equals(deviceMap.get("eq_network")))
                {

                } else
                {
                    if (DeviceManager.isDeviceAdmin(deviceMap))
                    {
                        locksData.add(deviceMap); // 绑定-搜索可以绑定锁
                    }
                }
            } else
            {
                // Unbind mode keeps only admin locks attached to this box; a lock with no
                // "eq_network" value is skipped.
                if (deviceMap.get("eq_network") != null && devId.equals(deviceMap.get("eq_network")))
                {
                    if (DeviceManager.isDeviceAdmin(deviceMap))
                    {
                        locksData.add(deviceMap); // 解绑-取消可以绑定锁
                    }
                }
            }
        }
        adapter = new LocksAdapter();
        list.setAdapter(adapter);
    }

    @Override
    protected void setListener()
    {

    }

    public class LocksAdapter extends BaseAdapter implements View.OnClickListener
    {
        private LayoutInflater mInflater = null;

        public LocksAdapter()
        {
            mInflater = LayoutInflater.from(mContext);
        }

        public int getCount()
        {
            return locksData.size();
        }

        public Object getItem(int position)
        {
            return locksData.get(position);
        }

        public long getItemId(int position)
        {
            return 0;
        }

        /**
         * A recycled row keeps its holder and its button listener, so only the data and the
         * position tag are rewritten on each call.
         */
        public View getView(final int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            if (convertView == null)
            {
                convertView = mInflater.inflate(R.layout.activity_device_net_box_bind_adapter, null);
                holder = new ViewHolder();

                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.nickname = (TextView) convertView.findViewById(R.id.nickname);
                holder.imgLock = (ImageView) convertView.findViewById(R.id.imgLock);
                holder.imgState = (ImageView) convertView.findViewById(R.id.imgState);
                holder.btn = convertView.findViewById(R.id.btn);

                holder.btn.setOnClickListener(LocksAdapter.this);

                convertView.setTag(holder);
            } else
            {
                holder = (ViewHolder) convertView.getTag();
            }

            Map<String, Object> itemData = locksData.get(position);
            // Each row's map must carry a Product under "product" and a value under "eq_id";
            // either one missing throws here.
            Product product = (Product) itemData.get("product");

            holder.name.setText(itemData.get("eq_id").toString());
            holder.nickname.setText(itemData.get("eq_name") == null ? "" : itemData.get("eq_name").toString());
            holder.imgLock.setImageResource(product.getIconId());

            boolean isBind = false;
            if (itemData.get("eq_network") != null && devId.equals(itemData.get("eq_network").toString()))
            {
                isBind = true;
            }

            holder.imgState.setVisibility(View.INVISIBLE);
            if (Activity_Device_NetBoxBind.this.isBind)
            {
                // The state image is hidden above first, so a recycled row does not keep an
                // earlier row's mark.
                if (isBind)
                {
                    // In bind mode the image marks a lock that is now attached to this box.
                    holder.imgState.setImageResource(R.drawable.jiazwancheng);
                    holder.imgState.setVisibility(View.VISIBLE);
                }
            } else
            {
                // In unbind mode the image marks a lock that has been detached; a lock still
                // attached shows nothing.
                if (isBind)
                {

                } else
                {
                    holder.imgState.setImageResource(R.drawable.jiazweiwancheng);
                    holder.imgState.setVisibility(View.VISIBLE);
                }
            }

            // The tag lets the shared onClick find the row's data. It is reset on every call
            // because the view may be reused for another position.
            holder.btn.setTag(position);

            return convertView;
        }

        public final class ViewHolder
        {
            public TextView name;
            public TextView nickname;
            public View btn;
            public ImageView imgLock;
            public ImageView imgState;
        }

        @Override
        public void onClick(View v)
        {
            int position = (int) v.getTag();
            Map<String, Object> itemData = locksData.get(position);

            boolean isBind = false;
            if (itemData.get("eq_network") != null && devId.equals(itemData.get("eq_network").toString()))
            {
                isBind = true;
            }


            // Ignores taps that would change nothing: in bind mode a lock already on this box, in
            // unbind mode a lock not on it. Example: after a lock is bound and its "eq_network"
            // becomes devId, a second tap in bind mode returns here without a request.
            if (Activity_Device_NetBoxBind.this.isBind)
            {
                if (isBind)
                {
                    return;
                }
            } else
            {
                if (!isBind)
                {
                    return;
                }
            }
            onBind(itemData.get("eq_id").toString(), Activity_Device_NetBoxBind.this.isBind);
        }

    }

    View.OnClickListener mOnClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            switch (view.getId())
            {

                case R.id.btnBack: // 返回
                    finish();
                    break;
            }
        }
    };

    /**
     * Sends the bind or unbind request for one lock, passing devId to attach or an empty string to
     * detach, with request code 0. Only a successful reply changes local data; failure and no
     * reply just dismiss the loading indicator.
     */
    void onBind(final String eq_id, final boolean bind)
    {
        getLoading().show("");
        HttpAction.getInstance().doBindNetWork(new HttpActionResponse()
        {
            @Override
            public void doResponseSuccess(int requestCode, Object httpResultData)
            {
                super.doResponseSuccess(requestCode, httpResultData);

                runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        getLoading().dismiss();
                        // Writes the same value that was sent into the shared lock map, then
                        // redraws so the row's state image updates; the lookup expects the device
                        // data to be keyed by eq_id.
                        DataManager.getDeviceData().get(eq_id).put("eq_network", bind ? devId : "");
                        adapter.notifyDataSetChanged();
                    }
                });


            }

            @Override
            public void doResponseFalse(int requestCode, String msg)
            {
                super.doResponseFalse(requestCode, msg);
                getLoading().dismiss();
            }

            @Override
            public void doNoneResponse(int requestCode)
            {
                super.doNoneResponse(requestCode);
                getLoading().dismiss();
            }
        }, 0, eq_id, bind ? devId : "");
    }
}
