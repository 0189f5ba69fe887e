/*
 * Drives the account screens under Robolectric against the server field: registering, logging in
 * and out, resetting and changing passwords, and turning security verification on and off. The
 * open, submit, follow and launch helpers return the next Activity, so each flow chains by passing
 * that Activity on. After each flow the tests check three things: the toast or next screen, the
 * server's stored user (password, token), and local state in DataManager and
 * SharedPreferencesUtil. forgotPasswordBySmsAndByEmail skips the screens and calls HttpAction
 * through call. Server settings such as a token or codeTtlMs are changed before the request they
 * are meant to affect.
 */
package com.drasalin.elock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.platform.app.InstrumentationRegistry;
import cn.smssdk.SMSSDK;
import com.drasalin.elock.activity.external.Activity_HandPassword;
import com.drasalin.elock.activity.external.Activity_LoginEmail;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import com.drasalin.elock.activity.external.Activity_RegisterEmail;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.drasalin.elock.activity.main.BT_Activity_Home_v1;
import com.drasalin.elock.activity.main.sys.Activity_MenuAccountingSetting;
import com.drasalin.elock.activity.main.sys.Activity_ResetPassword;
import com.drasalin.elock.dialog.Dialog_A_Tip;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.main.data.SharedPreferencesUtil;
import com.drasalin.elock.main.net.HttpAction;
import com.drasalin.elock.main.net.HttpActionResponse;
import java.util.function.Consumer;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Accounts from the app's start against the stand-in server; e-mail login is in registerByEmailThenLogIn. */
public class AccountTest extends AppTest {

  /**
   * Turns a callback request into a return value: "ok" on success, or the failure message. waitFor
   * polls until the slot is set.
   */
  private static String call(Consumer<HttpActionResponse> request) {
    // A lambda or anonymous class cannot assign a local String, but it can write into an array
    // element, so a one-slot array carries the result.
    String[] r = new String[1];
    request.accept(new HttpActionResponse() {
      @Override
      public void doResponseSuccess(int what, Object obj) {
        r[0] = "ok";
      }

      @Override
      public void doResponseFalse(int what, String message) {
        // If a failure arrives with a null message, the slot stays null and the wait condition is
        // never met.
        r[0] = message;
      }
    });
    waitFor(() -> r[0] != null);
    return r[0];
  }

  @Test
  public void logInByPhone() {
    String acct = newAccount();
    Activity login = launch();
    // Accounts have the form area-phone, as in "86-13800001111"; substring(3) drops "86-" and
    // leaves the bare phone number.
    type(login, R.id.editUsername, acct.substring(3));
    type(login, R.id.editPassword, "abc124");
    click(login, R.id.btnSubmit);
    // abc124 differs from the account's password abc123, so the first submit must fail before the
    // right one succeeds.
    toastIs(R.string.usernameOrPasswordError);
    type(login, R.id.editPassword, "abc123");
    assertEquals(BT_Activity_Home_v1.class, submit(login, R.id.btnSubmit).getClass());
    // The token saved in the local session must equal the one the server issued to this user.
    assertEquals(server.user(acct).token, SharedPreferencesUtil.getSessionData().getToken());
    assertEquals(acct, DataManager.getAccount());
  }

