/*
 * Converts the secret fields of job scripts, backup locations, targets, server records, mail
 * settings and standby scripts between plain and stored form by calling the native facade from
 * BaseService, and masks them for outgoing data. Encrypt and decrypt methods change the passed
 * object through its setters and hand back the same reference, and the configuration-level methods
 * fan out to the per-part helpers below. The filter methods put PSEUDO_PASSWORD in place of each
 * non-empty secret they handle. The loadRealPassword overloads run the other way: when a value
 * equal to that placeholder comes back, they fetch the stored script or DAO record, decrypt it,
 * and copy the real secret into the incoming object. The Windows variants decode strings with
 * capkiDecryptString rather than the facade's decrypt.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.BackupLocationDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.TargetMachineDAO;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.configuration.ConfigurationService;
import com.ca.arcserve.linuximaging.webservice.data.ARTarget;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.BackupScript;
import com.ca.arcserve.linuximaging.webservice.data.EmailModel;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.ServerInfo;
import com.ca.arcserve.linuximaging.webservice.data.TargetMachineInfo;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.backup.BackupTarget;
import com.ca.arcserve.linuximaging.webservice.data.backup.CopyRecoveryPointSettings;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreConfiguration;
import com.ca.arcserve.linuximaging.webservice.data.restore.RestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.restore.VirtualMachineRestoreTarget;
import com.ca.arcserve.linuximaging.webservice.data.standby.StandByJobScript;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * It's used to encrypt or decrypt object with a sensitive property like socket credential or identity credential.
 * 
 */
public class EncryptionService extends BaseService{
	/**
	 * Placeholder, a single newline character, that the filter methods put in place of each
	 * non-empty secret they mask. The loadRealPassword overloads compare incoming values to it
	 * with equals to decide that a secret was left unchanged, so a real password that is exactly
	 * one newline would also be replaced with the stored value.
	 */
	public static final String PSEUDO_PASSWORD="\n";
	/**
	 * Marker at the front of a destination or server password whose remainder is still in capki
	 * form. loadRealPassword removes it with String.replace, which drops every occurrence and not
	 * just the leading one, then decodes what is left with decryptWindowsString.
	 */
	public static final String WINDOWS_PASSWORD_PREFIX="\\u+00Arcserve";
    /**
     * Eager singleton built when the class loads. The class declares no instance fields of its
     * own, so all callers share this one object.
     */
    private static final EncryptionService instance = new EncryptionService();

    public static EncryptionService getInstance() {
        return instance;
    }

    /*Encrypt or decrypt a target machine*/
    public TargetMachineInfo encryptTargetMachineInfo(TargetMachineInfo target) throws ServiceException{
    	// A null target passes through. Otherwise the password is encrypted with no empty check,
    	// so a null or empty password is handed to the facade as it is.
    	if(target==null){
    		return null;
    	}
    	String pwd=getNativeFacade().encrypt(target.getPassword());
    	target.setPassword(pwd);
    	return target;
    } 
    
    /**
     * Inverse of encryptTargetMachineInfo, applied in place. loadRealPassword(TargetMachineInfo)
     * uses it on the stored record before copying its password out.
     */
    public TargetMachineInfo decryptTargetMachineInfo(TargetMachineInfo target) throws ServiceException{
    	if(target==null){
    		return null;
    	}
    	String pwd=getNativeFacade().decrypt(target.getPassword());
    	target.setPassword(pwd);
    	return target;
    }

	public ServerInfo decryptServerInfo(ServerInfo serverInfo) throws ServiceException {
		// Null passes through. This method is called on restore server info, the Linux server, the
		// backup server, AR targets and the second argument of the two-argument loadRealPassword.
		if (serverInfo == null) {
			return null;
		}

		// Password and auth key are decrypted only when non-empty, so a blank value stays blank
		// instead of being sent to the facade.
		if (!StringUtil.isEmptyOrNull(serverInfo.getPassword())) {
			String pwd = getNativeFacade().decrypt(serverInfo.getPassword());
			serverInfo.setPassword(pwd);
		}
		
		if(!StringUtil.isEmptyOrNull(serverInfo.getAuthKey())){
			serverInfo.setAuthKey(getNativeFacade().decrypt(serverInfo.getAuthKey()));
		}

		return serverInfo;
	}
    
    /**
     * Masks a non-empty password with the placeholder and leaves a null or empty one as it is. The
     * caller can therefore tell whether a password is set without seeing it.
     */
    public TargetMachineInfo filterTargetMachineInfo(TargetMachineInfo target){
    	if(target==null){
    		return null;
    	}
    	if(!StringUtil.isEmptyOrNull(target.getPassword())){
    		target.setPassword(PSEUDO_PASSWORD);
    	}
    	return target;
    }
    
	/* Encrypts or decrypts a backup target */
	public BackupTarget encryptBackupTarget(BackupTarget target) throws ServiceException {
		// Null passes through. There is no empty check, so a null or empty password is still
		// passed to encrypt.
		if (target == null) {
			return null;
		}
		String pwd = getNativeFacade().encrypt(target.getPassword());
		target.setPassword(pwd);

		return target;
	}

	/**
	 * Inverse of encryptBackupTarget. It is used for the main target and for each other target by
	 * decryptBackupConfiguration.
	 */
	public BackupTarget decryptBackupTarget(BackupTarget target) throws ServiceException {
		if (target == null) {
			return null;
		}
		String pwd = getNativeFacade().decrypt(target.getPassword());
		target.setPassword(pwd);

		return target;
	}

	public BackupTarget filterBackupTarget(BackupTarget target) {
		// Same masking rule as filterTargetMachineInfo: only a non-empty password becomes the
		// placeholder.
		if (target == null) {
			return null;
		}
		if (!StringUtil.isEmptyOrNull(target.getPassword())) {
			target.setPassword(PSEUDO_PASSWORD);
		}
		return target;
	}
	
