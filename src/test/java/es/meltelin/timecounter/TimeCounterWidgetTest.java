/*
 * Tests the widget provider by broadcasting to it under Robolectric and inspecting what it passes
 * to AppWidgetManager. setUp registers a Mockito spy of the manager as the application's widget
 * service so that updateAppWidget calls can be captured. sent() broadcasts an intent, drains the
 * main looper so the receiver runs, and inflates the last captured RemoteViews into a real view so
 * its text can be checked. draw() stores a start date under the settings' keys before sending
 * NEW_DATA. The static notificationDisplayed flag is reset before each test, because it stays set
 * across broadcasts within one process.
 */
package es.meltelin.timecounter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViews;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockito.ArgumentCaptor;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class TimeCounterWidgetTest {

	private Application app;
	private AppWidgetManager manager;
	private NotificationManager notifications;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		manager = spy(AppWidgetManager.getInstance(app));
		((ShadowContextImpl) Shadow.extract(app.getBaseContext())).setSystemService(Context.APPWIDGET_SERVICE, manager);
		notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		TimeCounterWidget.notificationDisplayed = false;
	}

	/** Stores the start date as the settings do and sends NEW_DATA; returns what the widget drew. */
	private View draw(Calendar start) {
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("date_list", "" + start.get(Calendar.DAY_OF_MONTH))
				.putString("month_list", "" + start.get(Calendar.MONTH))
				.putString("year_text", "" + start.get(Calendar.YEAR)).commit();
		return sent(new Intent(TimeCounterWidget.NEW_DATA));
	}

	private View sent(Intent intent) {
		app.sendBroadcast(intent);
		// Idling the main looper runs the queued receiver before the verify below looks for
		// updates.
		shadowOf(Looper.getMainLooper()).idle();
		ArgumentCaptor<RemoteViews> views = ArgumentCaptor.forClass(RemoteViews.class);
		// The spy keeps earlier calls from the same test, so atLeastOnce with getValue() picks the
		// most recent update.
		verify(manager, atLeastOnce()).updateAppWidget(any(ComponentName.class), views.capture());
		// apply() inflates the RemoteViews against a parent FrameLayout, giving real TextViews to
		// query.
		return views.getValue().apply(app, new FrameLayout(app));
	}

	private static String text(View widget, int id) {
		return ((TextView) widget.findViewById(id)).getText().toString();
	}

	private static Calendar daysAgo(int days) {
		Calendar start = Calendar.getInstance();
		// A negative argument moves the date forward, so daysAgo(-3) is three days in the future.
		start.add(Calendar.DAY_OF_MONTH, -days);
		return start;
	}

	@Test
	public void drawsCountsSinceStoredDate() {
		View widget = draw(daysAgo(1));
		// One day uses the singular form, and zero months are still written out.
		assertEquals("0 months and 1 day", text(widget, R.id.txtMeses));
		assertEquals("0 weeks and 1 day", text(widget, R.id.txtSemanas));

		widget = draw(daysAgo(8));
		assertEquals("0 months and 8 days", text(widget, R.id.txtMeses));
		// Eight days are one week and one day, since 8 = 7 + 1.
		assertEquals("1 week and 1 day", text(widget, R.id.txtSemanas));
		assertEquals("8 days", text(widget, R.id.txtDias));

		// 35 days are one month and 4 to 7 days, whatever the months' lengths
		widget = draw(daysAgo(35));
		assertTrue(text(widget, R.id.txtMeses).matches("1 month and [4-7] days"));
		// 35 divides evenly by 7, so the trailing day part is left out.
		assertEquals("5 weeks", text(widget, R.id.txtSemanas));
		assertEquals("35 days", text(widget, R.id.txtDias));
	}

	@Test
	public void placedWidgetCountsFromTodayWhenNoDateIsStored() {
		// A plain update for widget 1 with no stored date counts from today, giving "0 days".
		View widget = sent(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[] {1}));
		assertEquals("0 days", text(widget, R.id.txtDias));
	}

	@Test
	public void futureStartDateDrawsNoCounts() {
		View widget = draw(daysAgo(-3));
		// With a start date after today, every count is drawn as empty text.
		assertEquals("", text(widget, R.id.txtMeses));
		assertEquals("", text(widget, R.id.txtDias));
	}

	@Test
	public void yearNotANumberCountsInThisYear() {
		Calendar today = Calendar.getInstance();
		PreferenceManager.getDefaultSharedPreferences(app).edit()
				.putString("date_list", "" + today.get(Calendar.DAY_OF_MONTH))
				.putString("month_list", "" + today.get(Calendar.MONTH))
				.putString("year_text", "").commit();
		assertEquals("0 days", text(sent(new Intent(TimeCounterWidget.NEW_DATA)), R.id.txtDias));
	}

	@Test
	public void tapOpensSettings() {
		// Clicking the root layout fires its pending intent, which must start the settings
		// activity.
		draw(daysAgo(8)).findViewById(R.id.widgetLayout).performClick();
		Intent started = shadowOf(app).getNextStartedActivity();
		assertEquals(TimeCounterSettingsActivity.class.getName(), started.getComponent().getClassName());
	}

	private void enableNotifications(boolean on) {
		PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("checkbox_notifications", on).commit();
	}

	@Test
	public void anniversaryPostsOneNotificationPerProcess() {
		enableNotifications(true);
		// A start date of today triggers the congratulation notification when the setting is
		// ticked.
		draw(daysAgo(0));
		assertEquals(1, shadowOf(notifications).size());
		// The notification is looked up by tag "Title" and id 0.
		Notification posted = shadowOf(notifications).getNotification("Title", 0);
		assertEquals(R.drawable.heart, posted.icon);
		assertEquals(app.getString(R.string.notification), posted.tickerText.toString());
		assertEquals(app.getString(R.string.congrats), shadowOf(posted).getContentTitle().toString());
		assertEquals(app.getString(R.string.notification), shadowOf(posted).getContentText().toString());

		notifications.cancelAll();
		// After cancelAll, a second draw on the same day posts nothing, because
		// notificationDisplayed is reset only in setUp.
		draw(daysAgo(0));
		assertEquals(0, shadowOf(notifications).size());
	}

	@Test
	public void noNotificationWhenOffOrAnotherDay() {
		enableNotifications(false);
		draw(daysAgo(0));
		assertEquals(0, shadowOf(notifications).size());
		enableNotifications(true);
		// A start one day ago does not fall on a matching day, so no notification is posted even
		// with the setting on.
		draw(daysAgo(1));
		assertEquals(0, shadowOf(notifications).size());
	}
}
