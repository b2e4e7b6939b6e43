/*
 * Manages recovery sets: groups of backup sessions, each running from one recorded start session
 * up to the next. During a backup, isCurrentBackupSetStart uses the retention policy, the calendar
 * and the existing recovery points to decide whether the current job opens a new set. A daemon
 * thread started by monitorRecoverySet runs a pass at once and then every 15 minutes. Each pass
 * mounts the backup locations other than types 5 and 6 and, for every machine folder whose
 * Settings file gives a RecoverySetLimit, deletes the oldest sets beyond it. Each deletion holds a
 * per-set lock file while it rewrites RecoveryList.lst, RecoverySets and the machine list file
 * under exclusive file locks, and deletes the session folders last.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JasonDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacade;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class RecoverySetService
{
    private static final Logger                logger                       = Logger.getLogger(RecoverySetService.class);

    /**
     * Single instance created when the class loads. When callers go through getInstance,
     * isCurrentBackupSetStart and the two synchronized file rewrites share this object's monitor,
     * so they never run at the same time in this JVM.
     */
    private static final RecoverySetService    instance                     = new RecoverySetService();

    /**
     * Runs external commands; removeSessionFolder uses it to delete session folders.
     */
    private static NativeFacade                nativeFacade                 = new NativeFacadeImpl();

    /**
     * Per-machine file read as key=value lines. The entry under RECOVERY_SET_LIMIT_KEY gives how
     * many recovery sets to keep.
     */
    private static final String                RECOVERY_SET_COUNT_FILE      = "Settings";
    /**
     * Per-machine file holding the start session names of the recovery sets, separated by single
     * spaces.
     */
    private static final String                RECOVERY_SET_FILE            = "RecoverySets";
    private static final String                RECOVERY_SET_LIMIT_KEY       = "RecoverySetLimit";
    /**
     * 60 * 15 * 1000 = 900000 ms, the pause between two monitor passes.
     */
    private static final long                  CHECK_RECOVERY_SET_INTERVAL  = 60 * 15 * 1000L;
    private ActivityLogDAO                     activityLogDAO               = new ActivityLogDAO();

    /**
     * Returns the shared instance. The implicit public constructor still lets other instances
     * exist, each with its own monitor.
     */
    public static RecoverySetService getInstance()
    {
        return instance;
    }

    // The first session in one recovery set

    public synchronized boolean isCurrentBackupSetStart(BackupConfiguration jobScript)
    {
        // if the recovery point count in target server is 0, we regard it as first backup.
        if (isFirstBackup(jobScript))
        {
            return true;
        }

        // Read once and passed to both checks, so the start-day test and the query for today's
        // recovery points use the same moment. The result is true when no recovery points exist
        // yet; otherwise it is true only on a start day that checkBackupSetForFirstBackup accepts.
        Calendar currentTime = Calendar.getInstance();

        if (isBackupSetStartDay(jobScript, currentTime))
        {
            return checkBackupSetForFirstBackup(jobScript, currentTime);
        }
        else
        {
            return false;
        }
    }

    @SuppressWarnings("rawtypes")
    private boolean isFirstBackup(BackupConfiguration jobScript)
    {
        // Both date bounds are passed as null, unlike isExistBackupSetToday, which bounds the
        // query to today. A null or empty list counts as no backups yet.
        List rList = RestoreService.getInstance().getRecoveryPointListByDate(jobScript.getBackupLocationInfo(), jobScript.getTargetServer(), null, null);
        if (rList == null || rList.size() == 0)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Tests whether time falls on the retention policy's recovery-set start day. A weekly policy
     * compares Calendar.DAY_OF_WEEK directly. A monthly policy reads getDayOfMonth in one of three
     * ways. Above 32, it encodes a weekday. From the month's length up to 32, it means the month's
     * last day. Below that, it is an exact day number, so 0 or a negative value never matches.
     */
    public boolean isBackupSetStartDay(BackupConfiguration jobScript, Calendar time)
    {
        if (jobScript.getRetention().isUseWeekly())
        {
            // Calendar numbers weekdays 1 (Sunday) to 7 (Saturday), so getDayOfWeek must use the
            // same numbering.
            if (time.get(Calendar.DAY_OF_WEEK) == jobScript.getRetention().getDayOfWeek())
            {
                return true;
            }
            else
            {
                return false;
            }
        }
        else // if retention policy refers to the month
        {
            // Values above 32 hold a weekday as dayOfMonth - 32. For example, 34 gives 2,
            // Calendar.MONDAY, so the set starts on the last Monday of every month.
            if (jobScript.getRetention().getDayOfMonth() > 32)
            {
                // isLastWeek limits the weekday match to the last seven days of the month, where
                // each weekday occurs exactly once.
                if (time.get(Calendar.DAY_OF_WEEK) == (jobScript.getRetention().getDayOfMonth() - 32) && isLastWeek(time))
                {
                    logger.info("Today is recovery set start with last weekday." + jobScript.getRetention().getDayOfMonth());
                    return true;
                }
                else
                {
                    return false;
                }
            }
            else
            {

                // A configured day that equals or exceeds the month's length moves to the last
                // day. For example, 31 in a 28-day February fires on the 28th, while 30 in a
                // 31-day month is below the maximum and falls through to the exact match on the
                // 30th.
                if (jobScript.getRetention().getDayOfMonth() >= time.getActualMaximum(Calendar.DAY_OF_MONTH))
                {
                    // The clone takes the added day, so the caller's time is not changed. A month
                    // change between the two dates means time is the last day of its month.
                    Calendar tomorrow = (Calendar) time.clone();
                    tomorrow.add(Calendar.DAY_OF_MONTH, 1);
                    if (tomorrow.get(Calendar.MONTH) != time.get(Calendar.MONTH))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
                else
                {
                    if (jobScript.getRetention().getDayOfMonth() == time.get(Calendar.DAY_OF_MONTH))
                    {
                        return true;
                    }
                    else
                    {
                        return false;
                    }
                }
            }
        }
    }

    /**
     * True when the date lies in the last seven days of its month. For example, 25 January plus 7
     * days is 1 February, so true; 24 January plus 7 days is 31 January, so false. The caller's
     * calendar is untouched because only the clone is moved.
     */
    private boolean isLastWeek(Calendar time)
    {
        int currentMonth = time.get(Calendar.MONTH);
        Calendar later = (Calendar) time.clone();
        later.add(Calendar.DAY_OF_MONTH, 7);
        int changedMonth = later.get(Calendar.MONTH);
        if (currentMonth != changedMonth)
        {
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Called only on a start day. If a recovery point flagged as a set start already exists today,
     * the result is false, so a second job that day opens no further set. A job of type 0, the
     * full backup, returns true. Any other job returns false when ScheduleService reports a full
     * job scheduled for today's day of month, leaving the start to that job, and true otherwise.
     */
    private boolean checkBackupSetForFirstBackup(BackupConfiguration jobScript, Calendar time)
    {
        if (isExistBackupSetToday(jobScript, time))
        {
            logger.info("There is already a recovery set today");
            return false;
        }
        else
        {
            // job type 0 is a full backup
            if (jobScript.getJobType() == 0)
            {
                logger.info("Set the flag for current full job");
                return true;
            }
            else
            {
                // The day of month, not the weekday, is what isScheduledFullJob receives.
                if (ScheduleService.getInstance().isScheduledFullJob(jobScript, time.get(Calendar.DAY_OF_MONTH)))
                {
                    logger.info("wait for the scheduled full job");
                    return false;
                }
                else
                {
                    logger.info("Convert this job to full and set the flag");
                    return true;
                }
            }
        }
    }

    /**
     * Queries the points from midnight of time up to time itself and reports whether any has a
     * positive recovery-set start flag; a null or empty result gives false. Each element of the
     * raw list is cast to RecoveryPoint, so getRecoveryPointListByDate must return RecoveryPoint
     * elements.
     */
    @SuppressWarnings("rawtypes")
    private boolean isExistBackupSetToday(BackupConfiguration jobScript, Calendar time)
    {
        List rList = RestoreService.getInstance().getRecoveryPointListByDate(jobScript.getBackupLocationInfo(), jobScript.getTargetServer(),
                clearTime(time).getTime(), time.getTime());
        if (rList != null && rList.size() > 0)
        {
            for (@SuppressWarnings("unchecked")
            Iterator<RecoveryPoint> itor = rList.iterator(); itor.hasNext();)
            {
                RecoveryPoint rp = itor.next();
                if (rp.getRecoverySetStartFlag() > 0)
                {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Returns a copy of srcTime with hour, minute and second set to zero. The caller's calendar
     * keeps its time because only the clone is changed.
     */
    private Calendar clearTime(Calendar srcTime)
    {
        Calendar bkSetStart = (Calendar) srcTime.clone();
        bkSetStart.set(srcTime.get(Calendar.YEAR), srcTime.get(Calendar.MONTH), srcTime.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
        return bkSetStart;
    }

    // monitor to check RecoverySetLimit
    public void monitorRecoverySet()
    {
        // Starts a new daemon thread running MonitorRecoverySetThread, so the JVM can exit without
        // waiting for it. Each call starts one more thread.
        logger.info("start MonitorRecoverySetThread");
        Thread thread = new Thread(new MonitorRecoverySetThread());
        thread.setName("MonitorRecoverySetThread");
        thread.setDaemon(true);
        thread.start();
        logger.info("start MonitorRecoverySetThread successfully");

    }

    /**
     * Runs checkRecoverySet and then sleeps CHECK_RECOVERY_SET_INTERVAL, in an endless loop, so
     * the first check happens as soon as the thread starts.
     */
    public class MonitorRecoverySetThread implements Runnable
    {
        @Override
        public void run()
        {
            while (true)
            {
                checkRecoverySet();
                try
                {
                    Thread.sleep(CHECK_RECOVERY_SET_INTERVAL);
                }
                catch (InterruptedException e)
                {
                    // An interrupt is only printed and the loop goes on to the next check, so
                    // interrupting the thread does not stop it.
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Lists every configured backup location and checks each one except types 5 and 6. If the
     * listing throws ServiceException, the error is logged and this pass does nothing; the next
     * pass, 15 minutes later, tries again.
     */
    private void checkRecoverySet()
    {
        List<BackupLocationInfo> locationList = null;
        try
        {
            locationList = BackupLocationManageService.getInstance().getAllBackupLocation();
        }
        catch (ServiceException e)
        {
            logger.error(e);
        }

        if (locationList != null)
        {
            for (BackupLocationInfo info : locationList)
            {
                if (info.getType() != 5 && info.getType() != 6)
                {
                    checkIfExceedRecoverySetCount(info);
                }
            }
        }

    }

    /**
     * Mounts the location, trims recovery sets per machine when the management setting is 0,
     * refreshes the destination info, and unmounts in the finally block. A null mount path skips
     * the location entirely, including the destination refresh.
     */
    private void checkIfExceedRecoverySetCount(BackupLocationInfo info)
    {
        String mountPath = BackupLocationManageService.getInstance().mountBackupLocation(info);

        if (mountPath != null)
        {
            try
            {
                // Any value other than 0 means trimming is done by the backup process, so only the
                // destination info is refreshed here.
                if (ServiceContext.getInstance().getManagementRecoverySetLocally() == 0)
                {

                    List<BackupMachine> machineList = RestoreService.getInstance().getMachines(mountPath);
                    if (machineList != null && machineList.size() > 0)
                    {
                        for (BackupMachine machine : machineList)
                        {
                            // Both lists are created for each machine, so one machine's removal or
                            // update never carries into another machine's call of
                            // updateMachineListFile.
                            List<BackupMachine> machinesNeedRemove = new ArrayList<BackupMachine>();
                            List<BackupMachine> machinesNeedUpdate = new ArrayList<BackupMachine>();
                            String machineFolder = mountPath + File.separator + machine.getMachineName();
                            File file = new File(machineFolder);
                            // A machine still listed in the machine file but with no folder on the
                            // mount is dropped from that file at once, and its limit check is
                            // skipped.
                            if (!file.exists())
                            {
                                machinesNeedRemove.add(machine);
                                updateMachineListFile(mountPath, machinesNeedUpdate, machinesNeedRemove);
                                continue;
                            }

                            // A missing Settings file, a missing key or an empty value gives 0,
                            // meaning no limit, and the machine is left alone. A non-numeric value
                            // throws NumberFormatException.
                            int recoverySetCount = getRecoverySetCountSetting(machineFolder);
                            if (recoverySetCount == 0)
                            {
                                continue;
                            }

                            List<String> recoverySets = getCurrentRecoverySet(machineFolder);
                            // The newest entry is kept on top of recoverySetCount others, because
                            // each removal needs the following start as its exclusive end. For
                            // example, 5 entries with a limit of 2 give 5 - 2 - 1 = 2 removals:
                            // the sets starting at entries 0 and 1. Entries 2, 3 and 4 remain.
                            int needRemoveCount = recoverySets.size() - recoverySetCount - 1;
                            if (needRemoveCount > 0)
                            {
                                logger.info("need remove recovery set for machine " + machine.getMachineName());

                                addActivilog(1L, ServiceUtils.getDateInSecond(), machine.getMachineName(),
                                        WebServiceMessages.getResource("existExpireRecoverySet", String.valueOf(recoverySetCount), String.valueOf(recoverySets.size())), "");

                                // Indexes into the list read before the loop, so the RecoverySets
                                // rewrites done by each removal do not shift these positions. Only
                                // -1 stops the loop, leaving the remaining sets for a later pass.
                                // Another non-zero result from removeSessions goes on to the next
                                // set.
                                for (int i = 0; i < recoverySets.size() - recoverySetCount - 1; i++)
                                {
                                    String recoverySetStart = recoverySets.get(i);
                                    String recoverySetEnd = recoverySets.get(i + 1);
                                    int ret = removeOneRecoverySet(mountPath, machineFolder, recoverySetStart, recoverySetEnd, machine);
                                    if (ret == -1)
                                    {
                                        logger.info("Failed to remove recovery set :" + recoverySetStart);
                                        break;
                                    }
                                }
                            }
                            else
                            {
                                logger.debug("no need to remove recovery set");
                            }
                        }
                    }
                }
                else
                {
                    logger.info("No need to check recovery set, because it is checked in backup process");
                }

                try
                {
                    // Runs after this location's removals, whatever their outcome; a failure here
                    // is only logged.
                    BackupLocationManageService.getInstance().updateDestinationInfo(info, mountPath);
                }
                catch (ServiceException e)
                {
                    logger.error(e);
                }
            }
            finally
            {
                // The unmount runs even when the code above throws, except for type 4 locations,
                // which are not unmounted here.
                if (info.getType() != 4)
                {
                    BackupLocationManageService.getInstance().unMountBackupLocation(mountPath);
                }
            }
        }

    }

    /**
     * Removes the sessions of one set in five ordered steps while holding an exclusive lock on the
     * set's .set lock file. The list files are rewritten before any session folder is deleted, so
     * a failure in steps 2 to 4 leaves all session folders in place. The result is -1 when the
     * lock file cannot be created, the lock is not obtained, or a list rewrite fails; otherwise it
     * is the result of removeSessions, 0 when every folder went.
     */
    private int removeOneRecoverySet(String mountPath, String machineFolder, String recoverySetStart, String recoverySetEnd, BackupMachine machine)
    {
        String rsLockFileName = getRecoverySetLockFileName(machineFolder, recoverySetStart);
        File rsLockFile = new File(rsLockFileName);

        // Starts true so an existing lock file is reused. createNewFile returns false when the
        // file appeared in the meantime, and that also ends the removal with -1.
        boolean createFileResult = true;

        if (!rsLockFile.exists())
        {
            try
            {
                createFileResult = rsLockFile.createNewFile();
            }
            catch (IOException e)
            {
                logger.error("create recovery set lock file failed:" + e);
                createFileResult = false;

            }
        }

        int ret = -1;
        // create the recovery set lock file first
        if (createFileResult)
        {

            FileChannel channel = null;
            FileLock lock = null;
            FileOutputStream output = null;
            try
            {
                // Append mode opens the file for writing without truncating it. An exclusive
                // FileLock needs such a writable channel.
                output = new FileOutputStream(rsLockFile, true);
                channel = output.getChannel();
                // With a waitTime of 10, getFileLock makes ten tries about 1 ms apart. If another
                // holder keeps the lock, the set is skipped with -1; the finally block still
                // closes everything and keeps the lock file.
                lock = getFileLock(channel, 10);
                if (lock == null)
                {
                    logger.info("can not get recovery set lock" + rsLockFileName);
                    return -1;
                }

                List<BackupMachine> machinesNeedRemove = new ArrayList<BackupMachine>();
                List<BackupMachine> machinesNeedUpdate = new ArrayList<BackupMachine>();
                // 1. get the session list needed to remove
                List<String> sessionNeedToRemove = getSessionListNeedToRemove(recoverySetStart, recoverySetEnd);

                // 2. update RecoveryList.lst
                RecoveryPoint oldestRP = updateRecoveryListFile(machineFolder, sessionNeedToRemove);
                // A null point means RecoveryList.lst was missing or could not be rewritten, and
                // none of the later steps run.
                if (oldestRP != null)
                {
                    // 3. update RecoverySets file
                    List<String> removeRecoverySetList = new ArrayList<String>();
                    removeRecoverySetList.add(recoverySetStart);
                    // Only this set's start is removed, so the other names keep their order in
                    // RecoverySets.
                    ret = updateRecoverySetsFile(machineFolder, removeRecoverySetList);
                    if (ret == 0)
                    {
                        // 4. update MachineListFile
                        machine.setRecoverySetCount(1);
                        // Together with the set count of 1 above, these fields are deltas, not
                        // totals. changeMachineIfNeed subtracts the counts from the stored entry
                        // and copies the date into it.
                        machine.setRecoveryPointCount(sessionNeedToRemove.size());
                        machine.setFirstDate(new Date(oldestRP.getTime()));

                        machinesNeedUpdate.add(machine);
                        // machinesNeedRemove is empty here, so this call only changes counts and
                        // dates in the machine list.
                        ret = updateMachineListFile(mountPath, machinesNeedUpdate, machinesNeedRemove);

                        if (ret == 0)
                        {
                            // 5. remove session folders
                            ret = removeSessions(machineFolder, sessionNeedToRemove);
                            // The first and last removed session names, used only in the log and
                            // activity messages.
                            String sessionStart = sessionNeedToRemove.get(0);
                            String sessionEnd = sessionNeedToRemove.get(sessionNeedToRemove.size() - 1);
                            // On success an entry goes to the activity log; a failure goes only to
                            // the service log.
                            if (ret == 0)
                            {
                                logger.info("delete recovery points " + sessionStart + " to " + sessionEnd + " for machine " + machine.getMachineName());

                                addActivilog(1L, ServiceUtils.getDateInSecond(), machine.getMachineName(),
                                        WebServiceMessages.getResource("removeRecoverySetSuccessfully", sessionStart, sessionEnd), "");
                            }
                            else
                            {
                                logger.error("Failed to remove sessions: " + sessionStart + " to " + sessionEnd + " for machine " + machine.getMachineName());
                            }

                        }
                        else
                        {
                            logger.error("Update machine list file failed for:" + recoverySetStart);
                        }

                    }
                    else
                    {
                        logger.error("Update recovery set file failed for:" + recoverySetStart);
                    }
                }
                else
                {
                    logger.error("Update recovery list file failed for:" + recoverySetStart);
                }
            }
            catch (IOException e)
            {
                logger.error("removeOneRecoverySet", e);
            }
            catch (Exception e)
            {
                logger.error("removeOneRecoverySet", e);
            }
            finally
            {
                // The lock release and both closes each have their own catch, so a failure in one
                // does not skip the others.
                if (lock != null)
                {
                    try
                    {
                        lock.release();
                    }
                    catch (IOException e)
                    {
                        logger.error("removeOneRecoverySet", e);
                    }
                }
                if (channel != null)
                {
                    try
                    {
                        channel.close();
                    }
                    catch (IOException e)
                    {
                        logger.error("removeOneRecoverySet", e);
                    }
                }
                if (output != null)
                {
                    try
                    {
                        output.close();
                    }
                    catch (IOException e)
                    {
                        logger.error("removeOneRecoverySet", e);
                    }
                }

                // delete the recovery set lock file after finished the update
                if (ret == 0)
                {
                    // The lock file is deleted only on full success. After any failure it stays in
                    // the machine folder, and the next attempt reuses it instead of creating it.
                    if (!rsLockFile.delete())
                    {
                        logger.error("Failed to delete recovery set lock file : " + rsLockFileName);
                    }
                }
            }
        }
        return ret;
    }

    /**
     * Writes one activity-log entry for the local machine under the server maintenance job name.
     * Any Throwable is caught and logged, so a database failure never interrupts set removal.
     */
    private void addActivilog(long longType, long longTime, String machineName, String strMessage, String strErrorCode)
    {
        try
        {
            activityLogDAO.insertData(ServiceContext.getInstance().getLocalMachineName(), machineName, WebServiceMessages.getResource("serverMaintenanceJobName"), "", 0, longType, longTime, strMessage, strErrorCode);
        }
        catch (Throwable e1)
        {
            logger.error("Failed to write log to DB");
        }
    }

    /**
     * Polls tryLock until a lock is obtained or waitTime units are spent, sleeping waitTime / 10
     * ms between tries, which allows at most 10 tries. For example, waitTime 10 gives 1 ms sleeps,
     * about 10 ms in all. waitTime must be at least 10: a smaller value makes the step 0, and the
     * loop then ends only when a lock is obtained.
     */
    private FileLock getFileLock(FileChannel channel, int waitTime)
    {
        FileLock lock = null;
        int time = 0;
        while (lock == null && time < waitTime)
        {
            try
            {
                lock = channel.tryLock();
            }
            catch (Exception e)
            {
                // An exception from tryLock, such as OverlappingFileLockException when this JVM
                // already holds an overlapping lock, counts as one failed try.
                lock = null;
            }
            // the lock is held elsewhere, wait before the next attempt
            if (lock == null)
            {
                try
                {
                    Thread.sleep(waitTime / 10);
                    time = time + waitTime / 10;
                }
                catch (InterruptedException e1)
                {
                    // An interrupted sleep still counts as a full step, so interrupts cannot
                    // lengthen the wait.
                    time = time + waitTime / 10;
                }
            }
        }
        return lock;
    }

    /**
     * The lock file is named after the set's start session, with a .set suffix, inside the machine
     * folder.
     */
    private String getRecoverySetLockFileName(String machineFolder, String recoverySetStart)
    {
        return machineFolder + File.separator + recoverySetStart + ".set";
    }

    // sessions from recoverySetStart (inclusive) up to recoverySetEnd (exclusive)
    private List<String> getSessionListNeedToRemove(String recoverySetStart, String recoverySetEnd)
    {
        // The first character is taken as the prefix and the rest as the number. For example, a
        // start of X0000000003 and an end of X0000000006 give X0000000003, X0000000004 and
        // X0000000005. Every name uses the start's prefix. An end not above the start gives an
        // empty list, and a non-numeric suffix throws NumberFormatException.
        List<String> removeSessionList = new ArrayList<String>();

        int startSession = Integer.parseInt(recoverySetStart.substring(1, recoverySetStart.length()));
        int endSession = Integer.parseInt(recoverySetEnd.substring(1, recoverySetEnd.length()));
        String firstChar = recoverySetStart.substring(0, 1);
        String seesionFolderName;
        for (int i = startSession; i < endSession; i++)
        {
            seesionFolderName = getSessionFolderName(firstChar, i);
            removeSessionList.add(seesionFolderName);
            logger.info("removeSessionName:  " + seesionFolderName);
        }
        return removeSessionList;
    }

    /**
     * Tries every folder even after a failure. It returns the last non-zero result, or 0 when all
     * deletions succeed or the list is null.
     */
    private int removeSessions(String machineFolder, List<String> removeSessionList)
    {
        int ret = 0;

        if (removeSessionList != null)
        {
            String seesionFolderName;
            for (int i = 0; i < removeSessionList.size(); i++)
            {
                seesionFolderName = removeSessionList.get(i);
                int result = removeSessionFolder(machineFolder + File.separator + seesionFolderName);
                if (result != 0)
                {
                    ret = result;
                    logger.info("failed to remove session" + seesionFolderName + " ret=" + result);
                }
            }
        }
        return ret;
    }

    /**
     * The parameter is the machine folder; the Settings file inside it is read through
     * readFileToMap.
     */
    private int getRecoverySetCountSetting(String file)
    {
        Map<String, String> settings = readFileToMap(file + File.separator + RECOVERY_SET_COUNT_FILE);
        String countStr = settings.get(RECOVERY_SET_LIMIT_KEY);
        if (countStr == null || countStr.equals(""))
        {
            return 0;
        }
        else
        {
            return Integer.valueOf(countStr);
        }
    }

    /**
     * Returns the start names from the RecoverySets file in file order. The removal loop pairs
     * each entry with the next one as start and end, so the file must list them in ascending
     * session order. A missing or empty file gives an empty list. readFile joins lines without a
     * separator, so the names must sit on one line, and two spaces in a row produce an empty name.
     */
    public List<String> getCurrentRecoverySet(String file)
    {
        String rsStr = readFile(file + File.separator + RECOVERY_SET_FILE);
        List<String> list = new ArrayList<String>();
        if (rsStr == null || rsStr.equals(""))
        {
            return list;
        }
        else
        {
            String[] rsStrList = rsStr.split(" ");
            for (String str : rsStrList)
            {
                list.add(str);
            }
            return list;
        }
    }

    /**
     * Returns the file's lines joined with no separator. A missing file gives null; after an
     * error, it returns whatever was read so far. The shared lock is taken through a read-only
     * RandomAccessFile, because a shared lock needs a readable channel, while the text is read
     * through a separate stream.
     */
    private String readFile(String file)
    {
        File temp = new File(file);
        if (!temp.exists())
        {
            return null;
        }
        FileChannel channel = null;
        FileLock lock = null;
        BufferedReader br = null;

        StringBuffer buffer = new StringBuffer();
        RandomAccessFile rFile = null;
        try
        {
            rFile = new RandomAccessFile(file, "r");
            channel = rFile.getChannel();
            // Blocks while another process holds an overlapping exclusive lock, such as one taken
            // by the rewrite methods, so a file being rewritten is read only after the writer
            // releases it.
            lock = channel.lock(0, Integer.MAX_VALUE, true);

            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            String data = null;
            while ((data = br.readLine()) != null)
            {
                buffer.append(data);
            }
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        catch (Exception e)
        {
            logger.error("readFile",e);
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    logger.error(e);
                }
            }

            if (lock != null)
            {
                try
                {
                    lock.release();
                }
                catch (IOException e)
                {
                    logger.error("readFile", e);
                }

            }
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                    logger.error("readFile", e);
                }

            }

            if (rFile != null)
            {
                try
                {
                    rFile.close();
                }
                catch (IOException e)
                {
                    logger.error("readFile", e);
                }

            }

        }
        return buffer.toString();
    }

    /**
     * Parses key=value lines into a map, using the same shared-lock scheme as readFile but locking
     * up to Long.MAX_VALUE. Only lines that split into exactly two parts are kept, so a=, a line
     * without =, and a=b=c are all ignored, and a repeated key keeps its last value. A missing
     * file or an error gives an empty or partial map, never null.
     */
    private Map<String, String> readFileToMap(String file)
    {
        Map<String, String> result = new HashMap<String, String>();
        File temp = new File(file);
        if (!temp.exists())
        {
            return result;
        }
        FileChannel channel = null;
        FileLock lock = null;
        BufferedReader br = null;

        RandomAccessFile rFile = null;

        try
        {
            rFile = new RandomAccessFile(file, "r");
            channel = rFile.getChannel();
            lock = channel.lock(0, Long.MAX_VALUE, true);

            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));

            String data = null;
            while ((data = br.readLine()) != null)
            {
                String[] keyAndValue = data.split("=");
                if (keyAndValue.length == 2)
                {
                    result.put(keyAndValue[0], keyAndValue[1]);
                }
            }
        }
        catch (IOException e)
        {
            logger.error(e);
        }
        catch (Exception e)
        {
            logger.error("readFileToMap",e);
        }
        finally
        {
            if (br != null)
            {
                try
                {
                    br.close();
                }
                catch (IOException e)
                {
                    logger.error(e);
                }
            }
            if (lock != null)
            {
                try
                {
                    lock.release();
                }
                catch (IOException e)
                {
                    logger.error("readFileToMap", e);
                }

            }
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                    logger.error("readFileToMap", e);
                }

            }

            if (rFile != null)
            {
                try
                {
                    rFile.close();
                }
                catch (IOException e)
                {
                    logger.error("readFileToMap", e);
                }

            }
        }
        return result;
    }

    /**
     * Rewrites the RecoverySets file without the given start names. It returns 0, or -1 when the
     * file is missing or the write fails. The current list is read first, under readFile's shared
     * lock, and the exclusive lock comes afterwards. Taking the shared lock while this JVM holds
     * the exclusive one would throw OverlappingFileLockException.
     */
    private synchronized int updateRecoverySetsFile(String machineFolder, List<String> recoverySetsNeedRemove)
    {
        List<String> recoverySets = getCurrentRecoverySet(machineFolder);

        String fileName = machineFolder + File.separator + RECOVERY_SET_FILE;
        FileChannel channel = null;
        FileLock lock = null;
        File setFile = new File(fileName);
        if (!setFile.exists())
        {
            return -1;
        }

        FileOutputStream output = null;
        try
        {
            // Append mode avoids truncating the file on open. The content is cleared with
            // truncate(0) only once the lock is held.
            output = new FileOutputStream(setFile, true);
            channel = output.getChannel();
            lock = channel.lock();

            StringBuffer fileContent = new StringBuffer();

            for (String recoverySetStart : recoverySets)
            {
                if (!recoverySetsNeedRemove.contains(recoverySetStart))
                {
                    fileContent.append(recoverySetStart + " ");
                }
            }

            // After truncate(0), the append position is 0, so the new text starts at the
            // beginning. For example, the list A B C with A removed builds "B C ", and the
            // trailing space is cut to give "B C". Removing every name leaves an empty file.
            channel.truncate(0);
            if (fileContent.length() > 0)
            {
                writeFile(channel, fileContent.substring(0, fileContent.length() - 1));
            }
            else
            {
                writeFile(channel, "");
            }
            logger.info("update recoverysets file successfully:" + fileContent);
            return 0;
        }
        catch (IOException e)
        {
            logger.error("updateRecoverySetsFile", e);
        }
        catch (Exception e)
        {
            logger.error("updateRecoverySetsFile", e);
        }

        finally
        {
            if (lock != null)
            {
                try
                {
                    lock.release();
                }
                catch (IOException e)
                {
                    logger.error("updateRecoverySetsFile", e);
                }

            }
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                    logger.error("updateRecoverySetsFile", e);
                }

            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    logger.error("updateRecoverySetsFile", e);
                }

            }
        }

        return -1;

    }

    /**
     * Rewrites RecoveryList.lst in the machine folder without the points whose names appear in
     * removeSessionList. It returns the first kept point, which the caller uses as the machine's
     * earliest date. The result is null when the file is missing, the JSON is null, or an error
     * occurs.
     */
    private synchronized RecoveryPoint updateRecoveryListFile(String file, List<String> removeSessionList)
    {
        List<RecoveryPoint> currentList = RestoreService.getInstance().getRecoveryPointList(file);
        String fileName = file + File.separator + "RecoveryList.lst";
        FileChannel channel = null;
        FileLock lock = null;
        File setFile = new File(fileName);
        if (!setFile.exists())
        {
            return null;
        }

        FileOutputStream output = null;

        try
        {
            output = new FileOutputStream(setFile, true);
            channel = output.getChannel();
            lock = channel.lock();

            List<RecoveryPoint> finalList = new ArrayList<RecoveryPoint>();
            for (RecoveryPoint rp : currentList)
            {
                if (isInRemoveList(rp, removeSessionList))
                {
                    continue;
                }
                else
                {
                    // Kept times are divided by 1000 before they are serialized. The returned
                    // point carries this divided value, which removeOneRecoverySet puts directly
                    // into the machine's first date. That matches the same division of machine
                    // dates in updateMachineListFile.
                    rp.setTime(rp.getTime() / 1000);
                    finalList.add(rp);
                }
            }

            String jsonStr = null;
            if (finalList.size() == 0)
            {
                jsonStr = new JasonDAO(null).getRecoveryPointListJsonString(currentList);
            }
            else
            {
                jsonStr = new JasonDAO(null).getRecoveryPointListJsonString(finalList);
            }

            if (jsonStr != null)
            {
                channel.truncate(0);
                writeFile(channel, jsonStr);
                logger.info("update RecoveryList file successfully:" + jsonStr);
                return finalList.get(0);
            }
        }
        catch (IOException e)
        {
            logger.error("updateRecoveryListFile", e);
        }
        catch (Exception e)
        {
            logger.error("updateRecoveryListFile", e);
        }
        finally
        {
            if (lock != null)
            {
                try
                {
                    lock.release();
                }
                catch (IOException e)
                {
                    logger.error("updateRecoveryListFile", e);
                }

            }
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                    logger.error("updateRecoveryListFile", e);
                }

            }
            if (output != null)
            {
                try
                {
                    output.close();
                }
                catch (IOException e)
                {
                    logger.error("updateRecoveryListFile", e);
                }

            }
        }
        return null;
    }

    /**
     * Matches a point to a session folder name by exact string equality.
     */
    private boolean isInRemoveList(RecoveryPoint rp, List<String> removeSessionList)
    {
        for (String sessionName : removeSessionList)
        {
            if (sessionName.equals(rp.getName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Rewrites the machine list at the mount root. Machines named in machineListNeedRemove are
     * dropped. The rest have their dates divided by 1000 and, when named in machineListNeedUpdate,
     * get the deltas applied by changeMachineIfNeed. The result is 0 on success and also when
     * getMachines returns null, leaving nothing to rewrite. It is -1 when neither list file exists
     * or the write fails. If JasonDAO returns null, the file is left as it was and 0 is still
     * returned.
     */
    public int updateMachineListFile(String mountPath, List<BackupMachine> machineListNeedUpdate, List<BackupMachine> machineListNeedRemove)
    {

        List<BackupMachine> currentMachineList = RestoreService.getInstance().getMachines(mountPath);
        if (currentMachineList == null)
        {
            return 0;
        }

        // Only the first of the two names that exists on disk is rewritten.
        String fileName = mountPath + File.separator + "CAD2DNodeList.lst";
        FileChannel channel = null;
        FileLock lock = null;
        File setFile = new File(fileName);
        if (!setFile.exists())
        {
            // fall back to the other machine list file name
            fileName = mountPath + File.separator + "UDPLinuxNodeList.lst";
            setFile = new File(fileName);
        }

        if (!setFile.exists())
        {
            return -1;
        }

        FileOutputStream output = null;

        try
        {
            output = new FileOutputStream(setFile, true);
            channel = output.getChannel();
            lock = channel.lock();

            if (currentMachineList == null)
            {
                return -1;
            }

            List<BackupMachine> finalList = new ArrayList<BackupMachine>();
            for (BackupMachine machine : currentMachineList)
            {
                if (isInRemoveList(machine, machineListNeedRemove))
                {
                    continue;
                }
                else
                {
                    // Both dates are divided for every kept machine. An updated machine's first
                    // date is then replaced by the delta's date, which updateRecoveryListFile
                    // already divided.
                    machine.setFirstDate(new Date(machine.getFirstDate().getTime() / 1000));
                    machine.setLastDate(new Date(machine.getLastDate().getTime() / 1000));

                    changeMachineIfNeed(mountPath, machine, machineListNeedUpdate);

                    finalList.add(machine);
                }
            }

            String jsonStr = new JasonDAO(null).getMachineListJsonString(finalList);
            if (jsonStr != null)
            {
                channel.truncate(0);
                writeFile(channel, jsonStr);
                logger.debug("updateMachineListFile successfully:" + jsonStr);
            }
            return 0;
        }
        catch (IOException e)
        {
            logger.error("updateMachineListFile", e);
        }
        catch (Exception e)
        {
            logger.error("updateMachineListFile", e);
        }
        finally
        {
            if (lock != null)
            {
                try
                {
                    lock.release();
                }
                catch (IOException e)
                {
                    logger.error("updateMachineListFile", e);
                }

            }
            if (channel != null)
            {
                try
                {
                    channel.close();
                }
                catch (IOException e)
                {
                    logger.error("updateMachineListFile", e);
                }

            }

        }
        return -1;
    }

    /**
     * Machines are compared by name only.
     */
    private boolean isInRemoveList(BackupMachine machine, List<BackupMachine> machineList)
    {
        for (BackupMachine temp : machineList)
        {
            if (machine.getMachineName().equals(temp.getMachineName()))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * For each update entry with the same name, it subtracts that entry's set and point counts
     * from the stored entry. It then recomputes the size by walking the machine folder on disk,
     * copies the first date, and writes the new point count to the database. For example, 5 sets
     * and 40 points with a delta of 1 set and 8 points give 4 and 32. A name repeated in the
     * update list is subtracted twice.
     */
    private void changeMachineIfNeed(String mountPath, BackupMachine machine, List<BackupMachine> machineList)
    {
        for (BackupMachine temp : machineList)
        {
            if (temp.getMachineName().equals(machine.getMachineName()))
            {
                File file = new File(mountPath + File.separator + machine.getMachineName());
                machine.setRecoverySetCount(machine.getRecoverySetCount() - temp.getRecoverySetCount());
                machine.setRecoveryPointCount(machine.getRecoveryPointCount() - temp.getRecoveryPointCount());
                machine.setRecoveryPointSize(getDirSize(file));
                machine.setFirstDate(temp.getFirstDate());

                updateTargetMachine(machine);
            }
        }
    }

    /**
     * A database failure is only logged; the machine list file is still rewritten with the new
     * counts.
     */
    private void updateTargetMachine(BackupMachine machine)
    {
        TargetMachineDAO dao = new TargetMachineDAO();
        try
        {
            dao.updateTargetMachineRecoveryPointCount(machine.getMachineName(), machine.getRecoveryPointCount());
        }
        catch (SQLException e)
        {
            logger.error("updateTargetMachine error:", e);
        }
    }
    
    /**
     * Sums file lengths recursively. A missing path counts 0, a plain file counts its own length,
     * and directories add nothing themselves.
     */
    public static long getDirSize(File file) { 
        if (file.exists()) { 
            if (file.isDirectory()) { 
                File[] children = file.listFiles(); 
                long size = 0; 
                for (File f : children) 
                    size += getDirSize(f); 
                return size; 
            } else { 
                long size = file.length(); 
                return size; 
            } 
        } else { 
            return 0l; 
        } 
    } 

    /**
     * Writes the string's bytes, in the platform default charset, at the channel's position. It
     * loops because one write call may write only part of the buffer. An IOException is rethrown
     * as IllegalStateException, which the callers' catch of Exception turns into their failure
     * result.
     */
    private void writeFile(FileChannel channel, String fileContent)
    {
        // allocate a byte buffer.
        byte[] bytes = fileContent.getBytes();
        ByteBuffer buf = ByteBuffer.allocate(bytes.length);
        buf.clear();
        buf.put(bytes);
        buf.flip();
        while (buf.hasRemaining())
        {
            try
            {
                channel.write(buf);
            }
            catch (IOException e)
            {
                logger.error("writeFile", e);
                throw new IllegalStateException("writeFile", e);
            }
        }
    }

    /**
     * For example, prefix X and index 42 give X followed by 8 zeros and then 42. An index with ten
     * or more digits gets no padding.
     */
    private String getSessionFolderName(String first, int index)
    {
        StringBuffer zeroStr = new StringBuffer();
        zeroStr.append(first);
        // pad the session index with zeros to 10 digits
        for (int i = 0; i < 10 - String.valueOf(index).length(); i++)
        {
            zeroStr.append("0");
        }
        zeroStr.append(index);
        return zeroStr.toString();
    }

    /**
     * Deletes the folder and its contents with rm -rf through nativeFacade and returns
     * executeCommand's result. Any exception gives -1. The -f option makes rm ignore a path that
     * does not exist.
     */
    private int removeSessionFolder(String folderName)
    {
        try
        {
            // No shell runs the command, so the path is passed as one argument.
            return nativeFacade.executeCommand(new String[] { "rm", "-rf", folderName }, true);
        }
        catch (Exception e)
        {
            logger.info("failed to remove session folder", e);
        }
        return -1;
    }
}
