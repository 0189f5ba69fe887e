package com.drasalin.elock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.NumberPicker;
import com.base.widgets.SwitchButton;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.stub.lock.StubLock;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A lock's own screens over Bluetooth and the park lock's log, with the rules under them. */
public class DeviceControlTest extends LockAppTest {
  /**
   * Set by screen() and by the tests that build their own home list, so back(a, home) and the home
   * title checks can reach it.
   */
  private Activity home;

  /** Signs in the admin of a lock of the product (in range) and opens its screen from the home list. */
  private Activity screen(String product, StubLock[] out) {
    String acct = account(1, false);
    // The one-element array hands the stub lock back to the caller, since the method already
    // returns the lock's screen.
    out[0] = lock(acct, product, true);
    home = home(acct, 1);
    // The account has only this lock, so it is always row 0.
    return tap(home, 0, R.id.btn);
  }

  /** The lock's settings screen, from its screen's settings button. */
  private Activity settings(String product, StubLock[] out) {
    return open(screen(product, out), R.id.btnRight);
  }

  /** Open, then close, each uploaded as the app's event; taps during the cooldown do nothing; home takes the cooldown over. */
  @Test
  public void openAndCloseWithCooldown() {
    StubLock[] l = new StubLock[1];
    Activity a = screen("MWG008", l);
    String eq = l[0].name;
    click(a, R.id.imgUnlockUp);
    // events(eq) grows by one code per uploaded event, in order: "2" after the open and "21" once
    // a close follows.
    waitFor(() -> events(eq).equals("2") && text(a, R.id.textLastBattery).equals(s(R.string.battery) + ": 64%"));
    // This close is tapped while the open's cooldown runs and is ignored: after the countdown
    // clears, the only event is still the open.
    click(a, R.id.imgUnlockDown);
    waitFor(() -> text(a, R.id.leftTime).isEmpty());
    assertEquals("2", events(eq));
    // Once the cooldown is over the close goes through, and its own cooldown starts at 4.
    click(a, R.id.imgUnlockDown);
    waitFor(() -> events(eq).equals("21"));
    waitFor(() -> text(a, R.id.leftTime).equals("4"));
    // Leaving mid-cooldown hands the countdown to the home title, shown as "(n)" after the devices
    // label.
    click(a, R.id.btnBack);
    back(a, home);
    idle();
    assertTrue(text(home, R.id.textActionbarTitle).startsWith(s(R.string.devices) + " ("));
  }

  /** Normally-open mode puts the lock in passage mode. */
  @Test
  public void normallyOpen() {
    StubLock[] l = new StubLock[1];
    Activity a = screen("MWG003", l);
    click(a, R.id.checkBoxNormalOpen);
    waitFor(() -> l[0].normallyOpen);
  }

  /** The admin opens a radar lock; the open is uploaded and a cooldown counts down. */
  @Test
  public void openKrLock() {
    StubLock[] l = new StubLock[1];
    Activity a = screen("MWHS", l);
    click(a, R.id.btnUnlock);
    waitFor(() -> events(l[0].name).equals("2"));
    // The radar lock's cooldown starts at 3, not 4 as on the common lock.
    waitFor(() -> text(a, R.id.leftTime).equals("3"));
  }

  /** A radar lock refuses a key outside its days before any scan; a lock of the other screen is not found after 5 s. */
  @Test
  public void krKeyOutOfTimeAndLockNotFound() {
    String acct = account(1, false);
    StubLock kr = lock(newAccount(), "MWHS", true);
    // 86400000 ms is one day, so the key ran from three days ago until yesterday.
    key(acct, kr.name, System.currentTimeMillis() - 3 * 86400000L, System.currentTimeMillis() - 86400000L);
    // The third argument is false, so this lock is out of range and any scan for it fails.
    String away = lock(acct, "MWEL01", false).name;
    home = home(acct, 2);
    // The radar lock is row 1 on this home list and the out-of-range lock is row 0.
    Activity a = tap(home, 1, R.id.btn);
    click(a, R.id.btnUnlock);
    assertEquals(s(R.string.keyNotInTimes), toast());
    // The window is checked before any scan, so the lock receives no record.
    assertTrue(kr.records.isEmpty());
    Activity b = tap(home, 0, R.id.btn);
    click(b, R.id.btnUnlock);
    toastIs(R.string.deviceNotFind);
    // The not-found toast comes after the 5 s search, and nothing is logged for the lock.
    assertTrue(log(away).isEmpty());
  }

