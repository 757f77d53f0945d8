/*
 * Tests the settings screen under Robolectric: it seeds the default shared preferences with a day,
 * a zero-based month and a year, launches the activity, and drives its preferences through their
 * change and click listeners. open() stores the date and then clears the broadcasts recorded
 * during launch, so newData() counts only the NEW_DATA broadcasts that the test's own change
 * causes. dayAfter() combines these steps to check that a day, month or year change leaves the
 * stored day, and its summary, within the length of the chosen month. The last test repeats a
 * clamp and a store click with the two-pane layout forced by the xlarge qualifier.
 */
package es.meltelin.timecounter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowApplication;

@RunWith(RobolectricTestRunner.class)
public class TimeCounterSettingsActivityTest {

	private SharedPreferences sp;
	/**
	 * The shadow records every broadcast sent and activity started, which newData() and the
	 * store-button checks read back.
	 */
	private ShadowApplication app;

	@Before
	public void setUp() {
		sp = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		app = shadowOf(RuntimeEnvironment.getApplication());
	}

	/** A null year is left unset: its summary, that the listener reads, is then "", not a number. */
	private void store(String date, String month, String year) {
		// commit() writes synchronously, so the values are in place before the activity reads them
		// at launch.
		sp.edit().putString("date_list", date).putString("month_list", month).putString("year_text", year).commit();
	}

	private TimeCounterSettingsActivity open(String date, String month, String year) {
		store(date, month, year);
		TimeCounterSettingsActivity activity = Robolectric.setupActivity(TimeCounterSettingsActivity.class);
		// Launch may send its own broadcasts; clearing them here makes newData() count only what
		// the test's change sends.
		app.clearBroadcastIntents();
		return activity;
	}

	/** Chooses a value as the preference's dialog does: the listener first, then the value if it agrees. */
	private void choose(Preference preference, String value) {
		// When the listener returns false the value is never stored, just as a rejected change
		// leaves the real preference untouched.
		if (preference.getOnPreferenceChangeListener().onPreferenceChange(preference, value)) {
			if (preference instanceof ListPreference) {
				((ListPreference) preference).setValue(value);
			} else {
				((EditTextPreference) preference).setText(value);
			}
		}
	}

	private int newData() {
		int count = 0;
		for (Intent intent : app.getBroadcastIntents()) {
			// Other broadcast actions are ignored, so only widget refresh requests count.
			if (TimeCounterWidget.NEW_DATA.equals(intent.getAction())) {
				count++;
			}
		}
		return count;
	}

	@Test
	public void opensWithStoredDateAsSummaries() {
		TimeCounterSettingsActivity activity = open("15", "1", "2024");
		assertEquals("15", activity.findPreference("date_list").getSummary().toString());
		// Stored month "1" shows as February, so month_list holds zero-based months, as Calendar
		// does.
		assertEquals("February", activity.findPreference("month_list").getSummary().toString());
		assertEquals("2024", activity.findPreference("year_text").getSummary().toString());

		// Only one of day and month chosen so far
		activity = open(null, "3", "2024");
		assertEquals("April", activity.findPreference("month_list").getSummary().toString());
		activity = open("5", null, "2024");
		assertEquals("5", activity.findPreference("date_list").getSummary().toString());
	}

	/** Opens the settings on the stored date, makes one change, and gives the stored day. */
	private String dayAfter(String date, String month, String year, String key, String value) {
		TimeCounterSettingsActivity activity = open(date, month, year);
		choose(activity.findPreference(key), value);
		// A change that also clamps the day must still produce exactly one NEW_DATA broadcast.
		assertEquals(1, newData());
		// The day's summary must follow the stored value, so a clamp has to update both.
		assertEquals(sp.getString("date_list", null), activity.findPreference("date_list").getSummary().toString());
		return sp.getString("date_list", null);
	}

	@Test
	public void monthOrYearChangeClampsDay() {
		// 31 January moved to February in leap year 2024 gives 29.
		assertEquals("29", dayAfter("31", "0", "2024", "month_list", "1"));
		// 2000 is divisible by 400, so it is a leap year and 31 February becomes 29; 1900 below is
		// divisible by 100 but not by 400, giving 28.
		assertEquals("29", dayAfter("31", "1", null, "year_text", "2000"));
		assertEquals("28", dayAfter("29", "0", "2023", "month_list", "1"));
		assertEquals("28", dayAfter("31", "1", null, "year_text", "1900"));
		// Months 3, 5, 8 and 10 are April, June, September and November, all 30 days long.
		assertEquals("30", dayAfter("31", "0", "2024", "month_list", "3"));
		assertEquals("30", dayAfter("31", "0", "2024", "month_list", "5"));
		assertEquals("30", dayAfter("31", "0", "2024", "month_list", "8"));
		assertEquals("30", dayAfter("31", "0", "2024", "month_list", "10"));
		// March has 31 days, so the day is kept.
		assertEquals("31", dayAfter("31", "0", "2024", "month_list", "2"));
		// With no year stored, moving to February leaves 31 unclamped.
		assertEquals("31", dayAfter("31", "0", null, "month_list", "1"));
	}

	@Test
	public void dayPastMonthEndIsStoredClamped() {
		// Choosing 31 is stored as 29 in February 2024 and as 30 in April, while 28 in February is
		// kept as is.
		assertEquals("29", dayAfter("1", "1", "2024", "date_list", "31"));
		assertEquals("30", dayAfter("1", "3", "2024", "date_list", "31"));
		assertEquals("28", dayAfter("1", "1", "2024", "date_list", "28"));
	}

	@Test
	public void storeButtonsOpenStorePages() {
		TimeCounterSettingsActivity activity = open("1", "0", "2020");
		Preference button = activity.findPreference("moregames_button");
		// The click listener is called directly, and the intent it starts is read back from the
		// activity's shadow.
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		assertEquals("market://search?q=pub:Example Games", started.getDataString());
		button = activity.findPreference("rate_button");
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		assertEquals("market://details?id=es.meltelin.timecounter", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	@Config(qualifiers = "xlarge")
	public void twoPanesClampSendAndOpenStore() {
		// As in a new process, with the notification ticked
		TimeCounterSettingsActivity.instance = null;
		TimeCounterSettingsActivity.pDate = null;
		sp.edit().putBoolean("checkbox_notifications", true).commit();
		TimeCounterSettingsActivity activity = open("31", "0", "2023");
		// The xlarge qualifier makes onIsMultiPane() true, so the preferences live in a fragment
		// rather than on the activity itself.
		assertEquals(true, activity.onIsMultiPane());
		PreferenceFragment fragment = (PreferenceFragment) activity.getFragmentManager().getFragments().get(0);
		choose(fragment.findPreference("month_list"), "1");
		// 2023 is not a leap year, so 31 January moved to February clamps to 28.
		assertEquals("28", sp.getString("date_list", null));
		assertEquals("28", fragment.findPreference("date_list").getSummary().toString());
		assertEquals(1, newData());
		Preference button = fragment.findPreference("rate_button");
		button.getOnPreferenceClickListener().onPreferenceClick(button);
		assertEquals("market://details?id=es.meltelin.timecounter", shadowOf(activity).getNextStartedActivity().getDataString());
	}
}
