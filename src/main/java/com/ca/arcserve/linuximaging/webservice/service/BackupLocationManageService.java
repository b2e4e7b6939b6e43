/*
 * Manages stored backup destinations. A destination is validated and classified by its path,
 * checked for duplicates, measured for free and total space, encrypted and then written through
 * BackupLocationDAO. Deletion is refused while job scripts still reference the destination. For S3
 * destinations the service also keeps the shared ofs.cfg file in the config folder in step with
 * the CIFS-share settings, and it runs the mount.s3 command to restart the mount service when
 * those settings or the credential change. Sizes are read by briefly mounting a destination. A
 * separate path refreshes sizes for an already mounted path and runs an alert script when free
 * space falls below the configured threshold.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.DAO.ActivityLogDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.BackupLocationDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.JobScriptDAO;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.JobScript;
import com.ca.arcserve.linuximaging.webservice.data.PagingConfig;
import com.ca.arcserve.linuximaging.webservice.data.PagingResult;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;
import com.ca.arcserve.linuximaging.webservice.util.WebServiceMessages;

import java.io.File;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class BackupLocationManageService extends BaseService {

	private final static Logger logger = Logger.getLogger(BackupLocationManageService.class);

	/**
	 * Created eagerly and returned by getInstance. The class has only static final fields, so all
	 * callers share this stateless object.
	 */
	private final static BackupLocationManageService instance = new BackupLocationManageService();

	public static BackupLocationManageService getInstance() {
		return instance;
	}

	/**
	 * Type codes compared against BackupLocationInfo.getType(). validateBackupLocationInfo and
	 * saveOrUpdateBackupLocationToDB can overwrite the caller's type with NFS, CIFS or S3 based on
	 * the path.
	 */
	public final static int BACKLOCATION_TYPE_NFS = 1;

	public final static int BACKLOCATION_TYPE_CIFS = 2;

	public final static int BACKLOCATION_TYPE_SOURCE_LOCAL = 3;

	public final static int BACKLOCATION_TYPE_SERVER_LOCAL = 4;

	public final static int BACKLOCATION_TYPE_RPS_SERVER = 5;

	public final static int BACKLOCATION_TYPE_AMAZON_S3 = 6;

	/**
	 * Units for getFreeSizeAlertUnit. updateDestinationInfo tests for the literal 2 for megabytes
	 * and treats every other value as a percentage.
	 */
	public final static int UNIT_TYPE_MB = 2;

	public final static int UNIT_TYPE_PERCENT = 1;

	/**
	 * The alert script is looked up in the folder returned by getScriptFolderByType(4). It
	 * receives the location and the free-size text in the two environment variables named below.
	 */
	public static final String ALERT_SCRIPT_FILE_NAME = "backup_storage_alert.sh";

	public static final String ALERT_SCRIPT_FOLDER_NAME = "alert";

	public static final String ALERT_SCRIPT_ENVIORMENT_STORAGE_NAME = "backupstoragename";

	public static final String ALERT_SCRIPT_ENVIORMENT_FREE_SIZE = "freesize";

	/**
	 * Keys of ofs.cfg. An SMBD_PORT value equal to "445" is what marks the S3 CIFS share as
	 * enabled. The password entry is encrypted on disk and decrypted in memory by loadOfsMap.
	 */
	public static final String OFS_CFG_FILE_NAME = "ofs.cfg";

	public static final String OFS_CFG_KEY_SMBD_PORT = "SMBD_PORT";

	public static final String OFS_CFG_KEY_SMBD_USERNAME = "SMBD_USERNAME";

	public static final String OFS_CFG_KEY_SMBD_PASSWORD_ENC = "SMBD_PASSWORD_ENC";

	/**
	 * A path starting with either case of this prefix makes validateBackupLocationInfo classify
	 * the location as S3.
	 */
	public static final String S3_PREFIX = "s3:";

	public static final String S3_PREFIX_1 = "S3:";

	/**
	 * Fixed port and user written to ofs.cfg. handleAmazonS3 puts the same port and user on the
	 * location object.
	 */
	public static final String S3_CIFS_SHARE_PORT = "445";

	public static final String S3_CIFS_SHARE_USERNAME = "root";

	/**
	 * Trims the path, then validates, which can change the type and the path. It rejects a
	 * duplicate, applies S3 share handling, reads sizes, encrypts and inserts. Returns the DAO
	 * insert result, or -1 when validation returns false. It throws on a duplicate, on a
	 * validation error or on an SQL error.
	 */
	public int addBackupLocation(BackupLocationInfo backupLocation) throws ServiceException {
		// Trimming first means validation and the duplicate lookup see the same string.
		backupLocation.setBackupDestLocation(backupLocation.getBackupDestLocation().trim());
		boolean isValid = false;

		try {
			isValid = this.validateBackupLocationInfo(backupLocation);
		} catch (ServiceException e) {
			throw e;
		}

		if (isValid) {
			try {
				BackupLocationDAO dao = new BackupLocationDAO();
				List<BackupLocationInfo> existList = dao.findBackupLocationInfo(backupLocation);

				if (existList != null && existList.size() > 0) {
					// existing same backup record in DB
					throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_Already_Exist);
				}

				// No earlier record exists, so the old location is null and only the ofs.cfg
				// comparison decides whether the service restarts.
				handleAmazonS3(null, backupLocation);

				// Sizes are read before encryptBackupLocationInfo runs, so the mount inside
				// getDestinationSize receives the credential fields as validation left them.
				this.getDestinationSize(backupLocation);
				EncryptionService.getInstance().encryptBackupLocationInfo(backupLocation);
				return dao.insert(backupLocation);
			} catch (SQLException e) {
				throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
			}
		} else {
			return -1;
		}
	}

	/**
	 * Acts only for S3 locations. It overrides any port and user the caller sent with 445 and
	 * root, then reconciles ofs.cfg with the requested share settings.
	 */
	private void handleAmazonS3(BackupLocationInfo oldBackupLocation, BackupLocationInfo backupLocation)
			throws ServiceException {
		if (backupLocation.getType() == BackupLocationManageService.BACKLOCATION_TYPE_AMAZON_S3) {
			backupLocation.setS3CifsSharePort(445);
			backupLocation.setS3CifsShareUser("root");


			handleOfsCfgChange(oldBackupLocation, backupLocation);
		}
	}

	/**
	 * Returns true only when an old record exists, its stored password is non-null and the
	 * decrypted value differs from the new password. A decryption failure is logged and counts as
	 * no change. Example: the old password decrypts to "a" and the new one is "b", giving true. A
	 * new location (old is null) gives false.
	 */
	private boolean isCredentialChange(BackupLocationInfo oldBackupLocation, BackupLocationInfo backupLocation) {

		boolean ret = false;
		if (oldBackupLocation == null) {
			ret = false;
		} else if (oldBackupLocation.getBackupDestPasswd() != null) {

			try {
				String oldPwd = getNativeFacade().decrypt(oldBackupLocation.getBackupDestPasswd());
				if (!backupLocation.getBackupDestPasswd().equals(oldPwd)) {
					ret = true;
				}
			} catch (ServiceException e) {
				logger.error("Failed to decrypt string.", e);
			}
		}

		return ret;
	}

	/**
	 * Handles three cases. Share enabled and ofs.cfg differs or is absent: write the port, user
	 * and password, restart the service, then mount S3 with "not_mount_cifs". Share enabled with
	 * no cfg change but a changed credential: restart for this destination only. Share disabled
	 * while the file shows it enabled: strip the share keys, then delete or rewrite the file and
	 * restart. Restart and mount failures are only logged. The exception is exit code 198, which
	 * restartOFS turns into a thrown error.
	 */
	private void handleOfsCfgChange(BackupLocationInfo oldBackupLocation, BackupLocationInfo backupLocation)
			throws ServiceException {
		Map<String, String> ofsMap = loadOfsMap();

		// When no ofs.cfg exists and the port is taken, isOfsCfgChanged throws PORT_IN_USE. That
		// aborts the add or update before any database write.
		if (backupLocation.isEnableS3CifsShare()) {
			boolean isChanged = isOfsCfgChanged(ofsMap, backupLocation);

			if (isChanged) {
				// config is changed, need to save it and restart ofs service.
				logger.info("Ofs cfg is changed.");
				// A null map means no ofs.cfg existed, so an empty map is started to hold the
				// three keys.
				if (ofsMap == null) {
					ofsMap = new HashMap<String, String>();
				}
				ofsMap.put(OFS_CFG_KEY_SMBD_PORT, S3_CIFS_SHARE_PORT);
				ofsMap.put(OFS_CFG_KEY_SMBD_USERNAME, S3_CIFS_SHARE_USERNAME);
				// The password is held here in plain form; saveOfsCfg encrypts it in place before
				// writing.
				ofsMap.put(OFS_CFG_KEY_SMBD_PASSWORD_ENC, backupLocation.getS3CifsSharePassword());

				saveOfsCfg(ofsMap);

				int ret = restartOFS(backupLocation, null);
				if (ret == 0) {
					// mount without option mount_cifs.
					ret = getNativeFacade().mountAmazonS3(
							ServiceUtils.getCorrectCifsSharePath(backupLocation.getBackupDestLocation()),
							backupLocation.getBackupDestUser(), backupLocation.getBackupDestPasswd(),
							ServiceUtils.getMountPointPath(backupLocation), "not_mount_cifs");
					if (ret != 0) {
						logger.error("Failed to mount s3 with option not_mount_cifs.");
					}
				} else {
					logger.error("Failed to restart ofs service. ret = " + ret);
				}
			} else {
				if (isCredentialChange(oldBackupLocation, backupLocation)) {
					// credential is changed, need to restart ofs service with
					// new credential.
					logger.error(
							"credential is changed. restart ofs for " + backupLocation.getBackupDestLocation());

					int ret = restartOFS(backupLocation, backupLocation.getBackupDestLocation());
					if (ret != 0) {
						// log error if failed to restart with new credential.
						logger.error("Failed to restart ofs server for " + backupLocation.getBackupDestLocation()
								+ " ret = " + ret);
					}
				}
			}
		} else {
			// CIFS share is disabled for the AmazonS3 storage.
			boolean original_enabled = isS3CifsShareEnabled(ofsMap);

			if (original_enabled) {
				logger.info("Change cifs share from enable to disable.");
				ofsMap.remove(OFS_CFG_KEY_SMBD_PORT);
				ofsMap.remove(OFS_CFG_KEY_SMBD_USERNAME);
				ofsMap.remove(OFS_CFG_KEY_SMBD_PASSWORD_ENC);

				// The file can hold other keys. It is deleted only when the share keys were the
				// last entries.
				if (ofsMap.isEmpty()) {
					if (!deleteOfsCfg()) {
						logger.error("Failed to delete ofs cfg file.");
					}
				} else {
					saveOfsCfg(ofsMap);
				}

				int ret = restartOFS(backupLocation, null);
				if (ret != 0) {
					logger.error("Failed to restart ofs. ret = " + ret);
				}
			}
		}
	}

	/**
	 * Enabled means the stored port string equals "445" exactly. A missing file, a missing key or
	 * any other port reads as disabled.
	 */
	private boolean isS3CifsShareEnabled(Map<String, String> ofsCfgMap) {
		boolean ret = false;

		if (ofsCfgMap != null && S3_CIFS_SHARE_PORT.equals(ofsCfgMap.get(OFS_CFG_KEY_SMBD_PORT))) {
			ret = true;
		}

		return ret;
	}

	/**
	 * Returns null when ofs.cfg is absent. Otherwise the password entry is replaced by its
	 * decrypted form so callers can compare plain text. If decryption fails, the value stays as
	 * read from the file.
	 */
	private Map<String, String> loadOfsMap() {
		String ofsCfg = ServiceContext.getInstance().getConfigFolder() + File.separator + OFS_CFG_FILE_NAME;
		Map<String, String> ofsCfgMap = null;
		if (new File(ofsCfg).exists()) {
			ofsCfgMap = CommonUtil.loadFileAsMap(ofsCfg);
			String orgPwd = ofsCfgMap.get(OFS_CFG_KEY_SMBD_PASSWORD_ENC);
			if (orgPwd != null) {
				try {
					ofsCfgMap.put(OFS_CFG_KEY_SMBD_PASSWORD_ENC, getNativeFacade().decrypt(orgPwd));

				} catch (ServiceException e) {
					logger.error("Failed to decrypt string.", e);
				}
			}
		}

		return ofsCfgMap;
	}

	/**
	 * With an existing map, the config counts as changed when a stored password is present and
	 * differs from the requested one, or when the port text differs. Example: stored "445" and
	 * requested port 445 give "" + 445 = "445", which is no change. A map without a password key
	 * never counts as a password change. With no map this is a first enable: the port is checked,
	 * PORT_IN_USE is thrown if the port is taken, and otherwise the config is reported as changed.
	 */
	private boolean isOfsCfgChanged(Map<String, String> ofsCfgMap, BackupLocationInfo backupLocation)
			throws ServiceException {
		boolean isChanged = false;

		if (ofsCfgMap != null) {
			String orgPwd = ofsCfgMap.get(OFS_CFG_KEY_SMBD_PASSWORD_ENC);

			if (orgPwd != null && !(orgPwd.equals(backupLocation.getS3CifsSharePassword()))) {
				isChanged = true;
			}

			if (!("" + backupLocation.getS3CifsSharePort()).equals(ofsCfgMap.get(OFS_CFG_KEY_SMBD_PORT))) {
				isChanged = true;
			}
		} else {
			boolean isPortInUsed = isPortInUsed(backupLocation.getS3CifsSharePort());
			if (isPortInUsed) {
				throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_PORT_IN_USE,
						backupLocation.getS3CifsSharePort());
			} else {
				isChanged = true;
			}
		}

		return isChanged;
	}

	/**
	 * Runs sbin/checksvrenv.sh under the home path with --type=port_available. Exit code 1 means
	 * available and any other code means used. An exception while running it is logged and the
	 * port is reported as free.
	 */
	private boolean isPortInUsed(int port) {
		boolean isUsed = false;
		String[] cmd = new String[3];
		cmd[0] = ServiceContext.getInstance().getHomePath() + File.separator + "sbin" + File.separator
				+ "checksvrenv.sh";
		cmd[1] = "--type=port_available";
		cmd[2] = "--port=" + port;
		try {
			int ret = getNativeFacade().executeCommand(cmd, true);
			if (ret != 1) {
				isUsed = true;
				logger.error("Port is in used. ret = " + ret);
			}
		} catch (Exception e) {
			logger.error("Failed to check port.", e);
		}

		return isUsed;
	}

	/**
	 * Builds "mount.s3 <share path> <mount point> -o restart_service", appending "=destination"
	 * when a destination is given. An exception from the command becomes -1.
	 */
	private int restartOFS(BackupLocationInfo backupLocation, String destination) throws ServiceException {
		String[] cmd = new String[5];
		cmd[0] = "mount.s3";
		cmd[1] = ServiceUtils.getCorrectCifsSharePath(backupLocation.getBackupDestLocation());
		cmd[2] = ServiceUtils.getMountPointPath(backupLocation);
		cmd[3] = "-o";

		if (destination == null) {
			cmd[4] = "restart_service";
		} else {
			cmd[4] = "restart_service=" + destination;
		}

		int ret = 0;
		try {
			ret = getNativeFacade().executeCommand(cmd, true);
		} catch (Exception e) {
			logger.error("Failed to restart ofs service.", e);
			ret = -1;
		}

		// 198: the storage is still in use and the service could not be restarted
		if (ret == 198) {
			throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_Used_By_JOB);
		}

		return ret;
	}

	/**
	 * Returns the result of File.delete, which is also false when the file does not exist.
	 */
	private boolean deleteOfsCfg() {
		String ofsCfg = ServiceContext.getInstance().getConfigFolder() + File.separator + OFS_CFG_FILE_NAME;
		return new File(ofsCfg).delete();
	}

	/**
	 * Non-S3 locations return 0 without running anything. For S3 this runs "mount.s3 <share path>
	 * -o delete_mount". An exception becomes -1.
	 */
	private int handleDeletingAmazonS3(BackupLocationInfo backupLocation) {
		int ret = 0;
		// delete backup location for amazon S3, need delete mount point for it.
		if (backupLocation.getType() == BACKLOCATION_TYPE_AMAZON_S3) {
			String[] cmd = new String[4];
			cmd[0] = "mount.s3";
			cmd[1] = ServiceUtils.getCorrectCifsSharePath(backupLocation.getBackupDestLocation());
			cmd[2] = "-o";
			cmd[3] = "delete_mount";
			try {
				ret = getNativeFacade().executeCommand(cmd, true);
			} catch (Exception e) {
				ret = -1;
				logger.error("Failed to delete mount point for s3", e);
			}
		}

		return ret;
	}

	/**
	 * Encrypts the password entry in the caller's map before writing the whole map to ofs.cfg, so
	 * the map holds the encrypted value afterwards.
	 */
	private void saveOfsCfg(Map<String, String> ofsMap) {
		String path = ServiceContext.getInstance().getConfigFolder() + File.separator + OFS_CFG_FILE_NAME;
		try {
			ofsMap.put(OFS_CFG_KEY_SMBD_PASSWORD_ENC,
					getNativeFacade().encrypt(ofsMap.get(OFS_CFG_KEY_SMBD_PASSWORD_ENC)));
		} catch (ServiceException e) {
			logger.error("Failed to encrypt string.", e);
		}

		ServiceUtils.writeMapToFile(ofsMap, path);
	}

	/**
	 * Unlike addBackupLocation, this runs no validation and reads sizes before the lookup. A
	 * stored record with the same location must carry the same UUID, or the update is rejected as
	 * Already_Exist. A matching record becomes the old state used for the credential comparison;
	 * with no match the old state stays null.
	 */
	public int updateBackupLocation(BackupLocationInfo backupLocation) throws ServiceException {
		backupLocation.setBackupDestLocation(backupLocation.getBackupDestLocation().trim());

		this.getDestinationSize(backupLocation);

		try {
			BackupLocationDAO dao = new BackupLocationDAO();
			List<BackupLocationInfo> existList = dao.findBackupLocationInfo(backupLocation);

			BackupLocationInfo old = null;

			if (existList != null && existList.size() > 0) {
				// Example: the edited location now points to a path stored under another UUID, so
				// it is rejected. The same UUID means that row is the previous state of this
				// record.
				if (!backupLocation.getUuid().equals(existList.get(0).getUuid())) {
					throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_Already_Exist);
				} else {
					// record exist
					old = existList.get(0);
				}
			}

			handleAmazonS3(old, backupLocation);

			EncryptionService.getInstance().encryptBackupLocationInfo(backupLocation);
			return dao.update(backupLocation);
		} catch (SQLException e) {
			throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
		}
	}

	/**
	 * Throws Not_Exist for an unknown UUID and Used_By_JOB when any job script references the
	 * location. Otherwise it removes the S3 mount point and deletes the row, returning the DAO
	 * result.
	 */
	public int deleteBackupLocation(String uuid) throws ServiceException {
		try {
			BackupLocationDAO dao = new BackupLocationDAO();

			BackupLocationInfo info = dao.getBackupLocationInfoById(uuid);
			if (info == null) {
				throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_Not_Exist);
			}
			JobScriptDAO jsDao = new JobScriptDAO();
			List<JobScript> jsList = jsDao.getJobScriptListByBackupLocation(uuid);
			// The job tables name a local destination by its path, not by the location's UUID.
			if ((jsList == null || jsList.size() == 0) && ServiceUtils.isLocal(info.getBackupDestLocation())) {
				jsList = jsDao.getJobScriptListByBackupLocation(info.getBackupDestLocation());
			}
			if (jsList == null || jsList.size() == 0) {
				// The mount cleanup runs first, and its return code does not stop the row delete.
				handleDeletingAmazonS3(info);
				return dao.delete(uuid);
			} else {
				throw new ServiceException(FlashServiceErrorCode.Backup_Location_Management_Used_By_JOB);
			}
		} catch (SQLException e) {
			throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
		}
	}

	/**
	 * Decrypts each returned location in place so callers see usable credentials. A null or empty
	 * result is returned unchanged.
	 */
	public PagingResult<BackupLocationInfo> getBackupLocationInfoList(PagingConfig config) throws ServiceException {

		BackupLocationDAO dao = new BackupLocationDAO();
		PagingResult<BackupLocationInfo> result = dao.getBackupLocationInfoList(config);

		if (result != null && result.getData() != null && result.getData().size() > 0) {
			List<BackupLocationInfo> list = result.getData();

			for (BackupLocationInfo info : list) {
				EncryptionService.getInstance().decryptBackupLocationInfo(info);
			}
		}
		return result;
	}

	/**
	 * Fills the S3 share fields from ofs.cfg. The password is set exactly as stored in the file,
	 * with no decryption, unlike loadOfsMap. The enable flag is only ever set to true here, when
	 * the port is "445". A non-numeric port is logged and leaves the port field unchanged.
	 */
	public void loadOfsCfgForAmazonS3(BackupLocationInfo info) {
		if (info.getType() == BACKLOCATION_TYPE_AMAZON_S3) {
			String ofsCfg = ServiceContext.getInstance().getConfigFolder() + File.separator + OFS_CFG_FILE_NAME;
			if (new File(ofsCfg).exists()) {
				Map<String, String> ofsCfgMap = CommonUtil.loadFileAsMap(ofsCfg);
				info.setS3CifsShareUser(ofsCfgMap.get(OFS_CFG_KEY_SMBD_USERNAME));
				info.setS3CifsSharePassword(ofsCfgMap.get(OFS_CFG_KEY_SMBD_PASSWORD_ENC));
				if (ofsCfgMap.get(OFS_CFG_KEY_SMBD_PORT) != null) {
					try {
						String currentPort = ofsCfgMap.get(OFS_CFG_KEY_SMBD_PORT);
						if (S3_CIFS_SHARE_PORT.equals(currentPort)) {
							info.setEnableS3CifsShare(true);
						}
						info.setS3CifsSharePort(Integer.valueOf(currentPort));
					} catch (Exception e) {
						logger.error("Failed to get ofs port.", e);
					}
				}
			}
		}
	}

	/**
	 * Looks up one location by its path and turns an SQLException into Common_DataBaseError.
	 */
	public BackupLocationInfo getBackupLocationInfoByLocation(String location) throws ServiceException {
		BackupLocationDAO dao = new BackupLocationDAO();
		try {
			BackupLocationInfo result = dao.getBackupLocationInfoByLocation(location);
			return result;
		} catch (SQLException e) {
			throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
		}
	}

	/**
	 * Decrypts every stored location in place before returning the full list.
	 */
	public List<BackupLocationInfo> getAllBackupLocation() throws ServiceException {
		BackupLocationDAO dao = new BackupLocationDAO();
		List<BackupLocationInfo> list = dao.getBackupLocationInfoList();
		for (BackupLocationInfo info : list) {
			EncryptionService.getInstance().decryptBackupLocationInfo(info);
		}
		return list;
	}

	/**
	 * Loads the real password first, and an S3 prefix then overrides the type. Dispatch: server
	 * local goes to checkLocalPath, RPS to checkRpsDatastore, and S3 normalises the path and
	 * validates natively. Any other type is classified by path as CIFS or NFS and validated
	 * natively. A path that is neither returns true with its type unchanged. Example: "s3:bucket"
	 * with type 2 becomes type 6 and goes through validateAmazonS3.
	 */
	public boolean validateBackupLocationInfo(BackupLocationInfo backupLocationInfo) throws ServiceException {
		try {
			EncryptionService.getInstance().loadRealPassword(backupLocationInfo);
			if (backupLocationInfo.getBackupDestLocation() != null
					&& (backupLocationInfo.getBackupDestLocation().startsWith(S3_PREFIX)
							|| backupLocationInfo.getBackupDestLocation().startsWith(S3_PREFIX_1))) {
				backupLocationInfo.setType(BACKLOCATION_TYPE_AMAZON_S3);
			}

			if (backupLocationInfo.getType() == BACKLOCATION_TYPE_SERVER_LOCAL) {
				return checkLocalPath(backupLocationInfo);
			} else if (backupLocationInfo.getType() == BACKLOCATION_TYPE_RPS_SERVER) {
				return checkRpsDatastore(backupLocationInfo);
			} else if (backupLocationInfo.getType() == BACKLOCATION_TYPE_AMAZON_S3) {
				backupLocationInfo.setBackupDestLocation(
						ServiceUtils.getCorrectCifsSharePath(backupLocationInfo.getBackupDestLocation()));
				return getNativeFacade().validateAmazonS3(backupLocationInfo);
			} else {
				if (ServiceUtils.isCifsShare(backupLocationInfo.getBackupDestLocation())) {
					backupLocationInfo.setBackupDestLocation(
							ServiceUtils.getCorrectCifsSharePath(backupLocationInfo.getBackupDestLocation()));
					backupLocationInfo.setType(BACKLOCATION_TYPE_CIFS);
					return getNativeFacade().validateCifs(backupLocationInfo);
				} else {
					if (ServiceUtils.isNfsShare(backupLocationInfo.getBackupDestLocation())) {
						backupLocationInfo.setType(BACKLOCATION_TYPE_NFS);
						return getNativeFacade().validateNfs(backupLocationInfo);
					} else {
						return true;
					}
				}
			}

		} catch (ServiceException e) {
			throw e;
		}
	}

	/**
	 * Loads the datastore details from RPS into the same object, then validates the result as a
	 * CIFS share.
	 */
	private boolean checkRpsDatastore(BackupLocationInfo backupLocationInfo) throws ServiceException {
		RpsService.getInstance().loadDataStoreInfoFromRps(backupLocationInfo, false);
		return getNativeFacade().validateCifs(backupLocationInfo);

	}

	/**
	 * Requires an existing directory that the service process can write to. A missing path or a
	 * non-directory gives Browser_Cifs_Share_Common_Error, and a lack of write access gives
	 * Browser_No_Write_Permission.
	 */
	private boolean checkLocalPath(BackupLocationInfo backupLocationInfo) throws ServiceException {
		File file = new File(backupLocationInfo.getBackupDestLocation());
		if (!file.exists()) {
			throw new ServiceException(FlashServiceErrorCode.Browser_Cifs_Share_Common_Error);
		} else {
			if (!file.isDirectory()) {
				throw new ServiceException(FlashServiceErrorCode.Browser_Cifs_Share_Common_Error);
			} else {
				if (!file.canWrite()) {
					logger.debug("no write permisssion");
					throw new ServiceException(FlashServiceErrorCode.Browser_No_Write_Permission);
				}

			}
		}
		return true;
	}

	/**
	 * Records only CIFS or NFS paths; any other path returns without touching the database. The
	 * type comes from the path and overrides the caller's value, and no validation runs. For an
	 * existing row only the location, user, password and sizes are copied onto it, so its other
	 * stored settings are kept.
	 */
	public void saveOrUpdateBackupLocationToDB(BackupLocationInfo info) throws ServiceException {

		if (ServiceUtils.isCifsShare(info.getBackupDestLocation())) {
			info.setType(BACKLOCATION_TYPE_CIFS);
		} else if (ServiceUtils.isNfsShare(info.getBackupDestLocation())) {
			info.setType(BACKLOCATION_TYPE_NFS);
		} else {
			logger.debug("We don't record local backup destiatnion");
			return;
		}
		// Classification above saw the untrimmed path; the trimmed form is what gets stored and
		// looked up.
		info.setBackupDestLocation(info.getBackupDestLocation().trim());
		this.getDestinationSize(info);

		try {
			BackupLocationDAO dao = new BackupLocationDAO();
			List<BackupLocationInfo> existList = dao.findBackupLocationInfo(info);
			int ret = 0;
			// Encrypting before the branch means both the insert and the password copied onto an
			// existing row hold the encrypted value.
			EncryptionService.getInstance().encryptBackupLocationInfo(info);
			if (existList == null || existList.size() == 0) {
				ret = dao.insert(info);
				if (ret == 0) {
					logger.debug("save backuplocation to db successfully" + info.getBackupDestLocation());
				} else {
					logger.debug("save backuplocation to db successfully failed" + info.getBackupDestLocation());
				}
			} else {
				// update it here:
				BackupLocationInfo exist = existList.get(0);
				exist.setBackupDestLocation(info.getBackupDestLocation());
				exist.setBackupDestUser(info.getBackupDestUser());
				exist.setBackupDestPasswd(info.getBackupDestPasswd());
				exist.setFreeSize(info.getFreeSize());
				exist.setTotalSize(info.getTotalSize());
				ret = dao.update(exist);
				if (ret == 0) {
					logger.debug("update backuplocation to db successfully" + info.getBackupDestLocation());
				} else {
					logger.debug("update backuplocation to db successfully failed" + info.getBackupDestLocation());
				}
			}
		} catch (SQLException e) {
			throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
		}
	}

	/**
	 * Mounts the location, reads free and total space through File, and unmounts in finally.
	 * Server-local locations are not unmounted because mountBackupLocation returns their own path.
	 * A failed mount returns null and leaves the sizes unchanged.
	 */
	private void getDestinationSize(BackupLocationInfo info) {
		// RPS and AmazonS3 locations are not mounted to read their size.
		if (info.getType() != BACKLOCATION_TYPE_RPS_SERVER && info.getType() != BACKLOCATION_TYPE_AMAZON_S3) {
			String mountPoint = mountBackupLocation(info);
			if (mountPoint != null && !mountPoint.equals("")) {
				try {
					File file = new File(mountPoint);
					if (file.exists()) {
						info.setFreeSize(file.getFreeSpace());
						info.setTotalSize(file.getTotalSpace());
					}
				} finally {
					if (info.getType() != BACKLOCATION_TYPE_SERVER_LOCAL) {
						unMountBackupLocation(mountPoint);
					}
				}
			}
		}
	}

	/**
	 * Works on a path that is already mounted; S3 locations are skipped. Sizes are written to the
	 * database first, and a database error throws before any alert check. With runScript set, free
	 * space is compared with the threshold in megabytes or as a percentage, and sendAlert runs
	 * when it is lower.
	 */
	public void updateDestinationInfo(BackupLocationInfo info, String mountPath) throws ServiceException {
		if (info.getType() != BACKLOCATION_TYPE_AMAZON_S3) {
			File file = new File(mountPath);
			if (file.exists()) {
				long freeSize = file.getFreeSpace();
				long totalSize = file.getTotalSpace();
				info.setFreeSize(freeSize);
				info.setTotalSize(totalSize);
				int ret = -1;
				try {
					BackupLocationDAO dao = new BackupLocationDAO();
					ret = dao.updateDestinationSize(info);
				} catch (SQLException e) {
					throw new ServiceException(FlashServiceErrorCode.Common_DataBaseError);
				}
				if (ret == 0) {
					logger.debug("update destination info successfully" + info.getBackupDestLocation());
				} else {
					logger.debug("failed to update destination info" + info.getBackupDestLocation());
				}
				if (info.isRunScript()) {
					if (info.getFreeSizeAlertUnit() == 2) {
						// Integer division truncates to whole megabytes. Example: 524288000 bytes
						// gives 500, so a threshold of 1000 sends "500MB".
						if (freeSize / 1024 / 1024 < info.getFreeSizeAlert()) {
							sendAlert(info, (freeSize / 1024 / 1024) + "MB");
						}
					} else {
						// Example: 20 GB free of 100 GB gives 20.0. Against a threshold of 25 this
						// sends "20.00%", formatted by ###.00.
						double currentFree = Double.valueOf(freeSize) / Double.valueOf(totalSize) * 100.0;
						if (currentFree < info.getFreeSizeAlert()) {
							DecimalFormat df2 = new DecimalFormat("###.00");
							sendAlert(info, df2.format(currentFree) + "%");
						}
					}

				}
			}
		}
	}

	/**
	 * Writes activity-log type 1 when the script exits with 0. It writes type 2 on a nonzero exit
	 * or when the script file is missing.
	 */
	private void sendAlert(BackupLocationInfo info, String freeSize) {
		String scriptName = getAlertScript(info, freeSize);
		if (new File(scriptName).exists()) {
			// run script.
			if (runScript(scriptName, info, freeSize) == 0) {
				// log as run scirpt succeed
				addActivilog(1, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource(
						"BackupLocationAlertSucceed", info.getBackupDestLocation()), "");
			} else {
				// log as run script failed.
				addActivilog(2, ServiceUtils.getDateInSecond(), WebServiceMessages.getResource(
						"BackupLocationAlertFailed", info.getBackupDestLocation()), "");
			}
		} else {
			addActivilog(2, ServiceUtils.getDateInSecond(),
					WebServiceMessages.getResource("BackupLocationAlertNoScript"), "");
		}
	}

	/**
	 * The path depends on neither argument, so every location's alert runs the same script.
	 */
	private String getAlertScript(BackupLocationInfo info, String freeSize) {
		return CommonService.getInstance().getScriptFolderByType(4) + File.separator
				+ ALERT_SCRIPT_FILE_NAME;

	}

	/**
	 * Passes the location and the free-size text as environment variables and merges stderr into
	 * stdout. It closes stdin and discards the output so the child cannot block on a full pipe.
	 * Returns the exit code, or -1 on any exception, including an interrupt while waiting.
	 */
	private int runScript(String script, BackupLocationInfo info, String freeSize) {
		try {
			ProcessBuilder builder = new ProcessBuilder(script);
			builder.environment().put(ALERT_SCRIPT_ENVIORMENT_STORAGE_NAME, info.getBackupDestLocation());
			builder.environment().put(ALERT_SCRIPT_ENVIORMENT_FREE_SIZE, freeSize);
			builder.redirectErrorStream(true);
			Process p = builder.start();
			p.getOutputStream().close();
			ServiceUtils.discard(p.getInputStream());
			return p.waitFor();

		} catch (Exception e) {
			logger.error("Failed to run script " + script, e);
			return -1;
		}
	}

	/**
	 * Returns the DAO result. An SQL error is logged and yields -1 instead of being thrown.
	 */
	public int updateBackupStorageJobCountByUUID(BackupLocationInfo location) {
		try {
			BackupLocationDAO dao = new BackupLocationDAO();
			return dao.updateJobCountByUUID(location);
		} catch (SQLException e) {
			logger.error("failed to updateBackupStorageJobCount", e);
		}
		return -1;
	}

	/**
	 * Passes the increase or decrease flag and the UUID straight to the DAO. Returns -1 after
	 * logging an SQL error.
	 */
	public int updateBackupStorageJobCountByUUID(boolean isIncrease, String uuid) {
		try {
			BackupLocationDAO dao = new BackupLocationDAO();
			return dao.updateCurrentJobCountByUUID(isIncrease, uuid);
		} catch (SQLException e) {
			logger.error("failed to updateBackupStorageJobCountByUUID", e);
		}

		return -1;
	}

	/**
	 * Inserts an activity-log row under the local machine name and the alert job name. Any
	 * Throwable is caught and logged, so a logging failure never reaches the alert path.
	 */
	private void addActivilog(long longType, long longTime, String strMessage, String strErrorCode) {

		try {

			ActivityLogDAO dao = new ActivityLogDAO();
			dao.insertData(ServiceContext.getInstance().getLocalMachineName(), "",
					WebServiceMessages.getResource("BackupLocationAlertJobName"), "", 0, longType, longTime, strMessage,
					strErrorCode);
		} catch (Throwable e1) {
			logger.error("Failed to write log to DB");
		}
	}

	/**
	 * Server-local locations return their own path without mounting. S3 mounts through
	 * mountAmazonS3 with no option, and other types through mountSessionLocationEx, which is told
	 * whether the location is RPS. Return code 0 yields the mount point. Otherwise the mount-point
	 * folder is deleted and null is returned, and any Throwable also yields null.
	 */
	public String mountBackupLocation(BackupLocationInfo info) {

		try {
			String mountPoint = ServiceUtils.getMountPointPath();
			int ret = 0;
			if (info.getType() == BACKLOCATION_TYPE_SERVER_LOCAL) {
				return info.getBackupDestLocation();
			} else if (info.getType() == BACKLOCATION_TYPE_AMAZON_S3) {
				ret = getNativeFacade().mountAmazonS3(
						ServiceUtils.getCorrectCifsSharePath(info.getBackupDestLocation()), info.getBackupDestUser(),
						info.getBackupDestPasswd(), mountPoint, null);
			} else {
				boolean isRps = (info.getType() == BACKLOCATION_TYPE_RPS_SERVER);
				ret = getNativeFacade().mountSessionLocationEx(
						ServiceUtils.getCorrectCifsSharePath(info.getBackupDestLocation()), info.getBackupDestUser(),
						info.getBackupDestPasswd(), mountPoint, isRps);
			}

			if (ret == 0) {
				return mountPoint;
			} else {
				boolean succeed = new File(mountPoint).delete();
				if (!succeed) {
					logger.error("Failed to delete mountpoint folder:" + mountPoint);
				}
			}
		} catch (Throwable e) {
			logger.error("Failed to mount", e);

		}
		return null;

	}

	/**
	 * Runs "umount <path>" and deletes the directory only when umount returns 0. Otherwise the
	 * directory is left in place and exceptions are logged.
	 */
	public void unMountBackupLocation(String mountPath) {
		try {
			int ret = getNativeFacade().executeCommand("umount " + mountPath, true);
			if (ret == 0) {
				new File(mountPath).delete();
			}
		} catch (Exception e) {
			logger.error("failed to umount" + mountPath, e);
		}
	}
}
