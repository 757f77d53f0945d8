package es.meltelin.timecounter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;

import java.util.List;

/**
 * Settings screen for the counter's start date. Every date change is broadcast to
 * TimeCounterWidget as NEW_DATA so the widget redraws.
 */
public class TimeCounterSettingsActivity extends PreferenceActivity {

	/**
	 * Holds the last created activity. The store click handlers use it to start activities.
	 */
	private static Activity context;
	/**
	 * The shared change listener uses this to send NEW_DATA, so it must be set before any
	 * preference is bound.
	 */
	static Activity instance;
	/**
	 * Set in setupSimplePreferencesScreen, or by GeneralPreferenceFragment on two panes. The
	 * change listener reads these to see the two date fields that did not change.
	 */
	static Preference pYear;
	static ListPreference pDate;
	static ListPreference pMonth;
	/**
	 * Determines whether to always show the simplified settings UI, where
	 * settings are presented in a single list. When false, settings are shown
	 * as a master/detail two-pane view on tablets. When true, a single pane is
	 * shown on tablets.
	 */
	private static final boolean ALWAYS_SIMPLE_PREFS = false;
	@Override
	public View onCreateView( String name, Context context, AttributeSet attrs ){
		return super.onCreateView(name, context, attrs);
	}

	@Override
	protected void onPostCreate(Bundle savedInstanceState)
	{
		super.onPostCreate(savedInstanceState);

		// Must come before setupSimplePreferencesScreen. Binding fires the listener at once, and
		// the listener broadcasts through instance.
		context = this;
		instance = this;
		setupSimplePreferencesScreen();
	}

