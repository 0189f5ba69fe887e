/*
 * Checks two record lists on RecyclerViews. Unlock records come from the server's per-lock log,
 * open from a home row shortcut and appear grouped by day, with day headers the list paints as
 * text rather than as child views. A date search widens the range. Alarm records come from Tuya
 * data points reported for a gun box linked to the lock and load page by page, ending with a
 * closing row. shown() turns either list into strings for one comparison.
 */
package com.drasalin.elock;

import static org.junit.Assert.*;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.widget.ListView;
import androidx.recyclerview.widget.RecyclerView;
import com.alibaba.fastjson.JSONObject;
import com.drasalin.elock.main.data.DataManager;
import com.drasalin.elock.activity.main.BT_Activity_Home;
import com.tuya.smart.home.sdk.TuyaHomeSdk;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import org.junit.Test;

/** Unlock records and gun-box alarms. */
public class RecordTest extends LockScreens {

  /** What a list shows: the headers it draws itself ([...]), then per row the visible texts of ids. */
  private static List<String> shown(RecyclerView list, int... ids) {
    // Headers are not child views, so the list is drawn onto a canvas whose drawText records each
    // painted string in brackets; they come first because drawing runs before the row loop.
    List<String> texts = new ArrayList<>();
    list.draw(new Canvas(Bitmap.createBitmap(list.getWidth(), list.getHeight(), Bitmap.Config.ARGB_8888)) {
      @Override
      public void drawText(String text, float x, float y, Paint paint) {
        texts.add("[" + text + "]");
      }
    });
    // Only laid-out children are read, not every adapter item; visible texts are joined by spaces,
    // so textPassword "13800000009" and textType "App" give "13800000009 App", and hidden views
    // are skipped.
    for (int i = 0; i < list.getChildCount(); i++) {
      StringBuilder b = new StringBuilder();
      for (int id : ids) {
        View v = list.getChildAt(i).findViewById(id);
        if (v.getVisibility() == View.VISIBLE) b.append(b.length() > 0 ? " " : "").append(text(list.getChildAt(i), id));
      }
      texts.add(b.toString());
    }
    return texts;
  }

  /**
   * Epoch millis in the JVM's default zone, the zone the day headers are compared in.
   */
  private static long at(LocalDateTime t) {
    return t.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli();
  }

  /** From the row shortcut of the second-style home screen: this month's unlock records, then from 40 days back, newest first, one header a day. */
  @Test
  public void unlockRecords() {
    Activity home = admin("MWG003", 2);
    assertEquals(BT_Activity_Home.class, home.getClass());
    // 35 days back lies before this month, so it only appears after the 40-day search.
    LocalDate today = LocalDate.now(), old = today.minusDays(35);
    synchronized (server) {
      List<JSONObject> log = server.logs.computeIfAbsent(lock.name, k -> new ArrayList<>());
      // userName "3" with operationType 5 is expected as "003( 已重置 ) Fingerprint"; operationType 0
      // is expected as "App".
      log.add(new JSONObject(Map.of("unlockTime", at(old.atTime(8, 0)), "userName", "3", "type", 2, "operationType", 5)));
      log.add(new JSONObject(Map.of("unlockTime", at(today.atTime(0, 1)), "userName", "13800000009", "type", 2, "operationType", 0)));
    }
    ListView rows = list(home);
    waitFor(() -> rows.getAdapter().getCount() == 1);
    clickView(row(rows, 0).findViewById(R.id.btnMenu5));
    Activity records = follow(home);
    RecyclerView list = records.findViewById(R.id.rv);
    waitFor(() -> list.getChildCount() == 1);
    assertEquals(List.of("[" + today + "]", "13800000009 App"), shown(list, R.id.textPassword, R.id.textType));
    click(records, R.id.textDate1);
    LocalDate from = today.minusDays(40);
    pickDate(from);
    assertEquals(from.toString(), text(records, R.id.textDate1));
    click(records, R.id.btnSearch);
    waitFor(() -> list.getChildCount() == 2);
    // Newest first: today's header and row come before the older day's.
    assertEquals(List.of("[" + today + "]", "[" + old + "]", "13800000009 App", "003( 已重置 ) Fingerprint"),
        shown(list, R.id.textPassword, R.id.textType));
  }

  /** A gun box bound with its Tuya device logs 41 alarms; the list shows a page of 40, then the rest on scrolling. */
  @Test
  public void alarmRecords() {
    admin("MWMG02", 1);
    // pair needs the current home's id, which exists only once loading finishes.
    waitFor(() -> DataManager.getCurrentHome() != null);
    String box = pair(DataManager.getCurrentHome().getHomeId(), "gb0001", "tygunbox01", "Gun box");
    synchronized (server) {
      server.locks.get(lock.name).tuyaDeviceId = box;
    }
    // Forty reports of code 4, then one of 64; the newest is listed first, so row 0 shows code 64.
    for (int i = 0; i < 41; i++) TuyaHomeSdk.reportDps(box, "{\"101\":" + (i == 40 ? 64 : 4) + "}");
    Activity alarms = open(openLock(launch(), lock.name), R.id.btnMenu9);
    RecyclerView list = alarms.findViewById(R.id.rv);
    waitFor(() -> list.getAdapter().getItemCount() == 41);
    assertEquals("Alarm (code 64)", shown(list, R.id.textMessage, R.id.textNoMore).get(0));
    // Reaching the end loads more, raising the count from 41 to 42.
    list.smoothScrollToPosition(40);
    waitFor(() -> list.getAdapter().getItemCount() == 42);
    // Lays out the last rows so they are among the children shown() reads.
    list.scrollToPosition(41);
    idle();
    List<String> rows = shown(list, R.id.textMessage, R.id.textNoMore);
    assertEquals(List.of("Alarm (code 4)", "No more records"), rows.subList(rows.size() - 2, rows.size()));
  }
}
