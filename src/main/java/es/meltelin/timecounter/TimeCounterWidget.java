/*
 * Home-screen widget that shows the time since a day chosen in the settings three ways: months and
 * days, weeks and days, and total days. Every broadcast it receives, including the settings'
 * NEW_DATA and the system's widget events, goes through onReceive into update. update reads the
 * date preferences again, builds the texts, makes a tap open the settings, and pushes the views to
 * every instance of this provider. When notifications are enabled and today has the chosen day and
 * month, it posts one notification, and a static flag stops it from repeating.
 */
package es.meltelin.timecounter;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.widget.RemoteViews;

import java.util.Calendar;
import java.util.Date;

public class TimeCounterWidget extends AppWidgetProvider {

	protected static final int WIDGET_ID = 55055;
	/**
	 * Set once a notification is posted; nothing in this class clears it, so it stays true for the
	 * life of the process.
	 */
	static boolean notificationDisplayed = false;
	/**
	 * The settings broadcast this action after every preference change, and onReceive refreshes on
	 * any action it gets.
	 */
	public final static String NEW_DATA = "es.meltelin.timecounter.MyService.NEW_DATA";

	@Override
	public void onReceive(Context context, Intent intent){
		// The base class dispatches update broadcasts to onUpdate, which also calls update, so
		// such a broadcast refreshes twice.
		super.onReceive(context, intent);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		update(context, appWidgetManager);
	}
	
