package com.drasalin.elock;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import com.drasalin.elock.activity.external.Activity_LoginPhone;
import org.junit.Test;

/** The launcher opens the login screen when no session is saved. */
public class StartTest extends AppTest {

  @Test
  public void launcherOpensLoginScreen() {
    // With no saved session, the launcher ends on the login screen.
    Activity top = launch();
    assertEquals(Activity_LoginPhone.class, top.getClass());
  }
}