	/**
	 * Opens the store pages from the two buttons of the given screen, the activity's or
	 * GeneralPreferenceFragment's.
	 */
	private static void bindStoreButtons(PreferenceScreen screen) {
		Preference b = screen.findPreference("moregames_button");
		b.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				try{
					// Open the store search for the publisher's other apps
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://search?q=pub:Example Games"));

					// Any failure, such as no app handling the market scheme, is printed and
					// dropped. The click still counts as handled.
					context.startActivity(intent);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				return true;
			}
		});
		b = screen.findPreference("rate_button");
		b.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener(){
			@Override
			public boolean onPreferenceClick(Preference arg0) {
				try{
					// Open this app's store page
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse("market://details?id=es.meltelin.timecounter"));

					context.startActivity(intent);
					}
					catch ( Exception e )
					{
						e.printStackTrace();
					}
				return true;
			}
		});
	}

	
	/**
	 * Shows the simplified settings UI if the device configuration dictates
	 * that a simplified, single-pane UI should be shown.
	 */
	@SuppressWarnings("deprecation")
	private void setupSimplePreferencesScreen() {
		
		// On two-pane tablets the preferences come from headers and GeneralPreferenceFragment
		// instead.
		if (!isSimplePreferences(this)) {
			return;
		}
		// In the simplified UI, fragments are not used at all and we instead
		// use the older PreferenceActivity APIs.

		// Add the "General" preferences.
		addPreferencesFromResource(R.xml.pref_general);
		// Bind the summaries of the date preferences to their values.
		pDate = (ListPreference) findPreference("date_list");
		// All three are looked up before any bind call, because the first triggered listener call
		// already reads all three.
		pMonth = (ListPreference) findPreference("month_list");
		pYear = findPreference("year_text");
		bindPreferenceSummaryToValue(pDate);
		bindPreferenceSummaryToValue(pMonth);
		bindPreferenceSummaryToValue(pYear);
		bindStoreButtons(getPreferenceScreen());
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean onIsMultiPane() {
		// Two panes are used only on extra-large screens that are not forced into the simple list.
		return isXLargeTablet(this) && !isSimplePreferences(this);
	}

	/**
	 * Helper method to determine if the device has an extra-large screen. For
	 * example, 10" tablets are extra-large.
	 */
	private static boolean isXLargeTablet(Context context) {
		// Masks out the size bits of screenLayout. XLARGE is the largest size constant, so >=
		// matches extra-large only.
		return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
	}

	/**
	 * Determines whether the simplified settings UI should be shown. This is
	 * true on devices older than Honeycomb or without an extra-large screen.
	 */
	private static boolean isSimplePreferences(Context context) {
		return ALWAYS_SIMPLE_PREFS
				|| Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
				|| !isXLargeTablet(context);
	}

	/**
	 * Only the fragment that pref_headers names may be shown.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return GeneralPreferenceFragment.class.getName().equals(fragmentName);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void onBuildHeaders(List<Header> target) {
		if (!isSimplePreferences(this)) {
			loadHeadersFromResource(R.xml.pref_headers, target);
		}
	}

	
	/**
	 * Shared by all bound preferences. For the date keys it clamps the day to the chosen month's
	 * length before setting the summary. It always broadcasts NEW_DATA, and returns false only for
	 * a clamped day change, so that ListPreference does not store the chosen day over the clamped one.
	 */
	private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object value) {
			boolean store = true;
			if( "date_list".equals(preference.getKey()) || "month_list".equals(preference.getKey()) || "year_text".equals(preference.getKey()) ){
				CharSequence date = pDate.getValue(), month = pMonth.getValue();
				// The year is read from its summary, which this listener keeps equal to the year's
				// text value.
				CharSequence year = pYear.getSummary();
				if( "date_list".equals(preference.getKey()) ){
					date = (CharSequence) value;
				}
				if( "month_list".equals(preference.getKey()) ){
					month = (CharSequence) value;
				}
				if( "year_text".equals(preference.getKey()) ){
					year = (CharSequence) value;
				}
				// An unset day or month is "" while it is being bound, and null otherwise.
				if( !TextUtils.isEmpty(date) && !TextUtils.isEmpty(month) ){
					// Values are integer strings. Months are zero-based like Calendar.MONTH, so 1
					// is February.
					int dia = Integer.parseInt(date.toString());
					int mes = Integer.parseInt(month.toString());
					if( mes == 1 ){
						// Feb.
						if( year != null ){
							// A year that is not a number skips the February clamp entirely.
							try{
								int yearValue = Integer.parseInt(year.toString());
								// Gregorian leap rule: 2024 and 2000 keep day 29, while 1900 and
								// 2023 clamp to 28.
								if( yearValue % 4 == 0 ){
									if( yearValue % 100 != 0 ){
										if( dia > 29 ){
											// The display entry is looked up by index, so "29",
											// "28" and "30" must exist among the list's values.
											pDate.setSummary(pDate.getEntries()[pDate.findIndexOfValue("29")]);
											pDate.setValue("29");
											pDate.setValueIndex(pDate.findIndexOfValue("29"));
											date = "29";
										}
									}
									else if( yearValue % 400 == 0 ){
										if( dia > 29 ){
											pDate.setSummary(pDate.getEntries()[pDate.findIndexOfValue("29")]);
											pDate.setValue("29");
											pDate.setValueIndex(pDate.findIndexOfValue("29"));
											date = "29";
										}
									}
									else{
										if( dia > 28 ){
											pDate.setSummary(pDate.getEntries()[pDate.findIndexOfValue("28")]);
											pDate.setValue("28");
											pDate.setValueIndex(pDate.findIndexOfValue("28"));
											date = "28";
										}
									}
								}
								else{
									if( dia > 28 ){
										pDate.setSummary(pDate.getEntries()[pDate.findIndexOfValue("28")]);
										pDate.setValue("28");
										pDate.setValueIndex(pDate.findIndexOfValue("28"));
										date = "28";
									}
								}
							}
							catch ( NumberFormatException e ){

							}
						}
					}
					else{
						// Other months get no clamp.
						if( mes == 3 || mes == 5 || mes == 8 || mes == 10 ){
							// April, June, September, Nov.
							if( dia > 30 ){
								pDate.setSummary(pDate.getEntries()[pDate.findIndexOfValue("30")]);
								pDate.setValue("30");
								pDate.setValueIndex(pDate.findIndexOfValue("30"));
								date = "30";
							}
						}
					}
				}
				// The clamp was already written to pDate. A date change also has its incoming value
				// replaced by the clamped day, and is not stored again when it was clamped.
				if( "date_list".equals(preference.getKey()) ){
					store = value.equals(date);
					value = date;
				}
			}
			String stringValue = value.toString();

			if (preference instanceof ListPreference) {
				// For list preferences, look up the correct display value in
				// the preference's 'entries' list.
				ListPreference listPreference = (ListPreference) preference;
				// Gives -1 when the value is not in the list, for example the "" default used at
				// bind time. The summary is then cleared.
				int index = listPreference.findIndexOfValue(stringValue);

				// Set the summary to reflect the new value.
				preference.setSummary(index >= 0 ? listPreference.getEntries()[index]: null);

			} else {
				// For all other preferences, set the summary to the value's
				// simple string representation.
				preference.setSummary(stringValue);
			}
			Intent intent = new Intent(TimeCounterWidget.NEW_DATA);
			// Tells the widget to recompute after every change, including the immediate call made
			// while binding.
			instance.sendBroadcast(intent);
			return store;
		}
	};

	/**
	 * Binds a preference's summary to its value. More specifically, when the
	 * preference's value is changed, its summary (line of text below the
	 * preference title) is updated to reflect the value. The summary is also
	 * immediately updated upon calling this method. The exact display format is
	 * dependent on the type of preference.
	 * 
	 * @see #sBindPreferenceSummaryToValueListener
	 */
	private static void bindPreferenceSummaryToValue(Preference preference) {
		// Set the listener to watch for value changes.
		preference
				.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

		// Trigger the listener immediately with the preference's
		// current value.
		sBindPreferenceSummaryToValueListener.onPreferenceChange(
				preference,
				PreferenceManager.getDefaultSharedPreferences(
						preference.getContext()).getString(
						preference.getKey(), ""));
	}

	/**
	 * This fragment shows general preferences only. It is used when the
	 * activity is showing a two-pane settings UI.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class GeneralPreferenceFragment extends PreferenceFragment {
		/**
		 * Two-pane version of the same screen. Its onCreate runs before the activity's onPostCreate,
		 * so it sets what the change listener reads itself.
		 */
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.pref_general);

			instance = getActivity();
			pDate = (ListPreference) findPreference("date_list");
			pMonth = (ListPreference) findPreference("month_list");
			pYear = findPreference("year_text");
			// Bind the summaries of the date preferences to their values.
			// When their values change, their summaries are updated to
			// reflect the new value.
			bindPreferenceSummaryToValue(pDate);
			bindPreferenceSummaryToValue(pMonth);
			bindPreferenceSummaryToValue(pYear);
			bindStoreButtons(getPreferenceScreen());
		}
	}
}
