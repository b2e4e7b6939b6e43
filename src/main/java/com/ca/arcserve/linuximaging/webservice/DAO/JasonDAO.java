/*
 * Reads JSON files from one directory and turns them into disk, backup-machine and recovery-point
 * objects; it also turns lists of those objects back into JSON text. LoadJson is the shared reader
 * behind every other read. The node-list, recovery-list, session and network-address readers first
 * open a read-only channel and take a lock through ServiceUtils.getFileLock. Only then do they
 * parse the file with LoadJson, and they release the lock and close the channel in finally. Disk
 * info takes two steps: a device file names the disks, then each disk's own file gives its sector
 * count and sector size.
 */
package com.ca.arcserve.linuximaging.webservice.DAO;

import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPointItem;
import com.ca.arcserve.linuximaging.webservice.data.restore.BackupMachine;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;
import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.JSONValue;

public class JasonDAO
{
	private static Logger log = Logger.getLogger(JasonDAO.class);
	/**
	 * Found in dirName; its "diskdevices" array holds objects whose "Name" is a device path.
	 */
	private final String DEVICE_NAME_FILE = "diskdevices.json";
	/**
	 * Joined directly in front of every file name, so the constructor makes sure a non-empty value
	 * ends with a separator.
	 */
	private String dirName = "";
	
	public JasonDAO (String dirname)
	{
		dirName = dirname;
		if (dirName != null && !dirName.isEmpty())
		{
			// Collapses doubled separators before the trailing one is added, e.g.
			// "/opt/data//json" becomes "/opt/data/json/".
			dirName = dirName.replaceAll(File.separator + File.separator, File.separator);
			if (!dirName.endsWith(File.separator))
				dirName += File.separator;
		}
		if (log.isDebugEnabled())
			log.debug("JANSON dirctory is " + dirName);
	}
	
	/**
	 * Returns null when the device list can't be read or yields no names. Otherwise it returns a
	 * list, which may be empty, of the disks whose size file gave a positive size; GetDiskSize
	 * returns -1 for a missing or unreadable file, so those disks are left out.
	 */
	public List<RecoveryPointItem> GetDiskInfo()
	{
		List<RecoveryPointItem> rpItemList = null;
		List<String> diskNameList = null;
		diskNameList = GetDiskNameList();
		
		if (diskNameList != null && diskNameList.size() > 0)
		{
			rpItemList = new ArrayList<>();
			for (String diskName : diskNameList)
			{
				long size = GetDiskSize(diskName);
				if (size > 0)
				{
					RecoveryPointItem rpItem = new RecoveryPointItem();
					rpItem.setName(diskName);
					rpItem.setSize(size);
					rpItemList.add(rpItem);
				}
			}
			return rpItemList;
		}
		return null;
	}
	
	/**
	 * Returns null for a null name, a missing or zero-length file, a read error, or content that
	 * does not parse. The buffer is sized from the file length in bytes and filled by repeated
	 * reads until it is full or the file ends; only the chars read are parsed.
	 */
	public JSONObject LoadJson(String filename)
	{
		if (filename == null)
		{
			log.warn("LoadJson: file name is null.");
			return null;
		}
		File inFile = new File(filename);
		if (!inFile.exists())
		{
			log.error("LoadJson: file (" + filename + ") doesn't exist");
			return null;
		}
		if (inFile.length() == 0)
		{
			log.error("LoadJson: file (" + filename + ") is empty.");
			return null;
		}
		// The length is in bytes, and a multibyte encoding decodes to fewer chars than that, which
		// is why only the first count chars are used below.
		char[] buffer = new char[(int) inFile.length()];
		int count = 0;
		FileReader reader = null;
		try
		{
			reader = new FileReader(inFile);
			int n;
			// Stops once the buffer is full or read returns -1 at end of file. The count check
			// keeps the requested length above zero, so read never returns 0 here.
			while (count < buffer.length && (n = reader.read(buffer, count, buffer.length - count)) > 0)
				count += n;
			// Closed here only on success; the IOException branch closes the reader itself, and a
			// FileNotFoundException from the constructor leaves nothing open.
			reader.close();
		} 
		catch (FileNotFoundException e)  //NOSONAR
		{
			log.error("LoadJson: read file (" + filename + ") exception: " + e.getMessage());
			return null;
		}
		catch (IOException e)
		{
			log.error("LoadJson: read file (" + filename + ") exception2: " + e.getMessage());
			try
			{
				if (reader != null)
					reader.close();
			}
			catch (IOException e1)
			{
				log.error("LoadJson: close file (" + filename + ") exception2: " + e1.getMessage());
			}
			return null;
		}
		String content = new String(buffer, 0, count);
		// json-simple returns null for text it cannot parse, and that null is handled just below.
		JSONObject jsonObj = (JSONObject) JSONValue.parse(content);
		if (jsonObj == null)
		{
			log.error("LoadJson: failed JSONSerializer.toJSON (" + content + ").");
			return null;
		}		 
		return jsonObj;
	}
	
