/*
 * Drives the lock app's e-key screens end to end against the stub server: sending a permanent or
 * time-limited key, picking its recipient from the address book or a scanned QR code, forwarding a
 * shareable key, and the sender's input rules. Each test opens the send screen from a freshly
 * bound lock, acts through the UI, then reads the stored key back from the server by its owner's
 * user id. Freezing, unfreezing and deleting go through the key list's row menu, and the friend's
 * own home screen is checked by logging out and signing in as them.
 */
package com.drasalin.elock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;
import com.drasalin.elock.activity.main.next.device.Activity_UserKey;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.stub.server.StubServer;
import java.time.Duration;
import java.time.LocalDate;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** E-keys. */
public class KeyTest extends LockScreens {

  /** A shareable permanent key to a friend, listed, frozen (the friend sees it frozen), unfrozen, deleted. */
  @Test
  public void shareFreezeAndDeleteKey() {
    Activity send = open(device("MWG003"), R.id.btnMenu1);
    String friend = newAccount();
    // The username field takes the account without its first three characters, the same form used
    // by every recipient in these tests.
    type(send, R.id.editUsername, friend.substring(3));
    click(send, R.id.checkShareable);
    click(send, R.id.btnSubmit);
    toastIs(R.string.success);
    Activity keys = follow(send);
    assertEquals(Activity_UserKey.class, keys.getClass());
    ListView list = keys.findViewById(R.id.recordList);
    waitFor(() -> list.getAdapter().getCount() == 1);
    assertEquals("[Permanent] [Shareable] ", text(row(list, 0), R.id.textType));
    // Freezing is a server change seen by both sides: the sender's row text and the friend's
    // stored key state are checked before switching accounts.
    alter(list, R.id.btnBlock);
    waitFor(() -> text(row(list, 0), R.id.textType).contains("Frozen"));
    assertEquals("freeze", key(friend).useState);
    DataManager.logout();
    ListView home = signIn(friend).findViewById(R.id.list);
    waitFor(() -> home.getAdapter().getCount() == 1);
    assertEquals("Permanent [ Frozen ]", text(row(home, 0), R.id.type));
    DataManager.logout();
    // Signing the admin back in lets the earlier key list, still held in list, be used for the
    // unfreeze and delete that follow.
    signIn(account);
    alter(list, R.id.btnBlock);
    waitFor(() -> !text(row(list, 0), R.id.textType).contains("Frozen"));
    alter(list, R.id.btnDelete);
    waitFor(() -> list.getAdapter().getCount() == 0);
    assertNull(key(friend));
  }

  /** A time-limited key over four days, with a daily window 08:30-18:00; the friend sees it time-limited. */
  @Test
  public void shareTimeLimitedKey() {
    Activity send = open(device("MWG003"), R.id.btnMenu1);
    click(send, R.id.btnTimeLimit);
    View page = page(send, 1);
    String friend = newAccount();
    ((TextView) page.findViewById(R.id.editUsername)).setText(friend.substring(3));
    clickView(page.findViewById(R.id.btnEndDate));
    // Picking today plus three days as the end date, the assertion below expects the key to span 3
    // d 23 h 59 min, from the first day's start to 23:59 of the end day.
    pickDate(LocalDate.now().plusDays(3));
    pickTime(page, R.id.startTime1, 8, 30);
    pickTime(page, R.id.endTime1, 18, 0);
    clickView(page.findViewById(R.id.btnSubmit));
    toastIs(R.string.success);
    StubServer.EKey k = key(friend);
    // A time-limited key is stored with type 0.
    assertEquals(0, k.type);
    assertEquals(Duration.ofDays(3).plusHours(23).plusMinutes(59).toMillis(), k.end - k.start);
    assertEquals("08:30-18:00", k.st1 + "-" + k.et1);
    follow(send);
    DataManager.logout();
    ListView home = signIn(friend).findViewById(R.id.list);
    waitFor(() -> home.getAdapter().getCount() == 1);
    assertEquals("Time-limited", text(row(home, 0), R.id.type));
  }

