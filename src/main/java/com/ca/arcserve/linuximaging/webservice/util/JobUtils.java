/*
 * Exports named backup configurations to one XML file and imports such a file back as jobs.
 * exportJobs looks up each name through JobQueueDAO, records missing names in an error map, and
 * marshals the found configurations with the product version and build number. importJobs
 * unmarshals the file and then takes one of two paths. When the local server is not managed (per
 * ServiceUtils.isManagedByOolong), it stores the new jobs locally, registers type-5 destinations
 * with RPS and schedules each job. Otherwise it hands the whole list to SynchronizeService. Both
 * methods return an ExportJobResult holding the total count, per-job errors and a negative result
 * code on failure.
 */
package com.ca.arcserve.linuximaging.webservice.util;

import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.JobQueueDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.ExportJob;
import com.ca.arcserve.linuximaging.webservice.data.ExportJobResult;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.RpsService;
import com.ca.arcserve.linuximaging.webservice.service.ScheduleService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;
import com.ca.arcserve.linuximaging.webservice.service.SynchronizeService;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.xml.bind.JAXBException;

import org.apache.log4j.Logger;

public class JobUtils {
    
    public static final Logger logger = Logger.getLogger(JobUtils.class);
    
    
    
    /**
     * Export backup jobs
     */
    public static ExportJobResult exportJobs(String[] jobList, String filePath)throws ServiceException{
        // Both checks throw before any lookup, so nothing is written when the target already
        // exists or its folder is missing.
        File file = new File(filePath);
        if(file.exists()){
            throw new ServiceException(FlashServiceErrorCode.Common_Error_File_Exist);
        }
        // getAbsoluteFile gives a bare name such as "jobs.xml" the working directory as its
        // parent; without it, getParentFile would return null.
        if(!file.getAbsoluteFile().getParentFile().exists()){
            throw new ServiceException(FlashServiceErrorCode.Common_Error_File_Path_Not_Exist);
        }
        ExportJobResult result = new ExportJobResult();
        JobQueueDAO jobDao = new JobQueueDAO();
        List<BackupConfiguration> exportJobList = new ArrayList<BackupConfiguration>();
        Map<String,String> errorMap = new HashMap<String,String>();
        // A missing name is recorded and the loop goes on. With three names and one missing,
        // totalCount is 3, errorMap has one entry and the file holds two jobs. A name given twice
        // and found is exported twice.
        for(String jobName : jobList){
            BackupConfiguration jobScript = jobDao.getBackupConfigurationByJobName(jobName);
            if(jobScript == null){
                errorMap.put(jobName, FlashServiceErrorCode.Common_Error_Job_Not_Exist);
            }else{
                exportJobList.add(jobScript);
            }            
        }
        result.setTotalCount(jobList.length);
        result.setErrorMap(errorMap);
        // The file is written only when at least one job was found; otherwise the result is -3 and
        // no file is created.
        if(exportJobList.size() != 0){
            ExportJob exportJob = new ExportJob();
            exportJob.setJobList(exportJobList);
            String version = CommonService.getInstance().getVersion();
            String buildNumber = CommonService.getInstance().getBuildNumber();
            exportJob.setVersion(version);
            exportJob.setBuildNumber(buildNumber);
            try {
                String fileContent = CommonUtil.marshal(exportJob);
                CommonUtil.saveStringToFile(fileContent, filePath);    
            } catch (JAXBException e) {
                logger.error("marshal exportjob failed", e);
                result.setResult(-1);
            } catch (Exception e) {
                logger.error("Failed to export file", e);
                result.setResult(-1);
            }
        }else{
            result.setResult(-3);   //Backup job exported failed
        }        
        return result;
    }
    
