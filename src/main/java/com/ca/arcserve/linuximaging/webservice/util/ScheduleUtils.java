/*
 * Builds the Quartz pieces for backup schedules and does time-of-day arithmetic for them.
 * generateJobID concatenates schedule fields into a job key, and newJobDetail makes a
 * BackupTemplateJob under that key. The two trigger factories choose a group, and possibly a
 * priority, from the job type, and scheduleJob registers a job with its trigger. PeriodTrigger is
 * a cron trigger that, when asked for its next event, moves its fire time past any given trigger
 * firing at the same instant. The remaining helpers build an inverted DailyCalendar for a time
 * window, probe DST transitions in the default time zone, and group daily schedule items by their
 * start-end range.
 */
package com.ca.arcserve.linuximaging.webservice.util;

import com.ca.arcserve.linuximaging.webservice.data.D2DTime;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupSchedule;
import com.ca.arcserve.linuximaging.webservice.data.restore.DailyScheduleDetailItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.ScheduleDetailItem;
import com.ca.arcserve.linuximaging.webservice.scheduler.AdvancedScheduleTrigger;
import com.ca.arcserve.linuximaging.webservice.scheduler.BackupTemplateJob;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.apache.log4j.Logger;
import org.quartz.JobDetail;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.Trigger;
import org.quartz.TriggerKey;
import org.quartz.impl.JobDetailImpl;
import org.quartz.impl.calendar.DailyCalendar;
import org.quartz.impl.triggers.CronTriggerImpl;

public class ScheduleUtils {
    
    public static final Logger logger = Logger.getLogger(ScheduleUtils.class);
    
    /**
     * Codes for the unit of a backup interval.
     */
    public static final int BACKUP_INTERVAL_UNIT_HOUR = 1;

    public static final int BACKUP_INTERVAL_UNIT_MINUTES = 0;
    
    /**
     * When triggers fire at the same moment, Quartz runs the higher priority first: full (100)
     * before resync (50) before incremental (25).
     */
    public static final int SCHEDULE_FULLBACKUP_PRIORITY = 100;
    public static final int SCHEDULE_RESYNC_PRIORITY = 50;
    public static final int SCHEDULE_INCREMENTAL_PRIORITY = 25;
    public static final int DAY_PRIORITY = 150;
    public static final int WEEK_PRIORITY = 200;
    public static final int MONTH_PRIORITY = 250;
    
    /**
     * Bit flags that can be combined; for example, daily plus monthly is 0x5.
     */
    public static final int QJDTO_B_Backup_Daily = 0x1;
    public static final int QJDTO_B_Backup_Weekly = 0x2;
    public static final int QJDTO_B_Backup_Monthly = 0x4;
    /**
     * 3,600,000 ms, which fits in an int before widening.
     */
    public static final long ONE_HOUR_MILLISECONDS = 1000*60*60;


    /**
     * The fields are appended in a fixed order with no separator, so an unchanged schedule with
     * the same index and template always yields the same ID.
     */
    public static String generateJobID(int index,
            BackupSchedule sd, String templateID) {
        StringBuilder sb = new StringBuilder();
        sb.append(templateID);
        sb.append(index);
        sb.append(sd.getJobType());
        sb.append(sd.getInterval());
        sb.append(sd.getIntervalUnit());
        sb.append(sd.getStartTime());
        sb.append(sd.getEndTime());
        return sb.toString();
    }

    /**
     * Every job shares the group "BackupJobGroup", so jobID must be unique within it.
     */
    public static JobDetailImpl newJobDetail(int jobtype, String jobID) {

        return new JobDetailImpl(jobID, "BackupJobGroup", BackupTemplateJob.class);


    }

