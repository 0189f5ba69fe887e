package com.drasalin.elock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ImageView;
import android.widget.TextView;
import com.base.main.activity.BaseActivityManager;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.drasalin.elock.activity.main.BT_Activity_Home_v1;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Common;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Common_KR;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_MoreSettings;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_Device_Park;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.main.data.SharedPreferencesUtil;
import com.drasalin.elock.stub.lock.StubLock;
import com.drasalin.tt.activity.Activity_TTLOCK_Common;
import com.drasalin.tt.activity.bean.TTDevice;
import com.tuya.smart.sdk.bean.DeviceBean;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Home screens, with the rules under them (frozen key, cooldown, lock not found, product screens). */
public class HomeTest extends LockAppTest {

  /** On home style 1: the list, one-key unlock of the row's lock, its log and the app's event uploaded; cooldown after. */
  @Test
  public void style1ListsAndOpensOneKey() {
    String acct = account(1, false);
    StubLock lock = lock(acct, "MWG003", true);
    String eq = lock.name;
    Activity home = home(acct, 1);
    // Home style 1 opens the v1 home activity.
    assertEquals(BT_Activity_Home_v1.class, home.getClass());
    assertEquals(eq, text(row(home, 0), R.id.name));
    assertEquals(s(R.string.admin), text(row(home, 0), R.id.type));
    tap(home, 0, R.id.imgUnlock);
    // The open gives two log entries, and the lock's pending records are emptied once uploaded.
    waitFor(() -> log(eq).size() == 2 && lock.records.isEmpty());
    // The log entry that carries a state names the user by the first 8 characters of the lock's
    // control id.
    assertEquals(lock.controlId.substring(0, 8), log(eq).stream().filter(o -> o.containsKey("state")).findFirst().get().getString("userName"));
    assertEquals("2", events(eq));
    // The battery level is shown in the unlock dialog's step text.
    TextView battery = ShadowDialog.getLatestDialog().findViewById(R.id.textStep21);
    assertTrue(battery.getText().toString().endsWith("64%"));
    // cooldown: the title counts down and the row's unlock is ignored; the lock's own screen is one tap away
    waitFor(() -> text(home, R.id.textActionbarTitle).startsWith(s(R.string.devices) + " ("));
    // During the cooldown the row's unlock starts nothing, so tap() returns the home screen
    // itself.
    assertEquals(home, tap(home, 0, R.id.imgUnlock));
    assertEquals(BT_Activity_Device_Common.class, open(home, R.id.btnConnectToDevice).getClass());
    waitFor(() -> text(home, R.id.textActionbarTitle).equals(s(R.string.devices)));
    assertEquals("2", events(eq));
  }

  /** On home style 2: the list, a row's settings, and the one-key button opens the first nearby lock that has it, past a frozen key. */
  @Test
  public void style2ListsAndOpensOneKey() {
    String acct = account(2, false);
    StubLock frozen = lock(newAccount(), "MWEL01", true);
    // Valid from 0 (the epoch) until tomorrow, but frozen.
    key(acct, frozen.name, 0, System.currentTimeMillis() + 86400000L).useState = "freeze";
    String eq = lock(acct, "MWEL01", true).name;
    Activity home = home(acct, 2);
    assertEquals(BT_Activity_Home.class, home.getClass());
    assertEquals(BT_Activity_Device_MoreSettings.class, tap(home, 0, R.id.btnMoreSetting).getClass());
    click(home, R.id.btnAutoUnlock);
    waitFor(() -> events(eq).equals("2") && log(eq).size() == 2);
    // The one-key button passes over the frozen key's lock, which gets no record.
    assertTrue(frozen.records.isEmpty());
  }

  /** With auto-unlock on, a known lock in range opens without a tap; a 20 s cooldown follows. */
  @Test
  public void autoUnlockNearALock() {
    // The second argument turns auto-unlock on for the account.
    String acct = account(1, true);
    String eq = lock(acct, "MWG003", true).name;
    Activity home = home(acct, 1);
    waitFor(() -> events(eq).equals("2"));
    // The cooldown title has the form "(20) ", with a trailing space.
    waitFor(() -> text(home, R.id.textActionbarTitle).equals(s(R.string.devices) + " (20) "));
  }

