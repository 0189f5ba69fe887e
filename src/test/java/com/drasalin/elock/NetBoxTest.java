/*
 * Exercises a Tuya network box on the home screen and the G3 lock reached through it, against the
 * stub server, stub lock and stub Tuya SDK. Setup binds a lock that is out of the phone's range
 * but installed behind the box, signs in, pairs the box into the user's Tuya home when it is their
 * own, and restarts the home screen so it lists both devices: the box as row 0, the lock as row 1.
 * The tests then rename and delete the box, bind and unbind the lock to it, send lock commands
 * through the box's controller screen, and check that a box shared by another account can only be
 * dropped from the sharer's view. The home activity, lock and box id fields are set by
 * signInWithBox and read by the other helpers.
 */
package com.drasalin.elock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBoxBind;
import com.drasalin.elock.activity.main.next.device.doorNetwork.Activity_Device_NetBox_Controller;
import com.drasalin.elock.main.activity.MyActivityManager;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.stub.lock.StubLock;
import com.drasalin.elock.stub.lock.StubNetBox;
import com.tuya.smart.android.user.api.ILoginCallback;
import com.tuya.smart.android.user.bean.User;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.bean.DeviceBean;
import com.tuya.smart.home.sdk.bean.HomeBean;
import com.tuya.smart.home.sdk.callback.ITuyaGetHomeListCallback;
import com.tuya.smart.home.sdk.callback.ITuyaResultCallback;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TimeZone;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** A network box (Tuya gateway) on the home screen, the locks bound to it, lock commands sent through it. */
public class NetBoxTest extends AppTest {
  private Activity home;
  private StubLock lock;
  private String box;

  /** The user's Tuya account logs in (made by its first login) as the app's home screen does it. */
  private static void tuya(String account) {
    // Both callbacks are empty; a failed login is not reported here, and later assertions show it
    // instead.
    TuyaHomeSdk.getUserInstance().loginWithEmail("86", DataManager.tuyaAccountEncode(account), server.user(account).tuyaPassword, new ILoginCallback() {
      public void onSuccess(User user) {
      }

      public void onError(String code, String error) {
      }
    });
  }

  /** Signs in the admin of a G3 lock (away from the phone, in the box's range); a box is paired: the home screen lists it. */
  private void signInWithBox(String account, boolean own) {
    lock = boundLock(account, "AA:BB:CC:DD:EE:09", "MWG003A1B2C3", TimeZone.getDefault().getID());
    // Taking the lock out of the phone's range and installing it on the box leaves the box as the
    // only way to reach it.
    lock.remove();
    StubNetBox.install(lock);
    home = signIn(account);
    // Pairing needs the user's current Tuya home, which exists only after the home screen has
    // loaded.
    waitFor(() -> DataManager.getCurrentHome() != null);
    if (own) pair(DataManager.getCurrentHome().getHomeId(), "ez0000000001", "netbox", "Network box");
    // Restarting the home screen reloads its list so the newly paired box shows; it is awaited as
    // the activity follow returns.
    MyActivityManager.startHomeActivity();
    home = follow(home);
    waitFor(() -> list(home).getAdapter().getCount() == 2);
    // The box is row 0; its Tuya device id is kept for the SDK lookups and for comparing with the
    // lock's network id.
    box = ((DeviceBean) list(home).getAdapter().getItem(0)).getDevId();
  }

  /** Taps row i's button of a's list; returns the screen it opens. */
  private Activity tap(Activity a, int i) {
    row(list(a), i).findViewById(R.id.btn).performClick();
    return follow(a);
  }

  private static void confirm(String text) {
    // A null text only confirms, as the delete dialogs need.
    if (text != null) type(ShadowDialog.getLatestDialog(), R.id.editText, text);
    dialog(R.id.btnConfirm);
  }

  private String network() {
    synchronized (server) {
      // The network id the server stores for the lock; it equals the box id once bound and is null
      // once unbound.
      return server.locks.get(lock.name).networkId;
    }
  }

  /** Binds the lock to the box on the box's bind list; returns the list. */
  private Activity bind() {
    Activity b = open(tap(home, 0), R.id.btnBind);
    assertEquals(1, list(b).getAdapter().getCount());
    tap(b, 0);
    // The row's state image turns visible once the bind has gone through.
    waitFor(() -> row(list(b), 0).findViewById(R.id.imgState).getVisibility() == View.VISIBLE);
    assertEquals(box, network());
    return b;
  }

  @Test
  public void renameAndDeleteBox() {
    signInWithBox(newAccount(), true);
    assertEquals("Network box", text(row(list(home), 0), R.id.name));
    Activity a = tap(home, 0);
    assertTrue(a instanceof Activity_Device_NetBox);
    assertEquals("Network box", text(a, R.id.textActionbarTitle));
    click(a, R.id.btnRename);
    // The padded name is stored and shown trimmed, in the title and in the Tuya device.
    confirm(" Gate ");
    waitFor(() -> "Gate".equals(text(a, R.id.textActionbarTitle)));
    assertEquals("Gate", TuyaHomeSdk.getDataInstance().getDeviceBean(box).getName());
    click(a, R.id.btnDelete);
    confirm(null);
    waitFor(a::isFinishing);
    assertNull(TuyaHomeSdk.getDataInstance().getDeviceBean(box));
  }