	/*Encrypts or decrypts a BackupLocationInfo*/
    public BackupLocationInfo encryptBackupLocationInfo(BackupLocationInfo info) throws ServiceException{
    	// The destination password is always encrypted. The server password and auth key are
    	// encrypted whenever server info exists, even when empty. The share-path password is
    	// encrypted whenever data-store info exists. The S3 CIFS password is encrypted only when
    	// non-empty.
    	if(info==null){
    		return null;
    	}
    	String pwd=getNativeFacade().encrypt(info.getBackupDestPasswd());
    	info.setBackupDestPasswd(pwd);
    	// The server info object is changed in place, so the location keeps the same reference.
    	if(info.getServerInfo()!=null){
    		String rpsPw=getNativeFacade().encrypt(info.getServerInfo().getPassword());
    		info.getServerInfo().setPassword(rpsPw);
    		info.getServerInfo().setAuthKey(getNativeFacade().encrypt(info.getServerInfo().getAuthKey()));
    	}
    	if(info.getDataStoreInfo()!=null){
    		String dsPw=getNativeFacade().encrypt(info.getDataStoreInfo().getSharePathPassword());
    		info.getDataStoreInfo().setSharePathPassword(dsPw);
    	}
    	// An empty S3 CIFS password is left as it is, which matches the empty check in
    	// decryptBackupLocationInfo.
    	if(!StringUtil.isEmptyOrNull(info.getS3CifsSharePassword())){
    		info.setS3CifsSharePassword(getNativeFacade().encrypt(info.getS3CifsSharePassword()));
    	}
       	return info;
    }
    
    /*Decrypt windows backup job script*/
    public BackupScript decryptWindowsBackupScript(BackupScript script) throws ServiceException {
	    logger.debug("begin to capkiDecrypt windows backup script!");
	    // Null passes through. Each sensitive part is decoded with capkiDecryptString: the job
	    // encryption password, the location, each settings target, and then the copy settings.
	    if(script==null){
	        return null;
	    }
	
	    // The job encryption password is decoded without an empty check.
	    String encryptPasswd=getNativeFacade().capkiDecryptString(script.getEncryptPasswd());
	    script.setEncryptPasswd(encryptPasswd);
	
	    if(script.getBackupLocationInfo()!=null){
	        script.setBackupLocationInfo(decryptWindowsBackupLocationInfo(script.getBackupLocationInfo()));
	    }
	
	    if(script.getSettings()!=null){
	        // A new list is built from the decoded targets. A null element yields null from
	        // decryptWindowsBackupTarget and stays null in the list.
	        List<BackupTarget> list=new ArrayList<BackupTarget>();
	        for(BackupTarget target:script.getSettings()){
	            list.add(decryptWindowsBackupTarget(target));
	        }
	        script.setSettings(list);
	    }
	
	    // Copy settings are decoded only when enabled. decryptWindowsCopyRecoveryPointSettings
	    // repeats the enabled check itself.
	    if (script.getCopyRecoveryPointSettings() != null && script.getCopyRecoveryPointSettings().isEnableCopyRecoveryPoint()) {
	        
            decryptWindowsCopyRecoveryPointSettings(script.getCopyRecoveryPointSettings());
	    }
	
	    logger.debug("end to capkiEncrypt backup script!");
	    return script;
	}
    
    public BackupLocationInfo decryptWindowsBackupLocationInfo(BackupLocationInfo info) throws ServiceException {
		// Decodes the destination, share-path and server passwords with capkiDecryptString. The
		// server auth key and the S3 CIFS password are not touched here.
		if (info == null) {
			return null;
		}
		String pwd = getNativeFacade().capkiDecryptString(info.getBackupDestPasswd());
		info.setBackupDestPasswd(pwd);
		if (info.getDataStoreInfo() != null) {
			String dsPw = getNativeFacade().capkiDecryptString(info.getDataStoreInfo().getSharePathPassword());
			info.getDataStoreInfo().setSharePathPassword(dsPw);
		}
		if (info.getServerInfo() != null) {
			String rpsPw = getNativeFacade().capkiDecryptString(info.getServerInfo().getPassword());
			info.getServerInfo().setPassword(rpsPw);
		}
		return info;
	}
    
    public BackupTarget decryptWindowsBackupTarget(BackupTarget target) throws ServiceException {
		// Null passes through. Otherwise the password is decoded with no empty check.
		if (target == null) {
			return null;
		}
		String pwd = getNativeFacade().capkiDecryptString(target.getPassword());
		target.setPassword(pwd);

		return target;
	}
    
    public void decryptWindowsCopyRecoveryPointSettings(CopyRecoveryPointSettings copyRecoveryPointSettings) throws ServiceException {
		// Does nothing for null or disabled settings. When enabled, it decodes the destination
		// location and, if present, the encryption key.
		if (copyRecoveryPointSettings == null) {
			return;
		}
		if (copyRecoveryPointSettings.isEnableCopyRecoveryPoint()) {
			copyRecoveryPointSettings.setDestination(decryptWindowsBackupLocationInfo(copyRecoveryPointSettings.getDestination()));

			// A null key is skipped, but an empty key is still passed to capkiDecryptString.
			if (copyRecoveryPointSettings.getEncryptionKey() != null) {
				copyRecoveryPointSettings.setEncryptionKey(getNativeFacade().capkiDecryptString(copyRecoveryPointSettings.getEncryptionKey()));
			}
		}
	}
    
    public String decryptWindowsString(String encString) throws ServiceException{
    	// Null passes through. loadRealPassword uses this after stripping WINDOWS_PASSWORD_PREFIX.
    	if(encString==null)
    	{
    		return null;
    	}
    	return getNativeFacade().capkiDecryptString(encString);
    }
    
    public String encryptString(String rawString) throws ServiceException {
		// Null passes through. Any other value, including an empty string, goes to the facade.
		if (rawString == null) {
			return null;
		}
		return getNativeFacade().encrypt(rawString);
	}

	public String decryptString(String rawString) throws ServiceException {
		// Null-preserving counterpart of encryptString.
		if (rawString == null) {
			return null;
		}
		return getNativeFacade().decrypt(rawString);
	}
    
    public BackupLocationInfo decryptBackupLocationInfo(BackupLocationInfo info) throws ServiceException {
		// Null passes through. Unlike encryptBackupLocationInfo, the auth key and S3 CIFS password
		// are decrypted only when non-empty. The destination, share-path and server passwords are
		// decrypted unconditionally whenever their holder exists.
		if (info == null) {
			return null;
		}
		String pwd = getNativeFacade().decrypt(info.getBackupDestPasswd());
		info.setBackupDestPasswd(pwd);
		if (info.getDataStoreInfo() != null) {
			String dsPw = getNativeFacade().decrypt(info.getDataStoreInfo().getSharePathPassword());
			info.getDataStoreInfo().setSharePathPassword(dsPw);
		}
		if (info.getServerInfo() != null) {
			String rpsPw = getNativeFacade().decrypt(info.getServerInfo().getPassword());
			info.getServerInfo().setPassword(rpsPw);
			if (!StringUtil.isEmptyOrNull(info.getServerInfo().getAuthKey())) {
				info.getServerInfo().setAuthKey(getNativeFacade().decrypt(info.getServerInfo().getAuthKey()));
			}
		}
		// The null check is already covered by isEmptyOrNull, so this condition reduces to a
		// non-empty check.
		if (info.getS3CifsSharePassword() != null && (!StringUtil.isEmptyOrNull(info.getS3CifsSharePassword()))) {
			info.setS3CifsSharePassword(getNativeFacade().decrypt(info.getS3CifsSharePassword()));
		}
		return info;
	}
	
