package com.drasalin.elock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;
import com.base.util.MyMedia;
import com.drasalin.elock.dialog.Dialog_AddFingerTip;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Fingerprints and cards. */
public class FingerCardTest extends LockScreens {

  /** The rows of a finger or card list: name, number, effect date. */
  private static List<String> rows(Activity a) {
    ListView l = a.findViewById(R.id.list);
    List<String> r = new ArrayList<>();
    // Starts past the header rows so that only real entries are read.
    for (int i = l.getHeaderViewsCount(); i < l.getAdapter().getCount(); i++) {
      View v = l.getAdapter().getView(i, null, l);
      // Each row becomes "name number date", separated by single spaces.
      r.add(text(v, R.id.textPassword) + " " + text(v, R.id.textType) + " " + text(v, R.id.textTime));
    }
    return r;
  }

  /** The step text of the shown fingerprint tip, or null. */
  private static String tip() {
    for (Dialog d : ShadowDialog.getShownDialogs())
      if (d instanceof Dialog_AddFingerTip && d.isShowing()) return ((TextView) d.findViewById(R.id.text)).getText().toString();
    return null;
  }

  /** Starts enrolling name from the add form and gives the lock that many finger presses, each after its step tip; returns the prompts played. */
  private List<Integer> enrol(Activity fingers, String name, int presses) {
    click(fingers, R.id.btnAddFinger);
    type(fingers, R.id.editUsername, name);
    click(fingers, R.id.btnStartFinger);
    // There are only two steps, so presses must be 0 to 2.
    String[] steps = {"Place your finger on the sensor", "Place the same finger again"};
    List<Integer> prompts = new ArrayList<>();
    for (int i = 0; i < presses; i++) {
      String step = steps[i];
      waitFor(() -> step.equals(tip()));
      // Reads the resource the shared player was last set to, which is the voice prompt for this
      // step.
      prompts.add(shadowOf((MediaPlayer) ReflectionHelpers.getStaticField(MyMedia.class, "player")).getSourceResId());
      // The lock is pressed only after its step tip and prompt have appeared.
      lock.press();
    }
    return prompts;
  }

  /** A fingerprint named and enrolled with the lock's two presses (a tip and a voice prompt for each); valid five years, to the hour. */
  @Test
  public void addFingerprint() {
    Activity fingers = open(device("MWG003"), R.id.btnMenu7);
    assertEquals(List.of(R.raw.press_finger, R.raw.press_finger_again), enrol(fingers, "Dad", 2));
    waitFor(() -> tip() == null && rows(fingers).size() == 1);
    assertEquals(List.of("Dad 001 " + text(fingers, R.id.textEffectDate)), rows(fingers));
    // The lock stores the end as yyMMddHH, five years from now to the hour, under slot 1.
    assertEquals(Map.of(1, LocalDateTime.now().plusYears(5).format(DateTimeFormatter.ofPattern("yyMMddHH"))), lock.fingerprints);
  }

  /** What the lock reports: no free fingerprint slot, then a finger it already holds; neither is listed. */
  @Test
  public void fingerprintRules() {
    Activity fingers = open(device("MWG003"), R.id.btnMenu7);
    // With one slot the lock is full after the first enrolment.
    lock.capacity = 1;
    // Every press presents the same finger, so a later enrolment matches the one already held.
    lock.presented = "F9";
    enrol(fingers, "Dad", 2);
    waitFor(() -> rows(fingers).size() == 1);
    // With no slot free the lock refuses before any press, so no presses are given.
    enrol(fingers, "Mum", 0);
    waitFor(() -> "No more fingerprints can be added".equals(toast()));
    // Once there is room again, the repeated finger is reported as already held.
    lock.capacity = 2;
    enrol(fingers, "Mum", 2);
    waitFor(() -> "The fingerprint already exists".equals(toast()));
    assertEquals(1, rows(fingers).size());
    assertEquals(1, lock.fingerprints.size());
  }

  /** Two fingerprints on the lock synced in, one renamed and given a new validity, one deleted, then all. */
  @Test
  public void manageFingerprints() {
    Activity fingers = open(device("MWG003"), R.id.btnMenu7);
    // The fingerprints exist only on the lock, in slots 1 and 3, until the sync.
    lock.fingerprints.putAll(Map.of(1, "30010112", 3, "30060108"));
    click(fingers, R.id.btnSynFinger);
    waitFor(() -> "2 records on the lock, 2 new".equals(toast()));
    // The synced entries are listed with slot 3 above slot 1, both unnamed.
    assertEquals("[Unnamed 003, Unnamed 001]", names(fingers));
    menu(fingers, 0, R.id.btnRename);
    Dialog d = ShadowDialog.getLatestDialog();
    type(d, R.id.editText, "Mum");
    clickView(d.findViewById(R.id.btnConfirm));
    menu(fingers, 0, R.id.resetEffectDate);
    // The validity is sent as yyMMddHH, so this pick becomes 31020309 on slot 3.
    pickDateTime(LocalDateTime.of(2031, 2, 3, 9, 0));
    waitFor(() -> "31020309".equals(lock.fingerprints.get(3)));
    assertEquals("[Mum 003, Unnamed 001]", names(fingers));
    click(fingers, R.id.btnRight);
    // btnRight enters selection mode, and row 1 (slot 1) is the one checked.
    clickView(item(fingers, 1).findViewById(R.id.viewBox));
    assertEquals("1 of 2 selected", text(fingers, R.id.textSelectSize));
    click(fingers, R.id.btnDelete);
    waitFor(() -> lock.fingerprints.keySet().equals(Set.of(3)) && names(fingers).equals("[Mum 003]"));
    // A long press on delete removes every entry from the lock and from the list.
    fingers.findViewById(R.id.btnDelete).performLongClick();
    waitFor(() -> lock.fingerprints.isEmpty() && rows(fingers).isEmpty());
  }

