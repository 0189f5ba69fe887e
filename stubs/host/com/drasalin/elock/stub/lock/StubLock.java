// Plain stand-in for the app's Bluetooth LE door lock, on Robolectric's Bluetooth shadows: it advertises its name, accepts
// the GATT link with the lock and OTA services, decodes each command written to it (or relayed by a network box) with the
// com.lannerix protocol classes and answers it as a lock does, holding what the app reads back, the keypad passwords and the
// dynamic-password seeds (other settings it only acknowledges); fingers and cards come from the host. A lock with Wi-Fi
// (tuyaPid set) joins the Tuya stand-in with the pairing token it is sent.
package com.drasalin.elock.stub.lock;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.alibaba.fastjson.JSON;
import com.lannerix.protocol.CommandEncoder;
import com.lannerix.protocol.FileHeaderUtil;
import com.lannerix.protocol.KeyedDecoder;
import com.lannerix.protocol.XxteaCipher;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import java.lang.reflect.Field;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import org.robolectric.shadows.ShadowBluetoothGatt;

public final class StubLock {
  static final UUID SERVICE = UUID.fromString("07f9e890-69e0-4cf0-9383-1a9ba3eeccb5"),
      CHAR = UUID.fromString("1bba8a15-57dd-48b2-a1ad-ce2f2e222d46"),
      OTA = UUID.fromString("f000ffc0-0451-4000-b000-000000000000"),
      OTA_IDENTIFY = UUID.fromString("f000ffc1-0451-4000-b000-000000000000"),
      OTA_BLOCK = UUID.fromString("f000ffc2-0451-4000-b000-000000000000"),
      CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

  public final String address, name;
  /** Admin control id (hex) set by the binding command; null while unbound (the lock is then in its setting state). */
  public volatile String controlId;
  /** Battery in tenths of a volt, as the lock reports it. */
  public volatile int battery = 55;
  public volatile boolean normallyOpen;
  /** Unlock records the lock made, each type(2) + user(8) + yyMMddHHmm as hex. */
  public final List<String> records = Collections.synchronizedList(new ArrayList<>());
  /** Fingerprint slot -> valid-until yyMMddHH; card number (8 hex) -> valid-until yyMMddHH. */
  public final Map<Integer, String> fingerprints = new ConcurrentSkipListMap<>();
  public final Map<String, String> cards = new ConcurrentSkipListMap<>();
  /** The finger or card (8 hex) the next enrolment reads (null: one not seen before); slots for each kind. */
  public volatile String presented;
  public volatile int capacity = 100;
  /** Radar locks: the permanent keypad password and the one-time one (null when none). */
  public volatile String keypad, keypadOnce;
  /** The dynamic-password seeds last written (hex, as sent) and the dynamic codes voided since. */
  public volatile String seeds;
  public final List<Long> voided = Collections.synchronizedList(new ArrayList<>());
  /** Header of the firmware it runs (bytes 4-5 version, 14-15 rom, little-endian) and the last image received whole. */
  public volatile byte[] firmware = {0, 0, 0, 0, 0, 1, 0, 0, 'B', 'B', 'B', 'B', 0, 0, 1, 0};
  public volatile byte[] image;
  /** While set, the lock takes commands but answers none. */
  public volatile boolean silent;
  /** Tuya product id of a lock with Wi-Fi (null: none); the Wi-Fi details (JSON: s, p, t) it was sent last. */
  public volatile String tuyaPid, wifi;

  private final BluetoothDevice device;
  private final ScheduledExecutorService radio = Executors.newSingleThreadScheduledExecutor(r -> {
    Thread t = new Thread(r, "stub-lock");
    t.setDaemon(true);
    return t;
  });
  private volatile Link link;
  private volatile long clockOffset;
  private int nextCard = 1, presses;
  private volatile String enrolling;
  private final Map<Integer, String> fingers = new ConcurrentSkipListMap<>();
  private String frames = "";
  private byte[] otaHeader, otaImage;

  /** Switches the phone's Bluetooth on and puts the lock in range: it shows up in every LE scan until it is connected. */
  public static StubLock install(Context context, String address, String name) {
    BluetoothAdapter adapter = context.getSystemService(BluetoothManager.class).getAdapter();
    shadowOf(adapter).setEnabled(true);
    return new StubLock(adapter, address, name);
  }