  @Test
  public void bindAndUnbindLock() {
    signInWithBox(newAccount(), true);
    Activity common = tap(home, 1);
    // Before any binding, the lock screen hides its link to the box and the box's disband list is
    // empty.
    assertEquals(View.GONE, common.findViewById(R.id.textConnectNetBox).getVisibility());
    common.finish();
    assertEquals(0, list(open(tap(home, 0), R.id.btnDisband)).getAdapter().getCount());
    Activity b = bind();
    assertTrue(b instanceof Activity_Device_NetBoxBind);
    assertEquals(View.VISIBLE, tap(home, 1).findViewById(R.id.textConnectNetBox).getVisibility());
    Activity u = open(tap(home, 0), R.id.btnDisband);
    assertEquals(lock.name, text(row(list(u), 0), R.id.name));
    tap(u, 0);
    waitFor(() -> row(list(u), 0).findViewById(R.id.imgState).getVisibility() == View.VISIBLE);
    assertNull(network());
    assertEquals(View.GONE, tap(home, 1).findViewById(R.id.textConnectNetBox).getVisibility());
  }

  @Test
  public void controlLockThroughBox() {
    signInWithBox(newAccount(), true);
    bind();
    Activity c = open(tap(home, 1), R.id.textConnectNetBox);
    assertEquals(Activity_Device_NetBox_Controller.class, c.getClass());
    LinearLayout log = c.findViewById(R.id.viewLL);
    lock.fingerprints.put(3, "30010100");
    lock.fingerprints.put(4, "30010100");
    lock.cards.put("C0000001", "30010100");
    lock.cards.put("C0000002", "30010100");
    // buttons and dps pair up by index: each click should add one log line holding that data point
    // id followed by the lock's name.
    int[] buttons = {R.id.btnSetTime, R.id.btnOpen, R.id.btnQuery, R.id.btnDeleteFinger, R.id.btnDeleteCard, R.id.btnDeleteDynPassword};
    String[] dps = {"103", "101", "105", "110", "111", "112"};
    type(c, R.id.editFinger, "3");
    type(c, R.id.editCard, "C0000001");
    type(c, R.id.editPassword, "12345678");
    for (int i = 0; i < buttons.length; i++) {
      // A final copy of the count the waitFor lambda can capture.
      int n = i + 1;
      click(c, buttons[i]);
      waitFor(() -> log.getChildCount() == n);
      assertTrue(((TextView) log.getChildAt(i)).getText().toString().contains("{\"" + dps[i] + "\":\"" + lock.name));
    }
    // Only the open command leaves a record; the two deletes removed fingerprint 3 and card
    // C0000001, leaving the others.
    assertEquals(1, lock.records.size());
    assertEquals(Collections.singleton(4), lock.fingerprints.keySet());
    assertEquals(Collections.singleton("C0000002"), lock.cards.keySet());
    assertEquals("Online", text(row(list(home), 0), R.id.netState));
    TuyaHomeSdk.setOnline(box, false);
    idle();
    // Taking the box offline blanks the row's network state, and the next open is refused with a
    // toast, adds no log line and leaves no record.
    assertEquals("", text(row(list(home), 0), R.id.netState));
    click(c, R.id.btnOpen);
    assertEquals("DEVICE_OFFLINE device offline", toast());
    idle();
    assertEquals(6, log.getChildCount());
    assertEquals(1, lock.records.size());
    // an empty fingerprint number sends nothing
    type(c, R.id.editFinger, "");
    click(c, R.id.btnDeleteFinger);
    assertEquals(6, log.getChildCount());
  }

  @Test
  public void sharedBoxIsOnlyRemovedFromList() {
    String owner = newAccount(), user = newAccount();
    // Each first login creates that Tuya account; the owner logs in last so the home query and
    // pairing below run as the owner.
    tuya(user);
    tuya(owner);
    List<HomeBean> homes = new ArrayList<>();
    TuyaHomeSdk.getHomeManagerInstance().queryHomeList(new ITuyaGetHomeListCallback() {
      public void onSuccess(List<HomeBean> list) {
        homes.addAll(list);
      }

      public void onError(String code, String error) {
      }
    });
    idle();
    long homeId = homes.get(0).getHomeId();
    String id = pair(homeId, "ez0000000001", "netbox", "Network box");
    // Shares the paired box from the owner's home with the user's encoded account.
    TuyaHomeSdk.getDeviceShareInstance().addShareWithHomeId(homeId, DataManager.tuyaAccountEncode(user), "86", Collections.singletonList(id), new ITuyaResultCallback<User>() {
      public void onSuccess(User u) {
      }

      public void onError(String code, String error) {
      }
    });
    DataManager.logout();
    signInWithBox(user, false);
    assertEquals(id, box);
    Activity a = tap(home, 0);
    click(a, R.id.btnRename);
    confirm("Mine");
    // The user's rename is refused with this error and the title keeps its old name.
    assertEquals("DEVICE_NOT_EXIST device not exist", toast());
    assertEquals("Network box", text(a, R.id.textActionbarTitle));
    click(a, R.id.btnDelete);
    confirm(null);
    waitFor(a::isFinishing);
    assertNull(TuyaHomeSdk.getDataInstance().getDeviceBean(box));
    tuya(owner);
    // The user's delete only removed the box from their own view; the owner still sees it.
    assertNotNull(TuyaHomeSdk.getDataInstance().getDeviceBean(box));
  }
}