	public BackupLocationInfo filterBackupLocationInfo(BackupLocationInfo info) {
		// Masks each non-empty destination, server, share-path and S3 CIFS password with the
		// placeholder. The server auth key is not masked here.
		if (info == null) {
			return null;
		}
		if (!StringUtil.isEmptyOrNull(info.getBackupDestPasswd())) {
			info.setBackupDestPasswd(PSEUDO_PASSWORD);
		}
		if (info.getServerInfo() != null && (!StringUtil.isEmptyOrNull(info.getServerInfo().getPassword()))) {
			info.getServerInfo().setPassword(PSEUDO_PASSWORD);
		}
		if (info.getDataStoreInfo() != null && (!StringUtil.isEmptyOrNull(info.getDataStoreInfo().getSharePathPassword()))) {
			info.getDataStoreInfo().setSharePathPassword(PSEUDO_PASSWORD);
		}
		if (info.getS3CifsSharePassword() != null && (!StringUtil.isEmptyOrNull(info.getS3CifsSharePassword()))) {
			info.setS3CifsSharePassword(PSEUDO_PASSWORD);
		}
		return info;
	}

	/* Encrypt or decrypt a Job script */
	private JobScript encryptJobScript(JobScript script) throws ServiceException {
		// Private helper that takes JobScript; the backup and restore configurations are passed
		// straight in, so both must be JobScript subtypes. It encrypts the target server password
		// and the job encryption password with no empty check.
		if (script == null) {
			return null;
		}

		String targetServerPwd = getNativeFacade().encrypt(script.getTargetServerPwd());
		script.setTargetServerPwd(targetServerPwd);

		String encryptPasswd = getNativeFacade().encrypt(script.getEncryptPasswd());

		script.setEncryptPasswd(encryptPasswd);

		return script;
	}

	private JobScript decryptJobScript(JobScript script) throws ServiceException {
		// Inverse of encryptJobScript, used at the start of each configuration decrypt.
		if (script == null) {
			return null;
		}

		String targetServerPwd = getNativeFacade().decrypt(script.getTargetServerPwd());
		script.setTargetServerPwd(targetServerPwd);

		String encryptPasswd = getNativeFacade().decrypt(script.getEncryptPasswd());
		script.setEncryptPasswd(encryptPasswd);

        return script;
    }

    public JobScript filterJobScript(JobScript script) throws ServiceException{
    	// Masks the target server password and the encryption password only when non-empty. It is
    	// public, unlike the encrypt and decrypt helpers.
    	if(script==null){
    		return null;
    	}
    	
    	if (!StringUtil.isEmptyOrNull(script.getTargetServerPwd())) {
			script.setTargetServerPwd(PSEUDO_PASSWORD);
		}

    	if (!StringUtil.isEmptyOrNull(script.getEncryptPasswd())) {
			script.setEncryptPasswd(PSEUDO_PASSWORD);
		}
    	
    	return script;
    }

	/* Encrypt or decrypt backup script configuration */
	public BackupConfiguration encryptBackupConfiguration(BackupConfiguration config) throws ServiceException {
        // There is no null guard: config must be non-null because the first step dereferences it.
        // The order is job-level fields, main target, location, other targets, then enabled copy
        // settings.
        logger.debug("begin to encrypt backup config!");
        
		encryptJobScript(config);

		// The returned reference is the same object, so setting it back does not change which
		// target the config holds.
		if (config.getTarget() != null) {
			config.setTarget(encryptBackupTarget(config.getTarget()));
		}

		if (config.getBackupLocationInfo() != null) {
			config.setBackupLocationInfo(encryptBackupLocationInfo(config.getBackupLocationInfo()));
		}

		if (config.getOtherTargets() != null) {
			// A new list replaces otherTargets. Null elements go through encryptBackupTarget and
			// stay null.
			List<BackupTarget> list = new ArrayList<BackupTarget>();
			for (BackupTarget target : config.getOtherTargets()) {
				list.add(encryptBackupTarget(target));
			}
			config.setOtherTargets(list);
		}

		// Disabled copy settings are left in whatever form they hold.
		if (config.getCopyRecoveryPointSettings() != null && config.getCopyRecoveryPointSettings().isEnableCopyRecoveryPoint()) {
			encryptCopyRecoveryPointSettings(config.getCopyRecoveryPointSettings());
		}
        
        logger.debug("end to encrypt backup config!");
		return config;
	}
    
	public void encryptCopyRecoveryPointSettings(CopyRecoveryPointSettings copyRecoveryPointSettings) throws ServiceException {
		// Does nothing for null or disabled settings. When enabled, it encrypts the destination
		// through encryptBackupLocationInfo and a non-null key; an empty key is still passed to
		// encrypt.
		if (copyRecoveryPointSettings == null) {
			return;
		}
		if (copyRecoveryPointSettings.isEnableCopyRecoveryPoint()) {
			copyRecoveryPointSettings.setDestination(encryptBackupLocationInfo(copyRecoveryPointSettings.getDestination()));

			if (copyRecoveryPointSettings.getEncryptionKey() != null) {
				copyRecoveryPointSettings.setEncryptionKey(getNativeFacade().encrypt(copyRecoveryPointSettings.getEncryptionKey()));
			}
		}
	}

	public void filterCopyRecoveryPointSettings(CopyRecoveryPointSettings copyRecoveryPointSettings) {
		// When enabled, masks the destination through filterBackupLocationInfo and replaces a
		// non-empty key with the placeholder.
		if (copyRecoveryPointSettings == null) {
			return;
		}
		if (copyRecoveryPointSettings.isEnableCopyRecoveryPoint()) {
			copyRecoveryPointSettings.setDestination(filterBackupLocationInfo(copyRecoveryPointSettings.getDestination()));

			if (!StringUtil.isEmptyOrNull(copyRecoveryPointSettings.getEncryptionKey())) {
				copyRecoveryPointSettings.setEncryptionKey(PSEUDO_PASSWORD);
			}
		}
	}
	