  /** A card added as the lock reads it, renamed, another synced in, one deleted, then all; reopened, the list stays empty. */
  @Test
  public void manageCards() {
    Activity lockScreen = device("MWG004"), cards = open(lockScreen, R.id.btnMenu8);
    click(cards, R.id.btnAddFinger);
    type(cards, R.id.editUsername, "Gate");
    click(cards, R.id.btnStartFinger);
    // A card needs no presses: the lock reads C0000001 and the named row appears.
    waitFor(() -> names(cards).contains("Gate C0000001"));
    assertEquals(Map.of("C0000001", LocalDateTime.now().plusYears(5).format(DateTimeFormatter.ofPattern("yyMMddHH"))), lock.cards);
    menu(cards, at(cards, "C0000001"), R.id.btnRename);
    Dialog d = ShadowDialog.getLatestDialog();
    type(d, R.id.editText, "Front");
    clickView(d.findViewById(R.id.btnConfirm));
    // This card is added on the lock only, so the sync finds two records and one new.
    lock.cards.put("C0000099", "30010112");
    click(cards, R.id.btnSynFinger);
    waitFor(() -> "2 records on the lock, 1 new".equals(toast()));
    assertEquals("[Unnamed C0000099, Front C0000001]", names(cards));
    click(cards, R.id.btnRight);
    clickView(item(cards, 0).findViewById(R.id.viewBox));
    click(cards, R.id.btnDelete);
    waitFor(() -> lock.cards.keySet().equals(Set.of("C0000001")) && names(cards).equals("[Front C0000001]"));
    cards.findViewById(R.id.btnDelete).performLongClick();
    waitFor(() -> lock.cards.isEmpty() && rows(cards).isEmpty());
    // The list is opened again, so its state is read anew rather than kept in the old screen.
    cards.finish();
    assertTrue(rows(open(lockScreen, R.id.btnMenu8)).isEmpty());
  }

  /** What the lock reports: no free card slot, then a card it already holds (shown as a failed operation); neither is listed. */
  @Test
  public void cardRules() {
    Activity cards = open(device("MWG004"), R.id.btnMenu8);
    lock.cards.put("C0000042", "30010112");
    lock.capacity = 1;
    // The first case meets a full lock; the second presents the card the lock already holds.
    String[][] cases = {{"C0000077", "No more cards can be added"}, {"C0000042", "Bluetooth operation failed"}};
    for (String[] c : cases) {
      lock.presented = c[0];
      click(cards, R.id.btnAddFinger);
      type(cards, R.id.editUsername, "Gate");
      click(cards, R.id.btnStartFinger);
      waitFor(() -> c[1].equals(toast()));
      // Room is added after the first case so that the second reaches the duplicate check.
      lock.capacity = 2;
    }
    assertEquals(Map.of("C0000042", "30010112"), lock.cards);
    // Neither attempt leaves a "Gate" row.
    assertEquals(-1, at(cards, "Gate"));
  }

  /** The row index whose texts contain s. */
  private static int at(Activity a, String s) {
    List<String> r = rows(a);
    for (int i = 0; i < r.size(); i++) if (r.get(i).contains(s)) return i;
    return -1;
  }

  private static String names(Activity a) {
    // Keeps each row up to its second space, so "Dad 001 <date>" becomes "Dad 001"; a name with a
    // space would be cut short.
    return rows(a).stream().map(r -> r.substring(0, r.indexOf(' ', r.indexOf(' ') + 1))).collect(Collectors.toList()).toString();
  }

  /** The shown row i of a finger or card list. */
  private static View item(Activity a, int i) {
    ListView l = a.findViewById(R.id.list);
    // Lets the list lay out, since getChildAt sees only views that are attached.
    idle();
    // Child indexes count only visible views, including headers, so they are shifted by the
    // headers and the first visible position.
    return l.getChildAt(l.getHeaderViewsCount() + i - l.getFirstVisiblePosition());
  }

  /** Long-presses row i and taps button in its menu. */
  private static void menu(Activity a, int i, int button) {
    item(a, i).findViewById(R.id.viewBox).performLongClick();
    idle();
    dialog(button);
  }
}