  private StubLock(BluetoothAdapter adapter, String address, String name) {
    this.address = address;
    this.name = name;
    device = adapter.getRemoteDevice(address);
    shadowOf(device).setName(name);
    shadowOf(device).setGattConnectionInterceptor(gatt -> link = new Link(gatt));
    byte[] adv = new byte[name.length() + 2];
    adv[0] = (byte) (name.length() + 1);
    adv[1] = 9;
    System.arraycopy(name.getBytes(), 0, adv, 2, name.length());
    // Android hands scan results to the main thread.
    Handler main = new Handler(Looper.getMainLooper());
    radio.scheduleWithFixedDelay(() -> main.post(() -> {
      if (link != null) return;
      try {
        for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) cb.onLeScan(device, -50, adv);
      } catch (RuntimeException e) {
        // a scan of an earlier test's app: the current one's scans are unaffected
      }
    }), 0, 100, TimeUnit.MILLISECONDS);
  }

  /** A finger on the sensor: while a fingerprint is enrolled the first press asks for a second, which completes it. */
  public void press() {
    radio.execute(() -> {
      Link l = link;
      if (l == null || enrolling == null) return;
      String f = presented != null ? presented : "F" + nextCard++;
      fingers.keySet().retainAll(fingerprints.keySet());
      if (++presses == 1) l.reply(9, 0, "01");
      else if (fingers.containsValue(f)) {
        enrolling = null;
        l.reply(10, 2, "");
      } else {
        int slot = 1;
        while (fingerprints.containsKey(slot)) slot++;
        fingerprints.put(slot, enrolling);
        fingers.put(slot, f);
        l.reply(10, 0, hex(slot) + enrolling);
        enrolling = null;
      }
    });
  }

  /** Takes the lock out of range: the phone's stack then fails each connection attempt (status 133) after a second. */
  public void remove() {
    radio.shutdownNow();
    shadowOf(device).setGattConnectionInterceptor(g -> new Handler(Looper.getMainLooper()).postDelayed(
        () -> shadowOf(g).getGattCallback().onConnectionStateChange(g, 133, BluetoothGatt.STATE_DISCONNECTED), 1000));
  }

  /** Drops the link as a lock that goes out of reach does (link timeout, status 8). */
  public void drop() {
    radio.execute(() -> {
      Link l = link;
      if (l != null) l.onConnectionStateChange(l.gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
    });
  }

  /** A command a network box relays to the lock (its written frames as hex): the lock acts on it; returns its answer frames as hex. */
  synchronized String relay(String frames) {
    Link l = new Link();
    try {
      for (int i = 0; i < frames.length(); i += 40) l.frame(CommandEncoder.hexToBytes(frames.substring(i, Math.min(frames.length(), i + 40))));
    } catch (Exception e) {
      // a frame the lock cannot read gets no answer
    }
    return l.heard.toString();
  }

  /** The lock's clock, yyMMddHHmmss. */
  public String clock() {
    return new SimpleDateFormat("yyMMddHHmmss").format(new Date(System.currentTimeMillis() + clockOffset));
  }

  private void setClock(String time) throws Exception {
    clockOffset = new SimpleDateFormat("yyMMddHHmmss").parse(time).getTime() - System.currentTimeMillis();
  }

  /** The version pair the app compares with a firmware file: app version then rom, as FileHeaderUtil reads it. */
  public String version() {
    byte[] f = firmware;
    return String.format("%02X%02X%02X%02X", f[5], f[4], f[15], f[14]);
  }

  /** An app unlock: type 00, the first 4 bytes of the control id as user, the lock's time. */
  private void record() {
    records.add("00" + ((controlId == null ? "" : controlId) + "00000000").substring(0, 8) + clock().substring(0, 10));
  }

  private static byte[] key(int mask) {
    try {
      Field f = KeyedDecoder.class.getDeclaredField("key");
      f.setAccessible(true);
      byte[] k = ((byte[]) f.get(null)).clone();
      for (int i = 0; i < k.length; i++) k[i] ^= mask;
      return k;
    } catch (ReflectiveOperationException e) {
      throw new IllegalStateException(e);
    }
  }

  private static String hex(int b) {
    return String.format("%02X", b & 0xFF);
  }

  /** One GATT link; it sits between the shadow and the app's callback so that the lock sees every write. */
  private final class Link extends BluetoothGattCallback {
    final BluetoothGatt gatt;
    final ShadowBluetoothGatt shadow;
    final BluetoothGattCallback app;
    boolean busy;
    final StringBuilder heard = new StringBuilder();

    /** The link a network box holds with the lock: the lock's answers are only collected. */
    Link() {
      gatt = null;
      shadow = null;
      app = null;
    }

    Link(BluetoothGatt gatt) {
      this.gatt = gatt;
      shadow = shadowOf(gatt);
      app = shadow.getGattCallback();
      shadow.setGattCallback(this);
      BluetoothGattService lock = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      lock.addCharacteristic(characteristic(CHAR));
      BluetoothGattService ota = new BluetoothGattService(OTA, BluetoothGattService.SERVICE_TYPE_PRIMARY);
      ota.addCharacteristic(characteristic(OTA_IDENTIFY));
      ota.addCharacteristic(characteristic(OTA_BLOCK));
      shadow.addDiscoverableService(lock);
      shadow.addDiscoverableService(ota);
      radio.schedule(() -> shadow.notifyConnection(address), 30, TimeUnit.MILLISECONDS);
    }

    BluetoothGattCharacteristic characteristic(UUID uuid) {
      BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_WRITE
          | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
          BluetoothGattCharacteristic.PERMISSION_WRITE);
      c.addDescriptor(new BluetoothGattDescriptor(CCCD, BluetoothGattDescriptor.PERMISSION_WRITE));
      return c;
    }

    @Override
    public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
      if (state == BluetoothGatt.STATE_DISCONNECTED && link == this) link = null;
      app.onConnectionStateChange(g, status, state);
    }

    @Override
    public void onServicesDiscovered(BluetoothGatt g, int status) {
      app.onServicesDiscovered(g, status);
    }

    /** The phone's stack runs one GATT operation at a time: a descriptor write made before the last one was reported is lost. */
    @Override
    public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
      if (busy) return;
      busy = true;
      radio.execute(() -> {
        busy = false;
        app.onDescriptorWrite(g, d, status);
      });
    }

    /** The shadow reports a write at once on the writer's thread; a lock reports it later, then acts on it. */
    @Override
    public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
      byte[] v = c.getValue().clone();
      radio.execute(() -> {
        app.onCharacteristicWrite(g, c, status);
        try {
          if (c.getUuid().equals(CHAR)) frame(v);
          else if (c.getUuid().equals(OTA_IDENTIFY)) identify(v);
          else block(v);
        } catch (Exception e) {
          // a frame the lock cannot read gets no answer
        }
      });
    }

    void send(UUID uuid, byte[] value) {
      if (app == null) {
        heard.append(CommandEncoder.bytesToHex(value));
        return;
      }
      BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
      c.setValue(value);
      app.onCharacteristicChanged(gatt, c);
    }

    void reply(int type, int status, String data) {
      send(CHAR, CommandEncoder.hexToBytes("00" + KeyedDecoder.decodeWithKey(CommandEncoder.hexToBytes(hex(type) + hex(status) + data), (byte) 0)));
    }

    /** Unencrypted list frames of at most 19 bytes, each headed by the number of frames still to come. */
    void list(int type, String items) {
      reply(type, items.isEmpty() ? 3 : 0, "");
      int n = (items.length() + 37) / 38;
      for (int i = 0; i < n; i++) send(CHAR, CommandEncoder.hexToBytes(hex(n - i - 1) + items.substring(i * 38, Math.min(items.length(), i * 38 + 38))));
    }

    void frame(byte[] v) throws Exception {
      if (silent) return;
      if ((v[0] & 0xFF) == 0xFF && v[1] == 4) {
        pairingFrame(v);
        return;
      }
      frames += CommandEncoder.bytesToHex(v).substring(2);
      if (v[0] != 0) return;
      byte[] plain = XxteaCipher.decrypt(CommandEncoder.hexToBytes(frames.substring(2)), key(Integer.parseInt(frames.substring(0, 2), 16)));
      frames = "";
      String a = CommandEncoder.bytesToHex(plain).substring(2);
      int type = plain[0] & 0xFF;
      switch (type) {
        case 1:
          String cid = a.substring(0, a.length() - 12);
          if (controlId != null && !controlId.equals(cid)) {
            reply(1, 3, "");
            return;
          }
          controlId = cid;
          setClock(a.substring(cid.length()));
          reply(1, 0, "");
          return;
        case 2:
          byte[] op = XxteaCipher.decrypt(CommandEncoder.hexToBytes(a), key(CommandEncoder.checksum(clock().substring(0, 8))));
          String o = op == null ? "" : CommandEncoder.bytesToHex(op);
          if (controlId == null || !o.startsWith(controlId, 2)) {
            reply(2, 4, "");
            return;
          }
          if (o.matches("[01][23].*")) normallyOpen = o.charAt(1) == '3';
          if (o.matches("[01][13].*")) record();
          reply(2, 0, "");
          return;
        case 7:
          reply(7, controlId == null ? 10 : 0, "");
          return;
        case 50:
          String w = new String(CommandEncoder.hexToBytes(a));
          wifi = w.substring(w.indexOf('{'), w.lastIndexOf('}') + 1);
          if (tuyaPid != null) TuyaHomeSdk.activateDevice(JSON.parseObject(wifi).getString("t"), name, tuyaPid, name);
        case 48: case 49:
          reply(type, 0, "");
          return;
      }
      if (controlId == null || !a.startsWith(controlId)) {
        reply(type, 4, "");
        return;
      }
      a = a.substring(controlId.length());
      switch (type) {
        case 4:
          reply(4, normallyOpen ? 1 : 0, (controlId + "000000").substring(0, 6) + hex(battery) + clock());
          break;
        case 6:
          setClock(a);
          reply(6, 0, "");
          break;
        case 8:
          enrolling = fingerprints.size() < capacity ? a.substring(0, 8) : null;
          presses = 0;
          reply(8, enrolling == null ? 1 : 0, enrolling == null ? "01" : "");
          break;
        case 11:
          list(11, String.join("", records));
          break;
        case 12:
          records.clear();
          reply(12, 0, "");
          break;
        case 13:
          StringBuilder f = new StringBuilder();
          fingerprints.forEach((id, date) -> f.append(hex(id)).append(date));
          list(13, f.toString());
          break;
        case 14:
          int id = Integer.parseInt(a, 16);
          if (id == 0) fingerprints.clear();
          reply(14, id == 0 || fingerprints.remove(id) != null ? 0 : 1, "");
          break;
        case 15:
          id = Integer.parseInt(a.substring(0, 2), 16);
          boolean known = fingerprints.replace(id, a.substring(2)) != null;
          reply(15, known ? 0 : 1, known ? "" : "01");
          break;
        case 16:
          String card = presented != null ? presented : String.format("C%07X", nextCard++);
          if (cards.size() >= capacity) reply(16, 1, "02");
          else if (cards.containsKey(card)) reply(16, 1, "01" + card + cards.get(card));
          else {
            cards.put(card, a);
            reply(16, 0, "00" + card + a);
          }
          break;
        case 17:
          if (a.equals("00000000")) cards.clear();
          known = a.equals("00000000") || cards.remove(a) != null;
          reply(17, known ? 0 : 1, known ? "" : "01");
          break;
        case 18:
          StringBuilder c = new StringBuilder();
          cards.forEach((no, date) -> c.append(no).append(date));
          list(18, c.toString());
          break;
        case 3:
          seeds = a.substring(0, a.length() - 2);
          voided.clear();
          reply(3, 0, "");
          break;
        case 19:
          voided.add(Long.parseLong(a));
          reply(19, 0, "");
          break;
        case 20:
          controlId = null;
          normallyOpen = false;
          records.clear();
          fingerprints.clear();
          cards.clear();
          reply(20, 0, "");
          break;
        case 32: case 33: case 34:
          reply(type, 0, a);
          break;
        default:
          reply(type, 0, "");
      }
    }

    /** FF04 frames of the radar locks (names MWHS / MW100T): the lock keeps a keypad password and answers with its status frame, op in byte 3. */
    void pairingFrame(byte[] v) {
      if (v[3] == 3) record();
      String digits = CommandEncoder.bytesToHex(v).substring(8, 20);
      if (v[2] == 9 && v[3] == 9) keypad = digits.replace("F", "");
      if (v[2] == 5) keypadOnce = v[3] == 5 ? digits.substring(0, 4) : null;
      byte[] r = {(byte) 0xFF, 4, v[2], v[3], (byte) (normallyOpen ? 0 : 1), 0, (byte) (battery > 0 ? 0 : 1), 0, 1, 1, 1, 0, 3};
      for (int i = 2; i < 11; i++) r[11] += r[i];
      send(CHAR, r);
    }

    /** Image identify: one byte asks for the running version, 16 bytes announce a new image (then block 0 is asked for). */
    void identify(byte[] v) {
      if (v.length < 16) {
        byte[] f = firmware, r = new byte[10];
        System.arraycopy(f, 4, r, 0, 8);
        System.arraycopy(f, 14, r, 8, 2);
        send(OTA_IDENTIFY, r);
        return;
      }
      otaHeader = v;
      otaImage = new byte[(int) FileHeaderUtil.combineBytes(v[7], v[6]) * 4];
      radio.schedule(() -> send(OTA_BLOCK, new byte[2]), 50, TimeUnit.MILLISECONDS);
    }

    /** Image block: 2-byte index, 16 bytes. After the last one the lock restarts on the new image, which drops the link. */
    void block(byte[] v) {
      int index = (v[0] & 0xFF) | (v[1] & 0xFF) << 8;
      System.arraycopy(v, 2, otaImage, index * 16, 16);
      byte[] header = otaHeader;
      if ((index + 1) * 16 < otaImage.length || header == null) return;
      otaHeader = null;
      radio.schedule(() -> {
        image = otaImage;
        firmware = header;
        onConnectionStateChange(gatt, 8, BluetoothGatt.STATE_DISCONNECTED);
      }, 300, TimeUnit.MILLISECONDS);
    }
  }
}