	public void decryptCopyRecoveryPointSettings(CopyRecoveryPointSettings copyRecoveryPointSettings) throws ServiceException {
		// Inverse of encryptCopyRecoveryPointSettings. An empty key is skipped here, while a null
		// key is skipped on the encrypt side.
		if (copyRecoveryPointSettings == null) {
			return;
		}
		if (copyRecoveryPointSettings.isEnableCopyRecoveryPoint()) {
			copyRecoveryPointSettings.setDestination(decryptBackupLocationInfo(copyRecoveryPointSettings.getDestination()));

			if (!StringUtil.isEmptyOrNull(copyRecoveryPointSettings.getEncryptionKey())) {
				copyRecoveryPointSettings.setEncryptionKey(getNativeFacade().decrypt(copyRecoveryPointSettings.getEncryptionKey()));
			}
		}
	}

	public BackupConfiguration decryptBackupConfiguration(BackupConfiguration config) throws ServiceException {
        // Precondition: config must be non-null. Each part is decrypted in place in the same order
        // as encryptBackupConfiguration. loadRealPassword(BackupScript) calls this on the stored
        // script.
        logger.debug("begin to decrypt backup config!");
        
		decryptJobScript(config);

		if (config.getTarget() != null) {
			// The return value is not needed because the target is changed in place.
			decryptBackupTarget(config.getTarget());
		}

		if (config.getBackupLocationInfo() != null) {
			config.setBackupLocationInfo(decryptBackupLocationInfo(config.getBackupLocationInfo()));
		}

		if (config.getOtherTargets() != null) {
			List<BackupTarget> list = new ArrayList<BackupTarget>();
			for (BackupTarget target : config.getOtherTargets()) {
				list.add(decryptBackupTarget(target));
			}
			config.setOtherTargets(list);
		}

		// There is no enabled check here, but decryptCopyRecoveryPointSettings checks it itself,
		// so disabled settings are left as they are.
		if (config.getCopyRecoveryPointSettings() != null) {
			decryptCopyRecoveryPointSettings(config.getCopyRecoveryPointSettings());
		}

		logger.debug("end to decrypt backup config!");
		return config;
	}
    
    public BackupConfiguration filterBackupConfiguration(BackupConfiguration config) throws ServiceException{
        // Null passes through. Otherwise the job fields, target, location, other targets and copy
        // settings are masked in place through the filter helpers.
        logger.debug("begin to decrypt backup config!");
    	
    	if(config==null){
    		return null;
    	}
    	
        filterJobScript(config);

        if(config.getTarget()!=null){
            filterBackupTarget(config.getTarget());
        }

        if(config.getBackupLocationInfo()!=null){
            config.setBackupLocationInfo(filterBackupLocationInfo(config.getBackupLocationInfo()));
        }

        if(config.getOtherTargets()!=null){
            List<BackupTarget> list=new ArrayList<BackupTarget>();
            for(BackupTarget target:config.getOtherTargets()){
                list.add(filterBackupTarget(target));
            }
            config.setOtherTargets(list);
        }

	    if (config.getCopyRecoveryPointSettings() != null) {
            filterCopyRecoveryPointSettings(config.getCopyRecoveryPointSettings());
	    }

		logger.debug("end to decrypt backup config!");
        return config;
    }
    
    /* Encrypt or decrypt restore script configuration */
	public RestoreConfiguration encryptRestoreConfiguration(RestoreConfiguration config) throws ServiceException {
        // Precondition: config must be non-null. It encrypts the job fields, location, server
        // info, recovery point, restore target, VM restore target, mail settings, other targets,
        // new password, a non-local Linux server and the backup server.
        logger.debug("begin to encrypt restore config!");
		encryptJobScript(config);

		if (config.getBackupLocationInfo() != null) {
			config.setBackupLocationInfo(encryptBackupLocationInfo(config.getBackupLocationInfo()));
		}

		if (config.getServerInfo() != null) {
			config.setServerInfo(encryptServerInfo(config.getServerInfo()));
		}

		// encryptRecoveryPoint has no null guard, so this check is what keeps a missing point from
		// failing.
		if (config.getRecoveryPoint() != null) {
			config.setRecoveryPoint(encryptRecoveryPoint(config.getRecoveryPoint()));
		}
		
		if (config.getRestoreTarget() != null) {
			config.setRestoreTarget(encryptRestoreTarget(config.getRestoreTarget()));
        }
        
		if (config.getVmRestoreTarget() != null) {
			config.setVmRestoreTarget(encryptVirtualMachineRestoreTarget(config.getVmRestoreTarget()));
        }

		if (config.getEmailMode() != null) {
			config.setEmailMode(encryptEmailModel(config.getEmailMode()));
        }

		// encryptRestoreTarget dereferences each element, so a null element in otherTargets would
		// throw.
		if (config.getOtherTargets() != null) {
			List<RestoreTarget> list = new ArrayList<RestoreTarget>();
			for (RestoreTarget target : config.getOtherTargets()) {
				list.add(encryptRestoreTarget(target));
			}
			config.setOtherTargets(list);
		}

		// The new password is encrypted with no empty check.
		config.setNewPassword(getNativeFacade().encrypt(config.getNewPassword()));

		// A local Linux server keeps its plain values. decryptRestoreConfiguration applies the
		// same isLocal rule, so both directions agree.
		if (config.getLinuxD2DServer() != null && !config.getLinuxD2DServer().isLocal()) {
			config.setLinuxD2DServer(encryptServerInfo(config.getLinuxD2DServer()));
		}
        if(config.getBackupServerInfo()!=null){
            config.setBackupServerInfo(encryptServerInfo(config.getBackupServerInfo()));
        }

        logger.debug("end to encrypt restore config!");
		return config;
	}
        
