package com.drasalin.elock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.base.main.activity.BaseActivityManager;
import com.drasalin.elock.activity.main.BT_Activity_Home_v1;
import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_BTL_WIFI;
import com.drasalin.elock.activity.main.next.device.add.Activity_AddDevice_WIFI;
import com.drasalin.elock.activity.main.next.device.add.Activity_Add_Finish;
import com.drasalin.elock.activity.main.next.device.add.Activity_Add_ModelSelect;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.dialog.Dialog_DeviceInit;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.stub.lock.StubLock;
import com.drasalin.elock.stub.server.StubServer;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;

/** Adding devices: from the home screen through the add screens, against the stand-in lock, server and Tuya cloud. */
public class AddDeviceTest extends AppTest {
  private String account;
  /**
   * Home-screen style for the new account; a test sets it before home().
   */
  private int style = 1;

  /** The phone's animator duration scale is off: spinners and the progress ring take no time, so they don't run the clock past a lock's answer. */
  @Before
  public void animationsOff() {
    ValueAnimator.setDurationScale(0);
  }

  /** Signs a new account in; returns its home screen. */
  private Activity home() {
    // Granted up front so neither the QR camera nor the Bluetooth scan stops at a permission
    // prompt.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    return signIn(account = account(style, false));
  }

  /** The add-device chooser, opened from the home screen's add button. */
  private Activity chooser() {
    return open(home(), R.id.btnAddDevice);
  }

  /** Bluetooth scan screen: its first nearby device once the 3 s scan is over; a tap on it binds the device. */
  private static View nearby(Activity scan, int count) {
    ListView list = scan.findViewById(R.id.deviceList);
    waitFor(() -> list.getAdapter().getCount() > 0);
    // Only after the 3 s scan ends is the count final.
    pass(3);
    assertEquals(count, list.getAdapter().getCount());
    return row(list, 0);
  }

  /** The binding dialog once its button reads OK. */
  private static Dialog initDone() {
    waitFor(() -> initDialog() != null);
    return initDialog();
  }