  @Test
  public void registerByPhoneWithCountryAndSmsCode() {
    // the country screen's side bar and search, then the pick comes back as the area code
    Activity reg = open(launch(), R.id.btnRegister);
    Activity country = open(reg, R.id.btnArea);
    RecyclerView rv = country.findViewById(R.id.rv);
    View side = country.findViewById(R.id.country_sidebar);
    // Touches the middle of slot 19 (counting from 0) of 28 equal slots down the side bar; on a
    // 560 px bar, y = 560 × 19.5 / 28 = 390. The next lines expect that slot to be "S".
    side.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, side.getHeight() * 19.5f / 28, 0));
    waitFor(() -> rv.getChildCount() > 0);
    assertEquals("S", text(country, R.id.country_dialog));
    assertTrue(text(rv.getChildAt(0), R.id.country_name).startsWith("S"));
    type(country, R.id.country_et_search, "Germ");
    // "Germ" must narrow the list to exactly one row before it is clicked.
    waitFor(() -> rv.getChildCount() == 1);
    rv.getChildAt(0).performClick();
    assertTrue(country.isFinishing());
    // The pick must come back to the register screen as its area code.
    back(country, reg);
    assertEquals("+49", text(reg, R.id.textAreaCode));
    type(reg, R.id.editUsername, "15112345678");
    click(reg, R.id.btnSendCode);
    toastIs(R.string.codeSent);
    String[] sms = SMSSDK.REQUESTS.get(SMSSDK.REQUESTS.size() - 1);
    // The SMS request is logged with the area code without "+" and the number as its first two
    // entries.
    assertEquals("49 15112345678", sms[0] + " " + sms[1]);
    // The server keys codes and users by area-phone, here "49-15112345678".
    type(reg, R.id.editCode, server.lastCode("49-15112345678"));
    type(reg, R.id.editNewPassword, "pass99");
    type(reg, R.id.editReNewPassword, "pass99");
    Activity login = submit(reg, R.id.btnSubmit);
    assertEquals(app.getString(R.string.registerSuccess), toast());
    assertEquals(Activity_LoginPhone.class, login.getClass());
    assertEquals("+49 15112345678", text(login, R.id.textAreaCode) + " " + text(login, R.id.editUsername));
    // The server stores the password as typed.
    assertEquals("pass99", server.user("49-15112345678").password);
  }

  @Test
  public void registerByEmailThenLogIn() {
    // long enough that the login JSON takes two RSA blocks
    String email = "a4.registered.by.email.with.a.long.address@mail.example.com";
    Activity login = launch();
    Activity reg = open(open(login, R.id.btnRegister), R.id.btnByEmail);
    assertEquals(Activity_RegisterEmail.class, reg.getClass());
    type(reg, R.id.editUsername, email);
    type(reg, R.id.editNewPassword, "pass77");
    type(reg, R.id.editReNewPassword, "pass77");
    click(reg, R.id.btnSubmit);
    // Registering by e-mail shows a tip dialog; confirming it leads on to the e-mail login screen.
    waitFor(() -> ShadowDialog.getLatestDialog() instanceof Dialog_A_Tip);
    dialog(R.id.btnConfirm);
    Activity emailLogin = follow(reg);
    assertEquals(Activity_LoginEmail.class, emailLogin.getClass());
    assertEquals(email, text(emailLogin, R.id.editUsername));
    type(emailLogin, R.id.editPassword, "pass77");
    click(emailLogin, R.id.btnSubmit);
    // Login is refused until the server marks the address as activated.
    toastIs(R.string.usernameNotVerify);
    server.activate(email);
    assertEquals(BT_Activity_Home_v1.class, submit(emailLogin, R.id.btnSubmit).getClass());
    assertEquals(email, DataManager.getAccount());
  }

  @Test
  public void forgotPasswordBySmsAndByEmail() {
    String acct = newAccount(), phone = acct.substring(3);
    HttpAction http = HttpAction.getInstance();
    // The phone and its area code are passed separately; the second argument, 1, comes back as the
    // callback's what value.
    assertEquals("ok", call(l -> http.doGetChangePasswordSms(l, 1, phone, "86")));
    String code = server.lastCode(acct);
    assertEquals("ok", call(l -> http.doChangePasswd(l, 1, phone, "86", code, "new123")));
    assertEquals("new123", server.user(acct).password);
    server.addUser("a6@example.com", "abc123");
    assertEquals("ok", call(l -> http.doGetChangePasswordEmail(l, 1, "a6@example.com")));
    String mailCode = server.lastCode("a6@example.com");
    // The e-mail reset passes an empty area code where the phone reset passed "86".
    assertEquals("ok", call(l -> http.doChangePasswd(l, 1, "a6@example.com", "", mailCode, "new456")));
    assertEquals("new456", server.user("a6@example.com").password);
  }

  @Test
  public void changePassword() {
    String acct = newAccount();
    Activity reset = open(open(signIn(acct), R.id.menu1), R.id.btnResetPassword);
    assertEquals(Activity_ResetPassword.class, reset.getClass());
    type(reset, R.id.editOldPassword, "abc123");
    type(reset, R.id.editNewPassword, "xyz789");
    type(reset, R.id.editReNewPassword, "xyz789");
    // A successful change returns to the phone login screen and logs out locally, as the next
    // asserts show.
    assertEquals(Activity_LoginPhone.class, submit(reset, R.id.btnSubmit).getClass());
    assertEquals(app.getString(R.string.changePasswordSuccess), toast());
    assertEquals("xyz789", server.user(acct).password);
    assertFalse(DataManager.isLogin());
  }

  @Test
  public void logOutAndLogOff() {
    String acct = newAccount();
    Activity home = signIn(acct);
    assertEquals(Activity_LoginPhone.class, submit(open(home, R.id.menu1), R.id.btnLogOut).getClass());
    assertTrue(home.isFinishing());
    // Logging out clears the user's token on the server.
    assertNull(server.user(acct).token);
    // log off: back on the phone login screen with the account filled in, the other screens closed
    Activity home2 = signIn(acct), settings = open(home2, R.id.menu1), login = submit(settings, R.id.btnLogOff);
    assertEquals(Activity_LoginPhone.class, login.getClass());
    assertEquals(acct.substring(3), text(login, R.id.editUsername));
    waitFor(() -> home2.isFinishing() && settings.isFinishing() && !DataManager.isLogin());
    // log out from the account settings of the style 2 home screen
    app.getSharedPreferences("GKLOCK_USER_SETTING_" + acct, 0).edit().putInt("appStyle", 2).commit();
    home = signIn(acct);
    assertEquals(BT_Activity_Home.class, home.getClass());
    Activity accounting = open(home, R.id.menu2);
    assertEquals(Activity_MenuAccountingSetting.class, accounting.getClass());
    assertEquals(Activity_LoginPhone.class, submit(accounting, R.id.btnLogOut).getClass());
    assertTrue(home.isFinishing() && accounting.isFinishing());
  }

  @Test
  public void expiredSessionGoesToLogin() {
    String acct = newAccount();
    Activity reset = open(open(signIn(acct), R.id.menu1), R.id.btnResetPassword);
    // The server object is locked while its token is changed.
    synchronized (server) {
      // With a token the server no longer issued, the next request must send the user to the login
      // screen.
      server.user(acct).token = "ended";
    }
    type(reset, R.id.editOldPassword, "abc123");
    type(reset, R.id.editNewPassword, "xyz789");
    type(reset, R.id.editReNewPassword, "xyz789");
    assertEquals(Activity_LoginPhone.class, submit(reset, R.id.btnSubmit).getClass());
    assertEquals(app.getString(R.string.pleaseLogin), toast());
    // The password stays unchanged because the request was refused.
    assertEquals("abc123", server.user(acct).password);
  }

  /** Taps the security-verify box of the settings screen and confirms the account password. */
  private static void tapVerify(Activity settings, String password) {
    click(settings, R.id.checkboxSecurityVerify);
    // The dialog's editText takes the account password before it is confirmed.
    type(ShadowDialog.getLatestDialog(), R.id.editText, password);
    dialog(R.id.btnConfirm);
  }

  @Test
  public void securityVerificationOnAndOff() {
    Activity settings = open(signIn(), R.id.menu1);
    CheckBox verify = settings.findViewById(R.id.checkboxSecurityVerify);
    tapVerify(settings, "abc000");
    // A wrong account password shows passwordError and leaves the box unchecked.
    toastIs(R.string.passwordError);
    assertFalse(verify.isChecked());
    tapVerify(settings, "abc123");
    // The hand-password screen starts only after the server accepts the password, so the test
    // waits for it.
    waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
    Activity hand = follow(settings);
    assertEquals(Activity_HandPassword.class, hand.getClass());
    // The code is entered twice, as entry and confirmation, before the screen finishes.
    for (int i = 0; i < 2; i++) {
      type(hand, R.id.editPassword, "2580");
      click(hand, R.id.btnSubmit);
    }
    assertTrue(hand.isFinishing() && DataManager.getUser().getSecurityVerify());
    // settings is resumed by hand so its checkbox is read again from the user's saved setting.
    InstrumentationRegistry.getInstrumentation().callActivityOnResume(settings);
    assertTrue(verify.isChecked());
    // the next start asks for the code before the home screen; then it is turned off again
    hand = launch();
    assertEquals(Activity_HandPassword.class, hand.getClass());
    type(hand, R.id.editPassword, "2580");
    settings = open(open(hand, R.id.btnSubmit), R.id.menu1);
    assertTrue(((CheckBox) settings.findViewById(R.id.checkboxSecurityVerify)).isChecked());
    // With verification on, the same tap and password turn it off.
    tapVerify(settings, "abc123");
    waitFor(() -> !DataManager.getUser().getSecurityVerify());
    assertEquals(BT_Activity_Home_v1.class, launch().getClass());
  }

  @Test
  public void fieldsTheScreensCheck() {
    Activity login = launch();
    // Five digits fail the phone format check before the password is looked at.
    type(login, R.id.editUsername, "12345");
    click(login, R.id.btnSubmit);
    assertEquals(app.getString(R.string.phoneNumberFormatError), toast());
    type(login, R.id.editUsername, "13800001111");
    click(login, R.id.btnSubmit);
    assertEquals(app.getString(R.string.passwordIsEmpty), toast());
    Activity reg = open(login, R.id.btnRegister);
    type(reg, R.id.editUsername, "13800001111");
    // Five characters fail the password format; abc123, with six, passes.
    type(reg, R.id.editNewPassword, "abc12");
    click(reg, R.id.btnSubmit);
    assertEquals(app.getString(R.string.passwordFormatError), toast());
    type(reg, R.id.editNewPassword, "abc123");
    type(reg, R.id.editReNewPassword, "abc124");
    click(reg, R.id.btnSubmit);
    assertEquals(app.getString(R.string.passwordNotSame), toast());
    type(reg, R.id.editReNewPassword, "abc123");
    click(reg, R.id.btnSubmit);
    assertEquals(app.getString(R.string.codeIsEmpty), toast());
    Activity regEmail = open(reg, R.id.btnByEmail);
    type(regEmail, R.id.editUsername, "someone@mail");
    click(regEmail, R.id.btnSubmit);
    assertEquals(app.getString(R.string.emailFormatError), toast());
    // Each attempt stopped at a screen check, so no user was created on the server.
    assertNull(server.user("86-13800001111"));
  }

  @Test
  public void wrongAndExpiredSmsCode() {
    Activity reg = open(launch(), R.id.btnRegister);
    type(reg, R.id.editUsername, "612345678");
    type(reg, R.id.editNewPassword, "pass99");
    type(reg, R.id.editReNewPassword, "pass99");
    // A negative lifetime makes every code expired as soon as it is issued.
    server.codeTtlMs = -1;
    try {
      click(reg, R.id.btnSendCode);
      toastIs(R.string.codeSent);
      type(reg, R.id.editCode, "000000");
      click(reg, R.id.btnSubmit);
      // A wrong code gives verifyCodeError, not verifyCodePastDue, so the code is compared before
      // its age.
      toastIs(R.string.verifyCodeError);
      // With no area chosen, the default "86" makes the key "86-612345678".
      type(reg, R.id.editCode, server.lastCode("86-612345678"));
      click(reg, R.id.btnSubmit);
      toastIs(R.string.verifyCodePastDue);
    } finally {
      // Restored to 5 × 60 × 1000 = 300000 ms in finally, so a failed assertion still leaves
      // normal code lifetimes behind.
      server.codeTtlMs = 5 * 60 * 1000;
    }
    assertNull(server.user("86-612345678"));
  }
}
