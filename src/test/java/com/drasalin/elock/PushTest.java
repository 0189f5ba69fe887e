/*
 * Exercises the app's push-related entry points under Robolectric. Tapping a notification leads to
 * the login screen, to the app's running task or through the main screen, depending on the saved
 * session and on which screens are open. A pushed lock message for the signed-in account is
 * stored, reloads the home list and is posted on a registered channel. App start launches the
 * keep-alive service, which starts a helper, and reads the push token. File paths become provider
 * content URIs, and the started service intent names this package.
 */
package com.drasalin.elock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.Uri;
import android.widget.ImageView;
import android.widget.ListView;
import com.base.main.activity.BaseActivityManager;
import com.base.util.ResourceUtil;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.external.Activity_Main;
import com.drasalin.elock.activity.main.BT_Activity_Home_v1;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.service.GrayService;
import com.drasalin.elock.receiver.MyFirebaseInstanceIDService;
import com.drasalin.elock.receiver.ShowNotificationReceiver;
import com.mob.commons.b.m;
import java.io.File;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

/** Notification tap, pushed lock messages, keep-alive service, file provider and the Mob service intent. */
public class PushTest extends AppTest {

  /**
   * Builds the receiver's pending intent around an empty intent and fires it as a tap would;
   * idle() lets the resulting start run before the caller checks it.
   */
  private static void tapNotification() throws Exception {
    ShowNotificationReceiver.getPendingIntent(new Intent()).send();
    idle();
  }

  @Test
  public void notificationTapOpensTheApp() throws Exception {
    // Nobody is signed in yet, so the tap must end on the phone login screen.
    tapNotification();
    assertEquals(Activity_LoginPhone.class, follow(null).getClass());
    // logged in with screens open: the system lists the app's task, which comes to the front as it is
    Activity home = signIn();
    // A task whose top activity is the home screen makes the app find its own task, so the tap
    // starts nothing new and home stays open.
    ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
    task.topActivity = home.getComponentName();
    shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    tapNotification();
    assertNull(shadowOf(app).getNextStartedActivity());
    assertFalse(home.isFinishing());
  }

  @Test
  public void notificationTapWithoutScreensOpensMain() throws Exception {
    signIn();
    // the app's process ends (its screens with it) while the session stays saved
    ReflectionHelpers.setStaticField(BaseActivityManager.class, "instance", null);
    tapNotification();
    // peek rather than get leaves the intent queued for follow(null) to start next.
    assertEquals(Activity_Main.class.getName(), shadowOf(app).peekNextStartedActivity().getComponent().getClassName());
    assertEquals(BT_Activity_Home_v1.class, follow(null).getClass());
  }

  /** A push for this account: stored, counted, shown as a notification whose tap opens the app; pushes not stored for it are not counted. */
  @Test
  public void pushedLockMessage() throws Exception {
    String account = newAccount();
    Activity home = signIn(account);
    ListView list = home.findViewById(R.id.list);
    assertEquals(0, list.getCount());
    // The lock is added on the server only after the list has loaded empty, and the list reaches
    // one row only after the push.
    server.addLock(account, "MWG003A1B2C3", "AA:BB:CC:DD:EE:02", "+08:00");
    SettingsTest.push(account, 1700000000000L, "gotLockEkey");
    waitFor(() -> list.getCount() == 1);
    ImageView mark = home.findViewById(R.id.imgMessage);
    assertEquals(R.drawable.icon_message_read, shadowOf(mark.getDrawable()).getCreatedFromResId());
    NotificationManager manager = app.getSystemService(NotificationManager.class);
    Notification n = shadowOf(manager).getAllNotifications().get(0);
    assertNotNull(manager.getNotificationChannel(n.getChannelId()));
    n.contentIntent.send();
    idle();
    assertEquals(Activity_Main.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    // Pushes for another account and with no account must add neither a stored message nor a
    // notification.
    SettingsTest.push(newAccount(), 1700000001000L, "gotLockEkey");
    SettingsTest.push(null, 1700000002000L, "gotLockEkey");
    assertEquals(1, DataManager.getLockMsgSize());
    assertEquals(1, shadowOf(manager).size());
    assertTrue(SettingsTest.row(open(home, R.id.menu2), 0).endsWith("[" + app.getString(R.string.binding) + "] "));
  }

  /** The app's start starts the keep-alive service (foreground on its channel, hidden by its helper) and reads the push token. */
  @Test
  public void startRunsKeepAliveAndReadsPushToken() {
    assertNotNull(MyFirebaseInstanceIDService.getToken());
    Intent start = shadowOf(app).getNextStartedService();
    assertEquals(GrayService.class.getName(), start.getComponent().getClassName());
    // Runs onStartCommand with flags 0 and start id 1; the service must go foreground as
    // notification 1001 on a channel that exists.
    GrayService service = Robolectric.buildService(GrayService.class, start).create().startCommand(0, 1).get();
    assertEquals(1001, shadowOf(service).getLastForegroundNotificationId());
    assertNotNull(app.getSystemService(NotificationManager.class).getNotificationChannel(shadowOf(service).getLastForegroundNotification().getChannelId()));
    // The helper reuses id 1001, then leaves the foreground and stops itself.
    Intent inner = shadowOf(app).getNextStartedService();
    assertEquals(GrayService.GrayInnerService.class.getName(), inner.getComponent().getClassName());
    ShadowService helper = shadowOf(Robolectric.buildService(GrayService.GrayInnerService.class, inner).create().startCommand(0, 1).get());
    assertEquals(1001, helper.getLastForegroundNotificationId());
    assertTrue(helper.isForegroundStopped());
    assertTrue(helper.isStoppedBySelf());
  }

  @Test
  public void fileProviderAndMobServiceIntent() throws Exception {
    File file = new File(app.getFilesDir(), "log.txt");
    Files.write(file.toPath(), "bugly".getBytes());
    Uri uri = ResourceUtil.filePath2Uri(file.getPath());
    // The file under getFilesDir() maps to the provider's files path with the same name.
    assertEquals("content://com.drasalin.elock.fileProvider/files/log.txt", uri.toString());
    try (InputStream in = app.getContentResolver().openInputStream(uri)) {
      assertEquals("bugly", new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }
    // A path outside the provider's roots throws IllegalArgumentException.
    assertThrows(IllegalArgumentException.class, () -> ResourceUtil.filePath2Uri("/etc/hosts"));
    // Clears earlier starts, such as the keep-alive service, so the next started service read
    // below is the one this block triggers.
    shadowOf(app).clearStartedServices();
    // the Mob client starts the vendor service, then hands back the intent to bind it, both naming this app
    var mob = new m(app) {
      Intent bind() {
        return a();
      }
    };
    Intent bind = mob.bind(), started = shadowOf(app).getNextStartedService();
    // Both intents must hold an extra whose value is this package name, found by searching each
    // Bundle's string form for "=" plus the name.
    for (Intent i : new Intent[] {bind, started}) assertTrue(i.getExtras().toString().contains("=" + app.getPackageName()));
  }
}
