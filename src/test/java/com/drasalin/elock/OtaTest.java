package com.drasalin.elock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.widget.ListView;
import android.widget.ProgressBar;
import com.drasalin.elock.activity.main.next.device.doorLock.BT_Activity_OTA;
import com.drasalin.elock.stub.lock.StubLock;
import org.junit.Test;

/** The admin updates a lock's firmware from its settings. */
public class OtaTest extends AppTest {
  private StubLock lock;
  private Activity settings;

  /** A firmware file of blocks * 16 bytes; its header holds version and rom (little-endian at 4 and 14) and the size in words. */
  private static byte[] firmware(int version, int rom, int blocks) {
    // 64 blocks make 1024 bytes, the figure the statistics show.
    byte[] b = new byte[blocks * 16];
    // Body bytes from 16 onwards are their index's low byte; the first 16 bytes are overwritten by
    // the header.
    for (int i = 16; i < b.length; i++) b[i] = (byte) i;
    // Size in 4-byte words, little-endian: 64 blocks give 256 words, the bytes 00 01. Version
    // 0x200 gives the bytes 00 02.
    byte[] h = {0, 0, 0, 0, (byte) version, (byte) (version >> 8), (byte) (blocks * 4), (byte) (blocks * 4 >> 8), 'B', 'B', 'B', 'B', 0, 0, (byte) rom, 0};
    System.arraycopy(h, 0, b, 0, 16);
    return b;
  }

  /** Signs in the admin of a G3 lock in range (version 0100, rom 0001), opens it from home, its settings, then btnOTA. */
  private Activity ota() {
    // The lock is made and signed in only once per test; later calls reopen the update screen from
    // the same settings.
    if (lock == null) {
      shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
          Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
      String account = newAccount();
      lock = boundLock(account, "00:11:22:33:44:08", "MWG003A1B2C3", "Asia/Shanghai");
      Activity home = signIn(account);
      ListView list = home.findViewById(R.id.list);
      waitFor(() -> list.getAdapter().getCount() == 1);
      row(list, 0).findViewById(R.id.btn).performClick();
      settings = open(follow(home), R.id.btnRight);
    }
    Activity ota = open(settings, R.id.btnOTA);
    assertEquals(BT_Activity_OTA.class, ota.getClass());
    return ota;
  }

  /** The new version is found, downloaded and sent with progress and statistics; the lock then runs it; asked again, it is up to date. */
  @Test
  public void updatesTheLockAndThenSaysItIsUpToDate() {
    // The offered version and rom are shown together as "02000001".
    server.addFirmware("MWG003", "0200", "0001", firmware(0x200, 1, 64));
    Activity ota = ota();
    waitFor(ota.findViewById(R.id.updateInfoLayout)::isShown);
    assertEquals("New version 02000001 is available", text(ota, R.id.textVersion));
    click(ota, R.id.btnUpdate);
    toastIs(R.string.success);
    assertEquals(100, ((ProgressBar) ota.findViewById(R.id.pb_progress)).getProgress());
    assertTrue(text(ota, R.id.tw_info), text(ota, R.id.tw_info).contains("Bytes: 1024 ("));
    assertEquals("02000001", lock.version());
    assertArrayEquals(firmware(0x200, 1, 64), lock.image);
    waitFor(ota::isFinishing);

    Activity again = ota();
    toastIs(R.string.versionIsLast);
    assertFalse(again.findViewById(R.id.updateInfoLayout).isShown());
  }

  /** A file whose header names another rom than the server's offer is not offered; a file that can't be downloaded fails the update. */
  @Test
  public void refusesAFileForAnotherRomAndAFailedDownload() {
    // The header names rom 2 while the server lists "0001".
    server.addFirmware("MWG003", "0300", "0001", firmware(0x300, 2, 64));
    Activity ota = ota();
    toastIs(R.string.versionIsLast);
    assertFalse(ota.findViewById(R.id.updateInfoLayout).isShown());
    waitFor(ota::isFinishing);

    server.addFirmware("MWG003", "0300", "0001", null); // listed, but the server has no file (404)
    ota = ota();
    toastIs(R.string.otaFail);
    waitFor(ota::isFinishing);
    assertEquals("01000001", lock.version());
  }

  /** The lock goes out of reach during the transfer: the screen closes and the lock keeps its firmware. */
  @Test
  public void transferThatStopsMidway() {
    // 4000 blocks (64000 bytes), so the transfer is still running when the lock is dropped.
    server.addFirmware("MWG003", "0400", "0001", firmware(0x400, 1, 4000));
    Activity ota = ota();
    waitFor(ota.findViewById(R.id.updateInfoLayout)::isShown);
    click(ota, R.id.btnUpdate);
    ProgressBar bar = ota.findViewById(R.id.pb_progress);
    waitFor(() -> bar.getProgress() > 0);
    lock.drop();
    waitFor(ota::isFinishing);
    // No image arrived, and the version is still the starting "01000001".
    assertNull(lock.image);
    assertEquals("01000001", lock.version());
  }
}