    /**
     * Job types 3, 4 and 5 map to the full, incremental and resync groups; any other type leaves
     * the group empty. If the cron expression does not parse, the error is logged and null is
     * returned, so callers must check for null.
     */
    public static PeriodTrigger getPeriodTrigger(int jobtype, Date startTime, String jobID, String cronExpression, int priority, Trigger... triggers) {
        String triggerGroup = "";
        String triggername = "BackupTrigger" + jobID;
        switch (jobtype) {

            case 3:
                triggerGroup = "FullBackupTriggerGroup";
                break;
            case 4:
                triggerGroup = "IncremantalBackupTriggerGroup";
                break;

            case 5:
                triggerGroup = "ResyncBackupTriggerGroup";
                break;
        }
        PeriodTrigger trigger = null;
        try {
            trigger = new PeriodTrigger(triggername, triggerGroup, cronExpression, triggers);
            trigger.setStartTime(startTime);
            trigger.setPriority(priority);
            // misfire instruction: do nothing
            trigger.setMisfireInstruction(2);
            
        } catch (ParseException e) {
            logger.error(e.getMessage(), e);
        }

        return trigger;
    }

    
   
    
    /**
     * Unlike getPeriodTrigger, priority comes from the job type here. Types other than 3, 4 and 5
     * keep Trigger.DEFAULT_PRIORITY and an empty group.
     */
    public static AdvancedScheduleTrigger newAdvancedTrigger(int jobtype, Date startTime, String jobID,BackupSchedule item,  int dayOfWeek, Trigger... triggers) {
        int priority = Trigger.DEFAULT_PRIORITY;
        String triggerGroup = "";
        String triggername = "BackupTrigger" + jobID;
        switch (jobtype) {

            case 3:
                priority = SCHEDULE_FULLBACKUP_PRIORITY;
                triggerGroup = "FullBackupTriggerGroup";
                break;
            case 4:
                priority = SCHEDULE_INCREMENTAL_PRIORITY;
                triggerGroup = "IncremantalBackupTriggerGroup";
                break;

            case 5:
                priority = SCHEDULE_RESYNC_PRIORITY;
                triggerGroup = "ResyncBackupTriggerGroup";
                break;
                
        }
        
        AdvancedScheduleTrigger trigger = new AdvancedScheduleTrigger(triggername, triggerGroup, startTime, item, dayOfWeek, triggers);
        trigger.setPriority(priority);
        trigger.setMisfireInstruction(2);
        
        return trigger;
    }
    

    /**
     * A null job detail or trigger means nothing is scheduled and no error is raised.
     */
    public static void scheduleJob(BackupSchedule scheduleDetail, String jobID, Scheduler scheduler, JobDetail jobDetail, AdvancedScheduleTrigger trigger) throws SchedulerException, ParseException {
        if (jobDetail == null)
            return;

       

        if (trigger == null)
            return;

        scheduler.scheduleJob(jobDetail, trigger);
    }

    

    /**
     * Quartz excludes the calendar's range by default. Inverting it leaves only the start-to-end
     * window open for firing. DailyCalendar rejects a start that is not before the computed end.
     */
    public static DailyCalendar newCalendar(D2DTime startTime, D2DTime endTime) {
        DailyCalendar calendar = null;

        if (endTime == null) {
            // no end time: use a 15 minute window, capped at 23:59
            int endMinutes = startTime.getHourOfday() * 60 + startTime.getMinute() + 15;
            if(endMinutes > 23*60 + 59){
                endMinutes = 23*60 + 59;
            }
            endTime = new D2DTime(endMinutes/60,endMinutes%60);
            endTime.setHourOfday(endMinutes/60);
        }
        
        // A nonzero end minute makes the window run through second 59 of that minute. A whole-hour
        // end such as 12:00 makes it stop at 11:59:00, so the window stays short of the end hour.
        if(endTime.getMinute()>0){
            calendar = new DailyCalendar(startTime.getHourOfday(), startTime.getMinute(), 0, 0, endTime.getHourOfday(), endTime.getMinute(), 59, 0);
        }else{
            calendar = new DailyCalendar(startTime.getHourOfday(), startTime.getMinute(), 0, 0, endTime.getHourOfday() - 1, 59, 0, 0);
        }
        calendar.setInvertTimeRange(true);
        return calendar;
    }
    
    public static class PeriodTrigger extends CronTriggerImpl {


        private static final long serialVersionUID = 1L;
        
        /**
         * Set once by the constructor; getNextEventTime checks these triggers for fire times that
         * collide with this one.
         */
        private Trigger[] triggers = null;

        public PeriodTrigger(String name, String group, String cronExpression, Trigger... triggers) throws ParseException {
            super(name, group, cronExpression);
            this.triggers = triggers;
        }

        /*
         * (non-Javadoc)
         * @see org.quartz.impl.triggers.CronTriggerImpl#getTimeAfter(java.util.Date)
         */
        @Override
        public Date getTimeAfter(Date afterTime) {
            return super.getTimeAfter(afterTime);
        }
        
        /**
         * Reads the scheduler's stored instance of this trigger by name and group, since that copy
         * holds the live next fire time. Returns null if the trigger is not scheduled, or if the
         * lookup or cast fails.
         */
        private Date getTriggeredNextTime(){
            try{
                Trigger tg = ScheduleService.getInstance().getScheduler().getTrigger(new TriggerKey(getName(),getGroup()));
                if(tg == null){
                    return null;
                }
                Date date = ((PeriodTrigger)tg).getStoredNextTime();
                return date;
            }catch(Exception e){
                logger.error("Failed to get scheduled trigger", e);
                return null;
            }
        }
        