  /** Each row opens its product's screen; a frozen key only its settings and never the lock; Tuya and TT devices map to theirs. */
  @Test
  public void rowsOpenTheirProductScreens() {
    String acct = account(1, false), other = newAccount();
    lock(acct, "MWG003", false);
    lock(acct, "MWHS", false);
    lock(acct, "MWPK01", false);
    StubLock frozen = lock(other, "MWEL01", true);
    key(acct, frozen.name, 0, System.currentTimeMillis() + 86400000L).useState = "freeze";
    Activity home = home(acct, 4);
    Class<?>[] screens = {BT_Activity_Device_Common.class, BT_Activity_Device_Common_KR.class, BT_Activity_Device_Park.class,
        BT_Activity_Device_MoreSettings.class};
    for (int i = 0; i < 4; i++) assertEquals(screens[i], tap(home, i, R.id.btn).getClass());
    assertEquals(s(R.string.timeLimit) + " [ " + s(R.string.block) + " ]", text(row(home, 3), R.id.type));
    // Tapping unlock on the frozen row still starts a cooldown, but the lock gets no record.
    tap(home, 3, R.id.imgUnlock);
    waitFor(() -> text(home, R.id.textActionbarTitle).equals(s(R.string.devices) + " (6) "));
    assertTrue(frozen.records.isEmpty());
    // Even empty Tuya and TT beans map to their own screens by type alone.
    assertEquals(Activity_Device_NetBox.class, DeviceManager.getProductByDevice(new DeviceBean()).getControllerClass());
    assertEquals(Activity_TTLOCK_Common.class, DeviceManager.getProductByDevice(new TTDevice()).getControllerClass());
  }

  /** A lock out of range: the one-key search gives up after 5 s and the cooldown starts; nothing is logged. */
  @Test
  public void oneKeyLockNotFound() {
    String acct = account(1, false);
    String eq = lock(acct, "MWEL01", false).name;
    Activity home = home(acct, 1);
    tap(home, 0, R.id.imgUnlock);
    // The 5 s search ends and the cooldown title appears with nothing logged.
    waitFor(() -> text(home, R.id.textActionbarTitle).equals(s(R.string.devices) + " (5) "));
    assertTrue(log(eq).isEmpty());
  }

  /** Slide menu, unread badge, double back to exit; after a restart the saved session opens the home screen of its style. */
  @Test
  public void chromeAndSavedSession() {
    String acct = account(2, false);
    Activity home = home(acct, 0);
    click(home, R.id.btnMenu);
    // 0 is View.VISIBLE and 8 is View.GONE.
    assertEquals(0, home.findViewById(R.id.wholeDialog).getVisibility());
    click(home, R.id.wholeDialog);
    assertEquals(8, home.findViewById(R.id.wholeDialog).getVisibility());
    SharedPreferencesUtil.setLockMsgSize(1);
    app.sendBroadcast(new Intent("updateMsgSize"));
    idle();
    assertEquals(R.drawable.icon_message_read, shadowOf(((ImageView) home.findViewById(R.id.imgMessage)).getDrawable()).getCreatedFromResId());
    home.finish();
    // The first finish only shows the exit toast, and the second one really finishes.
    assertEquals(s(R.string.touchAgainToExitApp), toast());
    assertFalse(home.isFinishing());
    home.finish();
    assertTrue(home.isFinishing());

    // Clearing these statics mimics a process restart, so launch() has to rebuild the session from
    // saved preferences.
    ReflectionHelpers.setStaticField(DataManager.class, "user", null);
    ReflectionHelpers.setStaticField(BaseActivityManager.class, "instance", null);
    assertEquals(BT_Activity_Home.class, launch().getClass());
    // The saved user comes back with its Tuya country code.
    assertEquals("86", DataManager.getUser().getTuyaCode());
  }
}
