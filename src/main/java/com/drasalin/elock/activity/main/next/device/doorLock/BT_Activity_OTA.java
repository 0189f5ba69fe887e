/*
 * Drives a Bluetooth firmware update for one saved lock. On create it looks up the lock from the
 * "eq_id" extra, then scans for it or connects to it directly and asks the device for its version.
 * A reported version triggers a server query (getNewVersion). If that query finds something,
 * getVersionSuccess downloads the image on a worker thread, reads the version stored inside the
 * file, and calls itself again to decide whether the file can be offered. The fields
 * deviceVersion, ota, mFile and isDown carry state between these callbacks. Once otaFinish sets
 * isDown, deviceClose reconnects to the same address so that queryVersion can check the lock's new
 * version against ota.
 */
package com.drasalin.elock.activity.main.next.device.doorLock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.base.main.sys.Console;
import com.base.util.AndroidUtil;
import com.base.util.FileUtils;
import com.base.util.HttpDownloader;
import com.base.widgets.StatusBarUtil;
import com.drasalin.elock.R;
import com.drasalin.elock.main.activity.MyBaseActivity;
import com.drasalin.elock.main.app.MyBaseApplication;
import com.drasalin.elock.main.bean.Product;
import com.drasalin.elock.main.bluetooth.BluetoothBaseResponseOTA;
import com.drasalin.elock.main.bluetooth.BluetoothOTAUtil;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import com.drasalin.elock.main.net.bean.EquipmentOTA;

import java.io.File;
import java.io.IOException;
import java.util.Map;

/**
 * 1.获取蓝牙版本
 * 2.查询ota信息
 * 3.下载ota文件
 * 4.更新蓝牙固件
 */
public class BT_Activity_OTA extends MyBaseActivity {
    /**
     * Lock record taken from DataManager by the "eq_id" extra; its "eq_id" and "eq_address"
     * entries are read during scan, connect and the server query.
     */
    Map<String, Object> bluetoothLock;
    TextView btnUpdate;
    /**
     * Version and rom that the lock reports over Bluetooth, set in queryVersion only while isDown
     * is false; getNewVersion reads both, so it needs this set first.
     */
    EquipmentOTA deviceVersion;
    /**
     * Set by otaFinish. Afterwards deviceClose reconnects instead of finishing, queryVersion
     * checks the result instead of querying the server, and the update button no longer starts
     * programming.
     */
    boolean isDown;
    /**
     * Image accepted by getVersionSuccess; while it is null, the update button does nothing.
     */
    File mFile;
    TextView mProgressInfo;
    private ProgressBar mProgressBar;
    TextView textActionbarTitle,
            textVersion;
    View updateInfo,
            updateInfoLayout;
    /**
     * Server update info; setFile and setFileVersion add the downloaded file and its embedded
     * version after the download.
     */
    EquipmentOTA ota;
    Product product;
    View.OnClickListener mOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btnBack:
                    finish();
                    break;
                case R.id.btnUpdate:
                    // Programming starts only when an accepted file exists, nothing is being
                    // programmed, and no update has finished in this session; the progress area is
                    // shown before startProgram.
                    if (mFile != null) {
                        if (!mBluetoothUtil.isProgramming() && !isDown) {
                            updateInfo.setVisibility(View.VISIBLE);
                            mBluetoothUtil.startProgram(mFile);
                        }
                    }
                    break;
            }
        }
    };

    final String TAG = "NEW BLE";
    /**
     * Message code for the scan timeout posted by showScanProgressBar.
     */
    final int
            ACTION_FINISH_SCAN = 0;
    //region handler

    Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                // Arrives 5000 ms after a scan starts, unless leScanListener removed it on finding
                // the lock; it reports the lock as not found, stops Bluetooth and closes.
                case ACTION_FINISH_SCAN:
                    alert(R.string.deviceNotFind);
                    showScanProgressBar(false);
                    finish();
                    break;

            }
        }
    };