	public RestoreConfiguration decryptRestoreConfiguration(RestoreConfiguration config) throws ServiceException {
        // Precondition: config must be non-null. It decrypts the same parts as
        // encryptRestoreConfiguration, in a different but independent order. loadRealPassword
        // calls it on the stored restore script.
        logger.debug("begin to decrypt restore config!");
        
        decryptJobScript(config);

		if (config.getRecoveryPoint() != null) {
			config.setRecoveryPoint(decryptRecoveryPoint(config.getRecoveryPoint()));
		}
		    
		if (config.getServerInfo() != null) {
			config.setServerInfo(decryptServerInfo(config.getServerInfo()));
		}
		
		if (config.getRestoreTarget() != null) {
			config.setRestoreTarget(decryptRestoreTarget(config.getRestoreTarget()));
		}

		if (config.getVmRestoreTarget() != null) {
            config.setVmRestoreTarget(decryptVirtualMachineRestoreTarget(config.getVmRestoreTarget()));
		}

		// Null elements are dropped rather than kept. For example, otherTargets [t1, null, t2]
		// comes back as [t1, t2].
		if (config.getOtherTargets() != null) {
			List<RestoreTarget> list= new ArrayList<RestoreTarget>();
			for (RestoreTarget target : config.getOtherTargets()) {
			    if(target!=null)
			    {
			        list.add(decryptRestoreTarget(target));
			    }
			}
			config.setOtherTargets(list);
		}
		
		if (config.getEmailMode() != null) {
			config.setEmailMode(decryptEmailModel(config.getEmailMode()));
		}
		
		if(config.getBackupLocationInfo()!=null){
			config.setBackupLocationInfo(decryptBackupLocationInfo(config.getBackupLocationInfo()));
		}

		// The new password is decrypted without an empty check.
		config.setNewPassword(getNativeFacade().decrypt(config.getNewPassword()));
		
		if(config.getLinuxD2DServer() != null && !config.getLinuxD2DServer().isLocal()) {
			config.setLinuxD2DServer(decryptServerInfo(config.getLinuxD2DServer()));
		}
        // Any exception from decrypting the backup server is caught and discarded, so the config
        // is still returned. If the failure came after the password step, the server info may be
        // left partly decoded.
        try{
            if(config.getBackupServerInfo()!=null){
                config.setBackupServerInfo(decryptServerInfo(config.getBackupServerInfo()));
            }
        }catch(Exception e){

        }

        logger.debug("end to decrypt restore config!");
        return config;
    }
        
    public RestoreConfiguration filterRestoreConfiguration(RestoreConfiguration config) throws ServiceException{
        // Null passes through. It masks the job fields, recovery point, server password, restore
        // targets, new password, location and Linux server. The Linux server is masked even when
        // local, and null other targets are dropped as in decryptRestoreConfiguration.
        logger.debug("begin to decrypt restore config!");
        
    	if(config==null){
    		return null;
    	}
    	
        filterJobScript(config);

        if(config.getRecoveryPoint()!=null){
            config.setRecoveryPoint(filterRecoveryPoint(config.getRecoveryPoint()));
        }

        if(config.getServerInfo()!=null){
            config.setServerInfo(filterServerInfo(config.getServerInfo()));
        }

        if(config.getRestoreTarget()!=null){
            config.setRestoreTarget(filterRestoreTarget(config.getRestoreTarget()));
        }

        if(config.getOtherTargets()!=null){
            List<RestoreTarget> list=new ArrayList<RestoreTarget>();
            for(RestoreTarget target:config.getOtherTargets()){
                if(target!=null){
                    list.add(filterRestoreTarget(target));
                }
            }
            config.setOtherTargets(list);
        }
		
        if(!StringUtil.isEmptyOrNull(config.getNewPassword())){
            config.setNewPassword(PSEUDO_PASSWORD);
        }
        
		if(config.getBackupLocationInfo()!=null){
			config.setBackupLocationInfo(filterBackupLocationInfo(config.getBackupLocationInfo()));
		}
		
		if(config.getLinuxD2DServer() != null) {
			config.setLinuxD2DServer(filterServerInfo(config.getLinuxD2DServer()));
		}
		
        logger.debug("end to decrypt restore config!");
        return config;
    }
      
      /*Encrypt, decrypt or filter restore target*/
    public RestoreTarget encryptRestoreTarget(RestoreTarget target) throws ServiceException{
		// There is no null guard, so the target must be non-null. Both the login password and the
		// original OS password are encrypted without empty checks.
		String pwd=getNativeFacade().encrypt(target.getPassword());
		target.setPassword(pwd);
		pwd=getNativeFacade().encrypt(target.getOriginalOsPassword());
		target.setOriginalOsPassword(pwd);
		return target;
	}
    
	public ServerInfo encryptServerInfo(ServerInfo serverInfo) throws ServiceException {
		// There is no null guard, so the server info must be non-null. The password and auth key
		// are encrypted only when non-empty, mirroring decryptServerInfo.
		if (!StringUtil.isEmptyOrNull(serverInfo.getPassword())) {
			String pwd = getNativeFacade().encrypt(serverInfo.getPassword());
			serverInfo.setPassword(pwd);
		}
		
		if(!StringUtil.isEmptyOrNull(serverInfo.getAuthKey())){
			serverInfo.setAuthKey(getNativeFacade().encrypt(serverInfo.getAuthKey()));
		}

		return serverInfo;
	}

    public RestoreTarget decryptRestoreTarget(RestoreTarget target) throws ServiceException{
    	// Inverse of encryptRestoreTarget. The target must be non-null, and both passwords are
    	// decrypted unconditionally.
    	String pwd=getNativeFacade().decrypt(target.getPassword());
    	target.setPassword(pwd);
    	
    	pwd=getNativeFacade().decrypt(target.getOriginalOsPassword());
    	target.setOriginalOsPassword(pwd);
    	return target;
    }
    
    private RestoreTarget filterRestoreTarget(RestoreTarget target) throws ServiceException{
    	// Masks each non-empty password with the placeholder. The target must be non-null.
    	if(!StringUtil.isEmptyOrNull(target.getPassword())){
    		target.setPassword(PSEUDO_PASSWORD);
    	}
    	
    	if(!StringUtil.isEmptyOrNull(target.getOriginalOsPassword())){
    		target.setOriginalOsPassword(PSEUDO_PASSWORD);
    	}
    	return target;
    }
    
    /*Encrypt, decrypt or filter RecoveryPoint*/
    private RecoveryPoint encryptRecoveryPoint(RecoveryPoint point) throws ServiceException{
    	// The point must be non-null. Its encryption password is encrypted with no empty check.
    	String pwd=getNativeFacade().encrypt(point.getEncryptionPassword());
    	point.setEncryptionPassword(pwd);
    	return point;
    }
    
    private RecoveryPoint decryptRecoveryPoint(RecoveryPoint point) throws ServiceException{
    	// Inverse of encryptRecoveryPoint. The point must be non-null.
    	String pwd=getNativeFacade().decrypt(point.getEncryptionPassword());
    	point.setEncryptionPassword(pwd);
    	return point;
    }
    
    private RecoveryPoint filterRecoveryPoint(RecoveryPoint point) throws ServiceException{
    	// Only a non-empty encryption password is masked.
    	if(!StringUtil.isEmptyOrNull(point.getEncryptionPassword())){
    		point.setEncryptionPassword(PSEUDO_PASSWORD);
    	}
    	return point;
    }
    
    /*Filter ServerInfo*/

    private ServerInfo filterServerInfo(ServerInfo serverInfo) throws ServiceException{
		// Only the password is masked; the auth key is left as it is. The server info must be
		// non-null.
		if (!StringUtil.isEmptyOrNull(serverInfo.getPassword())) {
			serverInfo.setPassword(PSEUDO_PASSWORD);
		}
		return serverInfo;
	}


