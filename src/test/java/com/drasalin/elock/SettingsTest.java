/*
 * Robolectric tests that sign in through the AppTest helpers, drive the settings, account, style,
 * message, information and user-picture screens, and check the effects in preferences, the
 * vibrator, the lock and the server's records. push and row are shared helpers. push feeds a lock
 * message to the app's Firebase service and lets queued work run. row reads one message-list row
 * without scrolling the list.
 */
package com.drasalin.elock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.drasalin.elock.activity.main.sys.Activity_CS;
import com.drasalin.elock.activity.main.sys.Activity_PR;
import com.drasalin.elock.activity.main.sys.msg.Activity_MsgList;
import com.drasalin.elock.main.data.DeviceManager;
import com.drasalin.elock.receiver.MyFirebaseMessagingService;
import com.drasalin.elock.stub.lock.StubLock;
import com.google.firebase.messaging.RemoteMessage;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

/** App and account settings, app style, messages, information screens and the user's picture. */
public class SettingsTest extends AppTest {

  /** A lock message pushed to the account through the app's Firebase service. */
  static void push(String account, long time, String type) {
    // Every field travels as a string, so the epoch time is turned into text by concatenation;
    // 1700000000000L becomes "1700000000000".
    Map<String, String> m = new HashMap<>();
    m.put("msgUser", account);
    m.put("msgTime", "" + time);
    m.put("msgType", type);
    m.put("equipmentId", "MWG003A1B2C3");
    m.put("userName", "Ann");
    // A new service is built and created for each push, and onMessageReceived is called directly;
    // idle() then runs the queued work so the caller's next assertion sees the message.
    Robolectric.buildService(MyFirebaseMessagingService.class).create().get().onMessageReceived(new RemoteMessage(m));
    idle();
  }

  /** Text of the message list's row i (after its pull-to-refresh header). */
  static String row(Activity list, int i) {
    ListView v = list.findViewById(R.id.recordList);
    // Position i + 1 is asked for because adapter position 0 is the pull-to-refresh header; a null
    // convert view makes getView inflate a fresh row each time.
    return ((TextView) v.getAdapter().getView(i + 1, null, v).findViewById(R.id.textMsg)).getText().toString();
  }

  @Test
  public void settingsStayWithTheAccountAndDriveTheHome() {
    allowScan();
    String account = newAccount();
    StubLock lock = boundLock(account, "AA:BB:CC:DD:EE:01", "MWG003A1B2C3", "+08:00");
    Activity set = open(signIn(account), R.id.menu1);
    // Auto-unlock, sound and auto-login are each clicked once in one visit; leaving with back must
    // not reach the lock, so its records stay empty.
    click(set, R.id.checkboxAutoUnlock);
    click(set, R.id.checkboxSound);
    click(set, R.id.checkboxAutoLogin);
    click(set, R.id.btnBack);
    assertTrue(lock.records.isEmpty());
    // next start: no auto-login; once signed in, the home opens the lock in range by itself and
    // vibrates without sound
    assertEquals(Activity_LoginPhone.class, launch().getClass());
    signIn(account);
    // The auto-unlock shows up as a record on the lock, made by an app unlock after sign-in with
    // no user action.
    waitFor(() -> !lock.records.isEmpty());
    Vibrator vibrator = app.getSystemService(Vibrator.class);
    waitFor(() -> shadowOf(vibrator).getPattern() != null);
    // The vibration pattern is 100, 400, 100, 400 ms; a null static mediaPlayer shows that no
    // sound was started.
    assertArrayEquals(new long[] {100, 400, 100, 400}, shadowOf(vibrator).getPattern());
    assertNull(ReflectionHelpers.getStaticField(DeviceManager.class, "mediaPlayer"));
    waitFor(() -> {
      // The server's logs are read under the server's monitor, as every server read in these tests
      // is.
      synchronized (server) {
        return server.logs.containsKey(lock.name);
      }
    });
    // After remove the lock stops advertising and each later connection attempt fails, so it
    // cannot answer later work.
    lock.remove();
  }

  @Test
  public void accountSettings() {
    String account = account(2, false);
    Activity acc = open(signIn(account), R.id.menu2);
    click(acc, R.id.checkboxAutoLogin);
    // The default of true means a missing key fails this check; only a stored false passes.
    assertFalse(app.getSharedPreferences("GKLOCK_USER_SETTING_" + account, 0).getBoolean("autoLogin", true));
    assertEquals(Activity_MsgList.class, open(acc, R.id.btnMessage).getClass());
  }

  @Test
  public void styleChangeOpensTheNewHome() {
    Activity home = signIn();
    Activity set = open(home, R.id.menu1);
    Activity theme = open(set, R.id.btnStyleChange);
    click(theme, R.id.btnStyle2);
    assertEquals(View.VISIBLE, theme.findViewById(R.id.viewYesStyle2).getVisibility());
    click(theme, R.id.btnBack);
    back(theme, set);
    assertEquals(BT_Activity_Home.class, open(set, R.id.btnBack).getClass());
    // Leaving settings after a real style change starts a new home and finishes the old one.
    assertTrue(home.isFinishing());
  }

