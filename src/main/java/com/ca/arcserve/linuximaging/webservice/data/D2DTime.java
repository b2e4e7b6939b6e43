package com.ca.arcserve.linuximaging.webservice.data;


/**
 * A wall-clock time of a job or schedule. hour is the 12-hour clock hour (0-11) with amPM 0 for AM and
 * 1 for PM, or -1 when only hourOfday (0-23) is meant; month is 0-based as in java.util.Calendar.
 * As a schedule time, only hourOfday and minute count: toString gives "HH:mm" and fromString reads it.
 */
public class D2DTime {
	private int amPM;
	private int day;
	private int hour;
	private int hourOfday;
	private int minute;
	private int month;
	private int year;
	private boolean ready;
	private boolean runNow;

	public D2DTime() {
	}

	public D2DTime(int hourOfday, int minute) {
		this.hourOfday = hourOfday;
		this.hour = hourOfday % 12;
		this.amPM = hourOfday < 12 ? 0 : 1;
		this.minute = minute;
	}

	public int getAmPM() {
		return amPM;
	}

	public void setAmPM(int amPM) {
		this.amPM = amPM;
	}

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	public int getHourOfday() {
		return hourOfday;
	}

	public void setHourOfday(int hourOfday) {
		this.hourOfday = hourOfday;
	}

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	public boolean isReady() {
		return ready;
	}

	public void setReady(boolean ready) {
		this.ready = ready;
	}

	public boolean isRunNow() {
		return runNow;
	}

	public void setRunNow(boolean runNow) {
		this.runNow = runNow;
	}

	/**
	 * Reads the "HH:mm" form written by toString.
	 */
	public static D2DTime fromString(String time) {
		if (time == null) {
			return null;
		}
		String[] parts = time.trim().split(":");
		return new D2DTime(Integer.parseInt(parts[0].trim()), Integer.parseInt(parts[1].trim()));
	}

	/**
	 * Compares the time of day only; a null time is neither after nor before.
	 */
	public boolean after(D2DTime time) {
		return time != null && minutesOfDay() > time.minutesOfDay();
	}

	public boolean before(D2DTime time) {
		return time != null && minutesOfDay() < time.minutesOfDay();
	}

	public boolean timeEquals(D2DTime time) {
		return time != null && minutesOfDay() == time.minutesOfDay();
	}

	private int minutesOfDay() {
		return hourOfday * 60 + minute;
	}

	@Override
	public String toString() {
		return String.format("%02d:%02d", hourOfday, minute);
	}
}
