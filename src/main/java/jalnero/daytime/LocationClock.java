/*
 * Computes, for the local day containing a given instant, the minutes after local midnight of
 * dawn, sunrise, solar noon, sunset and dusk from latitude, longitude and day of year. tick must
 * run first: it fills dayStart, dayLong, mode, the event minutes and current, which every getter,
 * getStatus, getDayTime and format then read. Event minutes can fall below 0 or above dayLong, and
 * readers fold them back by one day. The single Calendar is reused as scratch by tick and format,
 * so it must not be shared across threads.
 */
package jalnero.daytime;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;

import java.text.DateFormat;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.TimeZone;

/*
 * Calculates dawn, sunrise, noon, sunset and dusk for a given day, latitude
 * and longitude.
 */
class LocationClock {

	private final Calendar calendar;
	private final DateFormat timeFormat;
	private final TimeZone timeZone;

	private float latitude;
	private float longitude;
	private long dayStart;

	/**
	 * current and the five event fields count minutes from dayStart, local midnight.
	 */
	private int current;
	private int dawn, sunrise, noon, sunset, dusk;
	private int dayLong;
	/**
	 * 0 sun never sets, 1 sun rises but no full twilight darkness, 2 all events happen, 3 only
	 * twilight, 4 always dark.
	 */
	private int mode;

	public LocationClock(Context context, String timeZone) {
		this.timeZone = timeZone != null ? TimeZone.getTimeZone(timeZone) : TimeZone.getDefault();

		calendar = Calendar.getInstance(this.timeZone);
		timeFormat = android.text.format.DateFormat.getTimeFormat(context);
		timeFormat.setTimeZone(this.timeZone);
	}

	public String getLocation() {
		final StringBuilder buf = new StringBuilder();

		buf.append(format(latitude, 'N', 'S'));
		buf.append(' ');
		buf.append(format(longitude, 'E', 'W'));

		return buf.toString();
	}

	/**
	 * Converts decimal degrees to degrees, minutes and seconds. For example, 12.5 gives 12, then
	 * 0.5 × 60 = 30 minutes and 0 seconds. Zero takes the negative letter.
	 */
	private String format(final double what, final char pos, final char neg) {
		final char dir = what > 0 ? pos : neg;
		double v = Math.abs(what);
		final int degree = (int) v;
		v -= degree;
		final int minute = (int) (v * 60);
		v -= minute / 60.0;
		final int second = (int) (3600.0 * v + 0.5);
		return new StringBuilder().append(dir).append(' ').append(degree).append('°').append(minute).append('\'').append(second).append('"').toString();
	}

	public String getTime() {
		return timeFormat.format(calendar.getTime());
	}

	public String getStatus(final Resources res) {
		String status;

		// Each mode passes only the events that occur that day, as (minute, string id) pairs in
		// time order.
		if (mode == 0)
			status = region(res, noon, R.string.noon);
		else if (mode == 1)
			status = region(res, sunrise, R.string.sunrise, noon, R.string.noon, sunset, R.string.sunset);
		else if (mode == 2)
			status = region(res, dawn, R.string.dawn, sunrise, R.string.sunrise, noon, R.string.noon, sunset, R.string.sunset, dusk, R.string.dusk);
		else if (mode == 3)
			status = region(res, dawn, R.string.dawn, noon, R.string.noon, dusk, R.string.dusk);
		else
			status = res.getString(R.string.alldark);

		return status;
	}