	private List<String> GetDiskNameList()
	{
		String filename = dirName + DEVICE_NAME_FILE;
		JSONObject jsonObj = LoadJson(filename);
		if (jsonObj == null)
			return null;
		// Expected shape is {"diskdevices":[{"Name":"/dev/sda"}, ...]}. Entries with a missing or
		// empty Name are skipped, so an array with no usable names gives an empty list, which
		// GetDiskInfo treats like null.
		JSONArray array = (JSONArray)jsonObj.get("diskdevices");
		if (array != null && array.size() > 0)
		{
			List<String> nameList = new ArrayList<>();
			for (int i = 0; i < array.size(); i++)
			{
				JSONObject name = (JSONObject)array.get(i);
				String devName = (String)name.get("Name");
				if (devName != null && !devName.isEmpty())
					nameList.add(devName);
			}
			return nameList;
		}
		else
		{
			log.error("no diskdevices array.");
			return null;
		}
	}
	
	/**
	 * Maps a device path to the base name of its per-disk file. The first "/dev/" is dropped and
	 * any remaining slashes become dashes, e.g. "/dev/mapper/vg-root" gives "mapper-vg-root".
	 * Names without "/dev/" pass through unchanged, and null or empty gives null.
	 */
	private String GetShortDevName(String devName)
	{
		String shortName = devName;
        if (devName != null && !devName.isEmpty())
        {
        	if (shortName.contains("/dev/"))
        	{
        		shortName = shortName.replaceFirst("/dev/", "");
            	if (shortName.contains("/"))
            		shortName = shortName.replaceAll("/", "-");        		
        	}
        }
        else
            return null;
        return shortName;
	}
	
	private long GetDiskSize(String devName)
	{
		String dev = GetShortDevName(devName);
		if (dev == null)
		{
			log.error("Failed to get short device name for: " + devName);
			return -1;
		}
		// For "/dev/sda" this reads dirName + "sda.json".
		String filename =  dirName + dev + ".json";
		JSONObject jsonObj = LoadJson(filename);
		if (jsonObj == null)
			return -1;

		// json-simple parses JSON integers as Long, hence the casts; both keys must be present as
		// integers or the unboxing throws out of this method.
		long diskSectorNo = (long)jsonObj.get("DiskSize");
		int sectorSize = ((Long)jsonObj.get("DiskLogicalSectorSize")).intValue();

		log.info("Disk (" + devName + "): diskSize = " + diskSectorNo + ", sectorSize = " + sectorSize + ".");
		
		// Bytes are sectors times sector size, e.g. 2097152 sectors × 512 = 1073741824; the
		// product is computed in long because diskSectorNo is long.
		long diskSize = diskSectorNo * sectorSize;
		return diskSize;
	}
	