//endregion

    //region init
    BluetoothResponse mBluetoothResponse = new BluetoothResponse();///蓝牙请求
    BluetoothOTAUtil mBluetoothUtil = BluetoothOTAUtil.getInstance();///蓝牙工具类单例


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A lock missing from the device data means it was deleted or removed from management; the
        // caller gets RESULT_OK with "deviceNotFount", and forceFinish closes without going
        // through the overridden finish.
        bluetoothLock = DataManager.getDeviceData().get(getIntent().getStringExtra("eq_id"));
        if (bluetoothLock == null) {//蓝牙锁被删除和移除管理
            setResult(RESULT_OK, new Intent().putExtra("deviceNotFount", true));
            forceFinish();
            return;
        }
        // showScanProgressBar reads product.getFunction2() to decide on a direct connect.
        product = DeviceManager.getProductByDevice(bluetoothLock);
        this.init(this, R.layout.activity_device_ota);
    }

    @Override
    protected void initView() {
        mProgressInfo = (TextView) findViewById(R.id.tw_info);
        mProgressBar = (ProgressBar) findViewById(R.id.pb_progress);
        btnUpdate = (TextView) findViewById(R.id.btnUpdate);
        updateInfoLayout = findViewById(R.id.updateInfoLayout);
        textVersion = (TextView) findViewById(R.id.textVersion);
        updateInfo = findViewById(R.id.updateInfo);

    }

    @Override
    protected void initData() {
        //启动蓝牙

        showScanProgressBar(true);

    }

    @Override
    protected void setActionBar() {
        StatusBarUtil.setWindowStatusBarColor(this, R.color.app_style);
        textActionbarTitle = (TextView) findViewById(R.id.textActionbarTitle);
        findViewById(R.id.btnBack).setOnClickListener(mOnClick);
        textActionbarTitle.setText(R.string.ota);
        findViewById(R.id.btnRight).setVisibility(View.INVISIBLE);

    }

    @Override
    protected void setListener() {
        btnUpdate.setOnClickListener(mOnClick);
    }

    /**
     * Path is SD root + "Download/" + package name + "/", always ending in a separator, so a file
     * name can be appended directly; mkdir creates only that last folder level.
     */
    public String getOTAFilePath() {
        File file = new File(FileUtils.getSDPath() + "Download/" + MyBaseApplication.getInstance().getPackageName() + "/");
        if (!file.exists()) {
            file.mkdir();
        }
        return FileUtils.getSDPath() + "Download/" + MyBaseApplication.getInstance().getPackageName() + "/";
    }

    /**
     * Both paths are made canonical and compared with a trailing separator, so base "/d/dl"
     * accepts "/d/dl/x.bin" but rejects "/d/dlx/x.bin" and "/d/dl/../x.bin"; an IOException counts
     * as outside.
     */
    private static boolean isInsideDir(String dir, String path) {
        try {
            String base = new File(dir).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            return target.startsWith(base.endsWith(File.separator) ? base : base + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    //region 获取ota版本
    void getNewVersion() {
        getLoading().show(getStr(R.string.getOTAInfo));
        ///查询是否有跟新文件
        String eq_name = bluetoothLock.get("eq_id").toString().substring(0, 6);
        // Model sent to the server is the first six characters of eq_id (eq_id must have at least
        // six), e.g. "ABCDEF123" gives "ABCDEF", except that ids starting with "TBLK02_1" send
        // that eight-character prefix.
        if (bluetoothLock.get("eq_id").toString().startsWith("TBLK02_1"))
            eq_name = "TBLK02_1";
        // Query type 1 with model, device version and rom; on no response or failure the link is
        // dropped on the UI thread.
        HttpAction.getInstance().doGetOTAbin(new HttpActionResponse() {
            @Override
            public void doResponseSuccess(int id, Object obj) {
                super.doResponseSuccess(id, obj);
                // A null result means the server has nothing newer.
                if (obj == null) {///无版本
                    alert(R.string.versionIsLast);
                    mBluetoothUtil.stopScanAndDisconnect();
                } else {
                    ota = (EquipmentOTA) obj;

                    getVersionSuccess();
                }
            }

            @Override
            public void doNoneResponse(int id) {
                super.doNoneResponse(id);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                });
            }

            @Override
            public void doResponseFalse(int id, String strMessage) {
                super.doResponseFalse(id, strMessage);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                });
            }
        }, 1, eq_name, deviceVersion.getVersion(), deviceVersion.getRom());

    }

    /**
     * 检查版本号
     */
    void getVersionSuccess() {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {


                // Second pass, after a download has attached a file to ota.
                if (ota != null && deviceVersion != null && ota.getFile() != null) {
                    Console.log(TAG, "OTA:" + ota.getVersion() + ota.getRom() + " DEVICE:" + deviceVersion.getVersion() + deviceVersion.getRom());

                    // The file is offered only if the server version differs from the device and
                    // the file's own version equals server version plus rom joined, e.g. "1.2" +
                    // "A" must match "1.2A"; any other case is reported as up to date.
                    if (!ota.getVersion().equals(deviceVersion.getVersion()) && (ota.getVersion() + ota.getRom()).equals(ota.getFileVersion())) {
                        getLoading().dismiss();
                        mFile = ota.getFile();
                        Console.log("File-Size", mFile.length() + "");
                        textVersion.setText(String.format(getStr(R.string.findNewVersion), ota.getFileVersion()));
                        updateInfoLayout.setVisibility(View.VISIBLE);
                    } else {
                        alert(R.string.versionIsLast);
                        mBluetoothUtil.stopScanAndDisconnect();
                    }
                } else if (ota != null && deviceVersion != null) {
                    Console.log(TAG, "OTA:" + ota.getVersion() + ota.getRom() + " DEVICE:" + deviceVersion.getVersion() + deviceVersion.getRom());
                    // Same version on server and device means no download.
                    if (ota.getVersion().equals(deviceVersion.getVersion())) {
                        alert(R.string.versionIsLast);
                        mBluetoothUtil.stopScanAndDisconnect();
                    } else {
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                ////下载文件并验证文件版本
                                String baseDir = getOTAFilePath();
                                String filePath = baseDir + ota.getName();
                                // The download runs on a background thread; a name that resolves
                                // outside the download folder yields a null file, which takes the
                                // failure branch below.
                                final File file = !isInsideDir(baseDir, filePath) ? null : new HttpDownloader().downFile(ota.getUrl(), filePath, new HttpDownloader.DownloadListener() {
                                    @Override
                                    public void progress(final long current, final long total) {
                                        // While current differs from total, the loading text shows
                                        // "( current/total )". The failure alert appears only when
                                        // both are equal and total is -1.
                                        if (current != total)
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    getLoading().show("( " + current + "/" + total + " )");
                                                }
                                            });
                                        else if (total == -1)
                                            runOnUiThread(new Runnable() {
                                                @Override
                                                public void run() {
                                                    alert(R.string.otaFail);
                                                    mBluetoothUtil.stopScanAndDisconnect();
                                                }
                                            });
                                    }
                                });

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        // Back on the UI thread, the file and its embedded version
                                        // go into ota, and getVersionSuccess runs again, now
                                        // taking the file branch.
                                        if (file != null) {///检查文件版本是否正确
                                            ota.setFile(file);
                                            ota.setFileVersion(mBluetoothUtil.getFileVersion(file));
                                            getVersionSuccess();
                                        } else {
                                            alert(R.string.otaFail);
                                            mBluetoothUtil.stopScanAndDisconnect();
                                        }
                                    }
                                });
                            }
                        }).start();
                    }
                }
            }
        });
    }

    //region scan
    //获取蓝牙进度条
    private void showScanProgressBar(boolean hasEnable) {
        if (!AndroidUtil.checkStorage(this, 1234))
            return;
        boolean isStart = false;
        // isScan copies whether start succeeded, so leScanListener ignores results when no scan
        // was started.
        if (hasEnable)
            isStart = mBluetoothUtil.start(this, mBluetoothResponse);///startScan
        mBluetoothResponse.isScan = isStart;

        // Any pending timeout is removed before a new one is armed, so repeated calls keep a
        // single 5-second deadline.
        mHandler.removeMessages(ACTION_FINISH_SCAN);
        if (isStart) {
            mHandler.sendEmptyMessageDelayed(ACTION_FINISH_SCAN, 5000);
            getLoading().show(getStr(R.string.connecting));
            //直连
            if (product.getFunction2().contains(DeviceManager.fWithOutScanConnect) && bluetoothLock.get("eq_address") != null)
                mBluetoothResponse.leScanListener(bluetoothLock.get("eq_address").toString(), bluetoothLock.get("eq_id").toString());
        } else
            mBluetoothUtil.stopScanAndDisconnect();
    }