	private void update(Context context, AppWidgetManager appWidgetManager){
		RemoteViews updateViews = new RemoteViews(context.getPackageName(), R.layout.widget_layout);

		// Update the Remote View.
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar ahora = Calendar.getInstance();
		// Month is stored as Calendar's 0-based index, so "1" is February; an unset field defaults
		// to today's day, month or year.
		String dia = sp.getString("date_list", ""+ahora.get(Calendar.DAY_OF_MONTH)), mes = sp.getString("month_list", ""+ahora.get(Calendar.MONTH));
		String year = sp.getString("year_text", ""+ahora.get(Calendar.YEAR));
		Calendar comienzo = Calendar.getInstance();
		try{
			comienzo.set(Calendar.YEAR, Integer.parseInt(year));
		}
		catch ( NumberFormatException e ){
			// A year that is not a number, such as an emptied year field, stays this year.
		}
		comienzo.set(Calendar.MONTH, Integer.parseInt(mes));
		comienzo.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dia));
		comienzo.set(Calendar.HOUR, 0);
		comienzo.set(Calendar.MINUTE, 0);
		// A start date in the future skips this block, so the widget keeps whatever texts its
		// layout already holds.
		if( !comienzo.after(ahora) ){
			int days = getDays(context);
			int semanas = days / 7;
			// Splits total days into weeks and leftover days, for example 23 days gives 3 weeks
			// and 2 days.
			int dia_semana = days % 7;
			int meses = getMonths(comienzo);
			String textMeses = meses + " ";
			// Labels take the singular form only for exactly 1, so 0 reads as plural.
			if( meses != 1 ){
				textMeses += context.getResources().getString(R.string.lblMonths);
			}
			else{
				textMeses += context.getResources().getString(R.string.lblMonth);
			}
			int diasMes = getDaysMonth(comienzo);
			// The "and N days" part is added only when the leftover is positive, so a whole number
			// of months shows no day count.
			if( diasMes > 0 ){
				if( diasMes > 1 )
					textMeses += " " +context.getResources().getString(R.string.and)+" "+diasMes+" "+context.getResources().getString(R.string.lblDays);
				else
					textMeses += " " +context.getResources().getString(R.string.and)+" "+diasMes+" "+context.getResources().getString(R.string.lblDay);
			}
			updateViews.setCharSequence(R.id.txtMeses, "setText", textMeses);
			String textSemanas = semanas + " ";
			if( semanas != 1 ){
				textSemanas += context.getResources().getString(R.string.lblWeeks);
			}
			else{
				textSemanas += context.getResources().getString(R.string.lblWeek);
			}

			if( dia_semana > 0 ){
				if( dia_semana > 1 )
					textSemanas += " "+context.getResources().getString(R.string.and)+" "+dia_semana+" "+context.getResources().getString(R.string.lblDays);
				else
					textSemanas += " "+context.getResources().getString(R.string.and)+" "+dia_semana+" "+context.getResources().getString(R.string.lblDay);
			}

			updateViews.setCharSequence(R.id.txtSemanas, "setText", textSemanas);
			String textDias = days + " "+context.getResources().getString(R.string.lblDays);
			updateViews.setCharSequence(R.id.txtDias, "setText", textDias);
		}
		
		ComponentName widget = new ComponentName(context, TimeCounterWidget.class);
		Intent configIntent = new Intent(context, TimeCounterSettingsActivity.class);
		// The same settings intent serves the widget tap and the notification.
		PendingIntent configPendingIntent = PendingIntent.getActivity(context, 0, configIntent, 0);
		updateViews.setOnClickPendingIntent(R.id.widgetLayout, configPendingIntent);
		appWidgetManager.updateAppWidget(widget, updateViews);
		
		if( sp.getBoolean("checkbox_notifications", false) )
		{
			ahora = Calendar.getInstance();
			dia = sp.getString("date_list", "0");
			mes = sp.getString("month_list", "0");
			// Only day and month are compared, not year, so this matches on every anniversary of
			// the chosen date.
			if( ahora.get(Calendar.DAY_OF_MONTH) == Integer.parseInt(dia) && ahora.get(Calendar.MONTH) == Integer.parseInt(mes) && !notificationDisplayed )
			{
				try{
					notificationDisplayed = true;
					NotificationManager mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
					Notification notification = new Notification( R.drawable.heart, context.getResources().getString(R.string.notification), System.currentTimeMillis());
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, new Intent(context, TimeCounterSettingsActivity.class), 0);
					notification.setLatestEventInfo(context, context.getResources().getString(R.string.congrats), context.getResources().getString(R.string.notification), contentIntent );
					mNotificationManager.notify("Title", 0, notification);
				}
				catch( Resources.NotFoundException e ){
					e.printStackTrace();
				}
			}
		}
	}
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		super.onUpdate(context, appWidgetManager, appWidgetIds);
		update(context, appWidgetManager);
	}

	@Override
	public void onEnabled(Context context) {
		super.onEnabled(context);
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		update(context, appWidgetManager);
	}

	/**
	 * Rebuilds the same start date as update from the same preferences and returns the whole days
	 * from it to now.
	 */
	private int getDays( Context context ){
		SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(context);
		Calendar ahora = Calendar.getInstance();
		String dia = sp.getString("date_list", ""+ahora.get(Calendar.DAY_OF_MONTH)), mes = sp.getString("month_list", ""+ahora.get(Calendar.MONTH));
		String year = sp.getString("year_text", ""+ahora.get(Calendar.YEAR));
		Calendar comienzo = Calendar.getInstance();
		try{
			comienzo.set(Calendar.YEAR, Integer.parseInt(year));
		}
		catch ( NumberFormatException e ){
			// A year that is not a number, such as an emptied year field, stays this year.
		}
		comienzo.set(Calendar.MONTH, Integer.parseInt(mes));
		comienzo.set(Calendar.DAY_OF_MONTH, Integer.parseInt(dia));
		comienzo.set(Calendar.HOUR, 0);
		comienzo.set(Calendar.MINUTE, 0);
		return daysBetween(comienzo.getTime(), ahora.getTime());
	}

	public static int daysBetween(Date d1, Date d2){
		// Integer division truncates, so 36 hours count as 1 day and a negative gap rounds toward
		// zero.
		return (int)((d2.getTime() - d1.getTime()) / DateUtils.DAY_IN_MILLIS);
	}

	/**
	 * Counts one-month steps from the start while still before now, starting at -1, which gives
	 * the whole months elapsed; from Jan 10 to Mar 5 the steps reach Jan 10, Feb 10 and then stop
	 * at Mar 10, so it returns 1.
	 */
	public static int getMonths( Calendar comienzo ){
		int ret = -1;
		Calendar ahora = Calendar.getInstance();
		Calendar aux = (Calendar) comienzo.clone();
		while( aux.before(ahora) ){
			ret++;
			aux.add(Calendar.MONTH, 1);
		}
		return ret;
	}

	/**
	 * Steps by months until reaching or passing now, backs off one month to the last anniversary
	 * before now, then counts day steps from there the same way; from Jan 10 to Mar 5 it backs off
	 * to Feb 10 and counts 23 days, matching getMonths' 1 month.
	 */
	public static int getDaysMonth( Calendar comienzo ){
		int ret = -1;
		Calendar ahora = Calendar.getInstance();
		Calendar aux = (Calendar) comienzo.clone();
		while(aux.before(ahora)){
			aux.add(Calendar.MONTH, 1);
		}
		aux.add(Calendar.MONTH, -1);
		while(aux.before(ahora)){
			ret++;
			aux.add(Calendar.DAY_OF_MONTH, 1);
		}
		return ret;
	}
}
