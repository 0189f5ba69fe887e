package com.drasalin.elock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.ClipboardManager;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.bean.DynPassword;
import com.drasalin.elock.main.data.DeviceManager;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Keypad passwords. */
public class PasswordTest extends LockScreens {

  /** The send-password screen of a lock whose seed the server holds, as after binding. */
  private Activity sendPassword(String model) {
    device(model);
    synchronized (server) {
      // One 32-hex-digit seed marked active, so passwords can be issued.
      server.locks.get(lock.name).dynActive = new ArrayList<>(List.of("00112233445566778899AABBCCDDEEFF"));
    }
    return open(lockScreen, R.id.btnMenu2);
  }

  /** Opens tab, submits its page and returns the password dialog. */
  private static Dialog getPassword(Activity send, int tab, int pos) {
    click(send, tab);
    clickView(page(send, pos).findViewById(R.id.btnSubmit));
    // Waits for the password dialog itself, not just any dialog that is showing.
    waitFor(() -> ShadowDialog.getLatestDialog().isShowing() && ShadowDialog.getLatestDialog().findViewById(R.id.textDynPassword) != null);
    return ShadowDialog.getLatestDialog();
  }

  private JSONObject issued() {
    synchronized (server) {
      List<JSONObject> l = server.locks.get(lock.name).dynIssued;
      // The most recently issued password.
      return l.get(l.size() - 1);
    }
  }

  /** On a G2-kind lock: once (copied, shared, remarked), until tomorrow 10:00 in the lock's zone (not before now), permanent. */
  @Test
  public void dynamicPasswordsG2() {
    Activity send = sendPassword("MWG003");
    assertEquals(app.getString(R.string.once), text(send, R.id.btnMenu1));
    assertEquals(app.getString(R.string.permanent), text(send, R.id.btnMenu4));
    Dialog d = getPassword(send, R.id.btnMenu1, 0);
    String pw = text(d.getWindow().getDecorView(), R.id.textDynPassword);
    assertEquals(pw, issued().getString("password"));
    // A one-time password has validTime 0.
    assertEquals(0, issued().getLongValue("validTime"));
    clickView(d.findViewById(R.id.btnCopy));
    assertEquals("Copied", toast());
    assertEquals(pw, app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText());
    clickView(d.findViewById(R.id.btnShare));
    Intent chooser = shadowOf(app).getNextStartedActivity();
    assertEquals("Your one-time password for " + lock.name + " is " + pw + ".",
        ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT));
    clickView(d.findViewById(R.id.btnRemark));
    Activity edit = start(shadowOf(app).getNextStartedActivity());
    type(edit, R.id.editText, "Cleaner");
    click(edit, R.id.btnRight);
    back(edit, send);
    clickView(d.findViewById(R.id.btnConfirm));
    DynPassword saved = DeviceManager.getPassword(lock.name).getFirst();
    // Unit 5 is the one-time kind on this lock.
    assertEquals(pw + " 5 Cleaner", saved.getPassword() + " " + saved.getUnit() + " " + saved.getRemark());