	/**
	 * Uses CAD2DNodeList.lst when it exists and falls back to UDPLinuxNodeList.lst only when it
	 * does not.
	 */
	public List<BackupMachine> getMachineList ()
	{
		String filename = dirName + "CAD2DNodeList.lst";
		File file = new File (filename);
		if (!file.exists())
		{
			filename = dirName + "UDPLinuxNodeList.lst";
			file = new File(filename);
		}
		if (!file.exists())
				return null;
		
		FileChannel channel = null;
		FileLock lock = null;
		
		try {
			// The channel is held only to take the lock; the content itself is read by LoadJson
			// through its own FileReader while the lock is held.
			channel = (new RandomAccessFile (file, "r")).getChannel();
			// Every reader here passes the same arguments; a null result means no lock was
			// obtained, and the method then returns null without reading.
			lock = ServiceUtils.getFileLock(channel, 3, true, true);
			if (lock == null) {
				return null;
			}
			JSONObject jsonObj = LoadJson(filename);
			if (jsonObj == null)
				return null;
			JSONArray array = (JSONArray)jsonObj.get("NodeList");
			if (array != null && array.size() > 0)
			{
				List<BackupMachine> machineList = new ArrayList<>();
				for (int i = 0; i < array.size(); i++)
				{
					JSONObject machine = (JSONObject)array.get(i);
					String name = (String)machine.get("Name");
					// Each entry must carry every key read here. A missing number, or a
					// RecoverySize that is not a decimal string, throws, and the catch below then
					// turns the whole result into null.
					int recoveryCount = ((Long)machine.get("RecoveryCount")).intValue();
					int recoverySetCount = ((Long)machine.get("RecoverySetCount")).intValue();
					String recoverySize = (String)machine.get("RecoverySize");
					//first time & last time is long value seconds
					long firstTime = (long) machine.get("FirstTime");
					long lastTime = (long) machine.get("LastTime");
					BackupMachine bm = new BackupMachine();
					bm.setMachineName(name);
					bm.setRecoveryPointCount(recoveryCount);
					bm.setRecoverySetCount(recoverySetCount);
					bm.setRecoveryPointSize(Long.parseLong(recoverySize));
	
					// Times are stored in seconds and Date takes milliseconds, e.g. 90 becomes
					// 90000.
					bm.setFirstDate(new Date(firstTime * 1000));
					bm.setLastDate(new Date(lastTime * 1000));
					bm.setUuid((String)machine.get("UUID"));
					machineList.add(bm);
				}
				return machineList;
			}
			else
			{
				return null;
			}
            
        } catch (FileNotFoundException ex) {
            log.error("getMachineList", ex);
        } catch (Exception e) {
            // Any runtime failure from a malformed entry lands here; finally still releases the
            // lock and closes the channel, and the method returns null.
            log.error("getMachineList", e);
        } finally {
            // The lock is released before its channel is closed.
            if (lock != null) {
                try {
                    lock.release();
                } catch (IOException ex) {
                    log.error("getMachineList", ex);
                }
            }

            if (channel != null) {
                try {
                    channel.close();
                } catch (IOException ex) {
                    log.error("getMachineList", ex);
                }
            }
        }
		
		return null;
	}
	
