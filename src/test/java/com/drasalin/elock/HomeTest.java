package com.drasalin.elock;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import com.drasalin.elock.activity.main.BT_Activity_Home_v1;
import com.drasalin.elock.stub.lock.StubLock;
import org.junit.Test;

public class HomeTest extends AppTest {

  @Test
  public void showsMyDevices() {
    org.robolectric.shadows.ShadowLog.stream = System.out;
    org.robolectric.Shadows.shadowOf(app).grantPermissions(android.Manifest.permission.ACCESS_FINE_LOCATION, android.Manifest.permission.ACCESS_COARSE_LOCATION);
    org.robolectric.shadows.ShadowMediaPlayer.setMediaInfoProvider(d -> new org.robolectric.shadows.ShadowMediaPlayer.MediaInfo());
    String acct = newAccount();
    StubLock lock = StubLock.install(app, "00:11:22:33:44:55", "MWG003A1B2C3");
    lock.controlId = server.addLock(acct, "MWG003A1B2C3", "00:11:22:33:44:55", "Asia/Shanghai");
    Activity home = signIn(acct);
    assertEquals(BT_Activity_Home_v1.class, home.getClass());
    ListView list = home.findViewById(R.id.list);
    waitFor(() -> list.getAdapter().getCount() == 1);
    list.measure(0, 0); list.layout(0, 0, 720, 1280);
    View row = list.getChildAt(0);
    System.out.println("ROW " + row);
    row.findViewById(R.id.imgUnlock).performClick();
    waitFor(() -> !lock.records.isEmpty());
    System.out.println("TOAST " + toast());
    waitFor(() -> { synchronized (server) { return server.logs.get("MWG003A1B2C3") != null; } });
    System.out.println("LOGS " + server.logs);
  }
}
