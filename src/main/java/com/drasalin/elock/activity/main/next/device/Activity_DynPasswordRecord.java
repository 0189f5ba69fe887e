/*
 * Shows the dynamic-password history stored for one lock and runs lock maintenance over Bluetooth
 * from a bottom-sheet menu. The device map is looked up by the intent's eq_id, and its password
 * list is drawn by RecordAdapter. A menu choice posts a message to mHandler, which records the
 * operation in actionType and starts a scan. The shared BluetoothResponse connects to the first
 * matching lock and sends the command for that actionType. Result callbacks update the stored
 * list, or, for the reset flow, hand off to two HTTP calls whose replies arrive in
 * JYDHttpActionRequest. All UI work from these callbacks is moved onto the main thread with
 * runOnUiThread.
 */
package com.drasalin.elock.activity.main.next.device;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.base.util.AndroidUtil;
import com.base.util.ResourceUtil;
import com.base.util.StringUtil;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.dialog.DialogListener;
import com.drasalin.elock.dialog.Dialog_A_EditText;
import com.drasalin.elock.dialog.Dialog_A_Tip;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponse;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.Map;

/**
 * Ties the list, the settings menu, the handler, the Bluetooth callbacks and the HTTP callbacks
 * together. They share actionType, targetDynPassword, deleteDyn and dataList, so each operation
 * depends on these still holding the values set when it started.
 */
public class Activity_DynPasswordRecord extends MyBaseActivity {
    private ListView recordList;
    private RecordAdapter mRecordAdapter;
    /**
     * One formatter serves every row, for both the creation time and the unit-7 end date. Its
     * pattern is the timeFormat1 string resource and AndroidUtil.getPointInTime(), joined by a
     * space.
     */
    SimpleDateFormat timeFormat = new SimpleDateFormat(getStr(R.string.timeFormat1) + " " + AndroidUtil.getPointInTime());
    View tip;

    /**
     * Device record taken from DataManager by the intent's eq_id. It is read for eq_id, eq_name
     * and eq_address, and passed whole to BluetoothUtil, HttpAction and DeviceManager.
     */
    Map<String, Object> bluetoothLock;
    Product product;
    TextView textActionbarTitle;
    /**
     * Operation chosen before the scan, from 1 to 5. connectListener reads it to pick the command,
     * and onDeletePassword reads it to tell a targeted delete (4) from a numbered one (3). Nothing
     * clears it after an operation ends, so it keeps the last choice until another is made.
     */
    private int actionType;
    /**
     * A no-argument Handler, bound to the thread that builds the activity, so both the delayed
     * scan timeout and the menu's start messages run on the UI thread.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage( Message msg ) {
            switch ( msg.what ) {
                // Fires 3000 ms after a scan starts, unless a matching device removes it first. It
                // hides the loading view, stops Bluetooth and reports that the device was not
                // found.
                case ACTION_FINISH_SCAN:
                    showScanProgressBar( false );
                    mBluetoothUtil.stopScanAndDisconnect();
                    alert( R.string.deviceNotFind );
                    break;
                case ACTION_START_SCAN_DELETE_PASSWORD:
                    actionType = 1;
                    showScanProgressBar( true );
                    break;
                case ACTION_START_SCAN_DELETE_PASSWORD_ONCE:
                    actionType = 2;
                    showScanProgressBar( true );
                    break;
                case ACTION_START_SCAN_DELETE_PASSWORD_DYN:
                    // The numbered delete needs a password before scanning, so it asks for one in
                    // a dialog. actionType becomes 3 only after the entry parses into deleteDyn;
                    // cancelling or leaving the field empty starts nothing.
                    Dialog_A_EditText dialog = new Dialog_A_EditText( mContext, new DialogListener() {
                        @Override
                        public void onConfirm( Integer requestCode, Object obj ) {
                            if ( !StringUtil.isEmptyString(obj.toString()) ) {
                                // Input that is not a plain decimal number, such as "12a" or one
                                // beyond the long range, is reported as failed.
                                try {
                                    mBluetoothResponse.deleteDyn = new Long( obj.toString() );
                                } catch ( NumberFormatException e ) {
                                    alert( R.string.fail );
                                    return;
                                }
                                actionType = 3;
                                showScanProgressBar( true );
                            }
                        }

                        @Override
                        public void onCancel( Integer requestCode ) {

                        }
                    } );
                    // Shows the dialog with an empty field, then puts focus on the edit text and
                    // asks for the soft keyboard.
                    dialog.textEditText( "", "" );
                    dialog.show();
                    AndroidUtil.lastEditText( dialog.getEditText() );
                    AndroidUtil.showInput( mContext, 300);
                    break;
                case ACTION_START_SCAN_DELETE_PASSWORD_TARGET:
                    actionType = 4;
                    showScanProgressBar( true );
                    break;
                case ACTION_START_SCAN_Reset_PASSWORD:
                    actionType = 5;
                    showScanProgressBar( true );
                    break;
            }
        }
    };

    /**
     * Message codes for mHandler. Each start code equals the actionType value its handler branch
     * sets; for the numbered delete that happens only after a valid entry. These are constant
     * expressions, which lets them be used as case labels above their declaration.
     */
    private final int ACTION_FINISH_SCAN = -1;
    private final int ACTION_START_SCAN_DELETE_PASSWORD = 1;
    private final int ACTION_START_SCAN_DELETE_PASSWORD_ONCE = 2;
    private final int ACTION_START_SCAN_DELETE_PASSWORD_DYN = 3;
    private final int ACTION_START_SCAN_DELETE_PASSWORD_TARGET = 4;
    private final int ACTION_START_SCAN_Reset_PASSWORD = 5;

