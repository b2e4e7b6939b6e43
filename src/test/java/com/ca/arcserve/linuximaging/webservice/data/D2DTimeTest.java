/*
 * Checks D2DTime through ScheduleUtils' merge keys and through its own comparisons, which look
 * only at the time of day. day wraps one start–end window in a DailyScheduleDetailItem for a given
 * weekday.
 */
package com.ca.arcserve.linuximaging.webservice.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.ca.arcserve.linuximaging.webservice.data.restore.DailyScheduleDetailItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.ScheduleDetailItem;
import com.ca.arcserve.linuximaging.webservice.util.ScheduleUtils;

import java.util.Arrays;
import java.util.Map;

import org.junit.Test;

public class D2DTimeTest {

	private static DailyScheduleDetailItem day(int dayOfWeek, D2DTime start, D2DTime end) {
		ScheduleDetailItem item = new ScheduleDetailItem();
		item.setStartTime(start);
		item.setEndTime(end);
		DailyScheduleDetailItem daily = new DailyScheduleDetailItem();
		daily.setDayOfWeek(dayOfWeek);
		daily.setScheduleDetailItems(Arrays.asList(item));
		return daily;
	}

	@Test
	public void mergedScheduleKeyGivesTheTimesBack() {
		// Two weekdays with the same 08:05–17:30 window are expected to merge into a single key.
		Map<String, ?> merged = ScheduleUtils.mergeScheduleDtailItem(Arrays.asList(
				day(2, new D2DTime(8, 5), new D2DTime(17, 30)), day(4, new D2DTime(8, 5), new D2DTime(17, 30))));
		assertEquals(1, merged.size());
		String key = merged.keySet().iterator().next();
		// The times are parsed back from the key alone.
		D2DTime start = ScheduleUtils.getStartTime(key);
		D2DTime end = ScheduleUtils.getEndTime(key);
		assertEquals(8, start.getHourOfday());
		assertEquals(5, start.getMinute());
		assertEquals(17, end.getHourOfday());
		assertEquals(30, end.getMinute());
		// 17:30 in twelve-hour form is hour 5 with AmPM 1.
		assertEquals(5, end.getHour());
		assertEquals(1, end.getAmPM());
	}

	@Test
	public void comparesTimeOfDayOnly() {
		D2DTime t = new D2DTime(10, 59);
		D2DTime other = new D2DTime(10, 59);
		// Only the year differs, so the times compare as equal, neither before nor after.
		other.setYear(2020);
		assertTrue(t.timeEquals(other));
		assertFalse(t.after(other));
		assertFalse(t.before(other));
		assertTrue(t.before(new D2DTime(11, 0)));
		assertTrue(new D2DTime(11, 0).after(t));
		// A null argument gives false from each comparison instead of throwing.
		assertFalse(t.after(null));
		assertFalse(t.before(null));
		assertFalse(t.timeEquals(null));
	}
}
