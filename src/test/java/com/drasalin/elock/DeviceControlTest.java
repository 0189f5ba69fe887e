package com.drasalin.elock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import com.drasalin.elock.stub.lock.StubLock;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

public class DeviceControlTest extends AppTest {
  StubLock lock;
  String acct;

  @Before
  public void phone() {
    ShadowLog.stream = System.out;
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
    ShadowMediaPlayer.setMediaInfoProvider(d -> new ShadowMediaPlayer.MediaInfo());
  }

  Activity device(String name) {
    acct = newAccount();
    lock = StubLock.install(app, "00:11:22:33:44:55", name);
    lock.controlId = server.addLock(acct, name, "00:11:22:33:44:55", "Asia/Shanghai");
    Activity home = signIn(acct);
    ListView list = home.findViewById(R.id.list);
    waitFor(() -> list.getAdapter().getCount() == 1);
    list.measure(0, 0); list.layout(0, 0, 720, 1280);
    list.getChildAt(0).findViewById(R.id.btn).performClick();
    return follow(home);
  }

  @Test
  public void c1() {
    Activity a = device("MWG003A1B2C3");
    System.out.println("SCREEN " + a);
    click(a, R.id.btnUnlock);
    waitFor(() -> !lock.records.isEmpty());
    waitFor(() -> { synchronized (server) { return server.logs.get("MWG003A1B2C3") != null; } });
    System.out.println("LOGS " + server.logs + " " + toast());
  }

  @Test
  public void c3() {
    Activity a = device("MWHS0001");
    System.out.println("SCREEN " + a);
    click(a, R.id.btnUnlock);
    waitFor(() -> !lock.records.isEmpty());
    waitFor(() -> { synchronized (server) { return server.logs.get("MWHS0001") != null; } });
    System.out.println("LOGS " + server.logs + " " + toast());
  }

  @Test
  public void c4() {
    Activity a = device("MWPK01A1B2C3");
    System.out.println("SCREEN " + a);
    waitFor(() -> a.findViewById(R.id.btnPackDown).isShown());
    click(a, R.id.btnPackDown);
    waitFor(() -> !lock.records.isEmpty());
    waitFor(() -> { synchronized (server) { return server.logs.get("MWPK01A1B2C3") != null; } });
    System.out.println("LOGS " + server.logs + " " + toast());
  }
}
