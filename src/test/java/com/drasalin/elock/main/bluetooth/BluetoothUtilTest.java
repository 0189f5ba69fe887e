package com.drasalin.elock.main.bluetooth;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import com.drasalin.elock.AppTest;
import com.drasalin.elock.R;
import com.drasalin.elock.stub.lock.StubLock;
import com.lannerix.bean.UnlockRecord;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowBluetoothDevice;

/** The lock protocol as the screens drive it, through BluetoothUtil and a BluetoothBaseResponse, against the stand-in lock. */
public class BluetoothUtilTest extends AppTest {
  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
  private final BluetoothBaseResponse response = new BluetoothBaseResponse() {
    /** Records a callback; an error code is shown as the screens show it. */
    void on(Object... e) {
      if (e.length > 1 && e[1] instanceof Integer && (int) e[1] < 0) alertErrorCode((int) e[1]);
      events.add(e);
    }

    @Override public void leScanListener(String address, String name) { on("scan", address, name); }
    @Override public void connectListener(String address, String name) { on("connect"); }
    @Override public void deviceClose(String address, String name) { on("close"); }
    @Override public void onSetTime(int code) { on("time", code); }
    @Override public void onQueryLockDetails(int code, String id, Float battery, String time, Integer state) { on("details", code, battery); }
    @Override public void onUnlock(int code) { on("unlock", code); }
    @Override public void onQueryUnlockRecord(int code, List<UnlockRecord> records) { if (code != 0) on("records", code, records); }
    @Override public void onDeleteRecord(int code) { on("delete", code); }
  };
  private BluetoothUtil bt;
  private StubLock lock;

  /** The first callback of that name, skipping the others; runs the main looper meanwhile (command timeouts run there). */
  private Object[] await(String name) {
    Object[][] hit = new Object[1][];
    waitFor(() -> {
      for (Object[] e; (e = events.poll()) != null; ) if (e[0].equals(name)) return (hit[0] = e) != null;
      return false;
    });
    return hit[0];
  }

  /** Scans as a screen does, connects to the lock it finds; returns the admin's key as the screens hand it on. */
  private Map<String, Object> connect() {
    allowScan();
    lock = StubLock.install(app, "00:11:22:33:44:03", "MWG003A1B2C3");
    lock.controlId = "3A5B7C9D";
    bt = BluetoothUtil.getInstance();
    // its first advertisements carry no name yet; it is found once they do
    ShadowBluetoothDevice device = shadowOf(BluetoothAdapter.getDefaultAdapter().getRemoteDevice(lock.address));
    device.setName(null);
    assertTrue(bt.start(Robolectric.buildActivity(Activity.class).setup().get(), response));
    long named = System.currentTimeMillis() + 300;
    waitFor(() -> System.currentTimeMillis() > named);
    device.setName(lock.name);
    assertArrayEquals(new Object[] {"scan", lock.address, lock.name}, await("scan"));
    bt.stopScanAndDisconnect();
    bt.connect(lock.address, response);
    await("connect");
    assertTrue(bt.isConnect());
    return Map.of("eq_c_id", lock.controlId, "eq_type", "admin", "eq_timezone", "Asia/Tokyo");
  }

  @Test
  public void setTimeDetailsUnlockAndRecords() throws Exception {
    Map<String, Object> key = connect();
    bt.cleanScanCache(); // clearing the scan cache keeps the connection
    bt.setTime(key);
    assertEquals(0, await("time")[1]);
    SimpleDateFormat tokyo = new SimpleDateFormat("yyMMddHHmmss");
    tokyo.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
    assertEquals(System.currentTimeMillis(), tokyo.parse(lock.clock()).getTime(), 5000);

    lock.battery = 48;
    bt.queryLockDetails(lock.controlId);
    assertArrayEquals(new Object[] {"details", 0, 4.8f}, await("details"));

    bt.openDoor(key);
    assertEquals(0, await("unlock")[1]);
    bt.unlockRecord(lock.controlId);
    List<UnlockRecord> records = (List<UnlockRecord>) await("records")[2];
    assertEquals(1, records.size());
    assertEquals(lock.records.get(0).substring(10), records.get(0).getTime());
    bt.deleteRecord(lock.controlId);
    assertEquals(0, await("delete")[1]);
    assertTrue(lock.records.isEmpty());
  }

  /** A lock that refuses the key (error code), one that doesn't answer (timeout), one that goes out of reach. */
  @Test
  public void errorCodeTimeoutAndDisconnect() {
    Map<String, Object> key = connect();
    lock.controlId = null; // reset by hand: it knows no admin now
    bt.setTime(key);
    assertEquals(-17, await("time")[1]);
    assertEquals(app.getString(R.string.btlKeyLoseEfficacy), toast());

    lock.silent = true;
    bt.queryLockDetails("3A5B7C9D");
    assertEquals(-2, await("details")[1]);
    assertEquals(app.getString(R.string.btlTimeOut), toast());

    lock.drop();
    await("close");
    assertFalse(bt.isConnect());
    bt.openDoor(key);
    assertEquals(-3, await("unlock")[1]);
    assertEquals(app.getString(R.string.btlHandleFail), toast());
  }
}
