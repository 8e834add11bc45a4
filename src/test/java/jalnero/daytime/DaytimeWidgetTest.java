/*
 * Drives DaytimeWidget end to end through Robolectric's shadows. Each test plants last known fixes
 * in the LocationManager and binds widget ids in the AppWidgetManager. It then sends update or
 * delete broadcasts aimed at the provider, drains the main looper and reads the five texts back
 * from the rendered view. Clock, zone and 24-hour format are fixed before every test, and the
 * widget's static count is zeroed. The single repeating alarm is inspected and fired by hand in
 * place of the real minute tick.
 */
package jalnero.daytime;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.util.ReflectionHelpers;

/**
 * Places, ticks and removes widgets the way a launcher and the alarm do: broadcasts that reach
 * DaytimeWidget through the manifest. The widget's own clock is Robolectric's, hence the
 * instrumented package.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "jalnero.daytime")
public class DaytimeWidgetTest {

	/** 2026-12-16 10:00:30 in Berlin. */
	private static final long NOW = 1797411630000L;
	/** What Berlin shows then: 08:11 to 15:52 is day, noon at 12:02. */
	private static final String[] BERLIN = { "2:02 to noon", "07:30", "08:11", "15:52", "16:34" };
	/**
	 * Order of the texts that shown returns and every expected array lists: phase, dawn, sunrise,
	 * sunset, dusk.
	 */
	private static final int[] VIEWS = { R.id.phase, R.id.dawn, R.id.sunrise, R.id.sunset, R.id.dusk };

	private final Context context = RuntimeEnvironment.getApplication();
	private final AppWidgetManager manager = AppWidgetManager.getInstance(context);
	private final ComponentName provider = new ComponentName(context, DaytimeWidget.class);
	private final AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

	@Before
	public void setUp() throws Exception {
		// Zeroing the static counter first keeps a count left by an earlier test from deciding
		// whether placing a widget schedules the tick.
		restart();
		TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		// NOW is 30 seconds past a whole minute, which is why the tick test expects the first
		// trigger at NOW + 30000.
		SystemClock.setCurrentTimeMillis(NOW);
	}

	@Test
	public void placedWidgetShowsTodayForNewestFix() {
		// The gps fix has the newer time, 2000 against 1000, so the Berlin texts show that fixes
		// are picked by time, not by provider.
		fix("gps", 2000, 52.52, 13.40);
		fix("network", 1000, -33.87, 151.21);
		place(1);
		assertArrayEquals(BERLIN, shown(1));
	}

	@Test
	public void placedWidgetShowsDashForEventsThatDoNotHappen() {
		// Tromsø in December: twilight at midday, but the sun never rises
		fix("gps", 1000, 69.65, 18.96);
		place(1);
		assertArrayEquals(new String[] { "1:39 to noon", "09:25", "\u2013", "\u2013", "13:54" }, shown(1));
		// a newer fix far south, where it never gets fully dark
		fix("gps", 2000, -62, 13.40);
		place(1);
		assertArrayEquals(new String[] { "2:02 to noon", "\u2013", "02:12", "21:52", "\u2013" }, shown(1));
	}

	@Test
	public void placedWidgetWithoutFixShowsUnknown() {
		place(1);
		assertArrayEquals(new String[] { "Location unknown", "\u2013", "\u2013", "\u2013", "\u2013" }, shown(1));
	}

	@Test
	public void minuteTickRefreshesEveryWidget() {
		place(1);
		place(2);
		final List<ScheduledAlarm> scheduled = shadowOf(alarms).getScheduledAlarms();
		// Two placed widgets share one alarm rather than scheduling one each.
		assertEquals(1, scheduled.size());
		final ScheduledAlarm tick = scheduled.get(0);
		assertEquals(AlarmManager.RTC, tick.type);
		assertEquals(NOW + 30000, tick.triggerAtTime);
		assertEquals(60000, tick.interval);

		// The fix is planted only after placing, so the Berlin texts can only come from the
		// refresh the tick triggers.
		fix("gps", 1000, 52.52, 13.40);
		shadowOf(alarms).fireAlarm(tick);
		// Firing the alarm only delivers its broadcast; idling the looper lets the provider
		// receive it.
		shadowOf(Looper.getMainLooper()).idle();
		assertArrayEquals(BERLIN, shown(1));
		assertArrayEquals(BERLIN, shown(2));
	}

	@Test
	public void lastRemovedWidgetCancelsTheTick() throws Exception {
		place(1, 2);
		// the system updates placed widgets again, and the process dies before they are removed
		place(1, 2);
		// After the restart the count is zero, so the asserts require the tick to stay while the
		// host still holds an id and to be cancelled only when none remain.
		restart();
		remove(1);
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		remove(2);
		assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());
	}

	/** Forgets the widgets counted, as a new process does. */
	private static void restart() throws Exception {
		// widgetCount is a static int, so null serves as the target object.
		final Field count = DaytimeWidget.class.getDeclaredField("widgetCount");
		count.setAccessible(true);
		count.setInt(null, 0);
	}

	private void fix(String name, long time, double latitude, double longitude) {
		final Location location = new Location(name);
		location.setTime(time);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		// Each provider name keeps its own last known fix, so gps and network fixes exist side by
		// side.
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).setLastKnownLocation(name, location);
	}

	private void place(int... ids) {
		for (final int id : ids)
			shadowOf(manager).bindAppWidgetId(id, provider);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids));
	}

	private void remove(int id) {
		// the host drops the widget before it tells the provider
		ReflectionHelpers.<Map<Integer, ?>> getField(shadowOf(manager), "widgetInfos").remove(id);
		send(new Intent(AppWidgetManager.ACTION_APPWIDGET_DELETED).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
	}

	private void send(Intent intent) {
		// Setting the component makes the broadcast explicit, so it reaches DaytimeWidget through
		// its manifest receiver.
		context.sendBroadcast(intent.setComponent(provider));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String[] shown(int id) {
		final View widget = shadowOf(manager).getViewFor(id);
		final String[] texts = new String[VIEWS.length];
		for (int i = 0; i < VIEWS.length; i++)
			texts[i] = ((TextView) widget.findViewById(VIEWS[i])).getText().toString();
		return texts;
	}
}
