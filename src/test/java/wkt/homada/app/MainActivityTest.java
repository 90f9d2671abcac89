/*
 * These Robolectric tests drive MainActivity the way a user would and then check its views and its
 * saved file. Every test pins the clock to a fixed day in setUp. It seeds the private files with
 * entries a given number of days away, and only then calls starte(), because the activity reads
 * those files while it is being set up. Helpers find views and the entry buttons, and compare
 * colours, visibility and the date picker's day. The controller and activity fields belong to the
 * most recent starte(), and the tests reassign them after recreate().
 */
package wkt.homada.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	/**
	 * One day in milliseconds, 86,400,000. Because the constant is a long, tage * TAG is computed
	 * in long arithmetic.
	 */
	private static final long TAG = 24 * 60 * 60 * 1000L;
	/**
	 * The base day for every relative timestamp. It has the fixed date from setUp and the current
	 * time of day.
	 */
	private Calendar heute;
	private ActivityController<MainActivity> controller;
	private MainActivity activity;

	@Before
	public void setUp() {
		// A known day in June, at the real time of day that MainActivity's own calendar reads.
		heute = Calendar.getInstance();
		heute.set(2030, Calendar.JUNE, 10);
		// The activity's notion of now then falls on the same instant as heute, so day differences
		// come out as whole numbers.
		SystemClock.setCurrentTimeMillis(heute.getTimeInMillis());
	}

	private long inTagen(int tage) {
		// This is a fixed millisecond offset with no calendar arithmetic. For example, inTagen(-3)
		// is heute minus 259,200,000 ms.
		return heute.getTimeInMillis() + tage * TAG;
	}

	private void schreibe(String datei, String inhalt) throws Exception {
		// MODE_PRIVATE replaces any earlier content, so each call fully defines the file the
		// activity will read.
		FileOutputStream fos = RuntimeEnvironment.getApplication().openFileOutput(datei, Context.MODE_PRIVATE);
		fos.write(inhalt.getBytes());
		fos.close();
	}

	private String lies(String datei) throws Exception {
		BufferedReader bur = new BufferedReader(new InputStreamReader(RuntimeEnvironment.getApplication().openFileInput(datei)));
		StringBuilder sb = new StringBuilder();
		// A newline is appended after every line, so the result always ends in "\n" even if the
		// file does not.
		for (String s = bur.readLine(); s != null; s = bur.readLine())
			sb.append(s).append("\n");
		bur.close();
		return sb.toString();
	}

	private void starte() {
		// setup() runs create, start and resume, so any files the activity should load must
		// already be written.
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
	}

	private <T extends View> T v(int id) {
		return activity.findViewById(id);
	}

	private Button haken(int i) {
		// The entries are buttons that are direct children of LinearLayout1 in display order, so
		// index 0 is the top entry.
		return (Button) ((LinearLayout) v(R.id.LinearLayout1)).getChildAt(i);
	}

	private int anzahl() {
		return ((LinearLayout) v(R.id.LinearLayout1)).getChildCount();
	}

	private void klick(int id) {
		v(id).performClick();
	}

	private void assertSichtbar(int id, boolean sichtbar) {
		assertEquals(sichtbar ? View.VISIBLE : View.GONE, v(id).getVisibility());
	}

	private void assertAusgewaehlt(Button b, boolean ausgewaehlt) {
		// Selection shows as inverted colours: a white background with black text when selected,
		// and the reverse otherwise. The cast requires a ColorDrawable background.
		assertEquals(ausgewaehlt ? Color.WHITE : Color.BLACK, ((ColorDrawable) b.getBackground()).getColor());
		assertEquals(ausgewaehlt ? Color.BLACK : Color.WHITE, b.getCurrentTextColor());
	}

	/**
	 * Only year, month and day are compared, so the time of day in millis does not matter.
	 */
	private void assertDatum(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		DatePicker dp = v(R.id.datePicker1);
		assertEquals(c.get(Calendar.YEAR), dp.getYear());
		assertEquals(c.get(Calendar.MONTH), dp.getMonth());
		assertEquals(c.get(Calendar.DAY_OF_MONTH), dp.getDayOfMonth());
	}

	private void waehleDatum(long millis) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(millis);
		((DatePicker) v(R.id.datePicker1)).updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
	}

	private void zweiHaken() throws Exception {
		// Each line holds the timestamp, a space and the description. Fest comes last in the file
		// and ends up selected.
		schreibe("HMD3.txt", inTagen(12) + " Urlaub\n" + inTagen(3) + " Fest\n");
		starte();
	}

	@Test
	public void startOhneEintraegeZeigtNurTagHaken() {
		starte();
		assertTrue(activity.getWindow().hasFeature(Window.FEATURE_NO_TITLE));
		assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
		assertSichtbar(R.id.buttonPlus, true);
		for (int id : new int[] {R.id.button1, R.id.button2, R.id.buttonMin, R.id.editText1, R.id.datePicker1, R.id.scrollView1, R.id.textView1})
			assertSichtbar(id, false);
	}

	@Test
	public void ladenZeigtKuenftigeEintraegeUndWaehltDenLetzten() throws Exception {
		// The entries for today and three days ago are dropped. The two future entries keep their
		// file order and show days remaining, and the last one is selected.
		schreibe("HMD3.txt", inTagen(12) + " Urlaub\n" + inTagen(0) + " Heute\n" + inTagen(-3) + " Vorbei\n" + inTagen(3) + " Fest\n");
		starte();
		assertEquals(2, anzahl());
		assertEquals("12 Urlaub", haken(0).getText().toString());
		assertEquals("3 Fest", haken(1).getText().toString());
		assertAusgewaehlt(haken(1), true);
		assertDatum(inTagen(3));
		assertSichtbar(R.id.scrollView1, true);
	}

	@Test
	public void altesFormatWirdUmgewandelt() throws Exception {
		// The older file puts the timestamp and the description on separate lines. Loading
		// rewrites them into HMD3.txt as one "millis description" line each.
		schreibe("HMD.txt", inTagen(5) + "\nArzt\n" + inTagen(8) + "\nZahnarzt\n");
		starte();
		assertEquals(inTagen(5) + " Arzt\n" + inTagen(8) + " Zahnarzt\n", lies("HMD3.txt"));
		assertEquals("5 Arzt", haken(0).getText().toString());
		assertEquals("8 Zahnarzt", haken(1).getText().toString());
	}

	@Test
	public void tagHakenSetztNeuenEintragObenAn() {
		starte();
		klick(R.id.buttonPlus);
		klick(R.id.buttonPlus);
		assertEquals(2, anzahl());
		// Each new entry is inserted at the top with 0 days and an empty description, which gives
		// the text "0 ", and it takes over the selection.
		assertEquals("0 ", haken(0).getText().toString());
		assertAusgewaehlt(haken(0), true);
		assertAusgewaehlt(haken(1), false);
		assertSichtbar(R.id.scrollView1, true);
	}

	@Test
	public void datumZeigtDieTageBisDahinUndVergangenesHeute() {
		starte();
		klick(R.id.buttonPlus);
		waehleDatum(inTagen(7));
		assertEquals("7 ", haken(0).getText().toString());
		// A date in the past is shown as 0, and the picker is moved back to today.
		waehleDatum(inTagen(-2));
		assertEquals("0 ", haken(0).getText().toString());
		assertDatum(inTagen(0));
	}

	@Test
	public void beschreibungSetztDenText() {
		starte();
		klick(R.id.buttonPlus);
		((EditText) v(R.id.editText1)).setText("Urlaub");
		assertEquals("0 Urlaub", haken(0).getText().toString());
	}

	@Test
	public void auswahlFaerbtUndZeigtDatumUndBeschreibung() throws Exception {
		zweiHaken();
		// Selecting the first entry loads its date and description into the editors.
		haken(0).performClick();
		assertAusgewaehlt(haken(0), true);
		assertAusgewaehlt(haken(1), false);
		assertDatum(inTagen(12));
		assertEquals("Urlaub", ((EditText) v(R.id.editText1)).getText().toString());
	}

	@Test
	public void loeschenEntferntDenAusgewaehltenBisZurStartansicht() throws Exception {
		zweiHaken();
		// Deleting the selected Fest moves the selection to the remaining entry. Deleting that one
		// leaves the start screen.
		klick(R.id.buttonMin);
		assertEquals(1, anzahl());
		assertEquals("12 Urlaub", haken(0).getText().toString());
		assertAusgewaehlt(haken(0), true);
		klick(R.id.buttonMin);
		assertEquals(0, anzahl());
		assertSichtbar(R.id.buttonPlus, true);
		assertSichtbar(R.id.buttonMin, false);
		assertSichtbar(R.id.scrollView1, false);
	}

	@Test
	public void grosseZahlUndZurueck() throws Exception {
		zweiHaken();
		klick(R.id.button1);
		TextView tv = v(R.id.textView1);
		assertSichtbar(R.id.textView1, true);
		assertSichtbar(R.id.scrollView1, false);
		assertSichtbar(R.id.datePicker1, false);
		assertSichtbar(R.id.editText1, false);
		// The big number shows the selected entry's day count alone, and the list and editors are
		// hidden.
		assertEquals("3", tv.getText().toString());
		float breite = activity.getWindowManager().getDefaultDisplay().getWidth();
		// In portrait the text size is half the display width times scaledDensity, within half a
		// pixel.
		assertEquals(breite / 2 * activity.getResources().getDisplayMetrics().scaledDensity, tv.getTextSize(), 0.5);
		activity.onBackPressed();
		assertSichtbar(R.id.textView1, false);
		assertSichtbar(R.id.scrollView1, true);
		// Opening the options panel with the menu key brings the big number back.
		activity.getWindow().openPanel(Window.FEATURE_OPTIONS_PANEL, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertSichtbar(R.id.textView1, true);
		activity.onBackPressed();
		// The first back press leaves the big number, and the second one finishes the activity.
		activity.onBackPressed();
		assertTrue(activity.isFinishing());
	}

	@Test
	public void drehenPasstDieGrosseZahlAn() throws Exception {
		zweiHaken();
		haken(0).performClick();
		klick(R.id.button1);
		RuntimeEnvironment.setQualifiers("+land");
		// assertSame requires that the configuration change keeps the same activity instance and
		// does not recreate it.
		controller.configurationChange(activity.getResources().getConfiguration());
		assertSame(activity, controller.get());
		float breite = activity.getWindowManager().getDefaultDisplay().getWidth();
		// In landscape the divisor changes from 2 to 3.6.
		assertEquals(breite / 3.6f * activity.getResources().getDisplayMetrics().scaledDensity, ((TextView) v(R.id.textView1)).getTextSize(), 0.5);
	}

	@Test
	public void drehenOhneEintraege() {
		starte();
		RuntimeEnvironment.setQualifiers("+land");
		controller.configurationChange(activity.getResources().getConfiguration());
		assertSame(activity, controller.get());
	}

	@Test
	public void stopSpeichertUndNeuerStartLaedt() throws Exception {
		starte();
		klick(R.id.buttonPlus);
		waehleDatum(inTagen(12));
		((EditText) v(R.id.editText1)).setText("Urlaub");
		controller.pause().stop();
		assertTrue(lies("HMD3.txt").endsWith(" Urlaub\n"));
		// The clock moves two days forward, so the saved entry that was 12 days away now reads 10.
		SystemClock.setCurrentTimeMillis(inTagen(2));
		starte();
		assertEquals("10 Urlaub", haken(0).getText().toString());
	}

	@Test
	public void neuerAufbauOhneEintraege() {
		starte();
		// recreate() builds a new instance, so the activity field has to be fetched again.
		controller.recreate();
		activity = controller.get();
		assertEquals(0, anzahl());
	}

	@Test
	public void neuerAufbauBehaeltDieBeschreibungen() throws Exception {
		zweiHaken();
		haken(0).performClick();
		controller.recreate();
		activity = controller.get();
		// Order and descriptions survive the rebuild even after the selection has changed.
		assertEquals("12 Urlaub", haken(0).getText().toString());
		assertEquals("3 Fest", haken(1).getText().toString());
	}
}