	/*Encrypt backup script*/
	public BackupScript encryptBackupScript(BackupScript script) throws ServiceException {
        // Null passes through. It has the same layout as decryptWindowsBackupScript but uses the
        // facade's encrypt on the encryption password, location, each settings target and the
        // enabled copy settings.
        logger.debug("begin to encrypt backup script!");
        
        if(script==null){
        	return null;
        }
    	
        String encryptPasswd=getNativeFacade().encrypt(script.getEncryptPasswd());
        script.setEncryptPasswd(encryptPasswd);

        if(script.getBackupLocationInfo()!=null){
            script.setBackupLocationInfo(encryptBackupLocationInfo(script.getBackupLocationInfo()));
        }

        if(script.getSettings()!=null){
            List<BackupTarget> list=new ArrayList<BackupTarget>();
            for(BackupTarget target:script.getSettings()){
                list.add(encryptBackupTarget(target));
            }
            script.setSettings(list);
        }

		if (script.getCopyRecoveryPointSettings() != null && script.getCopyRecoveryPointSettings().isEnableCopyRecoveryPoint()) {
			encryptCopyRecoveryPointSettings(script.getCopyRecoveryPointSettings());
		}
        
        logger.debug("end to encrypt backup script!");
    	return script;
    }
	
	

	/*
	 * Some GET APIs don't return the real password for security reasons. 
	 * If the UI doesn't change the password, it sends back the PSEUDO password given by the service 
	 * to show that nothing changed. 
	 * So if a password in the script equals the PSEUDO password, it is replaced with the one from 
	 * the stored job script.
	 */
	public void loadRealPassword(BackupScript script) throws ServiceException{
		// Null returns at once. Steps run in this order: the location, but only when isBackupToRps
		// is false; each settings target through the single-argument overload matching
		// BackupTarget; and finally the job encryption password from the stored backup script.
		if(script==null){
			return;
		}

		if(!script.isBackupToRps()){
			BackupLocationInfo storage=loadRealPassword(script.getBackupLocationInfo());
			script.setBackupLocationInfo(storage);
		}

		if(script.getSettings()!=null){

			for(BackupTarget target:script.getSettings()){
				loadRealPassword(target);
			}

		}
		
		boolean loadEncryptPasswd = false;
		
		// The stored encryption password is fetched only when an algorithm name is set, is not "No
		// Encryption", and the incoming password equals the placeholder. For example, with "No
		// Encryption" a placeholder password is left as it is.
		if ( !StringUtil.isEmptyOrNull(script.getEncryptAlgoName()) && !script.getEncryptAlgoName().equals("No Encryption") && PSEUDO_PASSWORD.equals(script.getEncryptPasswd())) {
			loadEncryptPasswd = true;
		}
		
		if(loadEncryptPasswd){
			// The stored script is looked up by uuid and decrypted in full, but only its
			// encryption password is copied. If no script is found, an error is logged and the
			// placeholder stays, while the location and targets have already been restored.
			BackupConfiguration config = ConfigurationService.getInstance().getBackupJobScriptByUUID(script.getUuid());
			if(config == null){
	    		logger.error("can't load job script: "+script.getUuid());
	    		return;
	    	}
			decryptBackupConfiguration(config);
			
			if(loadEncryptPasswd){
				script.setEncryptPasswd(config.getEncryptPasswd());
			}
		}
	}
	
	public void loadRealPassword(RestoreScript script) throws ServiceException{
		// Null returns at once. The location is always restored first. Each other secret is
		// flagged when it holds the placeholder, and one stored-script lookup then serves every
		// flagged field.
		if(script==null){
			return;
		}
		
		BackupLocationInfo storage = loadRealPassword(script.getBackupLocationInfo());
		script.setBackupLocationInfo(storage);
		
		boolean loadPointPwd=false;
		RecoveryPoint point=script.getRecoveryPoint();
		
		// The point password is flagged when a real algorithm name is set or a password hash
		// exists, and in either case the password equals the placeholder.
		if(point!=null&&((!StringUtil.isEmptyOrNull(point.getEncryptAlgoName())&&!point.getEncryptAlgoName().equals("No Encryption"))||point.getEncryptionPasswordHash()!=null)&&PSEUDO_PASSWORD.equals(point.getEncryptionPassword())){
			loadPointPwd=true;
		}
		
		boolean loadTargetPassword=false;
		boolean loadOriginalOsPassword = false;
		List<RestoreTarget> list=script.getRestoreTargetList();
		// Only restore types 23, 27 and 21 have target passwords restored, and only for the first
		// element of the list.
		if(script.getRestoreType()==23||script.getRestoreType()==27||script.getRestoreType()==21){
			if(list!=null&&list.size()>0){
				RestoreTarget target=list.get(0);
				if(PSEUDO_PASSWORD.equals(target.getPassword())){
					loadTargetPassword=true;
				}
				
				if(PSEUDO_PASSWORD.equals(target.getOriginalOsPassword())){
					loadOriginalOsPassword = true;
				}
				
			}
		}
		
		boolean loadServerInfoPassword=false;
		ServerInfo serverInfo=script.getServerInfo();
		if(serverInfo!=null&&!StringUtil.isEmptyOrNull(serverInfo.getPassword())&&PSEUDO_PASSWORD.equals(serverInfo.getPassword())){
			loadServerInfoPassword=true;
		}
		
		boolean loadNewPassword=false;
		// A new password is restored only when a new username is present. It is copied later only
		// if that username matches the stored one; otherwise the placeholder stays.
		if(!StringUtil.isEmptyOrNull(script.getNewUsername())&&PSEUDO_PASSWORD.equals(script.getNewPassword())){
			loadNewPassword=true;
		}
		
		boolean loadLinuxServerPassword=false;
		ServerInfo linuxServer=script.getLinuxD2DServer();
		if(null!=linuxServer&&PSEUDO_PASSWORD.equals(linuxServer.getPassword())){
			loadLinuxServerPassword=true;
		}
		
		// A single lookup by uuid runs only if at least one flag is set. If no script is found, an
		// error is logged and all flagged fields keep the placeholder.
		if(loadPointPwd||loadTargetPassword||loadNewPassword||loadServerInfoPassword||loadLinuxServerPassword||loadOriginalOsPassword){
			RestoreConfiguration config=ConfigurationService.getInstance().getRestoreJobScriptByUUID(script.getUuid());
			if(config == null){
	    		logger.error("can't load job script: "+script.getUuid());
	    		return;
	    	}
			decryptRestoreConfiguration(config);
			
			if(loadPointPwd){
				// This assumes the stored script has a recovery point, because it is dereferenced
				// directly.
				point.setEncryptionPassword(config.getRecoveryPoint().getEncryptionPassword());
				script.setRecoveryPoint(point);
			}
			
			if(loadTargetPassword||loadOriginalOsPassword){
				RestoreTarget target=script.getRestoreTargetList().get(0);
				if(loadTargetPassword){
					target.setPassword(config.getRestoreTarget().getPassword());
				}
				
				if(loadOriginalOsPassword){
					target.setOriginalOsPassword(config.getRestoreTarget().getOriginalOsPassword());
				}
				
				// The target list is replaced by a one-element list holding only the first target.
				// For example, [a, b] becomes [a].
				List<RestoreTarget> temp=new ArrayList<RestoreTarget>(1);
				temp.add(target);
				script.setRestoreTargetList(temp);
			}
			
			if(loadNewPassword){
				if(script.getNewUsername().equals(config.getNewUsername())){
					script.setNewPassword(config.getNewPassword());
				}
			}
			
			if(loadServerInfoPassword){
				// The whole stored server info object replaces the incoming one, including its
				// other fields, not just the password.
				script.setServerInfo(config.getServerInfo());
			}
			
			if(loadLinuxServerPassword){
				// Only the Linux server password is copied; the rest of the incoming object is
				// kept.
				script.getLinuxD2DServer().setPassword(config.getLinuxD2DServer().getPassword());
			}
		}
	}
	