  @Test
  public void styleResultOnlyWhenChanged() {
    Activity set = open(signIn(), R.id.menu1);
    Activity theme = open(set, R.id.btnStyleChange);
    click(theme, R.id.btnStyle2);
    // Picking style 2 and then style 1 leaves the style unchanged, so settings only finishes and
    // starts nothing.
    click(theme, R.id.btnStyle1);
    click(theme, R.id.btnBack);
    back(theme, set);
    click(set, R.id.btnBack);
    assertTrue(set.isFinishing());
    assertNull(shadowOf(app).getNextStartedActivity());
  }

  @Test
  public void readMessages() {
    String account = account(2, false);
    Activity home = signIn(account);
    push(account, 1700000000000L, "userEkeyLog");
    Activity mgr = open(home, R.id.btnMessage);
    // The unread mark shows before the lock-message list is opened and is gone once it is.
    assertEquals(View.VISIBLE, mgr.findViewById(R.id.img_unread).getVisibility());
    Activity list = open(mgr, R.id.btnLockMsg);
    assertEquals(View.GONE, mgr.findViewById(R.id.img_unread).getVisibility());
    assertEquals(R.drawable.icon_message, shadowOf(((ImageView) home.findViewById(R.id.imgMessage)).getDrawable()).getCreatedFromResId());
    assertTrue(row(list, 0).endsWith("[" + app.getString(R.string.unlock) + "] Ann"));
    // a message that came while the list was open shows up, newest first, once the list is pulled down
    push(account, 1700000060000L, "freezeUserEkey");
    ListView v = list.findViewById(R.id.recordList);
    // A pull-down is simulated at x = 50: down at y = 10, then move and up at y = 300, a drag of
    // 290 pixels.
    for (int[] e : new int[][] {{MotionEvent.ACTION_DOWN, 10}, {MotionEvent.ACTION_MOVE, 300}, {MotionEvent.ACTION_UP, 300}})
      v.dispatchTouchEvent(MotionEvent.obtain(0, 0, e[0], 50, e[1], 0));
    assertTrue(row(list, 0).endsWith("[" + app.getString(R.string.block) + "] "));
    // The count includes the header row that row() skips.
    assertEquals(4, v.getCount());
  }

  @Test
  public void emptyMessageListShowsTip() {
    Activity home = signIn();
    Activity list = open(home, R.id.menu2);
    assertEquals(View.VISIBLE, list.findViewById(R.id.tip).getVisibility());
    assertEquals(Activity_MsgList.class, open(home, R.id.btnMessage).getClass());
  }

  @Test
  public void informationScreens() {
    Activity home = signIn();
    assertTrue(text(open(home, R.id.menu4), R.id.app_version).endsWith(" : 2024402615"));
    assertEquals(Activity_CS.class, open(home, R.id.menu6).getClass());
    // the privacy entry (menu7) is hidden: started as its click would start it
    Activity pr = start(new Intent(home, Activity_PR.class));
    assertEquals("https://www.app-policy.example/info/index.html", shadowOf((WebView) pr.findViewById(R.id.webPr)).getLastLoadedUrl());
  }

  @Test
  public void userPicture() throws Exception {
    // Camera permission is granted beforehand, so the camera button goes straight to capture.
    shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
    String account = newAccount();
    Activity home = signIn(account);
    click(home, R.id.userIcon);
    dialog(R.id.btnCamera);
    // the camera and then the crop screen write their pictures where the app's file provider points them
    Uri cropped = null;
    // Each request is answered in turn: a 30x30 JPEG at quality 90 is written to the output Uri
    // the intent names, then RESULT_OK is reported. After the loop, cropped holds the crop's
    // output Uri.
    for (String action : new String[] {MediaStore.ACTION_IMAGE_CAPTURE, "com.android.camera.action.CROP"}) {
      IntentForResult r = shadowOf(home).getNextStartedActivityForResult();
      assertEquals(action, r.intent.getAction());
      cropped = r.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
      try (OutputStream out = app.getContentResolver().openOutputStream(cropped)) {
        Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
      }
      shadowOf(home).receiveResult(r.intent, Activity.RESULT_OK, null);
    }
    ImageView icon = home.findViewById(R.id.userIcon);
    // The icon becomes a RoundedDrawable only once the picture has been shown through the rounded
    // displayer.
    waitFor(() -> icon.getDrawable() instanceof RoundedBitmapDisplayer.RoundedDrawable);
    // Matching the stored icon path on the crop file's last path segment ties the server's user
    // record to this very crop.
    String name = cropped.getLastPathSegment();
    synchronized (server) {
      assertTrue(server.users.values().stream().anyMatch(u -> u.account().equals(account) && u.icon.endsWith(name)));
    }
  }
}
