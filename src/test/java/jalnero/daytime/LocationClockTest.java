/*
 * Checks LocationClock's results directly, without the widget. Each call builds a fresh clock for
 * a zone and forces 24-hour format. It then ticks the clock once at a local time turned into epoch
 * milliseconds and reads the mode, status text, day part, location text or day length. The char
 * given to tick sets the twilight depth, 'C' or 'N' here, which decides whether polar twilight
 * counts as day, twilight or dark.
 */
package jalnero.daytime;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.provider.Settings;

import java.time.LocalDateTime;
import java.time.ZoneId;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LocationClockTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private LocationClock tick(String zone, String time, char twilight, float latitude, float longitude) {
		// Written on every call, so each clock formats times such as 08:11 whatever order the
		// tests run in.
		Settings.System.putString(context.getContentResolver(), Settings.System.TIME_12_24, "24");
		final LocationClock clock = new LocationClock(context, zone);
		// The local time is resolved in the same zone the clock gets, so "10:00" in Berlin arrives
		// as the matching UTC milliseconds.
		clock.tick(twilight, LocalDateTime.parse(time).atZone(ZoneId.of(zone)).toInstant().toEpochMilli(), latitude, longitude);
		return clock;
	}

	private String status(LocationClock clock) {
		return clock.getStatus(context.getResources());
	}

	private void assertPhase(int mode, String phase, LocationClock clock) {
		assertEquals(mode, clock.getMode());
		assertEquals(phase, status(clock));
	}

	private LocationClock berlin(String time) {
		return tick("Europe/Berlin", "2026-12-16T" + time, 'C', 52.52f, 13.40f);
	}

	@Test
	public void phaseInEachMode() {
		// Tromsø at midsummer: the sun never sets, so only noon counts
		assertPhase(0, "0:45 to noon", tick("Europe/Oslo", "2026-06-21T12:00", 'C', 69.65f, 18.96f));
		// Oslo at midsummer: nautical twilight lasts all night, civil twilight ends
		assertPhase(1, "0:17 past sunset", tick("Europe/Oslo", "2026-06-21T23:00", 'N', 59.91f, 10.75f));
		// With civil depth the same Oslo night gives mode 2, the ordinary mode that Berlin also
		// gets, because civil twilight does end there.
		assertEquals(2, tick("Europe/Oslo", "2026-06-21T23:00", 'C', 59.91f, 10.75f).getMode());
		assertPhase(2, "2:02 to noon", berlin("10:00"));
		// Longyearbyen at midwinter: darker than civil twilight all day, nautical twilight at noon
		assertPhase(4, "Dark all day", tick("Arctic/Longyearbyen", "2026-12-21T12:00", 'C', 78.22f, 15.65f));
		// With nautical depth the noon twilight counts, so Longyearbyen moves from mode 4 to mode
		// 3.
		assertEquals(3, tick("Arctic/Longyearbyen", "2026-12-21T12:00", 'N', 78.22f, 15.65f).getMode());
	}

	@Test
	public void twilightOnlyCountsFromDawnNoonAndDusk() {
		// Tromsø in polar night: dawn 09:24, noon 11:39, dusk 13:54
		final String[][] expected = { { "00:30", "8:54 to dawn" }, { "11:00", "0:39 to noon" }, { "16:00", "2:06 past dusk" } };
		// Each time counts toward or from the nearest event: 09:24 minus 00:30 is 8:54, and 16:00
		// minus dusk 13:54 is 2:06.
		for (final String[] at : expected)
			assertPhase(3, at[1], tick("Europe/Oslo", "2026-12-15T" + at[0], 'C', 69.65f, 18.96f));
	}

	@Test
	public void phaseCountsFromStartInFirstQuarterAndToEndLater() {
		assertEquals("Sunrise", status(berlin("08:11")));
		// sunrise 08:11 to noon 12:02: the first quarter ends at 09:08
		assertEquals("0:49 past sunrise", status(berlin("09:00")));
		// 10:10 lies past the first quarter, so it counts down: 12:02 minus 10:10 is 1:52.
		assertEquals("1:52 to noon", status(berlin("10:10")));
		// dusk 16:34 to dawn 07:30 wraps past midnight
		assertEquals("5:26 past dusk", status(berlin("22:00")));
		// Both night times are measured across the wrap: 22:00 is 5:26 after dusk at 16:34, and
		// 03:00 is 4:30 before dawn at 07:30.
		assertEquals("4:30 to dawn", status(berlin("03:00")));
	}

	@Test
	public void dayTimeParts() {
		// night 0, twilight 2, day 1, noon band 3 (a sixth of daylight either side of noon)
		final String[] times = { "03:00", "07:45", "09:00", "10:50", "13:15", "15:00", "16:00", "17:00" };
		// Berlin's daylight runs from 08:11 to 15:52, which is 7:41, and a sixth of it is about
		// 1:17, so the noon band runs from 10:45 to 13:19. That puts 10:50 and 13:15 in the band
		// and 09:00 and 15:00 outside it.
		final int[] parts = { 0, 2, 1, 3, 3, 1, 2, 0 };
		for (int i = 0; i < times.length; i++)
			assertEquals(times[i], parts[i], berlin(times[i]).getDayTime());
	}

	@Test
	public void locationInDegreesMinutesSeconds() {
		// The latitude 12.345 gives 12° and 0.345 × 60 = 20.7 minutes, so 20' and 42"; the
		// longitude -0.5 gives W 0°30'0".
		assertEquals("N 12°20'42\" W 0°30'0\"", tick("UTC", "2026-12-21T12:00", 'C', 12.345f, -0.5f).getLocation());
		// Zero latitude and longitude show as S and W.
		assertEquals("S 0°0'0\" W 0°0'0\"", tick("UTC", "2026-12-21T12:00", 'C', 0f, 0f).getLocation());
	}

	@Test
	public void dayLongFollowsDaylightSaving() {
		// Day length in minutes: 1440 on an ordinary day, 1380 on the spring clock change and 1500
		// on the autumn one.
		assertEquals(1440, berlin("12:00").getDayLong());
		assertEquals(1380, tick("Europe/Berlin", "2026-03-29T12:00", 'C', 52.52f, 13.40f).getDayLong());
		assertEquals(1500, tick("Europe/Berlin", "2026-10-25T12:00", 'C', 52.52f, 13.40f).getDayLong());
	}
}
