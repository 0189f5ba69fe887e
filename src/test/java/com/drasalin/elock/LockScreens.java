package com.drasalin.elock;

import android.app.Activity;
import android.widget.ListView;
import com.drasalin.elock.stub.lock.StubLock;
import org.junit.After;

/** Base of the tests of keys, passwords, records, fingerprints and cards: an account with one bound lock in range, signed in, on the lock's screen. */
public abstract class LockScreens extends AppTest {
  protected String account;
  protected StubLock lock;
  protected Activity lockScreen;
  /**
   * Static so a name is never reused while the server outlives the tests.
   */
  private static int locks;

  @After
  public void removeLock() {
    // Null when a test ends before admin() has run.
    if (lock != null) lock.remove();
  }

  /** Signs in an admin of a new lock of model (in range; location allowed) and opens the lock's screen from the home screen's row. */
  protected Activity device(String model) {
    Activity home = admin(model, 1);
    return lockScreen = openLock(home, lock.name);
  }

  /** A lock name of model that no other test uses (the server outlives the tests). */
  protected static String name(String model) {
    // The first lock of "MWHS" is named "MWHS000001".
    return model + String.format("%06X", ++locks);
  }

  /** Signs in a new admin of a new lock of model (in range; location allowed) whose home screen has the given style; returns it. */
  protected Activity admin(String model, int style) {
    String name = name(model);
    account = account(style, false);
    allowScan();
    // Every lock here has the same address, so each test has only one lock.
    lock = boundLock(account, "AA:BB:CC:DD:EE:01", name, "Asia/Shanghai");
    return signIn(account);
  }

  /** Taps the home screen's row of lock name; returns the screen it opens. */
  protected Activity openLock(Activity home, String name) {
    ListView l = list(home);
    // An array so the lambda can set it; if several rows match, the last one wins.
    int[] at = {-1};
    waitFor(() -> {
      for (int i = 0; i < l.getAdapter().getCount(); i++) if (text(row(l, i), R.id.name).equals(name)) at[0] = i;
      return at[0] >= 0;
    });
    clickView(row(l, at[0]).findViewById(R.id.btn));
    return follow(home);
  }
}
