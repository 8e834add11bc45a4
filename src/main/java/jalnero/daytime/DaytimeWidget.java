/*
 * Keeps home-screen widgets showing today's dawn, sunrise, sunset and dusk, plus a phrase placing
 * the current time among them, for the phone's most recently known position. A repeating alarm
 * broadcasts a custom TICK action back to this same class every minute. onReceive turns each tick
 * into a refresh of every placed widget, and passes all other broadcasts to the framework. The
 * static widgetCount decides when the alarm is started (in onUpdate) and cancelled (in onDeleted).
 */
package jalnero.daytime;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.text.SpannableStringBuilder;
import android.text.style.TypefaceSpan;
import android.widget.RemoteViews;

public class DaytimeWidget extends AppWidgetProvider {

	/**
	 * Widgets placed, as the widget manager listed them at the last onUpdate or onDeleted. The alarm
	 * is set when onUpdate finds it at zero and cancelled when onDeleted brings it back to zero.
	 */
	private static int widgetCount = 0;

	/**
	 * Refreshes the given widgets first, then starts the minute alarm only if no widgets were
	 * counted before this call.
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		super.onUpdate(context, manager, appWidgetIds);
		update(context, manager, appWidgetIds);

		if (widgetCount == 0) {
			// first widget: tick at the start of every minute
			long time = System.currentTimeMillis();
			// Rounds up to the next whole minute: at 125000 ms, 125000 % 60000 is 5000, so time
			// becomes 180000. A time already on a boundary moves a full minute ahead.
			time += 60000 - time % 60000;
			final Intent intent = new Intent(context, getClass());
			intent.setAction("jalnero.daytime.TICK");
			final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// An RTC alarm does not wake a sleeping device, so ticks wait until it is awake.
			alarm.setRepeating(AlarmManager.RTC, time, 60000, PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
		}
		// The count is taken after the alarm check, so only the first update with no widgets
		// counted starts the alarm.
		widgetCount = manager.getAppWidgetIds(new ComponentName(context, getClass())).length;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// Refreshes every placed widget, not only some of them, because the alarm's intent carries
		// no widget ids.
		if ("jalnero.daytime.TICK".equals(intent.getAction())) {
			final AppWidgetManager manager = AppWidgetManager.getInstance(context);
			final int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, getClass()));
			update(context, manager, appWidgetIds);
		} else {
			// The framework's handler dispatches the standard widget broadcasts to onUpdate and
			// onDeleted.
			super.onReceive(context, intent);
		}
	}

	private void update(Context context, AppWidgetManager manager, int[] appWidgetIds) {
		double latitude = 0;
		double longitude = 0;

		// use the most recent last known location of any provider
		long updated = -1;
		final LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		for (final String provider : lm.getAllProviders()) {
			final Location loc = lm.getLastKnownLocation(provider);
			// Because updated starts at -1, any fix with a non-negative time replaces it. If no
			// provider has a fix, updated stays -1 and the zero coordinates are never used.
			if (loc != null && loc.getTime() > updated) {
				updated = loc.getTime();
				latitude = loc.getLatitude();
				longitude = loc.getLongitude();
			}
		}

		CharSequence status, dawn, sunrise, sunset, dusk;
		if (updated != -1) {
			// Uses the default time zone and 'C' (a 96° twilight zenith) for dawn and dusk.
			final LocationClock clock = new LocationClock(context, null);
			clock.tick('C', System.currentTimeMillis(), (float) latitude, (float) longitude);
			status = clock.getStatus(context.getResources());
			// Events that don't happen today (see LocationClock's mode) show an en dash.
			final boolean rises = clock.getMode() == 1 || clock.getMode() == 2;
			final boolean darkens = clock.getMode() == 2 || clock.getMode() == 3;
			dawn = darkens ? clock.format(clock.getDawn()) : "\u2013";
			sunrise = rises ? clock.format(clock.getSunrise()) : "\u2013";
			sunset = rises ? clock.format(clock.getSunset()) : "\u2013";
			dusk = darkens ? clock.format(clock.getDusk()) : "\u2013";
		} else {
			status = context.getResources().getString(R.string.unknown);
			dawn = sunrise = sunset = dusk = "\u2013";
		}

		status = format(status);
		dawn = format(dawn);
		sunrise = format(sunrise);
		sunset = format(sunset);
		dusk = format(dusk);

		// One RemoteViews holds the same text and is pushed to every id.
		final RemoteViews view = new RemoteViews(context.getPackageName(), R.layout.clockwidget);
		for (final int widgetId : appWidgetIds) {
			view.setTextViewText(R.id.phase, status);
			view.setTextViewText(R.id.dawn, dawn);
			view.setTextViewText(R.id.sunrise, sunrise);
			view.setTextViewText(R.id.sunset, sunset);
			view.setTextViewText(R.id.dusk, dusk);
			manager.updateAppWidget(widgetId, view);
		}
	}

	private CharSequence format(CharSequence cs) {
		final SpannableStringBuilder ssb = new SpannableStringBuilder(cs);
		// The span covers the whole text, so each field is drawn entirely in the condensed face.
		ssb.setSpan(new TypefaceSpan("sans-serif-condensed"), 0, cs.length(), 0);
		return ssb;
	}

	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		super.onDeleted(context, appWidgetIds);

		// Recounts after the deletion instead of subtracting, so the count matches what the
		// manager still lists.
		widgetCount = AppWidgetManager.getInstance(context).getAppWidgetIds(new ComponentName(context, getClass())).length;
		if (widgetCount == 0) {
			// last widget gone: stop ticking
			final Intent intent = new Intent(context, getClass());
			intent.setAction("jalnero.daytime.TICK");
			final AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
			// The intent is rebuilt with the same component, action and request code 0, so it
			// matches the PendingIntent the alarm was set with.
			alarm.cancel(PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT));
		}
	}

}
