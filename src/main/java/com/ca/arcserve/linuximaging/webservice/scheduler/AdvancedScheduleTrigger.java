package com.ca.arcserve.linuximaging.webservice.scheduler;

import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.util.ScheduleUtils;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;

import org.apache.log4j.Logger;
import org.quartz.Trigger;
import org.quartz.impl.triggers.CronTriggerImpl;

/**
 * Trigger of one item of an advanced (weekly) backup schedule: on its day of week (a
 * Calendar.DAY_OF_WEEK value, 0 for every day) it fires at the item's start time and, when the
 * item repeats, every interval after it up to the item's end time. A time at which one of the
 * given higher priority triggers fires is skipped. The cron expression only names the daily start;
 * the times are computed in getTimeAfter, which CronTriggerImpl uses for every fire time.
 */
public class AdvancedScheduleTrigger extends CronTriggerImpl {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(AdvancedScheduleTrigger.class);

	public static final long ONE_MINUTE_MILLISECONDS = 60 * 1000L;

	/** A skipped time is searched for this long at most before the trigger is taken as done. */
	private static final long SEARCH_LIMIT_MILLISECONDS = 8 * 24 * ScheduleUtils.ONE_HOUR_MILLISECONDS;

	private int dayOfWeek;

	private int startMinuteOfDay;

	private int endMinuteOfDay;

	private long intervalMillis;

	private Trigger[] triggers;

	public AdvancedScheduleTrigger(String name, String group, Date startTime, BackupSchedule item, int dayOfWeek, Trigger... triggers) {
		super();
		setName(name);
		setGroup(group);
		this.dayOfWeek = dayOfWeek;
		this.triggers = triggers;

		D2DTime start = item.getStartTime();
		startMinuteOfDay = start.getHourOfday() * 60 + start.getMinute();
		endMinuteOfDay = startMinuteOfDay;
		if (item.isEnabled() && item.getInterval() > 0) {
			long unit = item.getIntervalUnit() == ScheduleUtils.BACKUP_INTERVAL_UNIT_HOUR ? ScheduleUtils.ONE_HOUR_MILLISECONDS : ONE_MINUTE_MILLISECONDS;
			intervalMillis = item.getInterval() * unit;
			D2DTime end = item.getEndTime();
			// Without an end time the window is 15 minutes, capped at 23:59, as in ScheduleUtils.newCalendar.
			endMinuteOfDay = end != null ? end.getHourOfday() * 60 + end.getMinute() : Math.min(startMinuteOfDay + 15, 23 * 60 + 59);
		}

		try {
			setCronExpression("0 " + start.getMinute() + " " + start.getHourOfday() + " ? * " + (dayOfWeek > 0 ? String.valueOf(dayOfWeek) : "*"));
		} catch (ParseException e) {
			throw new IllegalArgumentException("Invalid schedule item for trigger " + name, e);
		}
		setStartTime(startTime != null ? startTime : new Date());
	}

	/**
	 * Returns the first time after afterTime that falls in the schedule and is not taken by a
	 * higher priority trigger, or null when there is none within the search limit.
	 */
	@Override
	public Date getTimeAfter(Date afterTime) {
		Date next = getWindowTimeAfter(afterTime);
		while (next != null && isTakenByHigherTrigger(next)) {
			if (next.getTime() - afterTime.getTime() > SEARCH_LIMIT_MILLISECONDS) {
				return null;
			}
			logger.debug("Skip " + next + " for trigger " + getKey() + ", a higher priority trigger fires then");
			next = getWindowTimeAfter(next);
		}
		return next;
	}

	private Date getWindowTimeAfter(Date afterTime) {
		long after = afterTime.getTime();
		Calendar day = Calendar.getInstance();
		day.setTime(afterTime);
		day.set(Calendar.HOUR_OF_DAY, 0);
		day.set(Calendar.MINUTE, 0);
		day.set(Calendar.SECOND, 0);
		day.set(Calendar.MILLISECOND, 0);
		// The day of afterTime, whose window may still be open, and the seven days after it.
		for (int i = 0; i <= 7; i++) {
			if (dayOfWeek == 0 || day.get(Calendar.DAY_OF_WEEK) == dayOfWeek) {
				long first = ScheduleUtils.adjustForDSTEnd(timeOfDay(day, startMinuteOfDay)).getTimeInMillis();
				if (first > after) {
					return new Date(first);
				}
				if (intervalMillis > 0) {
					long last = timeOfDay(day, endMinuteOfDay).getTimeInMillis();
					long next = first + ((after - first) / intervalMillis + 1) * intervalMillis;
					if (next <= last) {
						return new Date(next);
					}
				}
			}
			day.add(Calendar.DATE, 1);
		}
		return null;
	}

	private Calendar timeOfDay(Calendar day, int minuteOfDay) {
		Calendar cal = (Calendar) day.clone();
		cal.set(Calendar.HOUR_OF_DAY, minuteOfDay / 60);
		cal.set(Calendar.MINUTE, minuteOfDay % 60);
		return cal;
	}

	private boolean isTakenByHigherTrigger(Date time) {
		if (triggers == null) {
			return false;
		}
		for (Trigger trigger : triggers) {
			if (trigger == null) {
				continue;
			}
			Date fireTime = trigger.getFireTimeAfter(new Date(time.getTime() - 1));
			if (fireTime != null && fireTime.getTime() == time.getTime()) {
				return true;
			}
		}
		return false;
	}
}
