/*
 * Drives the app's TTLock screens under Robolectric against the TTLockClient used here and the
 * in-process StubServer. Each test first goes through addLock, which resets the client, enables
 * Bluetooth, signs in a new account and adds and names one lock; it then opens the lock's screen
 * and works on from there. Shared server state is only read or changed inside synchronized
 * (server), and lock() takes the first lock that server holds. Screens are reached through started
 * activities, so most steps wait for the next started activity or a dialog before following it.
 */
package com.drasalin.elock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.fastjson.JSONObject;
import com.base.main.activity.BaseActivity;
import com.drasalin.elock.activity.main.BT_Activity_Home_v1;
import com.drasalin.elock.stub.server.StubServer.TTKey;
import com.drasalin.elock.stub.server.StubServer.TTLock;
import com.drasalin.tt.activity.Activity_TTLOCK_UserKey;
import com.drasalin.tt.activity.add.Activity_AddLock;
import com.ttlock.bl.sdk.api.TTLockClient;
import com.ttlock.bl.sdk.entity.LockError;
import java.time.LocalDate;
import java.util.Calendar;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** A TTLock lock added, named, opened, shared, given passwords and read for its records. */
public class TTLockTest extends AppTest {
  /**
   * The account signed in by the latest addLock, kept for assertions on admin id and record names.
   */
  private String account;

  /** Walks from the home screen through the add screens to the TT lock in range and picks it. */
  private Activity addScreen(Activity home) {
    // open returns an Activity; the cast is needed for startNewActivityForResult.
    BaseActivity select = (BaseActivity) open(home, R.id.btnAddDevice);
    // its button is hidden: started as that button starts it
    select.startNewActivityForResult(new Intent(), Activity_AddLock.class, 8888);
    Activity add = follow(select);
    ListView list = add.findViewById(R.id.deviceList);
    row(list, 0).performClick();
    return add;
  }

  /** Adds the lock (its zone tzShift ms ahead of the server's) and names it; returns the home screen. */
  private Activity addLock(long tzShift) {
    // Resetting the client makes the lock addable again; without it a second add fails with
    // LOCK_NOT_IN_SETTING_MODE, as sdkErrorsShowTheirDescription checks.
    TTLockClient.resetLock();
    allowScan();
    shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
    Activity add = addScreen(signIn(account = newAccount()));
    // Adding finishes asynchronously, so following the add screen before the next activity has
    // started would find nothing.
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Activity fin = follow(add);
    synchronized (server) {
      // Shifting the lock's zone after the add and before naming means every later date the app
      // sends is converted with the shifted offset.
      lock().tzOffset += tzShift;
    }
    type(fin, R.id.editName, "Front door");
    return submit(fin, R.id.btnSubmit);
  }

  private static TTLock lock() {
    // Takes the first lock the server holds; each test here adds one lock.
    return server.ttLocks.values().iterator().next();
  }

  /** The lock's screen, opened from its row on the home screen. */
  private Activity lockScreen(Activity home) {
    row(list(home), 0).findViewById(R.id.btn).performClick();
    return follow(home);
  }

  /** The record screen, once its first list (empty) is shown. */
  private Activity records(Activity common) {
    Activity rec = open(common, R.id.btnMenu5);
    waitFor(() -> rec.findViewById(R.id.tip).getVisibility() == View.VISIBLE);
    return rec;
  }

  /** Sends an e-key to account from the tab (0 permanent, 1 date-limited); returns the key list opened after, once loaded. */
  private Activity share(Activity common, int tab, String to) {
    Activity send = open(common, R.id.btnMenu1);
    click(send, tab == 0 ? R.id.btnNotLimit : R.id.btnTimeLimit);
    View f = page(send, tab);
    ((TextView) f.findViewById(R.id.editUsername)).setText(to.substring(3));
    clickView(f.findViewById(R.id.btnSubmit));
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Activity keys = follow(send);
    row(keys.findViewById(R.id.recordList), 0);
    return keys;
  }

