package com.drasalin.elock;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;
import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import com.drasalin.elock.activity.main.other.Activity_QrScan;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.net.SmartLockHttpBaseParam;
import com.drasalin.elock.stub.lock.StubLock;
import com.drasalin.elock.stub.server.StubServer;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import com.tuya.smart.sdk.api.ITuyaActivatorGetToken;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: one stand-in server for the whole run, the app's server setting pointed at it,
 * and the app's static caches (which outlive Robolectric's per-test Application) cleared before each test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
  /**
   * Static, so one server serves every test in the run; it is started by whichever test runs
   * first.
   */
  protected static StubServer server;
  /**
   * Kept across tests because the server keeps its users, so each account number stays unique.
   */
  private static int accounts;
  /**
   * Each row names a class followed by static fields that are set to null before each test.
   */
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
    // Set in every test before any screen sends a request.
    SmartLockHttpBaseParam.getInstance().setHost(server.url());
    // The index starts at 1 because entry 0 is the class name.
    for (String[] c : STATICS) for (int i = 1; i < c.length; i++) ReflectionHelpers.setStaticField(Class.forName(c[0]), c[i], null);
    ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear(); // file roots of the first app served
    // Robolectric's media player fails on a data source it has no info for; this gives every
    // source empty info.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
    // Sign-in and cloud state left over from the previous test are cleared before this test's
    // Application is taken.
    DataManager.logout();
    TuyaHomeSdk.reset();
    app = RuntimeEnvironment.getApplication();
  }

  /** Lets the app's request threads (unnamed, one per request) end, so none signs in the next test's session. */
  @After
  public void endRequests() throws InterruptedException {
    // Only threads with a frame in the app's net package are joined, each for at most 5 s, so a
    // hung request cannot stall the run.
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
    // The first call gives "86-13800000001".
    String account = "86-138" + String.format("%08d", ++accounts);
    server.addUser(account, "abc123");
    return account;
  }

  /** A new account with app style and the auto-unlock setting saved. */
  protected String account(int style, boolean autoUnlock) {
    String acct = newAccount();
    // commit writes synchronously, so the settings are saved before the app launches and reads
    // them.
    app.getSharedPreferences("GKLOCK_USER_SETTING_" + acct, 0).edit().putInt("appStyle", style).putBoolean("autoScanLock", autoUnlock).commit();
    return acct;
  }

  /** Lets the app use location, which it asks for before a Bluetooth scan. */
  protected void allowScan() {
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
  }

  /** A stand-in lock in range, bound on the server to acct (admin) with the time zone. */
  protected StubLock boundLock(String acct, String address, String name, String zone) {
    StubLock l = StubLock.install(app, address, name);
    // The control id the server gives is stored on the lock, so the lock counts as set up.
    l.controlId = server.addLock(acct, name, address, zone);
    return l;
  }

  /** Starts the app from its launcher intent and follows the screens it opens; returns the one on top. */
  protected Activity launch() {
    Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
    return follow(start(intent));
  }

  protected Activity start(Intent intent) {
    try {
      // Only explicit intents work here: getComponent() must name the screen's class.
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
    // getNextStartedActivity consumes each request, unlike peek, and idling after each start
    // catches any screen the new one opens.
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
    // substring(3) drops the leading "86-": "86-13800000001" becomes "13800000001".
    type(login, R.id.editUsername, account.substring(3));
    type(login, R.id.editPassword, "abc123");
    return submit(login, R.id.btnSubmit);
  }

  /** Clicks a view of from and returns the screen it opens. */
  protected Activity open(Activity from, int id) {
    click(from, id);
    return follow(from);
  }

  /** Clicks a button that sends a request, waits until a screen is asked for and follows it. */
  protected Activity submit(Activity a, int id) {
    click(a, id);
    // Sign-in and other requests answer on another thread, so idling alone would not see the next
    // screen.
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    return follow(a);
  }

  /** Hands a finished screen's result to the screen that started it. */
  protected static void back(Activity from, Activity to) {
    shadowOf(to).receiveResult(from.getIntent(), shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
  }

  protected static void type(Activity a, int id, String text) {
    ((TextView) a.findViewById(id)).setText(text);
  }

  protected static void type(Dialog d, int id, String text) {
    ((TextView) d.findViewById(id)).setText(text);
  }

  protected static void click(Activity a, int id) {
    clickView(a.findViewById(id));
  }

  protected static void clickView(View v) {
    // Idling after the click runs whatever the click posted to the main looper.
    v.performClick();
    idle();
  }

  /** Taps a button of the dialog on top. */
  protected static void dialog(int id) {
    clickView(ShadowDialog.getLatestDialog().findViewById(id));
  }

  protected static String text(Activity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  protected static String text(View v, int id) {
    return ((TextView) v.findViewById(id)).getText().toString();
  }

  protected static ListView list(Activity a) {
    return a.findViewById(R.id.list);
  }

  /** Row i of the list, made by its adapter; waits for it while the list is shorter. */
  protected static View row(ListView l, int i) {
    // getView with a null convertView builds a fresh row, independent of the ListView's layout.
    if (l.getAdapter().getCount() <= i) waitFor(() -> l.getAdapter().getCount() > i);
    return l.getAdapter().getView(i, null, l);
  }

  /** The view of page pos of a FragmentPagerAdapter in the screen's viewPage. */
  protected static View page(Activity a, int pos) {
    // "android:switcher:<view id>:<position>" is the tag FragmentPagerAdapter gives its pages.
    return ((FragmentActivity) a).getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewPage + ":" + pos).getView();
  }

  /** Sets the date picker dialog on top to day and confirms it. */
  protected static void pickDate(LocalDate day) {
    DatePickerDialog d = (DatePickerDialog) ShadowDialog.getLatestDialog();
    // DatePicker months run 0-11, LocalDate months 1-12.
    d.getDatePicker().updateDate(day.getYear(), day.getMonthValue() - 1, day.getDayOfMonth());
    clickView(d.getButton(DialogInterface.BUTTON_POSITIVE));
  }

  /** Sets the app's date-time dialog on top to t and confirms it. */
  protected static void pickDateTime(LocalDateTime t) {
    Dialog d = ShadowDialog.getLatestDialog();
    ((DatePicker) d.findViewById(R.id.datePicker)).updateDate(t.getYear(), t.getMonthValue() - 1, t.getDayOfMonth());
    ((TimePicker) d.findViewById(R.id.timePicker)).setHour(t.getHour());
    ((TimePicker) d.findViewById(R.id.timePicker)).setMinute(t.getMinute());
    dialog(R.id.btnConfirm);
  }

  /** Puts a QR code of json, Base64 as the app's codes are, before the scan screen's camera. */
  protected static void qrCode(String json) throws WriterException {
    // NO_WRAP keeps the Base64 text on one line inside the code.
    BitMatrix m = new QRCodeWriter().encode(Base64.encodeToString(json.getBytes(), Base64.NO_WRAP), BarcodeFormat.QR_CODE, 240, 240);
    Bitmap b = Bitmap.createBitmap(240, 240, Bitmap.Config.ARGB_8888);
    for (int x = 0; x < 240; x++) for (int y = 0; y < 240; y++) b.setPixel(x, y, m.get(x, y) ? Color.BLACK : Color.WHITE);
    // The scan screen reads this static frame in place of a camera image.
    Activity_QrScan.frame = b;
  }

  /** A Tuya device joins the home as pairing ends (a token of that home, the device activates with it); returns its id. */
  protected static String pair(long homeId, String uuid, String productId, String name) {
    TuyaHomeSdk.getActivatorInstance().getActivatorToken(homeId, new ITuyaActivatorGetToken() {
      public void onSuccess(String token) {
        TuyaHomeSdk.activateDevice(token, uuid, productId, name);
      }

      // A failure adds no device, so the get(0) below fails the test.
      public void onFailure(String code, String error) {
      }
    });
    idle();
    // get(0) is the new device only while the home had none before.
    return TuyaHomeSdk.getDataInstance().getHomeDeviceList(homeId).get(0).getDevId();
  }

  protected static String toast() {
    // Idling first shows a toast that is still posted; with no toast at all, the result is null.
    idle();
    return ShadowToast.getTextOfLatestToast();
  }

  protected void toastIs(int id) {
    waitFor(() -> app.getString(id).equals(toast()));
  }

  /** Runs the main looper, letting 50 ms pass at a time, until the condition holds (10 s at most). */
  protected static void waitFor(BooleanSupplier condition) {
    // The limit is wall-clock time, while each round moves the looper clock 50 ms. Because every
    // round sleeps at least 20 ms, 10 s allows at most about 500 rounds, or about 25 s of looper
    // time.
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      // The condition is checked after idling, so it sees what the main looper just ran.
      if (condition.getAsBoolean()) return;
      if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting");
      try {
        // The sleep gives the app's request threads and the server time to answer.
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }

  protected static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  /** Lets that many seconds pass on the main looper. */
  protected static void pass(int seconds) {
    // Only the looper clock moves: tasks due within the time run, but other threads get no time to
    // finish.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
  }
}