	public BackupLocationInfo loadRealPassword(BackupLocationInfo storage) throws ServiceException{
		// First, a password carrying WINDOWS_PASSWORD_PREFIX is unwrapped. For example, prefix+X
		// loses the prefix and X is decoded with decryptWindowsString.
		if(storage != null && storage.getBackupDestPasswd() != null && storage.getBackupDestPasswd().startsWith(WINDOWS_PASSWORD_PREFIX)) {
			String pwd = storage.getBackupDestPasswd().replace(WINDOWS_PASSWORD_PREFIX, "");
			storage.setBackupDestPasswd(decryptWindowsString(pwd));
		}
		
		boolean loadBackupDestPasswd=false;
		// A database lookup applies only to a location that is a CIFS share according to
		// ServiceUtils.isCifsShare or has type 6, and only when the destination or S3 CIFS
		// password holds the placeholder.
		if(storage!=null&&storage.getBackupDestLocation()!=null && (ServiceUtils.isCifsShare(storage.getBackupDestLocation()) || storage.getType() == 6) ) {

			if(PSEUDO_PASSWORD.equals(storage.getBackupDestPasswd())||PSEUDO_PASSWORD.equals(storage.getS3CifsSharePassword())){
				loadBackupDestPasswd=true;
			}
		}
		if(loadBackupDestPasswd){
			BackupLocationDAO dao=new BackupLocationDAO();
			BackupLocationInfo info=null;
			try {
				
				// The record is found by location first, then by uuid. An SQLException is reported
				// as ServiceException with Common_DataBaseError.
				info=dao.getBackupLocationInfoByLocation(storage.getBackupDestLocation());
				if(info==null){
					info=dao.getBackupLocationInfoById(storage.getUuid());
				}
				
			} catch (SQLException e) {
				throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
			}
			if(info!=null){
				// The stored record is decrypted in place before any value is copied from it.
				decryptBackupLocationInfo(info);
				// A placeholder destination password brings along the stored server and share-path
				// passwords too, whenever both sides have those parts.
				if(PSEUDO_PASSWORD.equals(storage.getBackupDestPasswd())){//dest location
					storage.setBackupDestPasswd(info.getBackupDestPasswd());
					if(storage.getServerInfo()!=null && info.getServerInfo()!=null){
						storage.getServerInfo().setPassword(info.getServerInfo().getPassword());
					}
					if(storage.getDataStoreInfo()!=null && info.getDataStoreInfo()!=null){
						storage.getDataStoreInfo().setSharePathPassword(info.getDataStoreInfo().getSharePathPassword());
					}
				}
				// The S3 CIFS password is restored on its own, whether or not the destination
				// password was a placeholder.
				if(PSEUDO_PASSWORD.equals(storage.getS3CifsSharePassword())){
					storage.setS3CifsSharePassword(info.getS3CifsSharePassword());
				}
			}else{
				// When no stored location is found, the server password is restored by host name
				// and then reused as the destination and share-path password. If server info is
				// null, the placeholder stays.
				loadRealPassword(storage.getServerInfo());
				if(storage.getServerInfo()!=null){
					storage.setBackupDestPasswd(storage.getServerInfo().getPassword());
					if(storage.getDataStoreInfo()!=null){
						storage.getDataStoreInfo().setSharePathPassword(storage.getServerInfo().getPassword());
					}
				}
			}
		}else if(storage!=null){
			// For every other location, only the server info is processed.
			loadRealPassword(storage.getServerInfo());
		}
		return storage;
	}
	
	public void loadRealPassword(ServerInfo serverInfo) throws ServiceException{
		// The prefix handling is the same as in the location overload: strip the prefix, then
		// decode with capkiDecryptString.
		if(serverInfo != null && serverInfo.getPassword() != null && serverInfo.getPassword().startsWith(WINDOWS_PASSWORD_PREFIX)) {
			String pwd = serverInfo.getPassword().replace(WINDOWS_PASSWORD_PREFIX, "");
			serverInfo.setPassword(decryptWindowsString(pwd));
		}
		
		boolean loadBackupDestPasswd=false;
        // A lookup needs a non-null server name and a placeholder password.
        if(serverInfo!=null&&serverInfo.getName()!=null){
			if(PSEUDO_PASSWORD.equals(serverInfo.getPassword())){
				loadBackupDestPasswd = true;
			}
		}
		
		if(loadBackupDestPasswd){
			BackupLocationDAO dao=new BackupLocationDAO();
			BackupLocationInfo info=null;
			try {
				
				// The stored location is found by host name. This code assumes a found record
				// carries server info, because its password is read directly.
				info=dao.getBackupLocationByHostName(serverInfo.getName());
				
			} catch (SQLException e) {
				throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
			}
			// If nothing is found, the placeholder stays.
			if(info!=null){
				decryptBackupLocationInfo(info);
				serverInfo.setPassword(info.getServerInfo().getPassword());
			}
		}
	}