  /** A parking lock connects, is lowered (open) and raised (close); each is logged with its type. */
  @Test
  public void parkingLockDownAndUp() {
    StubLock[] l = new StubLock[1];
    Activity a = screen("MWPK01", l);
    // The parking lock needs this connect tap before its up and down buttons are shown.
    click(a, R.id.viewDisconnect);
    waitFor(() -> a.findViewById(R.id.viewBtn).isShown());
    click(a, R.id.btnPackDown);
    waitFor(() -> events(l[0].name).equals("2"));
    click(a, R.id.btnPackUp);
    waitFor(() -> events(l[0].name).equals("21"));
  }

  /** A gun box in range is muted over Bluetooth. */
  @Test
  public void gunBoxMuteOverBluetooth() {
    Activity a = screen("MWMG02", new StubLock[1]);
    click(a, R.id.checkBoxGunBoxMute);
    toastIs(R.string.success);
  }

  /** A gun box out of range is muted through its Tuya device. */
  @Test
  public void gunBoxMuteOverTuya() {
    String acct = account(1, false);
    String eq = lock(acct, "MWMG02", false).name;
    home = home(acct, 1);
    // pair() needs the home id, which exists only once the home has loaded.
    waitFor(() -> DataManager.getCurrentHome() != null);
    String box = pair(DataManager.getCurrentHome().getHomeId(), "gb0000000001", "tygunbox01", "Gun box");
    // The stub server's state is changed under its monitor, like every other server access in
    // these tests.
    synchronized (server) {
      server.locks.get(eq).tuyaDeviceId = box;
      server.locks.get(eq).tuyaPid = "tygunbox01";
    }
    String[] sent = new String[1];
    // Records the device id and the datapoints sent, and echoes the datapoints back as the
    // device's reply.
    TuyaHomeSdk.setDpResponder((d, dps) -> {
      sent[0] = d.getDevId() + dps;
      return dps;
    });
    // The broadcast makes home reload its list, now with the lock linked to the Tuya device.
    app.sendBroadcast(new Intent("updateKey"));
    waitFor(() -> list(home).getCount() == 2);
    Activity a = tap(home, 1, R.id.btn);
    click(a, R.id.checkBoxGunBoxMute);
    toastIs(R.string.success);
    // Muting goes to the box's Tuya id as datapoint 105 set to false.
    assertEquals(box + "{\"105\":false}", sent[0]);
  }

  /** Gun-box alarm and push switches turn off and the sensitivity goes to high once the lock confirms. */
  @Test
  public void gunBoxSettings() {
    Activity a = settings("MWMG02", new StubLock[1]);
    SwitchButton warning = a.findViewById(R.id.sbGbWarning), push = a.findViewById(R.id.sbGbPush);
    assertTrue(warning.isChecked() && push.isChecked());
    click(a, R.id.sbGbWarning);
    // The switch stays on until the lock confirms the change.
    assertTrue(warning.isChecked());
    waitFor(() -> !warning.isChecked());
    click(a, R.id.sbGbPush);
    waitFor(() -> !push.isChecked());
    click(a, R.id.btnGbSensetive);
    ((NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker)).setValue(2);
    dialog(R.id.btnConfirm);
    waitFor(() -> text(a, R.id.textGbSensetive).equals(s(R.string.gbsensetiveHeight)));
  }