        /**
         * Lets another PeriodTrigger instance read this one's next fire time.
         */
        private Date getStoredNextTime(){
            return super.getNextFireTime();
        }

        public Date getNextEventTime() {
            // Prefers the scheduler's stored next fire time and falls back to this object's own
            // value.
            Date date = getTriggeredNextTime();
            if(date == null){
                date =  super.getNextFireTime();
            }
            boolean hasConflict = false;
            if(triggers != null && triggers.length > 0){
                List<Trigger> list = new ArrayList<Trigger>();
                for(Trigger t : triggers){
                    if(t != null){
                        list.add(t);
                    }
                }
                if(!list.isEmpty()){
                    // The non-null triggers are sorted into their natural order. Each one whose
                    // next fire time equals the current date pushes the date to the next cron
                    // time. For example, with an hourly cron, own time 02:00, one trigger at 02:00
                    // and a later one at 03:00, the result is 04:00.
                    Collections.sort(list);
                    for(Trigger t : list){
                        Date hd = t.getNextFireTime();
                        if(hd != null && date != null && hd.getTime() == date.getTime()){
                            logger.info("Conflicted detected, higher periority:" + t + ", date:" + date + ",conflict with this trigger:" + getFullName());
                            date = getFireTimeAfter(date);
                            logger.info("Conflicted detected, current trigger will be skipped and delay to:" + date + "," + getFullName());
                            hasConflict = true;
                        } 
                    }
                }
            }
            
            // Only on a conflict is the moved time written back, and it is written to this
            // instance, not to the scheduler's stored copy.
            if(hasConflict){
                super.setNextFireTime(date);
            }            
            return date;
        }

    }
    
    
    /**
     * A lenient Calendar for today moves a wall-clock time inside the hour skipped at DST start.
     * For example, where 02:00 jumps to 03:00, setting 02:30 reads back hour 3, so this returns
     * true.
     */
    public static boolean isInDSTBeginHour(D2DTime time){
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, time.getHourOfday());
        cal.set(Calendar.MINUTE, time.getMinute());
        cal.set(Calendar.SECOND, 0);
        if(cal.get(Calendar.HOUR_OF_DAY) != time.getHourOfday()){
            return true;
        }
        return false;
    }
    
    /**
     * If one hour earlier shows the same hour of day, the instant lies in the repeated hour at DST
     * end, and the earlier occurrence is returned. Otherwise the input is returned unchanged.
     */
    public static Calendar adjustForDSTEnd(Calendar cal){
        Calendar cal2 = Calendar.getInstance();
        cal2.setTimeInMillis(cal.getTimeInMillis() - ONE_HOUR_MILLISECONDS);
        if(cal2.get(Calendar.HOUR_OF_DAY) == cal.get(Calendar.HOUR_OF_DAY)){
            return cal2;
        }
        return cal;
    }
    
    /**
     * Items are keyed by "start-end" text. Day-of-week values go into a TreeSet, so they are
     * sorted and counted once. Days without items are skipped, so two days sharing 08:00–10:00
     * give one key holding both day values.
     */
    public static Map<String,Set<Integer>> mergeScheduleDtailItem(List<DailyScheduleDetailItem> dailyScheduleDetailItems){
        Map<String,Set<Integer>> result = new HashMap<String,Set<Integer>>();
        for(DailyScheduleDetailItem dailyItem : dailyScheduleDetailItems){
            List<ScheduleDetailItem> scheduleDetailItems = dailyItem.getScheduleDetailItems();
            if(scheduleDetailItems == null || scheduleDetailItems.isEmpty()){
                continue;
            }
            for(ScheduleDetailItem scheduleItem : scheduleDetailItems){
                String key = scheduleItem.getStartTime().toString() + "-" + scheduleItem.getEndTime().toString();
                Set<Integer> set = result.get(key);
                if(set == null){
                    set = new TreeSet<Integer>();
                    result.put(key, set);
                }
                set.add(dailyItem.getDayOfWeek());
            }
        }
        return result;
    }
    
    /**
     * This reverses the key built by mergeScheduleDtailItem. It works only if D2DTime's text form
     * contains no '-'.
     */
    public static D2DTime getStartTime(String key){
        String[] arr = key.split("-");
        return D2DTime.fromString(arr[0]);
    }
    
    public static D2DTime getEndTime(String key){
        String[] arr = key.split("-");
        return D2DTime.fromString(arr[1]);
    }

}
