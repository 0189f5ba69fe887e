package com.lannerix.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import com.drasalin.elock.stub.lock.StubLock;
import com.lannerix.bean.Card;
import com.lannerix.bean.Fingerprint;
import com.lannerix.bean.UnlockRecord;
import com.lannerix.protocol.LockController;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The protocol library against the stand-in lock: scan, link, commands and their answers, firmware update. */
@RunWith(RobolectricTestRunner.class)
public class BluetoothServiceTest {
  private final BlockingQueue<Object[]> events = new LinkedBlockingQueue<>();
  private final Object listener = Proxy.newProxyInstance(getClass().getClassLoader(),
      new Class<?>[] {BluetoothResponsesListener.class, BluetoothOTAListener.class}, (p, m, args) -> {
        Object[] e = new Object[args == null ? 1 : args.length + 1];
        e[0] = m.getName();
        if (args != null) System.arraycopy(args, 0, e, 1, args.length);
        events.add(e);
        return null;
      });
  private Application app;
  private StubLock lock;

  @Before
  public void setUp() throws Exception {
    // the library keeps the Context it got first; each test has a new one
    for (Field f : new Field[] {LockController.class.getDeclaredField("instance"),
        BluetoothService.class.getDeclaredField("blueService"), BluetoothOTA.class.getDeclaredField("instance")}) {
      f.setAccessible(true);
      f.set(null, null);
    }
    app = RuntimeEnvironment.getApplication();
    lock = StubLock.install(app, "00:11:22:33:44:55", "BG03A1B2C3D4");
  }

  @After
  public void tearDown() {
    lock.remove();
  }

  /** The first callback of that name (and first argument, when given), skipping the others. */
  private Object[] await(String name, Object... first) throws InterruptedException {
    for (Object[] e; (e = events.poll(5, TimeUnit.SECONDS)) != null; ) {
      if (e[0].equals(name) && (first.length == 0 || first[0].equals(e[1]))) return e;
    }
    throw new AssertionError("no " + name);
  }

  @Test
  public void commandsReachTheLockAndItsAnswersComeBack() throws Exception {
    BluetoothService bt = BluetoothService.getInstance(app);
    BluetoothResponsesListener l = (BluetoothResponsesListener) listener;
    assertTrue(bt.isBluetoothOpen());
    bt.startLeScan(l);
    assertArrayEquals(new Object[] {"leScanListener", lock.address, lock.name}, await("leScanListener"));
    bt.stopLeScan();
    bt.setBtListener(l);
    bt.connect(lock.address);
    await("connectListener");
    assertTrue(bt.isConnect());

    // binding: the unbound lock is in its setting state and takes the admin control id
    bt.isSetting();
    assertEquals(true, await("onQuerySet")[2]);
    String cid = "0A1B2C3D";
    bt.setAdmin(cid, new Date());
    assertEquals(0, await("onSetAdmin")[1]);
    assertEquals(cid, lock.controlId);

    Date time = new SimpleDateFormat("yyMMddHHmmss").parse("240115103000");
    bt.setTime(cid, time);
    assertEquals(0, await("onSetTime")[1]);
    bt.queryLockDetails(cid);
    Object[] details = await("onQueryLockDetails");
    assertEquals(0, details[1]);
    assertEquals(5.5f, details[3]);
    assertTrue(((String) details[4]).startsWith("2401151030"));
    assertEquals(0, details[5]);

    bt.openDoor(cid, OperationLock.LongOpen, time, null, null, null, null, null, null);
    assertEquals(0, await("onUnlock")[1]);
    assertTrue(lock.normallyOpen);
    bt.queryLockDetails(cid);
    assertEquals(1, await("onQueryLockDetails")[5]);

    bt.unlockRecord(cid);
    List<UnlockRecord> records = (List<UnlockRecord>) await("onQueryUnlockRecord", 1)[2];
    assertEquals(1, records.size());
    assertEquals("2401151030", records.get(0).getTime());
    assertEquals(cid, records.get(0).getAdditionalMsg());
    bt.deleteRecord(cid);
    assertEquals(0, await("onDeleteRecord")[1]);
    assertTrue(lock.records.isEmpty());

    bt.setFinger(cid, time);
    await("onSetFingerprint", 0);
    lock.press();
    assertEquals(1, await("onProgressFingerprint")[3]);
    lock.press();
    assertEquals("24011510", ((Fingerprint) await("onSetFingerprint", 1)[2]).getDate());
    bt.queryFinger(cid);
    assertEquals(1, ((List<Fingerprint>) await("onQueryFingerprint", 1)[2]).get(0).getId());
    bt.setCard(cid, time);
    String card = ((Card) await("onSetCard", 1)[2]).getCardNo();
    bt.queryCard(cid);
    assertEquals(card, ((List<Card>) await("onQueryCard", 1)[2]).get(0).getCardNo());

    // a command under another control id is refused by the lock
    bt.queryLockDetails("FFFFFFFF");
    assertEquals(-17, await("onQueryLockDetails")[1]);

    bt.stopScanAndDisconnect();
    assertArrayEquals(new Object[] {"disconnectListener", lock.address, lock.name}, await("disconnectListener"));
    assertFalse(bt.isConnect());
  }

  @Test
  public void firmwareUpdateRestartsTheLockOnTheNewVersion() throws Exception {
    BluetoothOTA ota = BluetoothOTA.getInstance(app);
    BluetoothOTAListener l = (BluetoothOTAListener) listener;
    ota.startLeScan(l);
    await("leScanListener");
    ota.setBtListener(l);
    ota.connect(lock.address);
    await("connectListener");
    ota.queryVersion();
    assertArrayEquals(new Object[] {"queryVersion", "0100", "0001"}, await("queryVersion"));

    byte[] image = new byte[8 * 16];
    new Random(1).nextBytes(image);
    byte[] header = {0, 0, 0, 0, 0, 2, 32, 0, 'B', 'B', 'B', 'B', 0, 0, 2, 0};
    System.arraycopy(header, 0, image, 0, 16);
    File file = File.createTempFile("firmware", ".bin");
    Files.write(file.toPath(), image);
    assertEquals("02000002", ota.getFileVersion(file));
    ota.startOTA(file);
    await("progress", (short) 100);
    await("otaFinish");
    await("deviceClose");
    assertArrayEquals(image, lock.image);
    assertEquals("02000002", lock.version());

    ota.connect(lock.address);
    await("connectListener");
    ota.queryVersion();
    assertArrayEquals(new Object[] {"queryVersion", "0200", "0002"}, await("queryVersion"));
  }
}