  /** Bolt direction left (confirm) and right (cancel). */
  @Test
  public void boltDirection() {
    Activity a = settings("MWG008", new StubLock[1]);
    click(a, R.id.btnLockDirection);
    // Confirm sets the bolt to the left and cancel sets it to the right.
    dialog(R.id.btnConfirm);
    toastIs(R.string.setDirectionLeftSuccess);
    click(a, R.id.btnLockDirection);
    dialog(R.id.btnCancel);
    toastIs(R.string.setDirectionRightSuccess);
  }

  /** The lock's admin password: a short one is refused before any scan, six digits are set on the lock. */
  @Test
  public void adminPassword() {
    Activity a = settings("MWG003", new StubLock[1]);
    click(a, R.id.changePassword);
    Dialog d = ShadowDialog.getLatestDialog();
    type(d, R.id.editPassword, "123");
    dialog(R.id.btnConfirm);
    // A three-digit password is refused by toast before any scan.
    assertEquals(s(R.string.enter6bitPassword), toast());
    type(d, R.id.editPassword, "123456");
    dialog(R.id.btnConfirm);
    toastIs(R.string.success);
  }

  /** Factory reset clears the lock, unbinds it on the server and closes its screens. */
  @Test
  public void factoryResetAndUnbind() {
    StubLock[] l = new StubLock[1];
    Activity c = screen("MWG003", l);
    Activity a = open(c, R.id.btnRight);
    click(a, R.id.btnResetDevice);
    dialog(R.id.btnConfirm);
    waitFor(a::isFinishing);
    // The reset clears the lock's control id.
    assertNull(l[0].controlId);
    synchronized (server) {
      assertFalse(server.locks.containsKey(l[0].name));
    }
    back(a, c);
    // Going back to the lock's own screen finds it finishing as well.
    assertTrue(c.isFinishing());
  }

  /** The admin renames the lock: server and title. */
  @Test
  public void rename() {
    StubLock[] l = new StubLock[1];
    Activity a = settings("MWG003", l);
    click(a, R.id.btnRename);
    type(ShadowDialog.getLatestDialog(), R.id.editText, "Front door");
    dialog(R.id.btnConfirm);
    waitFor(() -> text(a, R.id.textActionbarTitle).equals("Front door"));
    synchronized (server) {
      assertEquals("Front door", server.locks.get(l[0].name).name);
    }
  }

  /** The admin deletes a lock without reset; a key holder opens his lock (window sent along), names his key, drops it. */
  @Test
  public void deleteLockAndDropKey() {
    String acct = account(1, false);
    String own = lock(acct, "MWEL01", false).name;
    StubLock held = lock(newAccount(), "MWG003", true);
    long id = key(acct, held.name, System.currentTimeMillis() - 86400000L, System.currentTimeMillis() + 86400000L).id;
    home = home(acct, 2);
    // Row 0 is the admin's own lock and row 1 is the lock reached through the key.
    for (int i = 0; i < 2; i++) {
      Activity c = tap(home, i, R.id.btn);
      if (i == 1) {
        click(c, R.id.btnUnlock);
        // Waits for both the uploaded open and two log entries for the held lock.
        waitFor(() -> events(held.name).equals("2") && log(held.name).size() == 2);
      }
      // The settings tap is repeated on each poll until it starts an activity.
      waitFor(() -> {
        click(c, R.id.btnRight);
        return shadowOf(app).peekNextStartedActivity() != null;
      });
      Activity a = follow(c);
      if (i == 1) {
        click(a, R.id.btnRename);
        type(ShadowDialog.getLatestDialog(), R.id.editText, "Office");
        dialog(R.id.btnConfirm);
        waitFor(() -> text(a, R.id.textActionbarTitle).equals("Office"));
      }
      // For the admin this deletes the lock on the server, and for the key holder it drops the
      // key.
      click(a, R.id.btnDelete);
      dialog(R.id.btnConfirm);
      waitFor(a::isFinishing);
    }
    synchronized (server) {
      // Both the admin's lock and the held key are gone from the server.
      assertFalse(server.locks.containsKey(own) || server.keys.containsKey(id));
    }
  }
}