	/**
	 * Reads RecoveryList.lst under the same lock pattern and maps each entry of "RecoveryList"
	 * with the same keys as getRecoveryPointFromSession.
	 */
	public List<RecoveryPoint> getRecoveryPointList()
	{
		String filename = dirName + "RecoveryList.lst";

		File file = new File(filename);
		if (!file.exists())
			return null;
		FileChannel channel = null;
		FileLock lock = null;
		try {
			channel = (new RandomAccessFile(file, "r")).getChannel();
			lock = ServiceUtils.getFileLock(channel, 3, true, true);

			if (lock == null) {
				return null;
			}
			JSONObject jsonObj = LoadJson(filename);
			if (jsonObj == null)
				return null;
			JSONArray array = (JSONArray) jsonObj.get("RecoveryList");
			if (array != null && array.size() > 0) {
				List<RecoveryPoint> rpList = new ArrayList<>();
				for (int i = 0; i < array.size(); i++) {
					JSONObject rp = (JSONObject) array.get(i);
					String name = (String) rp.get("Name");
					int backupType = ((Long) rp.get("BackupType")).intValue();
					int bootVolumeExist = ((Long) rp.get("BootVolumeExist"))
							.intValue();
					int compressLevel = ((Long) rp.get("CompressLevel"))
							.intValue();
					int bootVolumeBackup = ((Long) rp.get("BootVolumeBackup"))
							.intValue();
					int rootVolumeBackup = ((Long) rp.get("RootVolumeBackup"))
							.intValue();
					String encryptAlgo = (String) rp.get("EncryptAlgo");
					// BackupTime is stored in seconds and kept in milliseconds, e.g. 90 becomes
					// 90000.
					long backupTime = ((long) rp.get("BackupTime")) * 1000;
					// AdvanceSessionType is the only optional key and defaults to 0; every other
					// key must be present.
					int bkAdvSch = 0;
					if (rp.get("AdvanceSessionType") != null) {
						bkAdvSch = ((Long) rp.get("AdvanceSessionType"))
								.intValue();
					}
	
					RecoveryPoint recoveryPoint = new RecoveryPoint();
					recoveryPoint.setBackupType(backupType);
					recoveryPoint.setName(name);
					recoveryPoint.setBootVolumeBackupFlag(bootVolumeBackup);
					recoveryPoint.setBootVolumeExistFlag(bootVolumeExist);
					recoveryPoint.setRootVolumeBackupFlag(rootVolumeBackup);
					recoveryPoint.setCompressLevel(compressLevel);
					recoveryPoint.setEncryptAlgoName(encryptAlgo);
					recoveryPoint.setTime(backupTime);
	
					recoveryPoint.setBkAdvSch(bkAdvSch);
					rpList.add(recoveryPoint);
				}
				return rpList;
			} else {
				return null;
			}

		} catch (FileNotFoundException ex) {
			log.error("getRecoveryPointList", ex);
		} catch (Exception e) {
			log.error("getRecoveryPointList", e);
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException ex) {
					log.error("getRecoveryPointList", ex);
				}
			}

			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ex) {
					log.error("getRecoveryPointList", ex);
				}
			}
			
		}

		return null;
	}
	
	/**
	 * RecoveryInfo holds a single recovery point as its top-level object rather than inside an
	 * array.
	 */
	public RecoveryPoint getRecoveryPointFromSession()
	{
		String filename = dirName + "RecoveryInfo";
		File file = new File(filename);
		if (!file.exists())
		{
			return null;
		}
		FileChannel channel = null;
		FileLock lock = null;
		try {
			channel = (new RandomAccessFile(file, "r")).getChannel();
			lock = ServiceUtils.getFileLock(channel, 3, true, true);
			if (lock == null) {
				return null;
			}
			JSONObject rp = LoadJson(filename);
			if (rp == null)
				return null;
			String name = (String) rp.get("Name");
			int backupType = ((Long) rp.get("BackupType")).intValue();
			int bootVolumeExist = ((Long) rp.get("BootVolumeExist")).intValue();
			int compressLevel = ((Long) rp.get("CompressLevel")).intValue();
			int bootVolumeBackup = ((Long) rp.get("BootVolumeBackup"))
					.intValue();
			int rootVolumeBackup = ((Long) rp.get("RootVolumeBackup"))
					.intValue();
			String encryptAlgo = (String) rp.get("EncryptAlgo");
			long backupTime = ((long) rp.get("BackupTime")) * 1000;
			int bkAdvSch = 0;
			
			if (rp.get("AdvanceSessionType") != null)
			{
				bkAdvSch = ((Long)rp.get("AdvanceSessionType")).intValue();
			}
			RecoveryPoint recoveryPoint = new RecoveryPoint();
			recoveryPoint.setBackupType(backupType);
			recoveryPoint.setName(name);
			recoveryPoint.setBootVolumeBackupFlag(bootVolumeBackup);
			recoveryPoint.setBootVolumeExistFlag(bootVolumeExist);
			recoveryPoint.setRootVolumeBackupFlag(rootVolumeBackup);
			recoveryPoint.setCompressLevel(compressLevel);
			recoveryPoint.setEncryptAlgoName(encryptAlgo);
			recoveryPoint.setTime(backupTime);
			recoveryPoint.setBkAdvSch(bkAdvSch);
			
			return recoveryPoint;
		} catch (FileNotFoundException ex) {
			log.error("getRecoveryPointList", ex);
		} catch (Exception e) {
			log.error("getRecoveryPointList", e);
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException ex) {
					log.error("getRecoveryPointList", ex);
				}
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ex) {
					log.error("getRecoveryPointList", ex);
				}
			}
		}
		return null;
	}
	
	/**
	 * Builds {"NodeList":[...]} from the machines. FirstTime and LastTime are written as
	 * Date.getTime milliseconds, while getMachineList reads those keys as seconds, and UUID is not
	 * written. Both dates must be non-null.
	 */
	public String getMachineListJsonString(List<BackupMachine> machineList) {
		
		if (machineList == null || machineList.size() == 0) {
			return null;
		}
		
		JSONObject nodeListName = new JSONObject();
		JSONArray nodeList = new JSONArray();
		
		for (BackupMachine machine : machineList) {
			JSONObject nodeObj = new JSONObject();
			nodeObj.put("Name", machine.getMachineName());
			nodeObj.put("FirstTime", machine.getFirstDate().getTime());
			nodeObj.put("LastTime", machine.getLastDate().getTime());
			nodeObj.put("RecoveryCount", machine.getRecoveryPointCount());
			// RecoverySize is written as a decimal string, the form getMachineList parses with
			// Long.parseLong.
			nodeObj.put("RecoverySize", String.valueOf(machine.getRecoveryPointSize()));
			nodeObj.put("RecoverySetCount", machine.getRecoverySetCount());
			
			nodeList.add(nodeObj);
		}
		
		nodeListName.put("NodeList", nodeList);
		
		  String resultString = nodeListName.toJSONString();
		  return resultString;
		
			
	}
	
	/**
	 * Builds {"RecoveryList":[...]} with the keys the readers expect, except AdvanceSessionType,
	 * which is not written. BackupTime is whatever getTime holds, which the readers set in
	 * milliseconds.
	 */
	public String getRecoveryPointListJsonString(List<RecoveryPoint> recoveryPointList) {
		if (recoveryPointList == null || recoveryPointList.size() == 0) {
			return null;
		}
		
		JSONObject nodeListName = new JSONObject();
		JSONArray nodeList = new JSONArray();
		
		for (RecoveryPoint point : recoveryPointList) {
			JSONObject nodeObj = new JSONObject();
			nodeObj.put("Name", point.getName());
			nodeObj.put("BackupType", point.getBackupType());
			nodeObj.put("BootVolumeExist", point.getBootVolumeExistFlag());
			nodeObj.put("EncryptAlgo", point.getEncryptAlgoName());
			nodeObj.put("CompressLevel", point.getCompressLevel());
			nodeObj.put("BackupTime", point.getTime());
			nodeObj.put("BootVolumeBackup", point.getBootVolumeBackupFlag());
			nodeObj.put("RootVolumeBackup", point.getRootVolumeBackupFlag());
			
			nodeList.add(nodeObj);
		}
		
		nodeListName.put("RecoveryList", nodeList);
		
		  String resultString = nodeListName.toJSONString();
		  return resultString;
	}
	
	/**
	 * Returns the "ip" string from svrnetworkaddr.json, read under the same lock pattern. It
	 * returns null when the file, the lock or the key is missing, or when reading fails.
	 */
	public String getIpFromSvrnetworkaddr() {
		String filename = dirName + "svrnetworkaddr.json";
		File file = new File(filename);
		if (!file.exists())
		{
			return null;
		}
		FileChannel channel = null;
		FileLock lock = null;
		try {
			channel = (new RandomAccessFile(file, "r")).getChannel();
			lock = ServiceUtils.getFileLock(channel, 3, true, true);
			if (lock == null) {
				return null;
			}
			JSONObject jsonObj = LoadJson(filename);
			if (jsonObj == null)
				return null;
			String ip = (String)jsonObj.get("ip");
			return ip;
		} catch (FileNotFoundException ex) {
			log.error("getIpFromSvrnetworkaddr", ex);
		} catch (Exception e) {
			log.error("getIpFromSvrnetworkaddr", e);
		} finally {
			if (lock != null) {
				try {
					lock.release();
				} catch (IOException ex) {
					log.error("getIpFromSvrnetworkaddr", ex);
				}
			}
			if (channel != null) {
				try {
					channel.close();
				} catch (IOException ex) {
					log.error("getMachineList", ex);
				}
			}
		}
		return null;

    }
}