  /** Tomorrow 23:00 on the phone's clock. */
  private static Calendar tomorrow() {
    Calendar c = Calendar.getInstance();
    c.add(Calendar.DATE, 1);
    // Setting the fields again after add keeps the rolled-over date, even across a month's end,
    // and sets 23:00:00; the milliseconds stay untouched, hence the next line.
    c.set(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH), 23, 0, 0);
    c.set(Calendar.MILLISECOND, 0);
    return c;
  }

  /** Asks for a password on the tab (0 once, 1 limited, 2 period until tomorrow 23:00, 3 permanent); returns the password dialog. */
  private Dialog password(Activity send, int tab) {
    // The tab indexes this array, so only 0 to 3 are valid; any other tab throws
    // ArrayIndexOutOfBoundsException.
    click(send, new int[] {R.id.btnMenu1, R.id.btnMenu2, R.id.btnMenu3, R.id.btnMenu4}[tab]);
    if (tab == 2) {
      clickView(page(send, tab).findViewById(R.id.btnEndDate));
      pickDateTime(LocalDate.now().plusDays(1).atTime(23, 0));
    }
    // Remembering the last dialog keeps the wait from accepting the previous round's password
    // dialog; the textDynPassword check also passes over any dialog without a password field.
    Dialog before = ShadowDialog.getLatestDialog();
    clickView(page(send, tab).findViewById(R.id.btnSubmit));
    waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().findViewById(R.id.textDynPassword) != null);
    return ShadowDialog.getLatestDialog();
  }

  @Test
  public void addAndNameLock() {
    Activity home = addLock(0);
    assertEquals(BT_Activity_Home_v1.class, home.getClass());
    assertEquals("Front door", text(row(list(home), 0), R.id.name));
    synchronized (server) {
      assertEquals("Front door", lock().lockAlias);
      assertEquals(server.user(account).id, lock().adminId);
      assertTrue(lock().lockData.contains(TTLockClient.lockMac));
    }
  }

  @Test
  public void unlock() {
    Activity common = lockScreen(addLock(0));
    click(common, R.id.btnUnlock);
    waitFor(TTLockClient::isOpen);
    assertEquals(app.getString(R.string.success), toast());
  }

  @Test
  public void sendKeys() {
    String bob = newAccount(), carol = newAccount();
    Activity common = lockScreen(addLock(0));
    assertEquals(Activity_TTLOCK_UserKey.class, share(common, 0, bob).getClass());
    Activity keys = share(common, 1, carol);
    assertEquals(Activity_TTLOCK_UserKey.class, keys.getClass());
    ListView list = keys.findViewById(R.id.recordList);
    assertEquals(bob.substring(3), text(row(list, 0), R.id.textName));
    assertEquals("[" + app.getString(R.string.permanent) + "] ", text(row(list, 0), R.id.textType));
    assertEquals(carol.substring(3), text(row(list, 1), R.id.textName));
    assertEquals("[" + app.getString(R.string.timeLimit) + "] ", text(row(list, 1), R.id.textType));
    synchronized (server) {
      TTKey k = lock().keys.get(1);
      // A date-limited key spans 23 h 59 min, from 00:00 to 23:59 of one day: (23 × 60 + 59) ×
      // 60000 = 86,340,000 ms.
      assertEquals((23 * 60 + 59) * 60000L, k.end - k.start);
      // The permanent key's start and end must add up to 0, as they do when both are zero.
      assertEquals(0, lock().keys.get(0).start + lock().keys.get(0).end);
    }
  }

  @Test
  public void passwordOfEachKind() {
    Activity send = open(lockScreen(addLock(0)), R.id.btnMenu2);
    // Server password type expected per tab: once 1, limited 3, period 3, permanent 2.
    int[] types = {1, 3, 3, 2};
    for (int tab = 0; tab < 4; tab++) {
      Dialog d = password(send, tab);
      synchronized (server) {
        // Each round adds exactly one password, so the count is tab + 1 after each.
        assertEquals(lock().passcodes.size(), tab + 1);
        assertEquals(lock().passcodes.get(tab).getString("keyboardPwd"), text(d.getWindow().getDecorView(), R.id.textDynPassword));
        assertEquals(types[tab], (int) lock().passcodes.get(tab).getInteger("keyboardPwdType"));
      }
      // Confirming closes the dialog so the next tab can be clicked.
      dialog(R.id.btnConfirm);
    }
  }

  /** A limited password asked for twice on its page is valid for the same hour both times. */
  @Test
  public void limitedPasswordAgainKeepsItsUnit() {
    Activity send = open(lockScreen(addLock(0)), R.id.btnMenu2);
    password(send, 1);
    dialog(R.id.btnConfirm);
    // The second request comes from the same page, and no new dialog is awaited; only the server's
    // count shows it arrived.
    clickView(page(send, 1).findViewById(R.id.btnSubmit));
    waitFor(() -> {
      synchronized (server) {
        return lock().passcodes.size() == 2;
      }
    });
    synchronized (server) {
      // 3,600,000 ms is one hour, so both passwords cover a single hour.
      for (JSONObject p : lock().passcodes) assertEquals(3600000L, p.getLong("endDate") - p.getLong("startDate"));
    }
  }

  @Test
  public void freezeUnfreezeDeleteKey() {
    String bob = newAccount();
    Activity keys = share(lockScreen(addLock(0)), 0, bob);
    ListView list = keys.findViewById(R.id.recordList);
    // The first pass freezes the key, the second unfreezes it.
    String[] states = {"freeze", "normal"};
    for (String state : states) {
      row(list, 0).performClick();
      dialog(R.id.btnConfirm);
      dialog(R.id.btnBlock);
      waitFor(() -> {
        synchronized (server) {
          return lock().keys.get(0).useState.equals(state);
        }
      });
      // The block label shows in the row's type only while the key is frozen.
      waitFor(() -> text(row(list, 0), R.id.textType).contains(app.getString(R.string.block)) == state.equals("freeze"));
    }
    row(list, 0).performClick();
    dialog(R.id.btnConfirm);
    dialog(R.id.btnDelete);
    // Both the empty adapter and the visible tip are required, so the wait ends only after the
    // list is redrawn.
    waitFor(() -> list.getAdapter().getCount() == 0 && keys.findViewById(R.id.tip).getVisibility() == View.VISIBLE);
    synchronized (server) {
      assertTrue(lock().keys.isEmpty());
    }
  }

  @Test
  public void readUploadAndListRecords() {
    Activity common = lockScreen(addLock(0));
    click(common, R.id.btnUnlock);
    waitFor(TTLockClient::isOpen);
    Activity rec = records(common);
    RecyclerView rv = rec.findViewById(R.id.rv);
    click(rec, R.id.btnRight);
    waitFor(() -> {
      synchronized (server) {
        return lock().records.size() == 2;
      }
    });
    click(rec, R.id.btnSearch);
    waitFor(() -> rv.getAdapter().getItemCount() == 2);
    // A holder is created and bound by hand, so row 1 is read without depending on the view's
    // layout.
    RecyclerView.ViewHolder h = rv.getAdapter().createViewHolder(rv, 0);
    rv.getAdapter().bindViewHolder(h, 1);
    // An app unlock shows the account, without its first three characters, where a password would
    // go.
    assertEquals(account.substring(3), text(h.itemView, R.id.textPassword));
    assertEquals("unlock", text(h.itemView, R.id.textType));
  }

  @Test
  public void passwordRecords() {
    Activity common = lockScreen(addLock(0));
    Activity send = open(common, R.id.btnMenu2);
    String pw = text(password(send, 0).getWindow().getDecorView(), R.id.textDynPassword);
    // The remark button opens an edit screen; its text is saved with btnRight before returning to
    // the send screen.
    dialog(R.id.btnRemark);
    Activity edit = follow(send);
    type(edit, R.id.editText, "for the cleaner");
    click(edit, R.id.btnRight);
    back(edit, send);
    dialog(R.id.btnConfirm);
    // Finishing the send screen brings the lock screen back so its password-record menu can be
    // opened.
    send.finish();
    Activity rec = open(common, R.id.btnMenu4);
    View r = row(rec.findViewById(R.id.recordList), 0);
    assertEquals(pw, text(r, R.id.textPassword));
    assertEquals(app.getString(R.string.oncePassword), text(r, R.id.textType));
    r.performClick();
    // A record's remark is shown as the title of the dialog its row opens.
    assertEquals("for the cleaner", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.textTitle));
  }

  @Test
  public void sdkErrorsShowTheirDescription() {
    Activity home = addLock(0);
    // a lock that is already set up is not added again
    addScreen(home);
    waitFor(() -> LockError.LOCK_NOT_IN_SETTING_MODE.getDescription().equals(toast()));
    // A failed add starts no screen.
    assertNull(shadowOf(app).peekNextStartedActivity());
    Activity common = lockScreen(home);
    // After the reset, the lock data the app stored no longer matches, so the unlock fails with
    // LOCK_DATA_INVALID.
    TTLockClient.resetLock();
    click(common, R.id.btnUnlock);
    waitFor(() -> LockError.LOCK_DATA_INVALID.getDescription().equals(toast()));
    // a scan that fails (the SDK's Bluetooth service stopped, as a closing add screen stops it) shows why and ends
    TTLockClient.getDefault().stopBTService();
    click(common, R.id.btnUnlock);
    waitFor(() -> LockError.BT_SERVICE_NOT_PREPARED.getDescription().equals(toast()));
    // The cover is hidden again after the failure, so the screen is not left busy.
    assertEquals(View.GONE, common.findViewById(R.id.imgCover).getVisibility());
    TTLockClient.getDefault().prepareBTService(app);
    Activity rec = records(common);
    // LOCK_DATA_INVALID was already toasted above, so matching the text alone would pass at once;
    // the count makes the wait require a new toast.
    int n = ShadowToast.shownToastCount();
    click(rec, R.id.btnRight);
    waitFor(() -> ShadowToast.shownToastCount() > n);
    assertEquals(LockError.LOCK_DATA_INVALID.getDescription(), toast());
  }

  @Test
  public void datesMovedToTheLockZone() {
    // Three hours in milliseconds: 10,800,000.
    long shift = 3 * 3600000L;
    Activity common = lockScreen(addLock(shift));
    Calendar c = tomorrow();
    long end = c.getTimeInMillis(), lockOff;
    synchronized (server) {
      lockOff = lock().tzOffset;
    }
    // 23:00 tomorrow on the phone's clock becomes 23:00 tomorrow on the lock's clock
    long expected = end + TimeZone.getDefault().getOffset(end) - lockOff;
    // With the phone at UTC+1 (3,600,000 ms) and lockOff 10,800,000, the expected endDate lies
    // 7,200,000 ms before the phone's instant.
    password(open(common, R.id.btnMenu2), 2);
    synchronized (server) {
      assertEquals(expected, (long) lock().passcodes.get(0).getLong("endDate"));
    }
    share(common, 1, newAccount());
    // Tomorrow 23:00 minus a day, with the hour set to 0, gives today 00:00:00, where a
    // date-limited key starts.
    c.add(Calendar.DATE, -1);
    c.set(Calendar.HOUR_OF_DAY, 0);
    synchronized (server) {
      assertEquals(c.getTimeInMillis() + TimeZone.getDefault().getOffset(end) - lockOff, lock().keys.get(0).start);
    }
  }
}