    click(send, R.id.btnMenu3);
    // On this kind the end-date tab is page 1 and the permanent tab page 2; a first-kind lock has
    // one more page before them. Midnight today is already past, so it is refused.
    pickEnd(page(send, 1), 0, LocalTime.MIDNIGHT);
    clickView(page(send, 1).findViewById(R.id.btnSubmit));
    assertEquals("The end time must be after the start time", toast());
    pickEnd(page(send, 1), 1, LocalTime.of(10, 0));
    getPassword(send, R.id.btnMenu3, 1);
    // The end is taken in Asia/Shanghai, the zone admin() gives the lock.
    assertEquals(LocalDate.now().plusDays(1).atTime(10, 0).atZone(ZoneId.of("Asia/Shanghai")).toInstant().toEpochMilli(), issued().getLongValue("validTime"));
    getPassword(send, R.id.btnMenu4, 2);
    // A permanent password has validTime 65535.
    assertEquals(65535, issued().getLongValue("validTime"));
  }

  /** On a first-kind lock: once, 3 hours picked on the wheels, permanent. */
  @Test
  public void dynamicPasswordsV1() {
    Activity send = sendPassword("MWEL01");
    getPassword(send, R.id.btnMenu1, 0).dismiss();
    assertEquals(0, issued().getLongValue("validTime"));
    click(send, R.id.btnMenu2);
    View p = page(send, 1);
    tap(p.findViewById(R.id.wheelview2), 1);
    tap(p.findViewById(R.id.wheelview), 2);
    getPassword(send, R.id.btnMenu2, 1).dismiss();
    // validTime is in minutes here: 3 hours give 180.
    assertEquals(180, issued().getLongValue("validTime"));
    getPassword(send, R.id.btnMenu4, 3).dismiss();
    assertEquals(65535, issued().getLongValue("validTime"));
    // One unit per password issued, in the list's order.
    assertEquals("[6, 2, 5]", DeviceManager.getPassword(lock.name).stream().map(x -> x.getUnit()).collect(Collectors.toList()).toString());
  }

  /** A one-time (4 digits) and a permanent keypad password set on a KR lock over Bluetooth; a 3-digit one is refused. */
  @Test
  public void krPasswords() {
    Activity send = open(device("MWHS"), R.id.btnMenu2);
    clickView(page(send, 0).findViewById(R.id.btnSubmit));
    Dialog d = ShadowDialog.getLatestDialog();
    type(d, R.id.editPassword, "123");
    clickView(d.findViewById(R.id.btnConfirm));
    // A one-time password on a KR lock needs 4 digits.
    assertEquals(app.getString(R.string.enter4bitPassword), toast());
    type(d, R.id.editPassword, "4321");
    clickView(d.findViewById(R.id.btnConfirm));
    waitFor(() -> "4321".equals(lock.keypadOnce) && ShadowDialog.getLatestDialog().findViewById(R.id.textDynPassword) != null);
    dialog(R.id.btnConfirm);
    click(send, R.id.btnMenu4);
    clickView(page(send, 1).findViewById(R.id.btnSubmit));
    d = ShadowDialog.getLatestDialog();
    type(d, R.id.editText, "20240607");
    clickView(d.findViewById(R.id.btnConfirm));
    waitFor(() -> "20240607".equals(lock.keypad) && ShadowDialog.getLatestDialog().findViewById(R.id.textDynPassword) != null);
    assertEquals("20240607", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textDynPassword));
    ShadowDialog.getLatestDialog().dismiss();
    // The units of the permanent and one-time passwords, in list order.
    assertEquals("[6, 5]", DeviceManager.getPassword(lock.name).stream().map(x -> x.getUnit()).collect(Collectors.toList()).toString());
  }

  /** On a KR lock: the permanent keypad password overwritten, the one-time one deleted; both listed as deleted. */
  @Test
  public void deleteKrPasswords() {
    device("MWHS");
    lock.keypad = "1111";
    lock.keypadOnce = "2222";
    Activity records = open(lockScreen, R.id.btnMenu4);
    ListView list = records.findViewById(R.id.recordList);
    menu(records, R.id.btnDeletePassword);
    // The permanent password is overwritten with a 12-digit value rather than cleared. Each delete
    // adds one row.
    waitFor(() -> lock.keypad.matches("\\d{12}") && list.getAdapter().getCount() == 1);
    menu(records, R.id.btnDeletePasswordOnce);
    // The one-time password is cleared, and the newest row is at index 0.
    waitFor(() -> lock.keypadOnce == null && list.getAdapter().getCount() == 2);
    assertEquals("DELETED One-time password", text(row(list, 0), R.id.textPassword) + " " + text(row(list, 0), R.id.textType));
    assertEquals("DELETED Permanent password", text(row(list, 1), R.id.textPassword) + " " + text(row(list, 1), R.id.textType));
  }

  /** On a G2-kind lock: a password sent is listed; a long press voids it on the lock, and a typed code is voided too. */
  @Test
  public void deleteDynamicPasswords() {
    Activity send = sendPassword("MWG003");
    Dialog d = getPassword(send, R.id.btnMenu1, 0);
    String pw = text(d.getWindow().getDecorView(), R.id.textDynPassword);
    clickView(d.findViewById(R.id.btnConfirm));
    send.finish();
    Activity records = open(lockScreen, R.id.btnMenu4);
    ListView list = records.findViewById(R.id.recordList);
    assertEquals(pw, text(row(list, 0), R.id.textPassword));
    list.getChildAt(0).performLongClick();
    // voided holds numbers, so the shown text is parsed.
    waitFor(() -> lock.voided.contains(Long.valueOf(pw)));
    // A voided password stays listed, drawn in red.
    waitFor(() -> text(row(list, 0), R.id.textPassword).equals(pw) && ((TextView) row(list, 0).findViewById(R.id.textPassword)).getCurrentTextColor() == app.getColor(R.color.baseRed));
    menu(records, R.id.btnDeleteDynPassword);
    d = ShadowDialog.getLatestDialog();
    type(d, R.id.editText, "12345678");
    clickView(d.findViewById(R.id.btnConfirm));
    // Voiding a typed code adds a DELETED marker row at the top.
    waitFor(() -> lock.voided.contains(12345678L) && list.getAdapter().getCount() == 2);
    assertEquals("DELETED", text(row(list, 0), R.id.textPassword));
    // the marker row is no password: a long press on it starts no scan
    d = ShadowDialog.getLatestDialog();
    list.getChildAt(0).performLongClick();
    idle();
    // The same latest dialog means the long press opened nothing.
    assertSame(d, ShadowDialog.getLatestDialog());
  }

  /** From the record screen of a first-kind lock: new seeds from the server, written to the lock, confirmed; the list is emptied. */
  @Test
  public void resetSeedFromRecords() {
    Activity send = sendPassword("MWEL01");
    getPassword(send, R.id.btnMenu1, 0).dismiss();
    send.finish();
    Activity records = open(lockScreen, R.id.btnMenu4);
    ListView list = records.findViewById(R.id.recordList);
    assertEquals(1, list.getAdapter().getCount());
    menu(records, R.id.btnResetPassword);
    waitFor(() -> "Done".equals(toast()));
    assertEquals(0, list.getAdapter().getCount());
    assertSeedsMoved();
  }

  /** From the lock's settings on a G2-kind lock. */
  @Test
  public void resetSeedFromSettings() {
    Activity settings = open(device("MWG003"), R.id.btnRight);
    click(settings, R.id.resetDynPassword);
    dialog(R.id.btnConfirm);
    waitFor(() -> "Done".equals(toast()));
    assertSeedsMoved();
  }

  /** The seeds the server made are the lock's now, and the server's active ones. */
  private void assertSeedsMoved() {
    synchronized (server) {
      assertNull(server.locks.get(lock.name).dynPending);
      // The lock's seeds are the server's active seeds concatenated.
      assertEquals(String.join("", server.locks.get(lock.name).dynActive), lock.seeds);
    }
  }

  /** Opens the record screen's menu and taps item. */
  private static void menu(Activity records, int item) {
    click(records, R.id.btnRight);
    dialog(item);
  }

  /** The end-date tab: no end before now, shorter than 45 days (44 is fine); no seed on the server gives no password. */
  @Test
  public void passwordRules() {
    Activity send = sendPassword("MWEL01");
    click(send, R.id.btnMenu3);
    View p = page(send, 2);
    // One minute past now, so the 44-day end is still ahead when the check runs.
    LocalTime soon = LocalTime.now().plusMinutes(1);
    pickEnd(p, 0, LocalTime.MIDNIGHT);
    clickView(p.findViewById(R.id.btnSubmit));
    assertEquals("The end time must be after the start time", toast());
    pickEnd(p, 45, soon);
    clickView(p.findViewById(R.id.btnSubmit));
    assertEquals("The period must be shorter than 45 days", toast());
    pickEnd(p, 44, soon);
    getPassword(send, R.id.btnMenu3, 2).dismiss();
    // In minutes: 44 × 1440 + 1 = 63361.
    assertEquals(44 * 24 * 60 + 1, issued().getLongValue("validTime"));
    synchronized (server) {
      // With no active seed, the server has nothing to issue from.
      server.locks.get(lock.name).dynActive = null;
    }
    click(send, R.id.btnMenu4);
    clickView(page(send, 3).findViewById(R.id.btnSubmit));
    waitFor(() -> "No password available".equals(toast()));
  }

  /** Picks the end, days from today at time, in the page's date-time dialog. */
  private static void pickEnd(View page, int days, LocalTime time) {
    clickView(page.findViewById(R.id.btnEndDate));
    pickDateTime(LocalDate.now().plusDays(days).atTime(time));
  }

  /** Taps a wheel the given number of rows below its selected row, one row at a time. */
  private static void tap(View wheel, int rows) {
    for (int i = 0; i < rows; i++) {
      // Five sixths of the height falls below the middle, selected row; each down-up pair moves
      // the wheel one row.
      float y = wheel.getHeight() * 5 / 6f;
      wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, y, 0));
      wheel.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 10, y, 0));
    }
  }
}