  /** The recipient picked from a contact added to the address book, then by a scanned QR code. */
  @Test
  public void pickRecipient() throws Exception {
    Activity send = open(device("MWG003"), R.id.btnMenu1);
    String friend = newAccount(), other = newAccount();
    Activity book = open(send, R.id.btnAddressBook);
    click(book, R.id.btnRight);
    Dialog add = ShadowDialog.getLatestDialog();
    type(add, R.id.editText1, friend.substring(3));
    type(add, R.id.editText2, "Ann");
    clickView(add.findViewById(R.id.btnConfirm));
    RecyclerView list = book.findViewById(R.id.rv);
    // The RecyclerView is measured and laid out by hand so that getChildAt returns a bound row for
    // the first contact.
    list.measure(0, 0);
    list.layout(0, 0, 1080, 1920);
    assertEquals("Ann", text(list.getChildAt(0), R.id.country_name));
    clickView(list.getChildAt(0).findViewById(R.id.item));
    back(book, send);
    assertEquals(friend.substring(3), text(send, R.id.editUsername));

    Fragment page = ((FragmentActivity) send).getSupportFragmentManager().getFragments().get(0);
    // The scan is started from the send page's fragment with request code 3333, so its result
    // returns to that fragment and fills the username field.
    page.startActivityForResult(new Intent(app, Activity_QrScan.class), 3333);
    qrCode("{\"username\":\"" + other.substring(3) + "\",\"uid\":" + server.user(other).id + "}");
    // Robolectric only records the started intent; start brings up the scan screen, which finishes
    // on its own once it has read the code.
    Activity scan = start(shadowOf(app).getNextStartedActivity());
    waitFor(scan::isFinishing);
    back(scan, send);
    assertEquals(other.substring(3), text(send, R.id.editUsername));
    click(send, R.id.btnSubmit);
    toastIs(R.string.success);
    assertNotNull(key(other));
  }

  /** A friend holding a shareable key forwards it from the lock's settings; the third one gets a copy. */
  @Test
  public void forwardKey() {
    String admin = newAccount(), friend = newAccount(), third = newAccount(), name = name("MWG003");
    StubServer.EKey k = new StubServer.EKey();
    // The server is shared with the app's threads, so the lock and the friend's key are added
    // under its monitor together.
    synchronized (server) {
      server.addLock(admin, name, "AA:BB:CC:DD:EE:01", "Asia/Shanghai");
      k.id = 900001;
      k.owner = server.user(friend).id;
      k.eqId = name;
      // The chained assignment makes the key both type 1 and shareable.
      k.type = k.shareable = 1;
      server.keys.put(k.id, k);
    }
    Activity settings = open(openLock(signIn(friend), name), R.id.btnRight);
    click(settings, R.id.btnShare);
    Dialog share = ShadowDialog.getLatestDialog();
    type(share, R.id.editUsername, third.substring(3));
    clickView(share.findViewById(R.id.btnConfirm));
    toastIs(R.string.success);
    StubServer.EKey c = key(third);
    // The forwarded copy is marked as a copy and is itself not shareable, so it cannot be passed
    // on again.
    assertEquals(1, c.copy);
    assertEquals(0, c.shareable);
  }

  /** The send-key rules: no malformed account, not to oneself; the server's refusal of an unknown account is shown. */
  @Test
  public void shareRules() {
    Activity send = open(device("MWG003"), R.id.btnMenu1);
    // Each case types an account, submits and waits for the matching toast; the third account is
    // one the server does not know.
    String[][] cases = {{"abc", "Invalid account"}, {account.substring(3), "You cannot send a key to yourself"},
      {"13999999999", app.getString(R.string.usernameNotFound)}};
    for (String[] c : cases) {
      type(send, R.id.editUsername, c[0]);
      click(send, R.id.btnSubmit);
      waitFor(() -> c[1].equals(toast()));
    }
    synchronized (server) {
      assertTrue(server.keys.values().stream().noneMatch(k -> k.eqId.equals(lock.name)));
    }
  }

  /** The key the user of account holds, or null. */
  private static StubServer.EKey key(String account) {
    synchronized (server) {
      // Returns the first key whose owner is that account's user id; each test gives its recipient
      // at most one key.
      return server.keys.values().stream().filter(k -> k.owner == server.user(account).id).findFirst().orElse(null);
    }
  }

  /**
   * Opens the time picker behind field id, sets h:m and accepts it with the positive button.
   */
  private static void pickTime(View page, int id, int h, int m) {
    clickView(page.findViewById(id));
    TimePickerDialog d = (TimePickerDialog) ShadowDialog.getLatestDialog();
    d.updateTime(h, m);
    clickView(d.getButton(DialogInterface.BUTTON_POSITIVE));
  }

  /**
   * Opens row 0's menu, confirms the first dialog, then taps button in the dialog that follows.
   */
  private void alter(ListView list, int button) {
    clickView(row(list, 0));
    dialog(R.id.btnConfirm);
    dialog(button);
  }
}
