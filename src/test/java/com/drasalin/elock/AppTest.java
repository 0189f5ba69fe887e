package com.drasalin.elock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import androidx.core.content.FileProvider;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.SmartLockHttpBaseParam;
import com.drasalin.elock.stub.server.StubServer;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * Base of the app's tests: one stand-in server for the whole run, the app's server setting pointed at it,
 * and the app's static caches (which outlive Robolectric's per-test Application) cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  protected static StubServer server;
  private static int accounts;
  private static final String[][] STATICS = {
    {"com.drasalin.elock.main.bluetooth.BluetoothUtil", "mBluetoothUtil", "mBluetoothService"},
    {"com.drasalin.elock.main.bluetooth.BluetoothOTAUtil", "mBluetoothUtil", "mBluetoothService"},
    {"com.lannerix.service.BluetoothService", "blueService"},
    {"com.lannerix.protocol.LockController", "instance"},
    {"com.lannerix.service.BluetoothOTA", "instance"},
    {"com.base.main.activity.BaseActivityManager", "instance"},
    {"com.drasalin.elock.main.data.UnlockRecordManager", "mUnlockRecordManager"},
    {"com.drasalin.elock.main.data.DataManager", "app", "homeList"},
    {"com.drasalin.elock.main.data.DeviceManager", "mediaPlayer"},
  };
  protected Application app;

  @Before
  public void startApp() throws Exception {
    if (server == null) server = new StubServer().start();
    SmartLockHttpBaseParam.getInstance().setHost(server.url());
    for (String[] c : STATICS) {
      for (int i = 1; i < c.length; i++) {
        Field f = Class.forName(c[0]).getDeclaredField(c[i]);
        f.setAccessible(true);
        f.set(null, null);
      }
    }
    Field roots = FileProvider.class.getDeclaredField("sCache"); // file roots of the first app served
    roots.setAccessible(true);
    ((Map<?, ?>) roots.get(null)).clear();
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    DataManager.logout();
    TuyaHomeSdk.reset();
    app = RuntimeEnvironment.getApplication();
  }

  /** Lets the app's request threads (unnamed, one per request) end, so none signs in the next test's session. */
  @After
  public void endRequests() throws InterruptedException {
    for (Map.Entry<Thread, StackTraceElement[]> t : Thread.getAllStackTraces().entrySet()) {
      for (StackTraceElement e : t.getValue()) {
        if (e.getClassName().startsWith("com.drasalin.elock.main.net.")) {
          t.getKey().join(5000);
          break;
        }
      }
    }
  }

  /** A new phone account ("86-138...") on the server, with password "abc123". */
  protected static String newAccount() {
    String account = "86-138" + String.format("%08d", ++accounts);
    server.addUser(account, "abc123");
    return account;
  }

  /** Starts the app from its launcher intent and follows the screens it opens; returns the one on top. */
  protected Activity launch() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return follow(start(intent));
  }

  protected Activity start(Intent intent) {
    try {
      Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
      return Robolectric.buildActivity(cls, intent).setup().get();
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  /** Runs the main looper and starts each screen that was asked for; returns the last one started (or from). */
  protected Activity follow(Activity from) {
    idle();
    Intent next;
    while ((next = shadowOf(app).getNextStartedActivity()) != null) {
      from = start(next);
      idle();
    }
    return from;
  }

  /** Logs a new account in through the launcher and the phone login screen; returns the home screen. */
  protected Activity signIn() {
    return signIn(newAccount());
  }

  protected Activity signIn(String account) {
    Activity login = launch();
    type(login, R.id.editUsername, account.substring(3));
    type(login, R.id.editPassword, "abc123");
    click(login, R.id.btnSubmit);
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    return follow(login);
  }

  protected static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  protected static void click(Activity a, int id) {
    View v = a.findViewById(id);
    v.performClick();
    idle();
  }

  protected static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  protected static String toast() {
    idle();
    return ShadowToast.getTextOfLatestToast();
  }

  /** Runs the main looper, letting 50 ms pass at a time, until the condition holds (10 s at most). */
  protected static void waitFor(BooleanSupplier condition) {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }
}
