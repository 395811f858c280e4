/*
 * Answers working-time questions from an IWorkingCalendar. Each day's working periods are offsets
 * from midnight, and the config's morning and night start are used when the calendar has no day or
 * no periods. inVacancy tests a time against the non-working-day flag and those periods.
 * shiftToBoundary moves a time to the nearest period edge or midnight in the requested direction.
 * All time-of-day comparisons go through setTime and isTimeBefore on a Calendar in the default
 * time zone.
 */
package com.cydevia.alm.tracker.internal.planning;

import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.calendar.IWorkingDay;
import com.cydevia.alm.tracker.calendar.IWorkingTime;

import java.util.Calendar;
import java.util.Date;

public class CalendarWorkingTimeDefinition implements IWorkingTimeDefinition{

	private IWorkingCalendar workingCalendar;
	private IPlanningEngineConfig config;

	public CalendarWorkingTimeDefinition(IWorkingCalendar workingCalendar, IPlanningEngineConfig config) {
		this.workingCalendar = workingCalendar;
		this.config = config;
	}

	/**
	 * Returns true if the calendar defines the day of the given time as a non working day.
	 *  
	 * @param time
	 * @return
	 */
	private boolean isOnNonWorkingDay(long time){
		// A null day counts as working; only a day that reports not working returns true.
		IWorkingDay workingWeekDay = workingCalendar.getWorkingDay(time,true);
		if(workingWeekDay!=null && !workingWeekDay.isWorking()){
			return true;
		}
		return false;
	}


	/**
	 * Periods are flattened into from/to pairs. Periods 8–12 and 13–17 give offsets for [8h, 12h,
	 * 13h, 17h].
	 */
	public long[] getBoundaries(long time) {
		IWorkingDay workingWeekDay = workingCalendar.getWorkingDay(time,true);
		if(workingWeekDay==null){
			return new long[]{config.getMorningStart(),config.getNightStart()};
		}else{
			IWorkingTime[] workingTimes = workingWeekDay.getWorkingTimes();
			if(workingTimes==null || workingTimes.length==0){
				return new long[]{config.getMorningStart(),config.getNightStart()};
			}else{
				long[] boundaries = new long[workingTimes.length*2];
				for (int i = 0; i < workingTimes.length; i++) {
					boundaries[2*i] = workingTimes[i].getFromTime();
					boundaries[2*i+1] = workingTimes[i].getToTime();
				}
				return boundaries;
			}
		}
		
	}

	public boolean inVacancy(long time) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(new Date(time));
		// A non-working day is free time at every hour.
		if (isOnNonWorkingDay(time)) {
			return true;
		}
		long[] boundaries = getBoundaries(time);
		// Only even indexes start a period, so a time in the gap between periods counts as
		// vacancy.
		for (int i = 0; i < boundaries.length; i+=2) {
			if(isTimeBetween(calendar,boundaries[i],boundaries[i+1])){
				return false;
			}
		}
		return true;
	}

	/**
	 * On a non-working day, toPast gives that day's midnight and forward gives the next midnight.
	 * On a working day with [8h, 12h, 13h, 17h], 12:30 shifts to 12:00 toPast or to 13:00 forward,
	 * and 18:00 shifts forward to the next midnight.
	 */
	public long shiftToBoundary(long time, boolean toPast) {
		Calendar calendar = Calendar.getInstance();
		// we should set entire calendar to our intent
		calendar.setTime(new Date(time));
		Calendar result = Calendar.getInstance();
		result.setTime(calendar.getTime());
		if(isOnNonWorkingDay(time)){
			if(toPast){
				setTime(result, 0);
			}else{
				result.add(Calendar.DATE, 1);
				setTime(result, 0);
			}
		}else{
			long[] boundaries = getBoundaries(time);
			if (isTimeBetween(calendar,0,boundaries[0])) {
				if (toPast) {
					setTime(result, 0);
				} else {
					setTime(result, boundaries[0]);
				}
			}
			// Steps by one rather than two, so gaps between periods are treated as spans too; the
			// first span that contains the time wins.
			for (int i = 0; i < boundaries.length-1; i++) {
				if(isTimeBetween(calendar,boundaries[i],boundaries[i+1])){
					if(toPast){
						setTime(result, boundaries[i]);
					}else{
						setTime(result, boundaries[i+1]);
					}
					break;
				}
			}
			// At or after the last boundary, this overrides whatever the earlier steps set.
			if (!isTimeBefore(calendar, boundaries[boundaries.length-1])) {
				if (toPast) {
					setTime(result, boundaries[boundaries.length-1]);
				} else {
					result.add(Calendar.DATE, 1);
					setTime(result, 0);
				}
			}
		}
		return result.getTime().getTime();
	}

	private void setTime(Calendar calendar, long value) {
		int hour = (int)(value / 0x36ee80L);
		value %= 0x36ee80L;
		int minute = (int)(value / 0xea60L);
		value %= 0xea60L;
		int second = (int)(value / 1000L);
		int millisecond = (int)(value % 1000L);
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, second);
		calendar.set(Calendar.MILLISECOND, millisecond);
	}	

	private boolean isTimeBetween(Calendar calendar, long timeA, long timeB) {
		// An empty or reversed span (timeB <= timeA) never contains a time.
		if(timeB-timeA-1<0){
			return false;
		}
		// Half-open span: timeA is included and timeB is excluded.
		return !isTimeBefore(calendar, timeA) && isTimeBefore(calendar, timeB);
	}
	private boolean isTimeBefore(Calendar calendar, long time) {
		// Compares against a copy of the same day with only the time of day replaced.
		Calendar cal = Calendar.getInstance();
		cal.setTime(calendar.getTime());
		setTime(cal, time);
		return calendar.before(cal);
	}
}