    /**
     * Import backup jobs
     * @param filePath import file path
     */
    public static ExportJobResult importJobs(String filePath)throws ServiceException{
        // The path must name an existing regular file; otherwise a ServiceException is thrown
        // before anything is read.
        File file = new File(filePath);
        if(!file.exists()){
            throw new ServiceException(FlashServiceErrorCode.Common_Error_File_Not_Exist);
        }
        if(file.isDirectory()){
            throw new ServiceException(FlashServiceErrorCode.Common_Error_Folder_Not_File);
        }
        ExportJobResult result = new ExportJobResult();        
        Map<String,String> errorMap = new HashMap<String,String>();
        try {
            String fileContent = CommonUtil.readFileAsString(filePath);
            ExportJob importJob = (ExportJob) CommonUtil.unmarshal(fileContent, ExportJob.class);
            // A file that parses but has no job list counts as wrong format; the catch at the end
            // rethrows this ServiceException unchanged.
            if(importJob == null || importJob.getJobList() == null){
                throw new ServiceException(FlashServiceErrorCode.Common_Error_File_Format_Wrong);
            }
            List<BackupConfiguration> jobList = importJob.getJobList();
            
            D2DServer localServer = ServiceContext.getInstance().getLocalServer();
            if(jobList != null){
                // Local path: only names not yet present are imported, and the rest are reported
                // per name with Common_Error_Job_Exist.
                if(!ServiceUtils.isManagedByOolong(localServer)){
                    JobScriptDAO jobDao = new JobScriptDAO();
                    List<BackupConfiguration> importJobList = new ArrayList<BackupConfiguration>();
                    for(BackupConfiguration bc : jobList){
                        JobScript js = jobDao.getJobScriptListByJobName(bc.getJobName());
                        if(js != null){
                            //Job name already exists
                            errorMap.put(bc.getJobName(), FlashServiceErrorCode.Common_Error_Job_Exist);
                            continue;
                        }else{
                            //Generate new template id
                            String newUUID = UUID.randomUUID().toString();
                            // A fresh random template ID replaces the one carried in the file, so
                            // the imported job never reuses the exported job's ID.
                            bc.setTemplateID(newUUID);
                            importJobList.add(bc);
                        }                        
                    }
                    if(importJobList.size() > 0){
                        //Register node to RPS
                        for(BackupConfiguration bc:importJobList){
                            // For type-5 destinations, data store info is loaded from RPS. A
                            // failure there is only logged, and the job is still stored and
                            // scheduled.
                            if(bc.getBackupLocationInfo().getType() == 5){
                                try {
                                    RpsService.getInstance().loadDataStoreInfoFromRpsForBackup(bc.getBackupLocationInfo(), true);
                                } catch (ServiceException e) {
                                    logger.error("Failed to register node to rps: " + bc.getTargetServer(), e);
                                }
                            }
                        }
                        
                        // The jobs are stored as a batch first, then each one is scheduled.
                        jobDao.importJobs(importJobList);
                        for(BackupConfiguration bc:importJobList){
                            ScheduleService.getInstance().scheduleBackupJob(bc);
                        }
                    }else{
                        // -2 means nothing was imported. For example, a file with two jobs that
                        // both already exist gives two errorMap entries, result -2 and totalCount
                        // 2.
                        result.setResult(-2);
                    }
                    result.setErrorMap(errorMap);
                    result.setTotalCount(jobList.size());
                }else{
                    // The result object is replaced by the one from SynchronizeService, which
                    // supplies its own error data; only totalCount is set here.
                    result = SynchronizeService.getInstance().importJobsToUDP(jobList);
                    result.setTotalCount(jobList.size());
                }
            }
        } catch (JAXBException e) {
            logger.error("unmarshal exportjob failed", e); 
            throw new ServiceException(FlashServiceErrorCode.Common_Error_File_Format_Wrong); 
        } catch (ServiceException e){
            throw e;
        } catch (Exception e) {
            logger.error("Failed to read file", e);
            throw new ServiceException(FlashServiceErrorCode.Common_Error_File_Format_Wrong);
        }
        
        return result;
    }
    
}