	public void loadRealPassword(ServerInfo serverInfo1,ServerInfo serverInfo2)throws ServiceException{
		// When the first server holds the placeholder, the second is decrypted in place and its
		// password copied into the first. The second object therefore ends up holding plain
		// values.
		boolean loadBackupDestPasswd=false;
		if(serverInfo1!=null&&serverInfo1.getPassword()!=null&&PSEUDO_PASSWORD.equals(serverInfo1.getPassword())){
			loadBackupDestPasswd=true;
		}

		if(loadBackupDestPasswd){
			ServerInfo serverInfo= decryptServerInfo(serverInfo2);
			serverInfo1.setPassword(serverInfo.getPassword());
		}
	}
	
	public void loadRealPassword(TargetMachineInfo target) throws ServiceException{
		// Null or non-placeholder targets are left as they are. For a placeholder, the stored
		// machine is found by name and decrypted, and its password, protected flag and job name
		// are all copied.
		boolean load=false;
		if(target!=null){
			if(PSEUDO_PASSWORD.equals(target.getPassword())){
				load=true;
			}
		}
		
		if(load){
			TargetMachineDAO dao=new TargetMachineDAO();
			TargetMachineInfo info=dao.getTargetMachineByName(target.getName());
			if(info!=null){
				decryptTargetMachineInfo(info);
				target.setPassword(info.getPassword());
				target.setProtected(info.isProtected());
				target.setJobName(info.getJobName());
			}
		}
	}
	
	public void loadRealPassword(String scriptUUID,RecoveryPoint point) throws ServiceException{
		// The point must be non-null. A lookup needs a placeholder password and a non-empty script
		// uuid. If no script is found, the placeholder stays.
		if(PSEUDO_PASSWORD.equals(point.getEncryptionPassword())&&!StringUtil.isEmptyOrNull(scriptUUID)){
			RestoreConfiguration config=ConfigurationService.getInstance().getRestoreJobScriptByUUID(scriptUUID);
			if(config != null){
				decryptRestoreConfiguration(config);
				// This assumes the stored restore script has a recovery point.
				point.setEncryptionPassword(config.getRecoveryPoint().getEncryptionPassword());
			}
		}
	}
	
	public String loadRealPassword(String pwd,String scriptUUID) throws ServiceException{
		// Returns the stored restore target password when the given password is the placeholder
		// and the uuid resolves to a script. Otherwise it returns pwd unchanged, whether that is a
		// real password or an unresolved placeholder.
		if(PSEUDO_PASSWORD.equals(pwd)&&!StringUtil.isEmptyOrNull(scriptUUID)){
			RestoreConfiguration config=ConfigurationService.getInstance().getRestoreJobScriptByUUID(scriptUUID);
			if(config != null){
				decryptRestoreConfiguration(config);
				return config.getRestoreTarget().getPassword();
			}
		}
		return pwd;
	}


	
     public EmailModel encryptEmailModel(EmailModel emailModel) throws ServiceException{
         // Null passes through. Both the mail and proxy passwords are encrypted with no empty
         // check.
         if(emailModel==null){
             return emailModel;
         }
         
         String pwd=getNativeFacade().encrypt(emailModel.getMailPassword());
         emailModel.setMailPassword(pwd);

         pwd=getNativeFacade().encrypt(emailModel.getProxyPassword());
         emailModel.setProxyPassword(pwd);
         return emailModel;
     }

     public EmailModel decryptEmailModel(EmailModel emailModel) throws ServiceException{
         // Inverse of encryptEmailModel, applied in place.
         if(emailModel==null){
             return emailModel;
         }

         String pwd=getNativeFacade().decrypt(emailModel.getMailPassword());
         emailModel.setMailPassword(pwd);

         pwd=getNativeFacade().decrypt(emailModel.getProxyPassword());
         emailModel.setProxyPassword(pwd);
         return emailModel;
     }

    public VirtualMachineRestoreTarget encryptVirtualMachineRestoreTarget(VirtualMachineRestoreTarget target) throws ServiceException {
        // Only the server info password is encrypted; its auth key is not. A null target or a
        // target without server info comes back unchanged.
        if(target!=null&&target.getServerInfo()!=null){
            String pwd=getNativeFacade().encrypt(target.getServerInfo().getPassword());
            target.getServerInfo().setPassword(pwd);
            return target;
        }
        return target;
    }
    private VirtualMachineRestoreTarget decryptVirtualMachineRestoreTarget(VirtualMachineRestoreTarget target) throws ServiceException {
        // Private inverse of encryptVirtualMachineRestoreTarget, used by
        // decryptRestoreConfiguration.
        if(target!=null&&target.getServerInfo()!=null){
            String pwd=getNativeFacade().decrypt(target.getServerInfo().getPassword());
            target.getServerInfo().setPassword(pwd);
            return target;
        }
        return target;
    }
    
    public void encryptStandbyJobScript(StandByJobScript script) throws ServiceException {
        logger.debug("begin to encrypt standby script!");
        // Null returns at once. Only a non-empty new password is encrypted.
        if (script == null) {
            return;
        }
        if(!StringUtil.isEmptyOrNull(script.getNewPassword())){
            script.setNewPassword(getNativeFacade().encrypt(script.getNewPassword()));
        }
    }
	
	public void loadRealPassword(StandByJobScript script) throws ServiceException{
		// The script must be non-null. A placeholder new password is replaced with the stored
		// standby script's password, found by template ID and decrypted directly through the
		// facade. If no stored script is found, the placeholder stays.
		if(!StringUtil.isEmptyOrNull(script.getNewPassword())&&PSEUDO_PASSWORD.equals(script.getNewPassword())){
			JobScriptDAO dao=new JobScriptDAO();
			StandByJobScript job=dao.getStandByJobScriptByTemplateID(script.getTemplateID());
			if(job!=null){
				script.setNewPassword(getNativeFacade().decrypt(job.getNewPassword()));
			}
		}
	}
	
	public void filterStandbyJobScript(StandByJobScript script) throws ServiceException{
		// The script must be non-null. Only a non-empty new password is masked.
		if(!StringUtil.isEmptyOrNull(script.getNewPassword())){
			script.setNewPassword(PSEUDO_PASSWORD);
		}
	}
	
	public void encryptARTarget(ARTarget arTarget)throws ServiceException{
		// Delegates to encryptServerInfo, so a blank password or auth key stays blank.
		if(arTarget!=null&&arTarget.getServerInfo()!=null){
			arTarget.setServerInfo(encryptServerInfo(arTarget.getServerInfo()));
		}
	}
	
	public void decryptARTarget(ARTarget arTarget)throws ServiceException{
		// Delegates to decryptServerInfo, so it keeps the same empty-value rules as the encrypt
		// side.
		if(arTarget!=null&&arTarget.getServerInfo()!=null){
			arTarget.setServerInfo(decryptServerInfo(arTarget.getServerInfo()));
		}
	}
}