    private Dialog_A_Tip mDialog_A_Tip;
    /**
     * The same BluetoothResponse is passed to every start and connect call. Its isScan and
     * deleteDyn flags are therefore shared across operations.
     */
    private BluetoothUtil mBluetoothUtil = BluetoothUtil.getInstance();
    private BluetoothResponse mBluetoothResponse = new BluetoothResponse();
    JYDHttpActionRequest mJYDHttpRequest = new JYDHttpActionRequest();
    private final int ACTION_START_SEND_PASSWORD = 6;
    private Dialog_MoreSetting mDialog_MoreSetting;

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        // Returns early if the intent's eq_id has no device. It sets RESULT_OK with a
        // deviceNotFount flag so the caller can tell, and skips init so no view or adapter is
        // built.
        bluetoothLock = ( Map<String, Object> ) DataManager.getDeviceData().get( getIntent().getStringExtra( "eq_id" ) );
        if ( bluetoothLock == null ) {
            setResult( RESULT_OK, new Intent().putExtra( "deviceNotFount", true ) );
            forceFinish();
            return;
        }
        // The product decides which menu entries exist, and whether a lock with a stored address
        // can be connected without waiting for a scan result.
        product = DeviceManager.getProductByDevice( bluetoothLock );
        init( this, R.layout.activity_password_record );
    }

    @Override
    protected void initView() {
        recordList = ( ListView ) findViewById( R.id.recordList );
        tip = findViewById( R.id.tip );
    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor( this, R.color.app_style );
        textActionbarTitle = ( TextView ) findViewById( R.id.textActionbarTitle );
        setTitle();
        findViewById( R.id.btnBack ).setOnClickListener( mOnClick );
        ( ( ImageView ) findViewById( R.id.imgRight ) ).setImageDrawable( ResourceUtil.getDrawable( R.drawable.icon_setting ) );
        findViewById( R.id.btnRight ).setOnClickListener( mOnClick );
    }

    /**
     * Shows eq_name, or eq_id when the name is empty. Both keys must be present, because toString
     * is called on each value.
     */
    private void setTitle() {
        if ( StringUtil.isEmptyString(bluetoothLock.get( "eq_name" ).toString()) ) {
            textActionbarTitle.setText( bluetoothLock.get( "eq_id" ).toString() );
        } else {
            textActionbarTitle.setText( bluetoothLock.get( "eq_name" ).toString() );
        }
    }
    @Override
    protected void setListener() {

    }

    @Override
    protected void initData() {
        // Replaces dataList with the stored list and builds a new adapter. The empty-state tip is
        // shown only when that list has no rows.
        dataList = DeviceManager.getPassword( bluetoothLock.get( "eq_id" ).toString() );
        mRecordAdapter = new RecordAdapter();
        recordList.setAdapter( mRecordAdapter );

        if ( dataList.isEmpty() ) {
            tip.setVisibility( View.VISIBLE );
        } else {
            tip.setVisibility( View.GONE );
        }

        // Same capability order as Dialog_MoreSetting: fKR first, then fDeleteDyn, then an MWEL01
        // board. The settings button is hidden (INVISIBLE, keeping its space) only when none
        // matches, since the menu would then offer no action.
        if ( product.getFunction2().contains( DeviceManager.fKR ) ) {
            findViewById( R.id.btnRight ).setVisibility( View.VISIBLE );
        } else if ( product.getFunction2().contains( DeviceManager.fDeleteDyn ) ) {
            findViewById( R.id.btnRight ).setVisibility( View.VISIBLE );
        } else if ( Arrays.asList( product.getBroads() ).contains( "MWEL01" ) ) {
            findViewById( R.id.btnRight ).setVisibility( View.VISIBLE );
        } else {
            findViewById( R.id.btnRight ).setVisibility( View.INVISIBLE );
        }
    }

    /**
     * Creates one tip dialog on first use and reuses it for later messages.
     */
    private void showTipDialog( String msg ) {
        if ( mDialog_A_Tip == null ) {
            mDialog_A_Tip = new Dialog_A_Tip( mContext, null );
        }
        mDialog_A_Tip.show( msg, null );
    }

    /**
     * Starts or stops a scan for the operation already chosen in actionType. If
     * BluetoothUtil.start returns false, the call acts like show(false): isScan is cleared and the
     * loading view is dismissed.
     */
    private void showScanProgressBar( boolean show ) {
        if ( show ) {
            show = mBluetoothUtil.start( this, mBluetoothResponse );
        }
        // isScan gates leScanListener, so only scan results that arrive while this flag is true
        // can trigger a connect.
        mBluetoothResponse.isScan = show;
        // Clears any pending timeout first, so a restarted scan gets a full 3000 ms and a stopped
        // scan cannot fire the device-not-found alert later.
        mHandler.removeMessages( ACTION_FINISH_SCAN );
        if ( show ) {
            mHandler.sendEmptyMessageDelayed( ACTION_FINISH_SCAN, 3000 );
            getLoading().show( getString( R.string.connecting ) + " . . . " );
            // For products with fWithOutScanConnect and a stored eq_address, calls leScanListener
            // directly with the saved address and id. This runs the same matching and connect path
            // as a real scan hit, without waiting for one.
            if ( product.getFunction2().contains( DeviceManager.fWithOutScanConnect ) && bluetoothLock.get( "eq_address" ) != null ) {
                mBluetoothResponse.leScanListener( bluetoothLock.get( "eq_address" ).toString(), bluetoothLock.get( "eq_id" ).toString() );
            }
        } else {
            getLoading().dismiss();
        }
    }

    @Override
    protected void onActivityResult( int requestCode, int resultCode, Intent data ) {
        super.onActivityResult( requestCode, resultCode, data );
        // Request code 9999 coming back with RESULT_OK restarts the scan. The actionType chosen
        // earlier is kept.
        if ( 9999 == requestCode && RESULT_OK == resultCode ) {
            showScanProgressBar( true );
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode, permissions, grantResults );
        // Rescans for request 9999 only when no entry is denied. If the arrays are empty, the loop
        // does not run and the scan starts anyway.
        if ( 9999 == requestCode ) {
            for ( int i = 0; i < permissions.length; i++ ) {
                if ( grantResults[i] != PackageManager.PERMISSION_GRANTED ) {
                    return;
                }
            }
            showScanProgressBar( true );
        }
    }

    /**
     * Handles replies to the two reset-flow requests: 208 fetches the passwords to write to the
     * lock, and 209 confirms they were written. Each reply is moved to the UI thread before it
     * touches views or Bluetooth.
     */
    class JYDHttpActionRequest extends HttpActionResponse {
        private void doSetDynPasswd1() {
            HttpAction.getInstance().doSetDynPasswd1( this, 208, bluetoothLock );
        }

        private void doSetDynPasswd2() {
            HttpAction.getInstance().doSetDynPasswd2( this, 209, bluetoothLock );
        }

        @Override
        public void doResponseSuccess( final int code, final Object o ) {
            super.doResponseSuccess( code, o );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    switch ( code ) {
                        case 208: {
                            // The 208 payload is cast to a raw ArrayList and written to the lock
                            // while the connection from the reset is still open. The lock's reply
                            // arrives in onSetDynPassword.
                            ArrayList pass = ( ArrayList ) o;
                            mBluetoothUtil.setPassword( bluetoothLock, pass );
                        }
                        break;
                        case 209: {
                            getLoading().dismiss();
                            alert( R.string.success );
                            // After request 209 succeeds, the stored history for this lock is
                            // replaced with an empty list. initData then reloads it, so the tip
                            // shows and the list empties.
                            DeviceManager.setPassword( bluetoothLock.get( "eq_id" ).toString(), new LinkedList<DynPassword>() );
                            initData();
                        }
                        break;
                    }
                }
            } );
        }

        @Override
        public void doResponseFalse( final int code, String msg ) {
            super.doResponseFalse( code, msg );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // A failed or missing reply to either request ends with the same steps:
                    // dismiss loading, alert failure, and drop the Bluetooth link.
                    getLoading().dismiss();
                    alert( R.string.fail );
                    switch ( code ) {
                        case 208: {
                            mBluetoothUtil.stopScanAndDisconnect();
                        }
                        break;
                        case 209: {
                            mBluetoothUtil.stopScanAndDisconnect();
                        }
                        break;
                    }
                }
            } );
        }

        @Override
        public void doNoneResponse( final int code ) {
            super.doNoneResponse( code );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    alert( R.string.fail );
                    switch ( code ) {
                        case 208: {
                            mBluetoothUtil.stopScanAndDisconnect();
                        }
                        break;
                        case 209: {
                            mBluetoothUtil.stopScanAndDisconnect();
                        }
                        break;
                    }
                }
            } );
        }
    }

    /**
     * 设备连接回调
     */
    private class BluetoothResponse extends BluetoothBaseResponse {
        /**
         * isConnect is set on connect and cleared by the disconnect, close and failure callbacks.
         * deleteDyn holds the number typed for the numbered delete until connectListener sends it.
         */
        private boolean isConnect = false;
        private boolean isScan = false;
        long deleteDyn = 0;

        /**
         * 搜索到设备
         *
         * @param address 设备蓝牙地址
         * @param id      设备ID
         */
        @Override
        public void leScanListener( final String address, final String id ) {
            // Locks on the activity so that two scan hits arriving together cannot both pass the
            // isScan check and start two connects.
            synchronized ( Activity_DynPasswordRecord.this ) {
                super.leScanListener( address, id );
                // Ignores hits that arrive while no scan is wanted, and devices whose id differs
                // from this lock's eq_id.
                if ( !isScan || !id.equals( bluetoothLock.get( "eq_id" ).toString() ) ) {
                    return;
                }
                // Cleared inside the lock, so only the first matching hit connects. For example, a
                // second hit for the same id finds isScan false and returns.
                isScan = false;
                runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        // Removes the 3000 ms timeout so a connect that is already under way is
                        // not cut off with device-not-found.
                        mHandler.removeMessages( ACTION_FINISH_SCAN );
                        isConnect = true;
                        getLoading().show( getString( R.string.connecting ) + " . . . " );
                        mBluetoothUtil.connect( address, mBluetoothResponse );
                    }
                } );
            }
        }

        @Override
        public void connectListener( final String address, final String name ) {
            super.connectListener( address, name );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // A connection reported under another name is dropped and no action is sent.
                    if ( !name.equals( bluetoothLock.get( "eq_id" ).toString() ) ) {
                        mBluetoothUtil.stopScanAndDisconnect();
                        return;
                    }
                    // Sends the one command that matches actionType. Types 1 to 4 show the setting
                    // message; type 5 starts the reset by syncing the lock time.
                    if ( actionType == 1 ) {
                        getLoading().show( getString( R.string.setting ) + " . . . " );
                        mBluetoothUtil.deletePassword_();
                    } else if ( actionType == 2 ) {
                        getLoading().show( getString( R.string.setting ) + " . . . " );
                        mBluetoothUtil.deletePasswordOnce_();
                    } else if ( actionType == 3 ) {
                        getLoading().show( getString( R.string.setting ) + " . . . " );
                        mBluetoothUtil.deletePassword( bluetoothLock, deleteDyn );
                    } else if ( actionType == 4 ) {
                        getLoading().show( getString( R.string.setting ) + " . . . " );
                        // Sends the record's password text as an Integer, which assumes the stored
                        // password is numeric; onLongClick never targets a "DELETED" marker row.
                        mBluetoothUtil.deletePassword( bluetoothLock, new Integer( dataList.get( targetDynPassword ).getPassword() ) );
                    } else if ( actionType == 5 ) {
                        getLoading().show( getString( R.string.setting ) + " . . . " );
                        // The reset is a chain: onSetTime success leads to HTTP 208, then
                        // setPassword, then onSetDynPassword, then HTTP 209.
                        mBluetoothUtil.setTime( bluetoothLock );
                    }
                }
            } );
        }

        @Override
        public void disconnectListener( String address, String name ) {
            super.disconnectListener( address, name );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Each disconnect-style callback clears isConnect and dismisses the loading
                    // view, so the UI does not stay busy after the link drops.
                    isConnect = false;
                    getLoading().dismiss();
                }
            } );
        }

        @Override
        public void connectFailListener( int state, String msg ) {
            super.connectFailListener( state, msg );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    alert( R.string.connectOnFail );
                    isConnect = false;
                    getLoading().dismiss();
                }
            } );
        }

        @Override
        public void deviceClose( String address, String name ) {
            super.deviceClose( address, name );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    isConnect = false;
                    getLoading().dismiss();
                }
            } );
        }

        @Override
        public void onUnknownError() {
            super.onUnknownError();
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    alert( R.string.unknownError );
                }
            } );
        }

        @Override
        public void onSetTime( final int result ) {
            super.onSetTime( result );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // On success the link is kept open, because the passwords fetched by request
                    // 208 still have to be written to this connection. Any other result shows the
                    // error code and disconnects.
                    if ( result == 0x00 ) {
                        mJYDHttpRequest.doSetDynPasswd1();
                    } else {
                        alertErrorCode( result );
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                }
            } );
        }

        @Override
        public void onSetDynPassword( final int result ) {
            super.onSetDynPassword( result );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    // Disconnects before the result is checked, because HTTP 209 needs no link. A
                    // result of 0x00 goes on to confirm with the server.
                    mBluetoothUtil.stopScanAndDisconnect();
                    if ( result == 0x00 ) {
                        mJYDHttpRequest.doSetDynPasswd2();
                    } else {
                        alertErrorCode( result );
                    }
                }
            } );
        }

        @Override
        public void onPassword_( final int result ) {
            super.onPassword_( result );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if ( result == 0x00 ) {
                        // Success is logged as a DELETED marker row with unit 6, stamped with the
                        // current time. The row is drawn in red with the permanent-password label.
                        // The list is then re-read from DeviceManager and the adapter is
                        // refreshed.
                        DynPassword tmp = new DynPassword();
                        tmp.setCreatedTime( System.currentTimeMillis() );
                        tmp.setPassword( DELETED );
                        tmp.setUnit( 6 );
                        tmp.setRemark( "" );
                        DeviceManager.setPassword( bluetoothLock.get( "eq_id" ).toString(), tmp );
                        dataList = DeviceManager.getPassword( bluetoothLock.get( "eq_id" ).toString() );
                        mRecordAdapter.notifyDataSetChanged();
                    } else {
                        alertErrorCode( result );
                    }
                }
            } );
        }

        @Override
        public void onDeletePasswordOnce_( final int result ) {
            super.onDeletePasswordOnce_( result );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if ( result == 0x00 ) {
                        // Same marker approach as onPassword_, but with unit 5, so the row is
                        // labelled as a one-time password.
                        DynPassword tmp = new DynPassword();
                        tmp.setCreatedTime( System.currentTimeMillis() );
                        tmp.setPassword( DELETED );
                        tmp.setUnit( 5 );
                        tmp.setRemark( "" );
                        DeviceManager.setPassword( bluetoothLock.get( "eq_id" ).toString(), tmp );
                        dataList = DeviceManager.getPassword( bluetoothLock.get( "eq_id" ).toString() );
                        mRecordAdapter.notifyDataSetChanged();
                    } else {
                        alertErrorCode( result );
                    }
                }
            } );
        }

        @Override
        public void onDeletePassword( final int result ) {
            super.onDeletePassword( result );
            runOnUiThread( new Runnable() {
                @Override
                public void run() {
                    mBluetoothUtil.stopScanAndDisconnect();
                    if ( result == 0x00 ) {
                        // A targeted delete (actionType 4) marks the chosen row with state 1,
                        // which the adapter draws in red, and saves the whole list. Otherwise a
                        // DELETED marker with unit 5 is stored. Both paths re-read the list
                        // afterwards.
                        if ( actionType == 4 ) {
                            DynPassword tmp = dataList.get( targetDynPassword );
                            tmp.setState( 1 );
                            DeviceManager.setPassword( bluetoothLock.get( "eq_id" ).toString(), dataList );
                        } else {
                            DynPassword tmp = new DynPassword();
                            tmp.setCreatedTime( System.currentTimeMillis() );
                            tmp.setPassword( DELETED );
                            tmp.setUnit( 5 );
                            tmp.setRemark( "" );
                            DeviceManager.setPassword( bluetoothLock.get( "eq_id" ).toString(), tmp );
                        }
                        dataList = DeviceManager.getPassword( bluetoothLock.get( "eq_id" ).toString() );
                        mRecordAdapter.notifyDataSetChanged();
                    } else {
                        alertErrorCode( result );
                    }
                }
            } );
        }
    }

    /**
     * Rows shown by RecordAdapter. The field is reassigned whenever the list is re-read, and
     * targetDynPassword indexes into it.
     */
    private LinkedList<DynPassword> dataList = new LinkedList<>();

    /**
     * Binds dataList rows through recycled views. A long press on a row starts a targeted delete
     * for that row.
     */
    public class RecordAdapter extends BaseAdapter implements View.OnClickListener, View.OnLongClickListener {
        private LayoutInflater mInflater;
        Integer color;

        public RecordAdapter() {
            this.mInflater = LayoutInflater.from( Activity_DynPasswordRecord.this );
        }

        @Override
        public int getCount() {
            return dataList.size();
        }

        @Override
        public Object getItem( int position ) {
            return dataList.get( position );
        }

        /**
         * Every row reports id 0, so the list view cannot tell rows apart by id.
         */
        @Override
        public long getItemId( int position ) {
            return 0;
        }

        @Override
        public View getView( final int position, View convertView, ViewGroup parent ) {
            final ViewHolder holder;
            // A new view gets a ViewHolder stored as its tag. A recycled view reuses its holder
            // and has only its contents rebound.
            if ( convertView == null ) {
                convertView = mInflater.inflate( R.layout.activity_password_record_adapter, null );
                holder = new ViewHolder();
                holder.textPassword = ( TextView ) convertView.findViewById( R.id.textPassword );
                holder.textType = ( TextView ) convertView.findViewById( R.id.textType );
                holder.textTime = ( TextView ) convertView.findViewById( R.id.textTime );
                convertView.setTag( holder );
                // The long-click listener is attached once per inflated view. It works with
                // recycling because holder.index is rewritten on every bind.
                convertView.setOnLongClickListener( this );
            } else {
                holder = ( ViewHolder ) convertView.getTag();
            }
            holder.index = position;
            DynPassword pass = dataList.get( position );

            // Saves the text view's original color from the first bind. A recycled view that was
            // red can then be set back to normal.
            if ( color == null ) {
                color = holder.textPassword.getCurrentTextColor();
            }
            // DELETED marker rows and rows with state 1 are drawn in red. All other rows use the
            // saved default color.
            if ( DELETED.equals( pass.getPassword() ) || 1 == pass.getState() ) {
                holder.textPassword.setTextColor( ResourceUtil.getColor( R.color.baseRed ) );
            } else {
                holder.textPassword.setTextColor( color );
            }
            holder.textPassword.setText( pass.getPassword() );
            holder.textTime.setText( timeFormat.format( pass.getCreatedTime() ) );
            holder.remark = pass.getRemark();
            // The stored time is shown as-is for unit 1, divided by 60 for unit 2, by 1440 for
            // unit 3 and by 43200 (30-day months) for unit 4, using integer division. For example,
            // 4320 with unit 3 shows 3, and 100 with unit 2 shows 1. Units 5 and 6 show fixed
            // labels, unit 7 shows the formatted end date, and any other unit shows the
            // limited-password label.
            switch ( pass.getUnit() ) {
                case 1: {
                    int min = pass.getTime();
                    holder.textType.setText( String.format( getString( R.string.time1 ), min ) );
                }
                break;
                case 2: {
                    int hour = pass.getTime() / 60;
                    holder.textType.setText( String.format( getString( R.string.time2 ), hour ) );
                }
                break;
                case 3: {
                    int day = pass.getTime() / 60 / 24;
                    holder.textType.setText( String.format( getString( R.string.time3 ), day ) );
                }
                break;
                case 4: {
                    int month = pass.getTime() / 60 / 24 / 30;
                    holder.textType.setText( String.format( getString( R.string.time4 ), month ) );
                }
                break;
                case 5:
                    holder.textType.setText( getString( R.string.oncePassword ) );
                    break;
                case 6:
                    holder.textType.setText( getString( R.string.permanentPassword ) );
                    break;
                case 7:
                    holder.textType.setText( timeFormat.format( pass.getEndDate() ) );
                    break;
                default:
                    holder.textType.setText( getString( R.string.limitPassword ) );
                    break;
            }
            convertView.setOnClickListener( this );
            return convertView;
        }

        @Override
        public void onClick( View view ) {

        }

        @Override
        public boolean onLongClick( View view ) {
            // Long press targets a single row only on products with fDeleteDyn. Other products
            // ignore it.
            if ( !product.getFunction2().contains( DeviceManager.fDeleteDyn ) ) {
                return false;
            }
            ViewHolder holder = ( ViewHolder ) view.getTag();
            // DELETED marker rows are skipped, so a targeted delete always names a real password.
            if ( DELETED.equals( dataList.get( holder.index ).getPassword() ) ) {
                return false;
            }
            targetDynPassword = holder.index;
            mHandler.sendEmptyMessage( ACTION_START_SCAN_DELETE_PASSWORD_TARGET );
            // Returns false in every branch, so the long press is never reported as consumed.
            return false;
        }

        public final class ViewHolder {
            public TextView textPassword;
            public TextView textType;
            public TextView textTime;
            public String remark;
            public int index;
        }
    }

    /**
     * Password text that marks a row as a delete event rather than a usable password. It is
     * checked in getView, onLongClick and the delete callbacks.
     */
    public final String DELETED = "DELETED";
    /**
     * Row chosen by long press. It is read in connectListener and onDeletePassword while
     * actionType is 4.
     */
    private int targetDynPassword;

    public View.OnClickListener mOnClick = new View.OnClickListener() {

        // Back finishes the activity. The right button creates the settings menu once and reuses
        // it.
        @Override
        public void onClick( View v ) {
            switch ( v.getId() ) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnRight:
                    if ( mDialog_MoreSetting == null ) {
                        mDialog_MoreSetting = new Dialog_MoreSetting( mContext );
                    }
                    mDialog_MoreSetting.show();
                    break;
            }
        }
    };

    /**
     * Bottom-sheet menu of lock operations. Each entry either posts a start message to mHandler
     * and closes the menu, or leaves for the send-password screen.
     */
    public class Dialog_MoreSetting extends Dialog implements View.OnClickListener {
        View btnDeletePasswordOnce;
        View btnDeletePassword;
        View btnDeleteDynPassword;
        View btnResetPassword;
        View sendDynPassword;

        public Dialog_MoreSetting( Context context ) {
            super( context, R.style.LoadingDialog );
            init( getContext() );
        }

        private void init( Context context ) {
            View v = LayoutInflater.from( context ).inflate( R.layout.dialog_dyn_password_setting, null );
            btnDeletePasswordOnce = v.findViewById( R.id.btnDeletePasswordOnce );
            btnDeletePassword = v.findViewById( R.id.btnDeletePassword );
            btnDeleteDynPassword = v.findViewById( R.id.btnDeleteDynPassword );
            btnResetPassword = v.findViewById( R.id.btnResetPassword );
            sendDynPassword = v.findViewById( R.id.sendDynPassword );
            btnDeletePasswordOnce.setOnClickListener( this );
            btnDeletePassword.setOnClickListener( this );
            btnDeleteDynPassword.setOnClickListener( this );
            btnResetPassword.setOnClickListener( this );
            sendDynPassword.setOnClickListener( this );
            // Shows only the entries the product supports, using the same precedence as initData:
            // fKR, then fDeleteDyn, then an MWEL01 board. When none matches, the layout's own
            // visibility is left unchanged.
            if ( product.getFunction2().contains( DeviceManager.fKR ) ) {
                btnDeletePasswordOnce.setVisibility( View.VISIBLE );
                btnDeletePassword.setVisibility( View.VISIBLE );
                btnDeleteDynPassword.setVisibility( View.GONE );
                btnResetPassword.setVisibility( View.GONE );
                sendDynPassword.setVisibility( View.GONE );
            } else if ( product.getFunction2().contains( DeviceManager.fDeleteDyn ) ) {
                btnDeletePasswordOnce.setVisibility( View.GONE );
                btnDeletePassword.setVisibility( View.GONE );
                btnDeleteDynPassword.setVisibility( View.VISIBLE );
                btnResetPassword.setVisibility( View.GONE );
                sendDynPassword.setVisibility( View.GONE );
            } else if ( Arrays.asList( product.getBroads() ).contains( "MWEL01" ) ) {
                btnDeletePasswordOnce.setVisibility( View.GONE );
                btnDeletePassword.setVisibility( View.GONE );
                btnDeleteDynPassword.setVisibility( View.GONE );
                btnResetPassword.setVisibility( View.VISIBLE );
                sendDynPassword.setVisibility( View.VISIBLE );
            }
            v.findViewById( R.id.btnCancel ).setOnClickListener( this );
            // The window animation is set before setContentView. The full-width, bottom-aligned
            // layout is applied after it, once the window has its content.
            getWindow().getAttributes().windowAnimations = R.style.animation;
            setCancelable( true );
            setCanceledOnTouchOutside( true );
            setContentView( v );

            // Full width with the decor padding removed, so the sheet spans the screen at the
            // bottom.
            WindowManager.LayoutParams lp = getWindow().getAttributes();
            lp.width = LinearLayout.LayoutParams.MATCH_PARENT;
            lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
            getWindow().getDecorView().setPadding( 0, 0, 0, 0 );
            getWindow().setAttributes( lp );
            getWindow().setGravity( Gravity.BOTTOM );
        }

        /**
         * The type argument is ignored; this does the same as show().
         */
        public void show( int type ) {
            super.show();
        }

        @Override
        public void onClick( View v ) {
            switch ( v.getId() ) {
                case R.id.btnDeletePasswordOnce:
                    mHandler.sendEmptyMessage( ACTION_START_SCAN_DELETE_PASSWORD_ONCE );
                    dismiss();
                    break;
                case R.id.btnDeletePassword:
                    mHandler.sendEmptyMessage( ACTION_START_SCAN_DELETE_PASSWORD );
                    dismiss();
                    break;
                case R.id.btnDeleteDynPassword:
                    mHandler.sendEmptyMessage( ACTION_START_SCAN_DELETE_PASSWORD_DYN );
                    dismiss();
                    break;
                case R.id.btnResetPassword:
                    mHandler.sendEmptyMessage( ACTION_START_SCAN_Reset_PASSWORD );
                    dismiss();
                    break;
                // Stops any scan and any pending timeout, opens Activity_SendPassword with this
                // activity's intent so the same eq_id extra goes along, and finishes this
                // activity.
                case R.id.sendDynPassword: {
                    showScanProgressBar( false );
                    mBluetoothUtil.stopScanAndDisconnect();
                    startNewActivity( getIntent(), Activity_SendPassword.class );
                    finish();
                }
                break;
                case R.id.btnCancel:
                    dismiss();
                    break;
                default:
                    break;
            }
        }

        /**
         * Only calls the base dismiss.
         */
        @Override
        public void dismiss() {
            super.dismiss();
        }
    }
}
