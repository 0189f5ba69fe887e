package com.drasalin.elock;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.bluetooth.BluetoothUtil;
import com.drasalin.elock.stub.lock.StubLock;
import com.drasalin.elock.stub.server.StubServer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import org.junit.After;

/** Helpers of the home and lock-control tests: locks bound to an account and in range, keys, rows of the home list, the server's unlock log. */
public abstract class LockAppTest extends AppTest {
  private final List<StubLock> locks = new ArrayList<>();
  /**
   * Static so that lock names, addresses and key ids stay distinct across all tests of the run,
   * not just within one.
   */
  private static int addresses, keys;

  /**
   * Ends the link; once no command is being written (the app writes packets on a thread of its own, in real time),
   * the one on air fails or times out (within 3 s) on this test's screens, not the next test's.
   */
  @After
  public void locksAway() {
    BluetoothUtil.getInstance().stopScanAndDisconnect();
    // Waits until no thread is inside LockConnection.process, so no packet is still being written
    // when the link is cut.
    waitFor(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
        .noneMatch(e -> e.getClassName().equals("com.lannerix.protocol.LockConnection") && e.getMethodName().equals("process")));
    pass(3);
    for (StubLock l : locks) l.remove();
  }

  /** A lock of the product (name prefix) bound to acct (admin), with a name of its own in this run; in range when near. */
  protected StubLock lock(String acct, String product, boolean near) {
    // The counter in four hex digits: the third lock of "MWG003" is named "MWG0030003".
    String name = product + String.format("%04X", ++addresses);
    // The same counter in the last two address bytes: lock 300 gets 00:11:22:33:01:2C.
    StubLock l = boundLock(acct, String.format("00:11:22:33:%02X:%02X", addresses / 256, addresses % 256), name, TimeZone.getDefault().getID());
    locks.add(l);
    // The lock stays bound on the server; only the radio no longer reaches it.
    if (!near) l.remove();
    return l;
  }

  /** A key of acct for the lock eq, valid from..to (ms) each day 00:00-23:59. */
  protected static StubServer.EKey key(String acct, String eq, long from, long to) {
    StubServer.EKey k = new StubServer.EKey();
    // Key ids run from 900001 upwards.
    k.id = 900000 + ++keys;
    k.eqId = eq;
    k.owner = server.user(acct).id;
    k.start = from;
    k.end = to;
    k.timezone = TimeZone.getDefault().getID();
    k.st1 = k.st2 = "00:00";
    k.et1 = k.et2 = "23:59";
    synchronized (server) {
      server.keys.put(k.id, k);
    }
    return k;
  }

  /** Signs acct in (location allowed) and waits for its n devices on the home screen. */
  protected Activity home(String acct, int n) {
    allowScan();
    Activity home = signIn(acct);
    waitFor(() -> list(home).getCount() == n);
    return home;
  }

  protected static View row(Activity home, int i) {
    ListView l = list(home);
    // Rows exist as children only after a layout; the 2560-pixel height keeps the rows of these
    // tests laid out at once.
    l.measure(0, 0);
    l.layout(0, 0, 720, 2560);
    return l.getChildAt(i);
  }

  /** Taps a view of row i of the home list; returns the screen it opens (or home). */
  protected Activity tap(Activity home, int i, int id) {
    row(home, i).findViewById(id).performClick();
    return follow(home);
  }

  protected String s(int id) {
    return app.getString(id);
  }

  /** A copy of the server's unlock log of eq. */
  protected static List<JSONObject> log(String eq) {
    synchronized (server) {
      return new ArrayList<>(server.logs.getOrDefault(eq, new ArrayList<>()));
    }
  }

  /** The app's own unlock events of eq on the server (UNLOCK_LOG): their types (1 close, 2 open). */
  protected static String events(String eq) {
    StringBuilder b = new StringBuilder();
    // Entries carrying "state" are skipped. An open followed by a close gives "21".
    for (JSONObject o : log(eq)) if (!o.containsKey("state")) b.append(o.getIntValue("type"));
    return b.toString();
  }
}