//endregion

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Both request codes lead back to the same scan start.
        if (RESULT_OK == resultCode && requestCode == 9998) {
            showScanProgressBar(true);
        } else if (RESULT_OK == resultCode && requestCode == 1234) {
            showScanProgressBar(true);
        }
    }


//region BluetoothResponse

    @Override
    public void finish() {
        // Finishing is ignored while programming, so back presses and disconnect callbacks cannot
        // interrupt a firmware write.
        if (mBluetoothUtil.isProgramming()) {
            return;
        }
        // While connected, only the link is dropped here; the screen closes on a later finish call
        // when no link remains, such as the one in disconnectListener.
        if (mBluetoothUtil.isConnect()) {
            mBluetoothUtil.stopScanAndDisconnect();
        } else {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    getLoading().dismiss();
                    forceFinish();
                }
            });

        }
    }

    /**
     * Bluetooth callbacks for this screen; view updates inside them are posted with runOnUiThread.
     */
    private class BluetoothResponse extends BluetoothBaseResponseOTA {
        private boolean isScan = false;

        /**
         * Synchronized so that concurrent hits do not race on the isScan check and clear. A
         * matching eq_id stops the scan, cancels the timeout, clears isScan so later duplicates
         * are ignored, and connects.
         */
        @Override
        public synchronized void leScanListener(final String address, final String eq_id) {
            super.leScanListener(address, eq_id);
            if (!isScan)
                return;
            if (bluetoothLock.get("eq_id").toString().equals(eq_id)) {
                mBluetoothUtil.stopScanAndDisconnect();
                mHandler.removeMessages(ACTION_FINISH_SCAN);
                isScan = false;
                mBluetoothUtil.connect(address, this);
            }
        }

        @Override
        public void connectListener(String address, String eq_id) {
            super.connectListener(address, eq_id);
            // After connecting, the device's version is requested; if the request cannot be sent,
            // the link is dropped.
            if (!mBluetoothUtil.queryVersion()) {
                mBluetoothUtil.stopScanAndDisconnect();
            }
        }

        @Override
        public void disconnectListener(String address, String eq_id) {
            super.disconnectListener(address, eq_id);
            finish();
        }

        //设备消失或下载完成
        @Override
        public void deviceClose(String address, String eq_id) {
            super.deviceClose(address, eq_id);
            // After a finished update, setting isScan and calling leScanListener reconnects to the
            // same address, so queryVersion can check the new firmware.
            if (isDown) {
                isScan = true;
                leScanListener(address, eq_id);
            } else
                finish();

        }

        @Override
        public void connectFailListener(int id, String str) {
            super.connectFailListener(id, str);
            alert(R.string.connectOnFail);
            finish();
        }

        @Override
        public void onUnknownError() {
            super.onUnknownError();
        }

        @Override
        public void displayStats(final int sec, final int timeEstimate, final long iBytes, final int byteRate) {
            super.displayStats(sec, timeEstimate, iBytes, byteRate);
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Example: sec 12, estimate 40, bytes 2048, rate 170 gives "Time: 12 / 40 sec
                    // Bytes: 2048 (170/sec)".
                    String stats = String.format("Time: %d / %d sec", sec, timeEstimate);
                    stats += String.format("    Bytes: %d (%d/sec)", iBytes, byteRate);
                    mProgressInfo.setText(stats);
                }
            });
        }

        @Override
        public void otaFinish() {
            super.otaFinish();
            isDown = true;
        }

        @Override
        public void progress(final short progress) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The short progress value goes straight to the bar, whose maximum comes from
                    // the layout.
                    mProgressBar.setProgress(progress);
                }
            });
        }

        @Override
        public void queryVersion(String version, String rom) {
            super.queryVersion(version, rom);
            /**返回设备版本更新结果*/
            if (isDown) {
                mBluetoothUtil.stopScanAndDisconnect();
                if (ota != null && ota.getVersion().equals(version) && ota.getRom().equals(rom))
                    alert(R.string.success);
            } else {
                // Before an update the reported version is stored, and the server query is started
                // on the UI thread.
                deviceVersion = new EquipmentOTA();
                deviceVersion.setVersion(version);
                deviceVersion.setRom(rom);
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        getNewVersion();
                    }
                });
            }
        }
    }

    //endregion
//endregion
}