  private static Dialog initDialog() {
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d instanceof Dialog_DeviceInit && d.isShowing() && "OK".equals(text(d.getWindow().getDecorView(), R.id.btnConfirm))) return d;
    return null;
  }

  private StubServer.Lock serverLock(String eqId) {
    synchronized (server) {
      return server.locks.get(eqId);
    }
  }

  /** The home screen's add button opens the chooser with the QR and Bluetooth ways (the TTLock way stays hidden). */
  @Test
  public void chooserOffersQrAndBluetooth() {
    Activity a = chooser();
    assertEquals(Activity_Add_ModelSelect.class, a.getClass());
    assertEquals(View.VISIBLE, a.findViewById(R.id.btnQrScan).getVisibility());
    assertEquals(View.VISIBLE, a.findViewById(R.id.btnBtlScan).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.btnBtlScanTTLock).getVisibility());
  }

  /** Pair C: a KR2 lock is offered only through its QR code, and is bound by the server alone (SET_LOCK_0). */
  @Test
  public void qrCodeNamesTheLockToBind() throws Exception {
    // Two locks are nearby, but the QR code names only the second, so the scan lists one.
    StubLock.install(app, "AA:BB:CC:DD:EE:02", "MWG003E70003");
    StubLock.install(app, "AA:BB:CC:DD:EE:03", "MW100TE70001");
    Activity a = chooser();
    Activity qr = open(a, R.id.btnQrScan);
    assertEquals(Activity_QrScan.class, qr.getClass());
    qrCode("{\"deviceName\":\"MW100TE70001\"}");
    waitFor(qr::isFinishing);
    back(qr, a);
    Activity scan = follow(a);
    View row = nearby(scan, 1);
    assertTrue(text(row, R.id.textDeviceId).endsWith("MW100TE70001"));
    row.performClick();
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Activity fin = follow(scan);
    assertEquals(Activity_Add_Finish.class, fin.getClass());
    assertEquals("MW100TE70001", text(fin, R.id.editName));
    // Unboxed so assertEquals compares two long values.
    assertEquals(server.user(account).id, (long) serverLock("MW100TE70001").adminId);
  }

  /** Pair B (park) and pair A (with dynamic passwords) bound over Bluetooth; pair C is in the QR test. */
  @Test
  public void bindsBluetoothLocksAndNamesThem() {
    Activity a = chooser();
    for (String name : new String[] {"MWPK01E70001", "MWG003E70001"}) {
      // A separate address per lock; each is removed before the next one is scanned.
      StubLock lock = StubLock.install(app, name.startsWith("MWPK") ? "AA:BB:CC:DD:EE:04" : "AA:BB:CC:DD:EE:05", name);
      Activity scan = open(a, R.id.btnBtlScan);
      nearby(scan, 1).performClick();
      initDone().findViewById(R.id.btnConfirm).performClick();
      Activity fin = follow(scan);
      assertEquals(Activity_Add_Finish.class, fin.getClass());
      StubServer.Lock e = serverLock(name);
      assertEquals(server.user(account).id, (long) e.adminId);
      assertEquals(e.controlId, lock.controlId);
      lock.remove();
      // The park lock's finish screen is left through Back; the chooser is reopened from the home
      // menu.
      if (name.startsWith("MWPK")) {
        Activity home = open(fin, R.id.btnBack);
        click(home, R.id.btnMenu);
        a = open(home, R.id.menu3);
        continue;
      }
      // Pair A keeps four dynamic passwords active on the server.
      assertEquals(4, e.dynActive.size());
      type(fin, R.id.editName, "Front door");
      ListView list = list(submit(fin, R.id.btnSubmit));
      // Both locks are listed, and the new one is the second row.
      waitFor(() -> list.getAdapter().getCount() == 2);
      assertEquals("Front door", serverLock(name).name);
      assertEquals("Front door", text(row(list, 1), R.id.name));
    }
  }

  /** Rules of the Bluetooth add: a lock already set up is left alone (the dialog ends failed); one the server binds to another account is refused. */
  @Test
  public void refusesLockSetUpOrBoundElsewhere() {
    String other = newAccount();
    StubLock lock = boundLock(other, "AA:BB:CC:DD:EE:07", "MWG003E70002", "UTC");
    Activity a = chooser();
    Activity scan = open(a, R.id.btnBtlScan);
    for (int i = 0; i < 2; i++) {
      nearby(scan, 1).performClick();
      Dialog d = initDone();
      // Step 2 shows the fail image on both attempts.
      assertEquals(R.drawable.fail, shadowOf(((ImageView) d.findViewById(R.id.viewStep2)).getDrawable()).getCreatedFromResId());
      d.findViewById(R.id.btnConfirm).performClick();
      // A refused lock opens no finish screen.
      assertNull(shadowOf(app).peekNextStartedActivity());
      if (i == 1) break;
      lock.controlId = null; // reset on the lock only: in its setting state again, still bound on the server
      click(scan, R.id.btnScan);
    }
    assertEquals("This device is already bound", toast());
    // The refused bind did not set the lock up.
    assertNull(lock.controlId);
    assertEquals(server.user(other).id, (long) serverLock(lock.name).adminId);
  }

  /** The Wi-Fi form of a Bluetooth + Wi-Fi lock, reached from the Bluetooth scan list; it names the phone's Wi-Fi. */
  private Activity wifiForm() {
    WifiInfo info = ShadowWifiInfo.newInstance();
    shadowOf(info).setSSID("home-wifi");
    shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
    Activity a = chooser();
    Activity scan = open(a, R.id.btnBtlScan);
    nearby(scan, 1).performClick();
    Activity w = follow(scan);
    assertEquals(Activity_AddDevice_BTL_WIFI.class, w.getClass());
    assertEquals("home-wifi", text(w, R.id.editCurrentWifi));
    // Eight characters, the shortest password the form takes.
    type(w, R.id.editCurrentWifiPassword, "secret12");
    return w;
  }

  /** From the style-2 home: the gun box gets the Wi-Fi details over Bluetooth, joins the Tuya cloud, and the server binds it with its Tuya id. */
  @Test
  public void bindsWifiLockThroughTuya() {
    style = 2;
    StubLock lock = StubLock.install(app, "AA:BB:CC:DD:EE:08", "MWMG02E70001");
    lock.tuyaPid = BuildConfig.TY_DEVICE_GUN_BOX[0];
    Activity w = wifiForm();
    click(w, R.id.btnSubmit);
    waitFor(() -> lock.wifi != null);
    // Lets the polling for the cloud device run.
    pass(5);
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertEquals(Activity_Add_Finish.class, follow(w).getClass());
    // The lock receives the Wi-Fi details as JSON, with "s" for the SSID and "p" for the password.
    JSONObject wifi = JSON.parseObject(lock.wifi);
    assertEquals("home-wifi", wifi.getString("s"));
    assertEquals("secret12", wifi.getString("p"));
    DeviceBean d = TuyaHomeSdk.getDataInstance().getHomeDeviceList(DataManager.getCurrentHome().getHomeId()).get(0);
    StubServer.Lock e = serverLock(lock.name);
    assertEquals(d.getDevId(), e.tuyaDeviceId);
    assertEquals(server.user(account).id, (long) e.adminId);
    assertEquals(e.controlId, lock.controlId);
  }

  /** Rules of the Wi-Fi add: a Wi-Fi password under 8 characters is not taken; a lock that never joins the cloud times out after the polls, and a second Submit binds it. */
  @Test
  public void wifiLockNeedsLongPasswordAndTimesOut() {
    StubLock lock = StubLock.install(app, "AA:BB:CC:DD:EE:09", "MWMG02E70002");
    Activity w = wifiForm();
    // Seven characters, so Submit must not advance.
    type(w, R.id.editCurrentWifiPassword, "secret1");
    click(w, R.id.btnSubmit);
    assertEquals(View.VISIBLE, w.findViewById(R.id.viewStep2).getVisibility());
    type(w, R.id.editCurrentWifiPassword, "secret12");
    click(w, R.id.btnSubmit);
    waitFor(() -> lock.wifi != null);
    // Past the last poll, so the bind times out.
    pass(50);
    assertEquals("Timed out", toast());
    assertEquals(View.VISIBLE, w.findViewById(R.id.viewReBind).getVisibility());
    waitFor(() -> w.findViewById(R.id.viewStep2).getVisibility() == View.VISIBLE);
    assertNull(serverLock(lock.name));
    // Now the lock joins the cloud, and the second Submit binds it.
    lock.tuyaPid = BuildConfig.TY_DEVICE_GUN_BOX[0];
    click(w, R.id.btnSubmit);
    waitFor(() -> TuyaHomeSdk.getDataInstance().getHomeDeviceList(DataManager.getCurrentHome().getHomeId()).size() == 1);
    pass(5);
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    assertEquals(Activity_Add_Finish.class, follow(w).getClass());
    assertEquals(server.user(account).id, (long) serverLock(lock.name).adminId);
  }

  /** Started as the home screen starts it (its menu entry is hidden): no box in pairing mode times out, then one is added and its new home screen is the only one open. */
  @Test
  public void addsNetworkBoxByEzPairing() {
    home();
    waitFor(() -> DataManager.getCurrentHome() != null);
    Activity w = start(new Intent(app, Activity_AddDevice_WIFI.class));
    click(w, R.id.btnNext1);
    type(w, R.id.editCurrentWifi, "home-wifi");
    type(w, R.id.editCurrentWifiPassword, "secret12");
    // No box is in pairing mode.
    TuyaHomeSdk.setPairingDevice(null, null, null);
    click(w, R.id.btnSubmit);
    // Past the EZ pairing timeout, which shows the rebind view.
    pass(101);
    assertEquals(View.VISIBLE, w.findViewById(R.id.viewReBind).getVisibility());
    click(w, R.id.reBind);
    // Now a box answers the pairing.
    TuyaHomeSdk.setPairingDevice("ez0000000002", "netbox", "Network box");
    click(w, R.id.btnSubmit);
    pass(6);
    Activity h = follow(w);
    assertEquals(BT_Activity_Home_v1.class, h.getClass());
    // Every other screen is closed; only the new home screen is still open.
    assertEquals(1, BaseActivityManager.getInstance().getActivityList().stream().filter(a -> !a.isFinishing()).count());
    ListView list = h.findViewById(R.id.list);
    waitFor(() -> list.getAdapter().getCount() == 1);
    assertEquals("Network box", text(row(list, 0), R.id.name));
  }
}