	/**
	 * Pairs are read as time then label. The first loop folds times into the day and returns the
	 * label on an exact match. The second loop treats each time and the next one, wrapping from
	 * the last to the first, as an interval.
	 */
	private String region(final Resources res, final int... ss) {
		for (int i = 0; i < ss.length; i += 2) {
			// Folding writes into the varargs array, so the second loop sees the folded times.
			if (ss[i] < 0)
				ss[i] += dayLong;
			else if (ss[i] > dayLong)
				ss[i] -= dayLong;
			if (current == ss[i]) {
				// Am on boundary?
				return res.getString(ss[i + 1]);
			}
		}
		for (int i = 0, n = ss.length; i < n; i += 2) {
			final int ab = ss[i];
			// The last pair's interval ends at the first pair, which covers the stretch through
			// midnight.
			final int ae = ss[i < (n - 2) ? i + 2 : 0];
			final int sb = ss[i + 1];
			final int se = ss[(i < (n - 2) ? i + 2 : 0) + 1];

			if (ab < ae && current > ab && current < ae) {
				if (current < ab + (ae - ab) / 4) // In the first quarter: relative to the start
					return relative(res, true, sb, ab);
				return relative(res, false, se, ae);
			}
			if (ab >= ae && (current > ab || current < ae)) {
				// Interval wraps past midnight
				if (current > ab) // Before midnight
					return relative(res, true, sb, ab);
				return relative(res, false, se, ae);
			}
		}
		// Reached only if current lies in no interval.
		return "";
	}

	@SuppressLint("DefaultLocale")
	private String relative(final Resources res, final boolean past, final int status, final int time) {
		// The gap is shown as h:mm: 125 minutes gives 2:05. It fills a "past" or "to" pattern
		// together with the lowercased event name.
		final int diff = Math.abs(time - current);
		final int hour = diff / 60;
		final int minute = diff % 60;
		return MessageFormat.format(res.getString(past ? R.string.past : R.string.to), hour + (minute < 10 ? ":0" : ":") + minute,
				res.getString(status).toLowerCase());
	}

	public int getDayTime() {
		final int[] ss;
		// A sixth of daylight, so 720 minutes of daylight puts the noon band at ±120.
		final int sixth = (sunset - sunrise) / 6;
		// Each array holds pairs of (band code, minute the band ends). With only a single code,
		// mode 4 returns it without any search.
		if (mode == 0)
			ss = new int[] { 1, noon - 120, 3, noon + 120 };
		else if (mode == 1)
			ss = new int[] { 2, sunrise, 1, noon - sixth, 3, noon + sixth, 1, sunset };
		else if (mode == 2)
			ss = new int[] { 0, dawn, 2, sunrise, 1, noon - sixth, 3, noon + sixth, 1, sunset, 2, dusk };
		else if (mode == 3)
			ss = new int[] { 0, dawn, 2, dusk };
		else
			ss = new int[] { 0 };

		if (ss.length == 1)
			return ss[0];

		// each entry runs from the previous entry's time up to its own time
		for (int i = 0, n = ss.length; i < n; i += 2) {
			// A band starts where the previous pair ends, wrapping to the last. In mode 1 with
			// sunrise 360, sunset 1080 and noon 720, the sixth is 120, so 700 falls in 600–840 and
			// returns 3.
			final int b = ss[i == 0 ? n - 1 : i - 1];
			final int e = ss[i + 1];
			final int s = ss[i];
			final int t_b = b < 0 ? b + dayLong : b > dayLong ? b - dayLong : b;
			final int t_e = e < 0 ? e + dayLong : e > dayLong ? e - dayLong : e;

			if (t_b < t_e) {
				if (current >= t_b && current <= t_e)
					return s;
			} else if (current >= t_b || current <= t_e)
				return s;
		}
		// Returned when current lies outside every band.
		return 0;
	}

	public int getCurrent() {
		return current;
	}

	public int getDawn() {
		return dawn;
	}

	public int getSunrise() {
		return sunrise;
	}

	public int getNoon() {
		return noon;
	}

	public int getSunset() {
		return sunset;
	}

	public int getDusk() {
		return dusk;
	}

	public int getMode() {
		return mode;
	}

	public int getDayLong() {
		return dayLong;
	}

	/**
	 * Adds the minutes through Calendar from dayStart, so negative values and values past midnight
	 * land on the right clock time. This overwrites the shared calendar.
	 */
	public String format(final int time) {
		calendar.setTimeInMillis(dayStart);
		calendar.add(Calendar.MINUTE, time);
		return timeFormat.format(calendar.getTime());
	}

	public void tick(final char twilight, final long timeRef, final float lat, final float lon) {
		latitude = lat;
		longitude = lon;

		// Moves the calendar to midnight of timeRef's local day. update clears the milliseconds
		// and then adds a day, so the calendar is reset to timeRef afterwards.
		calendar.setTimeInMillis(timeRef);
		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		update(twilight);
		calendar.setTimeInMillis(timeRef);
		current = (int) ((timeRef - dayStart) / 60000);
	}

	private void update(final char twilight) {
		calendar.set(Calendar.MILLISECOND, 0);
		dayStart = calendar.getTimeInMillis();
		// The zone offset is taken at midnight, so a daylight-saving change later that day does
		// not affect the event minutes.
		final int offset = calendar.getTimeZone().getOffset(dayStart) / 60000;
		// Midday of the day of year as a fraction of 365, for example 0.5/365 for 1 January.
		final float fractionalDay = (calendar.get(Calendar.DAY_OF_YEAR) - 1 + 0.5f) / 365;
		update(twilight, fractionalDay, offset);
		calendar.add(Calendar.DATE, 1);
		// Minutes to the next local midnight: 1440 on most days, but 1380 or 1500 when daylight
		// saving changes.
		dayLong = (int) ((calendar.getTimeInMillis() - dayStart) / 60000);
	}

	private void update(final char twilight, final double fractionalDay, final int offset) {
		final double zenith, tzenith;
		// twilight zenith in degrees: civil, nautical, astronomical, otherwise sunrise/sunset
		tzenith = twilight == 'C' ? 96 : twilight == 'N' ? 102 : twilight == 'A' ? 108 : 90.833;
		zenith = 90.833;

		// Multiplying by this factor converts degrees to radians.
		final double ahdrad = Math.PI / 180;
		double g;

		double decl, eqtime;
		// fractional year (radians)
		g = 2 * Math.PI * fractionalDay;
		// decl is the solar declination in radians and eqtime the equation of time in minutes,
		// both series in the fractional year g.
		decl = 0.006918 - 0.399912 * Math.cos(g) + 0.070257 * Math.sin(g) - 0.006758 * Math.cos(2 * g) + 0.000907 * Math.sin(2 * g) - 0.002697 * Math.cos(3 * g) + 0.00148 * Math.sin(3 * g);
		eqtime = 229.18 * (0.000075 + 0.001868 * Math.cos(g) - 0.032077 * Math.sin(g) - 0.014615 * Math.cos(2 * g) - 0.040849 * Math.sin(2 * g));
		final double ltrad = latitude * Math.PI / 180;
		// cosine of the hour angle; outside [-1, 1] the sun never reaches that zenith
		final double ahcos = Math.cos(zenith * ahdrad) / (Math.cos(ltrad) * Math.cos(decl)) - Math.tan(ltrad) * Math.tan(decl);
		final double tahcos = Math.cos(tzenith * ahdrad) / (Math.cos(ltrad) * Math.cos(decl)) - Math.tan(ltrad) * Math.tan(decl);
		// hour angle (degrees)
		final double ahrad = Math.acos(ahcos);
		final double ah = ahrad / ahdrad;
		final double tahrad = Math.acos(tahcos);
		final double tah = tahrad / ahdrad;

		// Checks run in this order, so a sun that never sets is mode 0 whatever tahcos is.
		if (ahcos < -1) // sun never sets
			mode = 0;
		else if (tahcos < -1) // no full darkness
			mode = 1;
		else if (tahcos > 1) // always dark
			mode = 4;
		else if (ahcos > 1) // sun never rises, twilight only
			mode = 3;
		else
			mode = 2;

		// solar noon in minutes UTC
		final double sntmp = 720 - (4 * longitude) - eqtime;
		// Four minutes per degree of hour angle or longitude. Longitude 15 with eqtime 0 puts noon
		// at 660 UTC.
		// The cast truncates toward zero before the offset is added.
		sunset = (int) (sntmp + 4 * ah) + offset;
		sunrise = (int) (sntmp - 4 * ah) + offset;
		// When a cosine is outside [-1, 1], Math.acos gives NaN and the int cast makes the sum 0,
		// so that event becomes just the offset. Callers rely on mode to skip such values.
		dusk = (int) (sntmp + 4 * tah) + offset;
		dawn = (int) (sntmp - 4 * tah) + offset;
		noon = (int) sntmp + offset;
	}
}
