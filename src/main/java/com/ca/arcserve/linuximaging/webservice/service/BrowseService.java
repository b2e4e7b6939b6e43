/*
 * Mounts backup recovery points into a temp folder with the external mountrp command, then lists,
 * pages and searches the mounted files and turns each path into a CatalogItem. A mount is shared:
 * mountMap records which HTTP sessions use each mount point, and a lock object per mount point
 * keeps two threads from mounting the same point at once. The mount is undone once its last
 * session leaves. A search runs the d2dfind.sh script, which writes matching paths to a result
 * file for each session; searchProcessMap tracks the running processes, and getFileFolderBySearch
 * reads that file back one page at a time. Remote hosts are browsed over SSH connections, which
 * are cached per host and user in sshMap, and removeSession and shutdown tear down searches,
 * mounts and connections.
 */
package com.ca.arcserve.linuximaging.webservice.service;

import com.ca.arcflash.common.StringUtil;
import com.ca.arcserve.linuximaging.util.CommonUtil;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;
import com.ca.arcserve.linuximaging.webservice.Util;
import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;
import com.ca.arcserve.linuximaging.webservice.data.RestoreScript;
import com.ca.arcserve.linuximaging.webservice.data.browse.CatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.FileFolderItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.Folder;
import com.ca.arcserve.linuximaging.webservice.data.browse.PagedCatalogItem;
import com.ca.arcserve.linuximaging.webservice.data.browse.SearchCondition;
import com.ca.arcserve.linuximaging.webservice.data.browse.SearchResult;
import com.ca.arcserve.linuximaging.webservice.jni.model.JSSHConnecitonInfo;
import com.ca.arcserve.linuximaging.webservice.service.internal.LinuxProcess;
import com.ca.arcserve.linuximaging.webservice.util.ServiceUtils;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Kept as one eager singleton, so every caller shares the maps below; logger and getNativeFacade
 * come from BaseService.
 */
public class BrowseService extends BaseService {

    /**
     * Folder name prefix under the temp folder, e.g. machine "m1" and point "rp1" give
     * <temp>/browse_m1/rp1.
     */
    public static final String MOUNTPOINT_PREFIX = "browse_";
    /**
     * Appended to a mount point path to name the folder where the backup destination itself is
     * mounted before mountrp runs; removeMountPoint unmounts both the mount point and this folder.
     */
    public static final String LOCAL_SUFFIX = "_local";

    private static final BrowseService instance = new BrowseService();

    /**
     * Key is the transcoded mount point path and the value is the set of HTTP session ids using
     * it. An entry is added only after a mount succeeds, and it is removed only when the last
     * session leaves and the unmount reports success.
     */
    private Map<String, HashSet<String>> mountMap = Collections
            .synchronizedMap(new HashMap<String, HashSet<String>>());

    /**
     * Key is the connection info, matched by equals; the stored key object is the one holding the
     * native handle. The value is the set of sessions sharing that connection.
     */
    private Map<JSSHConnecitonInfo, HashSet<String>> sshMap = Collections
            .synchronizedMap(new HashMap<JSSHConnecitonInfo, HashSet<String>>());

    /**
     * Outer key is the mount point path as getMountPointPath returns it, and inner key is
     * getSearchMapKey's string. The inner maps are plain HashMaps.
     */
    private Map<String, Map<String, LinuxProcess>> searchProcessMap = Collections
            .synchronizedMap(new HashMap<String, Map<String, LinuxProcess>>());
	
    /**
     * Holds only mount points whose mountrp run exited with code 2; isCompletedMountRP checks only
     * whether the key is present.
     */
    private Map<String, Boolean> isCompletedMountRPMap = Collections
            .synchronizedMap(new HashMap<String, Boolean>());

    /**
     * One monitor per transcoded mount point. This is a plain HashMap, so mountRecoveryPoint and
     * removeMountPoint read and write it inside synchronized(this).
     */
    private Map<String, Object> lockMountRp = new HashMap<String, Object>();

    /**
     * Run from the sbin folder under the home path with three arguments: the folder to search, the
     * search string and the result file path.
     */
    public static final String FIND_COMMAND = "d2dfind.sh";

    public static final String SEARCH_RESULT_TEMP_FOLDER = "searchresult";

    /**
     * Caps how many directory entries getCatalogItems examines for a non-root folder.
     */
    public static final int MAX_SUB_FOLDER_COUNT = 1000;

    public static final int MAX_SEARCH_RESULT_COUNT = 100;

    public static BrowseService getInstance() {
        return instance;
    }

    /**
     * Returns null when the path falls outside the mount point or the folder can't be read. An
     * empty catalogFilePath returns a single synthetic root item, and any other path returns that
     * folder's children.
     */
    public CatalogItem[] getCatalogItems(String sessionID,
            BackupLocationInfo sessionLocation, String machine,
            RecoveryPoint point, String catalogFilePath, long parentID, boolean includeFile)
                    throws ServiceException {
        logger.debug("getCatalogItems: " + catalogFilePath);
        logger.debug("http session id: " + sessionID);
        logger.debug("sessionLocation: " + sessionLocation + " ,machine: "
                + machine + " ,point: " + point.getName());
        logger.debug("catalogFilePath: " + catalogFilePath + " ,parentID: "
                + parentID);
        // getFile mounts the recovery point first, so this call also registers sessionID as a user
        // of the mount.
        File parent = getFile(sessionID, sessionLocation, machine, point,
                catalogFilePath, parentID);
        if (parent == null) {
            return null;
        }
        File[] files = getFiles(parent);

        if (files == null) {
            logger.debug("empty fold.");
            return null;
        } else {
            logger.debug("have files: " + files.length);
        }

        List<CatalogItem> items = new ArrayList<CatalogItem>();
        // The root item's id of -1 matches the parentID that getFile maps straight to the mount
        // point root; its counts come from the top-level entries of the mount point.
        if (catalogFilePath == null || catalogFilePath.equals("")) {
            CatalogItem rootItem = new CatalogItem();
            rootItem.setPath(File.separator);
            rootItem.setName(File.separator);
            rootItem.setChildrenCount(files.length);
            rootItem.setChildrenFolderCount(getFolderCount(files));
            rootItem.setSize(0);
            rootItem.setDate(null);
            rootItem.setId(-1);
            rootItem.setType(6);
            items.add(rootItem);
        } else {
        	// i starts at 1 and is tested before it is incremented, so the loop breaks when i
        	// reaches 1000. At most 999 entries are examined, and skipped files count toward that
        	// limit.
        	int i = 1;
            for (File file : files) {
            	// only show max limit sub folders.
            	if(i++ >= MAX_SUB_FOLDER_COUNT){
            		break;
            	}
            	
            	// Files.isRegularFile follows links, so a link to a file is already regular;
            	// isSymbolicLink also drops links that point to directories. Directories and
            	// special files stay.
            	if (!includeFile) {            	
	                Path path = file.toPath();
	                if (Files.isRegularFile(path) || Files.isSymbolicLink(path)) {
	                    continue;
	                }
            	}
                // Children counts are not filled in here, which avoids listing every child folder.
                CatalogItem item = convertFileToCatalogItem(file,
                        getMountPointPath(machine, point), false);
                if (item != null) {
                    items.add(item);
                }
            }
        }
        return items.toArray(new CatalogItem[0]);
    }

    /**
     * Entries come back in directory stream order, unsorted. An empty folder gives a zero-length
     * array, and null means only that the listing threw an IOException.
     */
    private File[] getFiles(File parent) {
        List<File> files = new ArrayList<File>();
        try (DirectoryStream<Path> entries = Files.newDirectoryStream(Paths
                    .get(parent.getAbsolutePath()))) {
            for (Path path : entries) {
                files.add(path.toFile());
            }
            return files.toArray(new File[0]);
        } catch (IOException e) {
            logger.error("Failed to get Files. " + e);
            return null;
        }

    }

    /**
     * Returns 0 when a search was started or one with the same key is already running, and -1 when
     * the path can't be resolved or the result file or process can't be created.
     */
    public int startSearch(String sessionID, BackupLocationInfo sessionLocation,
            String machine, RecoveryPoint point, String catalogFilePath,
            long parentID, SearchCondition searchCondition) throws ServiceException {
        logger.debug("startSearch: " + catalogFilePath);
        logger.debug("http session id: " + sessionID);
        logger.debug("sessionLocation: " + sessionLocation + " ,machine: "
                + machine + " ,point: " + point.getName());
        logger.debug("catalogFilePath: " + catalogFilePath + " ,parentID: "
                + parentID);
        logger.debug("search condition:" + searchCondition.getSearchStr());
        File parent = getFile(sessionID, sessionLocation, machine, point,
                catalogFilePath, parentID);
        if (parent == null) {
            return -1;
        }
		String mountPoint = getMountPointPath(machine, point);
        Map<String, LinuxProcess> searchFile = searchProcessMap
                .get(mountPoint);
        // A second call with the same machine, point, session and search string reuses the running
        // search and starts nothing new.
        if (searchFile != null
                && searchFile.get(getSearchMapKey(machine, point, sessionID, searchCondition.getSearchStr())) != null) {
        	return 0;
        }
        // The result file name depends on machine, point and session but not on the search string.
        checkSearchResultFolder(machine, point.getName());
        String searchResultFile = getSearchResultFile(machine, sessionID,
                point.getName());
        File file = new File(searchResultFile);
        // The empty file exists before the script starts, so getFileFolderBySearch can open it
        // straight away.
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.info("create search temp file failed", e);
                return -1;
            }
        }

        List<String> commands = new ArrayList<String>();
        commands.add(ServiceContext.getInstance().getHomePath() + File.separator
                + "sbin" + File.separator + FIND_COMMAND);
        commands.add(parent.getAbsolutePath());
        commands.add(searchCondition.getSearchStr());
        commands.add(searchResultFile);
        try {
            ProcessBuilder pb = new ProcessBuilder(commands);
            // The readLine loop ends only when the script closes its standard output, so this call
            // blocks at least until then.
            Process p = pb.start();
            BufferedReader reader = new BufferedReader(new InputStreamReader(p
                    .getInputStream()));
            LinuxProcess process = new LinuxProcess();
            process.setProcess(p);
            if (reader != null) {
                String output = null;
                while ((output = reader.readLine()) != null) {
                    if (output.contains("searchPid=")) {
                        // For a line "searchPid=1234" the value after "=" is 1234. A non-numeric
                        // value is logged and the pid is left unset on the LinuxProcess.
                        String pidStr = output.split("=")[1];
                        try {
                            int pid = Integer.valueOf(pidStr);
                            logger.debug("search pid" + pid);
                            process.setPid(pid);
                        } catch (Exception e) {
                            logger.error("Failed to parse pid from command line", e);
                        }
                    }                    
                }
            }
            // The process is stored whether or not a pid was parsed, so the duplicate check above
            // sees it.
            if(searchFile != null){
            	searchFile.put(getSearchMapKey(machine, point, sessionID, searchCondition.getSearchStr()), process);
            }else{
            	searchFile = new HashMap<String, LinuxProcess>();
            	searchFile.put(getSearchMapKey(machine, point, sessionID, searchCondition.getSearchStr()), process);
            	searchProcessMap.put(mountPoint, searchFile);
            }
        } catch (IOException e) {
            logger.info("startSearch ", e);
            return -1;
        }
        return 0;
    }

    /**
     * Always returns 0 once the path resolves, whether or not a matching search was running.
     */
    public int stopSearch(String sessionID, BackupLocationInfo sessionLocation,
            String machine, RecoveryPoint point, String catalogFilePath,
            long parentID, SearchCondition searchCondition) throws ServiceException {
        logger.debug("startSearch: " + catalogFilePath);
        logger.debug("http session id: " + sessionID);
        logger.debug("sessionLocation: " + sessionLocation + " ,machine: "
                + machine + " ,point: " + point.getName());
        logger.debug("catalogFilePath: " + catalogFilePath + " ,parentID: "
                + parentID);
        logger.debug("search condition:" + searchCondition);
        // Resolving the path goes through mountRecoveryPoint, so this mounts the point if it is
        // not mounted already.
        File parent = getFile(sessionID, sessionLocation, machine, point,
                catalogFilePath, parentID);
        if (parent == null) {
            return -1;
        }
        String mountPoint = getMountPointPath(machine, point);
        Map<String, LinuxProcess> searchFile = searchProcessMap
                .get(mountPoint);
        if (searchFile != null) {
            LinuxProcess p = searchFile.get(getSearchMapKey(machine, point, sessionID, searchCondition.getSearchStr()));
            if (p != null) {
                p.killProcess();
            }
        }
        // The result file is shared by all of this session's searches on this point, so deleting
        // it clears their results too.
        File searchResultFile = new File(getSearchResultFile(machine, sessionID,
                point.getName()));
        if (searchResultFile.exists()) {
            searchResultFile.delete();
        }
        if (searchFile != null) {
            searchFile.remove(getSearchMapKey(machine, point, sessionID, searchCondition.getSearchStr()));
        }
        return 0;
    }

    /**
     * Reads the result file written by startSearch and returns one page of items, plus a flag that
     * says whether the search has finished. Returns null if the file can't be read, for example
     * when it was never created.
     */
    public SearchResult getFileFolderBySearch(String sessionID,
            BackupLocationInfo sessionLocation, String machine, RecoveryPoint point,
            String catalogFilePath, long parentID,
            SearchCondition searchCondition) throws ServiceException {
        logger.debug("getFileFolderBySearch: " + catalogFilePath);
        logger.debug("http session id: " + sessionID);
        logger.debug("sessionLocation: " + sessionLocation + " ,machine: "
                + machine + " ,point: " + point.getName());
        logger.debug("catalogFilePath: " + catalogFilePath + " ,parentID: "
                + parentID);
        logger.debug("search condition:" + searchCondition.getSearchStr());
        SearchResult result = new SearchResult();
        String mountPoint = getMountPointPath(machine, point);
        Map<String, LinuxProcess> searchFile = searchProcessMap
                .get(mountPoint);
        LinuxProcess p = searchFile == null ? null : searchFile.get(getSearchMapKey(machine, point, sessionID, searchCondition.getSearchStr()));
        FileReader fr = null;
        BufferedReader br = null;
        try {
            fr = new FileReader(getSearchResultFile(machine, sessionID, point.getName()));
            br = new BufferedReader(fr);
            String line = "";
            List<CatalogItem> items = new ArrayList<CatalogItem>();
            File file = null;
            int i = 1;
            int totalSize = 1;
            while ((line = br.readLine()) != null) {            	
            	if(totalSize++ < searchCondition.getStart() || i > searchCondition.getPageSize()){
            		continue;
            	}
                logger.debug(line);
                // Each line is an absolute path inside the mounted tree, as the find script wrote
                // it.
                file = new File(line); 
                CatalogItem item = convertFileToCatalogItem(file, getMountPointPath(machine, point), false);
                // Dropped lines are taken off the count. One example is the mount point root
                // itself, whose path becomes empty once the mount point prefix is removed.
                if(item == null || item.getPath().equals("")){
                	totalSize--;
                	continue;
                }
                items.add(item);
                i++;
            }
            logger.debug("totalSize" + totalSize);
            //start is 1.
            result.setResultList(items.toArray(new CatalogItem[0]));
            // With 25 usable lines, start 21 and page 10, there are 5 items and totalSize is 26,
            // and 21 + 5 >= 26. When no process is registered for the key, p is null and
            // isProcessExit returns false, so searchEnd stays false.
            result.setSearchEnd(isProcessExit(p) && 
            		((searchCondition.getStart() + items.size()) >= totalSize));
            logger.debug("searchEnd" + result.isSearchEnd());
            return result;
        } catch (IOException e) {
            logger.error("getFileFolderBySearch ", e);
            return null;
        } finally {
            try {
                if (br != null) {
                    br.close();
                }
                if (fr != null) {
                    fr.close();
                }
            } catch (IOException e) {
                logger.info("getFileFolderBySearch ", e);
            }
        }
    }

    /**
     * exitValue throws while the process is still running, and a null p also ends in the catch, so
     * either case returns false. Once exitValue succeeds the result is true, whatever the exit
     * code.
     */
    private boolean isProcessExit(LinuxProcess p) {
        try {
            if (p.getProcess().exitValue() != 0) {
                return true;
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Counts only directories; File.isDirectory follows links, so a link to a folder counts. A
     * null array gives 0.
     */
    private int getFolderCount(File[] files) {
        if (files == null) {
            return 0;
        }
        int count = 0;
        for (File file : files) {
            if (file.isDirectory()) {
                count++;
            }
        }
        return count;

    }

    /**
     * Mounts the point, then maps a catalog path to a File under the transcoded mount point. A
     * parentID of -1 ignores catalogFilePath and returns the mount point root.
     */
    private File getFile(String sessionID, BackupLocationInfo sessionLocation,
            String machine, RecoveryPoint point, String catalogFilePath,
            long parentID) throws ServiceException {
        String mountPoint = mountRecoveryPoint(sessionID, sessionLocation,
                machine, point);
        File parent = null;
        if (parentID == -1) {
            parent = new File(mountPoint);
        } else {
            // Paths that already begin with the mount point are used as given; any other path is
            // treated as relative to the mount point.
            if (catalogFilePath.startsWith(mountPoint)) {
                parent = new File(catalogFilePath);
            } else {
                parent = new File(mountPoint + File.separator
                        + catalogFilePath);
            }
            // Path.startsWith compares whole name elements. A path such as rp/../../etc normalizes
            // outside the base and gives null, and a sibling folder like /tmp/browse_m/rp2 does
            // not match the base /tmp/browse_m/rp.
            Path base = Paths.get(mountPoint).toAbsolutePath().normalize();
            if (!parent.toPath().toAbsolutePath().normalize().startsWith(base)) {
                logger.error("path is outside the mount point: " + catalogFilePath);
                return null;
            }
        }
        logger.debug("file name: " + parent.getName());
        logger.debug("file path: " + parent.getAbsolutePath());
        return parent;
    }

    /**
     * Returns null on any IOException, and callers drop the item. Type 7 marks files and type 6
     * marks directories; the children counts are filled only when includeChildrenCount is true.
     */
    private CatalogItem convertFileToCatalogItem(File file, String mountPoint, boolean includeChildrenCount) {
    	try {
			Path path = file.toPath();
			logger.debug("item file name: " + file.getName());
			logger.debug("item file path: " + file.getAbsolutePath());
			logger.debug("item file is dir: " + Files.isDirectory(path));
			logger.debug("item file is file: " + Files.isRegularFile(path));
			// These debug strings are built even when debug logging is off, so
			// Files.getLastModifiedTime and Files.size run here. A broken link or a vanished file
			// throws and the item becomes null.
			logger.debug("item file time: " + Files.getLastModifiedTime(path));
			logger.debug("item file size: "
					+ Files.size(file.toPath()));
			CatalogItem item = new CatalogItem();

			// isRegularFile follows links, so a link to a file is reported with its target's size.
			if (Files.isRegularFile(path)) {
				item.setType(7);
				item.setSize(Files.size(path));
			} else if (Files.isDirectory(path)) {
				// isDirectory follows links, so a link to a folder reaches this branch and is
				// marked 7, like a file; its size is 0.
				if(Files.isSymbolicLink(path)){
					item.setType(7);
				}else {
					item.setType(6);
				}				
				item.setSize(0);
			} else {
				// neither a regular file nor a directory, shown as a file.
				item.setType(7);
			}

			item.setDate(new Date(Files.getLastModifiedTime(path).toMillis()));
			item.setName(file.getName());
			// Uses the transcoded form because getFile builds its paths from the transcoded mount
			// point that mountRecoveryPoint returns. For example, <mp>/etc/hosts becomes
			// /etc/hosts; replace removes every occurrence of the text.
			mountPoint = ServiceUtils.transCodeMountPoint(mountPoint);
			item.setPath(file.getAbsolutePath().replace(mountPoint, ""));
	        if(includeChildrenCount){
	            File[] files = file.listFiles();
	            if(files == null){
	                item.setChildrenCount(0);
	                item.setChildrenFolderCount(0);
	            }else{
	                item.setChildrenCount(files.length);
	                item.setChildrenFolderCount(getFolderCount(files));
	            }
	        }
			item.setId(0);
			return item;	
    	}catch (IOException e) {
            logger.error("convertFileToCatalogItem failed.", e);
            return null;
        }
    }

    /**
     * For example <temp>/searchresult/<transcoded machine><point name>/<sessionID>; the machine
     * and the point name are joined with no separator.
     */
    private String getSearchResultFile(String machine, String sessionID,
            String recoveryPointName) {
        StringBuffer sb = new StringBuffer();
        sb.append(getSearchResultFolder(machine, recoveryPointName)
                + File.separator);
        sb.append(sessionID);
        return sb.toString();
    }

    private void checkSearchResultFolder(String machine, String recoveryPointName) {
        File file = new File(getSearchResultFolder(machine, recoveryPointName));
        if (!file.exists()) {
            file.mkdirs();
        }
    }

    /**
     * Both startSearch and removeSearchResult pass the raw machine, so the transcoding here gives
     * them the same folder.
     */
    private String getSearchResultFolder(String machine, String recoveryPointName) {
    	machine = ServiceUtils.transCodeMountPoint(machine);
        return ServiceContext.getInstance().getTempFolder() + File.separator
                + SEARCH_RESULT_TEMP_FOLDER + File.separator + machine + recoveryPointName;
    }

    /**
     * For example machine "m1", point "rp1", session "S9" and search "*.log" give
     * "m1_rp1_S9_*.log".
     */
    private String getSearchMapKey(String machine, RecoveryPoint point, String sessionID, String searchStr){
    	return machine + "_" + point.getName() + "_" + sessionID + "_" + searchStr;
    }
    
    /**
     * Rebuilds the result file path from fields 0, 1 and 2 of the key. This gives startSearch's
     * file only when the machine, point name and session id contain no underscore.
     */
    private String getSearchFileFromKey(String key){
    	String[] items = key.split("_");
    	return getSearchResultFile(items[0], items[2], items[1]);
    }
    /**
     * Lists the folder with directories first and names in case-insensitive order, then returns
     * entries start to start + size - 1, where start counts from 0, plus the total number of
     * entries.
     */
    public PagedCatalogItem getPagedCatalogItems(String sessionID,
            BackupLocationInfo sessionLocation, String machine,
            RecoveryPoint point, String catalogFilePath, long parentID,
            int start, int size) throws ServiceException {
        logger.debug("getPagedCatalogItems() is called.");
        logger.debug("http session id: " + sessionID);
        logger.debug("sessionLocation: " + sessionLocation + " ,machine: "
                + machine + " ,point: " + point.getName());
        logger.debug("catalogFilePath: " + catalogFilePath + " ,startIndex: "
                + start + " ,pageCount: " + size);
        PagedCatalogItem result = new PagedCatalogItem();
        File parent = getFile(sessionID, sessionLocation, machine, point,
                catalogFilePath, parentID);
        if (parent == null) {
            result.setTotal(0);
            return result;
        }
        File[] files = getFiles(parent);

        if (files == null) {
            result.setTotal(0);
            return result;
        }
        // Arrays.asList is a fixed-size view of the array; sort only sets elements, so sorting it
        // works.
        List<File> fileList = Arrays.asList(files);
        Collections.sort(fileList, new Comparator<File>() {
            @Override
            public int compare(File file1, File file2) {
                // Files.isDirectory follows links, so links to folders sort among the folders.
                boolean file1Dir = Files.isDirectory(file1.toPath());
                boolean file2Dir = Files.isDirectory(file2.toPath());
                if (file1Dir && file2Dir) {
                    return (compareName(file1, file2));
                } else if (file1Dir && !file2Dir) {
                    return -1;
                } else if (!file1Dir && file2Dir) {
                    return 1;
                }
                return compareName(file1, file2);
            }

            private int compareName(File file1, File file2) {
                return file1.getName().compareToIgnoreCase(file2.getName());
            }

        });

        // With 25 entries, start 20 and size 10, size is cut to 5 and items 20 to 24 are returned,
        // with a total of 25.
        if (start + size > fileList.size()) {
            size = fileList.size() - start;
        }

        CatalogItem[] items = new CatalogItem[size];
        for (int i = 0; i < size; i++) {
            // An entry whose conversion fails stays null in the returned array.
            items[i] = convertFileToCatalogItem(fileList.get(start + i),
                    getMountPointPath(machine, point), false);
        }

        result.setCaltalogItems(items);
        result.setTotal(fileList.size());
        return result;
    }

    /**
     * Mounts the recovery point once and returns its transcoded path. Each further call only adds
     * sessionID to the users of the mount point.
     */
    public String mountRecoveryPoint(String sessionID,
            BackupLocationInfo sessionLocation, String machine,
            RecoveryPoint point) throws ServiceException {
        String mountPoint = getMountPointPath(machine, point);
    	mountPoint = ServiceUtils.transCodeMountPoint(mountPoint);
        Object lock;
        // The lock object is fetched or created inside synchronized(this), so two threads asking
        // for the same mount point get the same monitor.
        synchronized(this) {
        	lock = lockMountRp.get(mountPoint);
        	if(lock == null) {
        		lock = new Object();
        		lockMountRp.put(mountPoint, lock);
        	}
		}

        synchronized (lock) {
        	String localPath = "";
			// For location type 4 the backup destination is used directly as the local source.
			// Other types are first mounted at the mount point path plus LOCAL_SUFFIX.
			if (sessionLocation.getType() == 4) {
				localPath = sessionLocation.getBackupDestLocation();
			} else {
				localPath = mountPoint + LOCAL_SUFFIX;
			}
			
			// Already mounted: the session joins the existing mount, and the set ignores repeat
			// sessions.
			if (mountMap.containsKey(mountPoint)) {
				mountMap.get(mountPoint).add(sessionID);
				logger.info("use exist mount point : " + mountPoint);
				return mountPoint;
			}
			
            try {
            	// Type 6 goes through the S3 mount and every other non-4 type through the native
            	// session mount, with type 5 passed in as the RPS flag.
            	if (sessionLocation.getType() != 4) {
            		if (sessionLocation.getType() == 6){
            			mountAmazonS3ToLocal(sessionLocation, localPath);
            		}
            		else {
		                boolean isRps = sessionLocation.getType() == 5;
		                mountSessionToLocal(sessionLocation.getBackupDestLocation(),
		                        sessionLocation.getBackupDestUser(), sessionLocation.getBackupDestPasswd(),
		                        localPath, isRps);	
		                }
					
				}
                mountRecoveryPointFromLocal(localPath, machine, point, mountPoint, sessionID, sessionLocation);
                logger.info("cache mount point : " + mountPoint);
                // save to map to prevent mount again.
                if (mountMap.containsKey(mountPoint)) {
                    mountMap.get(mountPoint).add(sessionID);
                } else {
                    HashSet<String> set = new HashSet<String>();
                    set.add(sessionID);
                    mountMap.put(mountPoint, set);
                }
            } catch (ServiceException e) {
                logger.error("fail to mount recovery point" + point.getName(), e);
                removeMountPoint(mountPoint);
                throw e;
            } catch (Exception e) {
                logger.error("fail to mount recovery point" + point.getName(), e);
                removeMountPoint(mountPoint);
                throw new ServiceException(FlashServiceErrorCode.DI_FATAL_SYSTEM_ERROR);
            }
            return mountPoint;
        }
    }

    /**
     * Returns the untranscoded path. A null machine gives <temp>/browse_<point>; otherwise the
     * result is <temp>/browse_<machine>/<point>.
     */
    public String getMountPointPath(String machine, RecoveryPoint point) {
    	if (machine == null) {
    		return ServiceContext.getInstance().getTempFolder()
                    + File.separator + MOUNTPOINT_PREFIX + point.getName();
		}
        return ServiceContext.getInstance().getTempFolder()
                + File.separator + MOUNTPOINT_PREFIX + machine 
                + File.separator + point.getName();
    }

    private String getMountRpFile(BackupLocationInfo backupLocationInfo,
            RecoveryPoint point, String location) throws Exception{
		// encrypt password
		EncryptionService.getInstance().encryptBackupLocationInfo(backupLocationInfo);
		
		// This runs after the encryption call, so every value written comes from the object as
		// that call leaves it. Each setting is written as one "key = value" line.
		StringBuffer sbuf = new StringBuffer();
		sbuf.append("rpsserver = " + backupLocationInfo.getServerInfo().getName()).append("\n");
		sbuf.append("rpsuser = " + backupLocationInfo.getServerInfo().getUser()).append("\n");
		sbuf.append("rpsprotocol = " + backupLocationInfo.getServerInfo().getProtocol()).append("\n");
		sbuf.append("rpsserviceport = " + backupLocationInfo.getServerInfo().getPort()).append("\n");
		sbuf.append("rpspasswd = " + backupLocationInfo.getServerInfo().getPassword()).append("\n");
		sbuf.append("rpsport = 9898").append("\n");
		// rpsuuid and dsuuid are both written from the same getUuid value, and only when it is not
		// null.
		if (backupLocationInfo.getUuid() != null) {
			sbuf.append("rpsuuid = " + backupLocationInfo.getUuid()).append("\n");
		} 
		if (backupLocationInfo.getUuid() != null) {
			sbuf.append("dsuuid = " + backupLocationInfo.getUuid()).append("\n");
		}
		sbuf.append("dssharepath = " + backupLocationInfo.getBackupDestLocation()).append("\n");
		sbuf.append("dssharepathusername = " + backupLocationInfo.getBackupDestUser()).append("\n");
		sbuf.append("dssharepathpassword = " + backupLocationInfo.getBackupDestPasswd()).append("\n");
		sbuf.append("dsenablededup = " + backupLocationInfo.getDataStoreInfo().getEnableDedup()).append("\n");
		if (backupLocationInfo.getDataStoreInfo().getName() != null) {
			sbuf.append("dsname = " + backupLocationInfo.getDataStoreInfo().getName()).append("\n");
		}
		sbuf.append("dsmountpoint = " + location).append("\n");
		
		// if mount hbbu, add below 
		if (point.getHbbuPath() != null) {
			sbuf.append("diskinfo =" + point.vmDisKToString()).append("\n");	
			sbuf.append("systemversion  = " + point.getOsType()).append("\n");
			sbuf.append("encryptpwdhash  = " + point.getEncryptionPasswordHash()).append("\n");
			sbuf.append("encrypttype = " + point.getEncryptAlgoName()).append("\n");
			sbuf.append("compresslevel = " + point.getCompressLevel()).append("\n");
		}
		
		String content = sbuf.toString();
		// A random UUID name keeps concurrent mounts from writing to the same config file.
		String path = ServiceContext.getInstance().getTempFolder()
				+ File.separator + UUID.randomUUID().toString() + ".js";
		try {
			Util.saveFile(path, content);
			return path;
		} catch (IOException e) {
			throw new Exception("fail to generate mountrp file :" + path);
		}
		
    }
    
    /**
     * Writes the shorter config passed with -f for type 2 locations: sessionformat and the mount
     * point location, plus the same hbbu settings when the point has an hbbu path.
     */
    private String getMountRpFile(RecoveryPoint point, String location) throws Exception{
    	StringBuffer sbuf = new StringBuffer();
		sbuf.append("sessionformat = 1").append("\n");
		sbuf.append("dsmountpoint = " + location).append("\n");
		if (point.getHbbuPath() != null) {
			sbuf.append("diskinfo =" + point.vmDisKToString()).append("\n");
			sbuf.append("systemversion  = " + point.getOsType()).append("\n");	
			sbuf.append("encryptpwdhash  = " + point.getEncryptionPasswordHash()).append("\n");
			sbuf.append("encrypttype = " + point.getEncryptAlgoName()).append("\n");
			sbuf.append("compresslevel = " + point.getCompressLevel()).append("\n");
		}
		String content = sbuf.toString();
		String path = ServiceContext.getInstance().getTempFolder()
				+ File.separator + UUID.randomUUID().toString() + ".js";
		try {
			Util.saveFile(path, content);
			return path;
		} catch (IOException e) {
			throw new Exception("fail to generate mountrp file :" + path);
		}
    }

    /**
     * Builds and runs "mountrp -r <source> -m <mountPoint>", adding -p for encrypted points and -f
     * <config> for RPS or session-format locations, then turns the exit code into success or a
     * ServiceException.
     */
    private void mountRecoveryPointFromLocal(String location, String machine,
            RecoveryPoint point, String mountPoint, String sessionID, BackupLocationInfo backupLocationInfo) throws Exception {
        boolean encrypted = false;

        // The target folder must exist before mountrp mounts onto it.
        new File(mountPoint).mkdirs();
		// an hbbu path, when present, replaces the machine folder.
        if(point.getHbbuPath() != null)
        	machine = point.getHbbuPath();
        List<String> cmds = new ArrayList<String>();
        
        cmds.add("mountrp");
        cmds.add("-r");
        // For example location /x_local, machine m1 and point rp1 give the source /x_local/m1/rp1.
        // With no machine the source is /x_local/rp1.
        if(machine == null){
            cmds.add(location + File.separator + point.getName());
            cmds.add("-m");
            cmds.add(mountPoint);
		} else {
			cmds.add(location + File.separator + machine + File.separator + point.getName());
			cmds.add("-m");
			cmds.add(mountPoint);
		}

        // The point counts as encrypted if either the algorithm name or the password hash is
        // non-empty. In that case -p is passed and the password is sent on the process's standard
        // input.
        if ((point.getEncryptAlgoName() != null && !point.getEncryptAlgoName().isEmpty())
                || (point.getEncryptionPasswordHash() != null && !point
                        .getEncryptionPasswordHash().isEmpty())) {
            encrypted = true;
            cmds.add("-p");
        } 
        
		// for rps locations, pass the rps and data store info as the mountrp config file.
		if (backupLocationInfo.getType() == 5) {
			String path = getMountRpFile(backupLocationInfo, point, location);
			cmds.add("-f");
			cmds.add(path);
		} 
		
        // for hbbu points or points without a machine folder, pass the session format config file.
		if (backupLocationInfo.getType() == 2
				&& (point.getHbbuPath() != null || machine == null)) {
			// This rewrites the destination location on the caller's BackupLocationInfo object.
			backupLocationInfo.setBackupDestLocation(ServiceUtils.getCorrectWindowsPath(backupLocationInfo
					.getBackupDestLocation()));
			String path = getMountRpFile(point, location);
			cmds.add("-f");
			cmds.add(path);
		}

        String[] cmd = new String[cmds.size()];
        cmd = cmds.toArray(cmd);
        logger.info("mounrp" + " mountpoint is" + mountPoint);
        Process proc = Runtime.getRuntime().exec(cmd);
        if (encrypted) {
            BufferedWriter buffer = new BufferedWriter(new OutputStreamWriter(
                    proc.getOutputStream()));
            buffer.write(point.getEncryptionPassword());
            // Closing the writer ends mountrp's standard input after the password.
            buffer.close();
        }
        // Blocks until mountrp exits; the mount is complete or has failed before the exit code is
        // read.
        proc.waitFor();
        int result = proc.exitValue();
        logger.info("mounrp" + " mountpoint result is " + result);
        // Exit code 0 is plain success, and 2 is success that also records the mount point in
        // isCompletedMountRPMap. Codes 15 to 22 name the filesystem involved with a help link, 23
        // names none, and any code not listed becomes DI_FATAL_SYSTEM_ERROR.
        switch (result) {
		case 2:
			isCompletedMountRPMap.put(mountPoint, true);
			break;
		case 0:
			break;
		case 5:
			throw new ServiceException(
					FlashServiceErrorCode.Browser_BTRFS_Failed);
		case 6:
			throw new ServiceException(
					FlashServiceErrorCode.DI_KPARTX_NOT_FOUND);
		case 7:
			throw new ServiceException(
					FlashServiceErrorCode.DI_SFDISK_NOT_FOUND);
		case 8:
			throw new ServiceException(
					FlashServiceErrorCode.DI_MDADM_NOT_FOUND);
		case 9:
			throw new ServiceException(
					FlashServiceErrorCode.DI_SESSION_NOT_AVAILABLE);
		case 10:
			throw new ServiceException(
					FlashServiceErrorCode.DI_SESSION_INVALID);
		case 11:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FATAL_SYSTEM_ERROR);
		case 12:
			throw new ServiceException(
					FlashServiceErrorCode.DI_NOT_SUPPORTED_DISK_LAYOUT);
		case 13:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FSTAB_NOT_FOUND);
		case 14:
			throw new ServiceException(
					FlashServiceErrorCode.DI_DEVICE_NOT_READY);
		case 15:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"ext2", CommonUtil.getHelpLink() + "browserFileHelp");
		case 16:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"ext3", CommonUtil.getHelpLink() + "browserFileHelp");
		case 17:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"ext4", CommonUtil.getHelpLink() + "browserFileHelp");
		case 18:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"jfs", CommonUtil.getHelpLink() + "browserFileHelp");
		case 19:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"reiserfs", CommonUtil.getHelpLink() + "browserFileHelp");
		case 20:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"xfs", CommonUtil.getHelpLink() + "browserFileHelp");
		case 21:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"btrfs", CommonUtil.getHelpLink() + "browserFileHelp");
		case 22:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"vfat", CommonUtil.getHelpLink() + "browserFileHelp");
		case 23:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FILE_SERVICE_EXCEPTION,
					"",
					CommonUtil.getHelpLink() + "browserFileHelp");
		case 25:
			throw new ServiceException(
					FlashServiceErrorCode.DI_UDISKS_SERVICE_RUNNING);
		case 26:
			throw new ServiceException(
					FlashServiceErrorCode.DI_IVM_NOT_FOUND);
		case 100:
			throw new ServiceException(
					FlashServiceErrorCode.Common_InvalidPassword);
		default:
			throw new ServiceException(
					FlashServiceErrorCode.DI_FATAL_SYSTEM_ERROR);
        }
    }
    
    /**
     * Never returns null. The result is true only for a mount point whose mountrp run exited with
     * 2, and the lookup key must be the transcoded path used when mounting.
     */
    public Boolean isCompletedMountRP(String mountPoint){
    	Boolean index = isCompletedMountRPMap.get(mountPoint);
    	if (index==null)
			return false;
		else
			return true;
    }

    private void mountSessionToLocal(String sessionLocation, String user,
            String password, String localPath, boolean isRps) throws Exception {
        // A non-zero native result becomes a plain Exception, which mountRecoveryPoint turns into
        // DI_FATAL_SYSTEM_ERROR.
        int result = getNativeFacade().mountSessionLocationEx(sessionLocation,
                user, password, localPath, isRps);
        if (result != 0) {
            throw new Exception("fail to mount sessionLocation: "
                    + sessionLocation);
        }
    }
    
    private void mountAmazonS3ToLocal(BackupLocationInfo sessionLocation, String mountPoint) throws Exception{
    	// The destination goes through the CIFS path correction before the native call.
    	int result = getNativeFacade().mountAmazonS3(
    			ServiceUtils.getCorrectCifsSharePath(sessionLocation.getBackupDestLocation()),
    			sessionLocation.getBackupDestUser(), sessionLocation.getBackupDestPasswd(), mountPoint, null);
    	if (result != 0) {
    		throw new Exception("fail to mount sessionLocation: " + sessionLocation);
    	}
    }

    public void removeMountPoint(RestoreScript restoreScript, String sessionID) {
    	// Uses the script's machine and recovery point to find the mount point.
    	removeMountPoint(restoreScript.getMachine(), restoreScript.getRecoveryPoint(), sessionID);
    	
    }
    
    public void removeMountPoint(String machine, RecoveryPoint point, String sessionID) {
    	// Clears this session's searches on every mount point first, then drops the session from
    	// this mount point and unmounts it if no other session uses it.
    	removeSearchResult(sessionID);
    	String mountPoint = getMountPointPath(machine, point);
    	mountPoint = ServiceUtils.transCodeMountPoint(mountPoint);
    	removeMountPoint(mountPoint, sessionID);
    }
    
    /**
     * Kills every search on this mount point, whatever session started it, and then drops the
     * mount point's entry.
     */
    private void removeSearchProcessMap(String mountPoint){
    	Map<String, LinuxProcess> searchFile = searchProcessMap
                .get(mountPoint);
        if (searchFile != null) {
        	for(LinuxProcess p : searchFile.values()){
        		if (p != null) {
                    p.killProcess();
                }
        	}
        }
        searchProcessMap.remove(mountPoint);    	
    }
    // when remove the mount point, need remove the mount relation mapping, otherwise if the same recovery point user mount again,
    //  the mount recovery point will not mount by mountrp cmd. 
    public void removeMountPoint(String mountPoint, String sessionID) {
        logger.info("begin to remove mount point: " + mountPoint
                + " from session " + sessionID);
        // Locking the synchronized wrapper uses the same monitor as its own methods, so the
        // lookup, size check and removal below happen as one step.
        synchronized (mountMap) {
            HashSet<String> sessions = mountMap.get(mountPoint);
            if (sessions == null) {
                logger.debug("no mount point " + mountPoint);
                return;
            }
            // The unmount happens only when the caller is the sole remaining user; otherwise the
            // caller is removed from the set, which does nothing if it was not there.
            if (sessions.size() == 1 && sessions.contains(sessionID)) {
            	removeSearchProcessMap(mountPoint);
                boolean flag = false;
                if(lockMountRp.get(mountPoint) == null ){ 
                	   synchronized(lockMountRp.get(mountPoint)){
 	                	  flag = removeMountPoint(mountPoint);
 	                }
                }else {
                	flag = removeMountPoint(mountPoint);
                }
                // If the unmount failed, every entry is kept and the session stays listed, so a
                // later call can try the unmount again.
                if (flag) {
                    // remove from cache after umount successfully.
                    mountMap.remove(mountPoint);
					isCompletedMountRPMap.remove(mountPoint);
                    // remove from searchProcessMap while mountpoint be removed.
                    searchProcessMap.remove(mountPoint);
                    
					// The lock is removed under the same monitor that mountRecoveryPoint uses to
					// look it up.
					synchronized (this) {
						lockMountRp.remove(mountPoint);
					}
					
                }
            } else {
                sessions.remove(sessionID);
                logger.debug("remove mount point " + mountPoint
                        + " from session " + sessionID);
            }
        }
    }

    /**
     * Undoes mountrp on the mount point, then force-unmounts the _local folder lazily with umount
     * -fl. The return value reflects only the second step, since a failure in the first is just
     * logged. File.delete removes only empty folders, and its result is ignored.
     */
    public boolean removeMountPoint(String mountPoint) {
        String[] umountrp = new String[] { "mountrp", "-u", mountPoint };
		String[] umount = new String[] { "umount", "-fl", mountPoint + LOCAL_SUFFIX };
        try {
            getNativeFacade().executeCommand(umountrp, true);
            new File(mountPoint).delete();            
        } catch (Exception e) {
            logger.error(e);
        }
        
        try {
            getNativeFacade().executeCommand(umount, true);
            new File(mountPoint + LOCAL_SUFFIX).delete();
            return true;
        } catch (Exception e) {
            logger.error(e);
            return false;
        }
    }

    /**
     * Ends everything held for one HTTP session: its searches, the mounts it alone uses and the
     * SSH connections it alone uses. Shared mounts and connections only lose this session.
     */
    public void removeSession(String sessionID) {
    	// remove search processor, search files related to this session
    	removeSearchResult(sessionID);
    	
    	//remove mount points
        synchronized (mountMap) {
            List<String> removeList = new ArrayList<String>();
            // Mount points are collected first and removed after the loop, so the key set is not
            // changed while it is being iterated.
            Iterator<String> i = mountMap.keySet().iterator();
            while (i.hasNext()) {
                String mountPoint = i.next();
                HashSet<String> sessions = mountMap.get(mountPoint);
                if (sessions != null && sessions.contains(sessionID)) {
                	if (sessions.size() == 1) {
                        boolean flag = removeMountPoint(mountPoint);
                        if (flag) {
                        	removeList.add(mountPoint);
                        }
					}else {
						sessions.remove(sessionID);
					} 
                }
            }
            // A mount point whose unmount failed stays in the map along with its session.
            for (String point : removeList) {
            	mountMap.remove(point);
            }
        }
        
        //remove ssh connections
        synchronized (sshMap) {
            // SSH entries are removed after the loop for the same reason, and only when the native
            // close succeeded.
            List<JSSHConnecitonInfo> removeList = new ArrayList<JSSHConnecitonInfo>();
            Iterator<JSSHConnecitonInfo> i = sshMap.keySet().iterator();
            while (i.hasNext()) {
            	JSSHConnecitonInfo conInfo = i.next();
                HashSet<String> sessions = sshMap.get(conInfo);
                if (sessions != null && sessions.contains(sessionID)) {
                	if (sessions.size() == 1) {
						boolean flag = closeSSHConnection(conInfo);
						if (flag) {
							removeList.add(conInfo);
						}
					} else {
						sessions.remove(sessionID);
					}
                }
            }
            for (JSSHConnecitonInfo conn : removeList) {
            	sshMap.remove(conn);
            }
        }
    }

    /**
     * Kills each search whose key contains sessionID as a substring and deletes its result file.
     * The whole scan holds the searchProcessMap monitor.
     */
    private void removeSearchResult(String sessionID) {
        synchronized (searchProcessMap) {
            Collection<String> searhList = searchProcessMap.keySet();
            for (String searchMap : searhList) {
                Map<String, LinuxProcess> searchFile = searchProcessMap
                        .get(searchMap);
                if (searchFile != null) {
                    Collection<String> fileList = searchFile.keySet();
                    for (String searchMapKey : fileList) {
                        if(searchMapKey.contains(sessionID)) {
	                            if(searchFile.get(searchMapKey) != null){
	                                searchFile.get(searchMapKey).killProcess();
	                            }	                           
	                            new File(getSearchFileFromKey(searchMapKey)).delete();
                        }
                    }
                }
            }
        }
	}

	/**
	 * Returns false when the native close fails, so callers keep the entry in sshMap.
	 */
	private boolean closeSSHConnection(JSSHConnecitonInfo conInfo){
    	try {
    		logger.debug("close ssh connection: " +  conInfo.toString());
			getNativeFacade().closeSSHConnection(conInfo.getMemoryHandle());
			return true;
		} catch (ServiceException e) {
			logger.error("fail to close SSHConnection " +  conInfo.toString(), e);
			return false;
		}
    	
    }
    
    /**
     * Lists files and folders at a path on a remote host. The SSH connection is opened or reused
     * first, so the session is registered even for an empty path. An empty path returns a single
     * root folder "/", and any error becomes an internal error fault.
     */
    public FileFolderItem getFileFolder(String sessionID, String path, String host, String user, String password)
            throws ServiceException {
        logger.debug("getFileFolder(String) - start");
        FileFolderItem result = null;
    	logger.debug(path);
        try {

        	long targetHandle = getSSHConnection(sessionID, host, user, password);
            
        	if (StringUtil.isEmptyOrNull(path)) {
                result = new FileFolderItem();
                Folder root = new Folder();
                root.setName(File.separator);
                root.setPath(File.separator);
                result.setFolders(new Folder[]{root});
                return result;
            }

            result = getNativeFacade().getFileFolderItem(targetHandle, path);
            if (logger.isDebugEnabled()) {
                logger.debug(StringUtil.convertArray2String(result.getFiles()));
                logger.debug(StringUtil.convertArray2String(result.getFolders()));
            }
            
        } catch (Throwable e) {
            logger.error("getFileFolder()", e);
            throw generateInternalErrorAxisFault();
        }
        logger.debug("getFileFolder(String) - end");
        return result;
    }
    
    /**
     * The whole lookup holds the sshMap monitor, so concurrent callers for the same host and user
     * never open two connections.
     */
    private long getSSHConnection(String sessionID, String host, String user, String password) throws ServiceException{
    	long result = 0;
    	synchronized (sshMap) {
    		JSSHConnecitonInfo conn = new JSSHConnecitonInfo(host, user, password);
    		// The new key has no handle yet, so the loop finds the stored equal key and takes the
    		// handle from that one.
    		if(sshMap.containsKey(conn)){
    			 Set<JSSHConnecitonInfo> set = sshMap.keySet();
                 Iterator<JSSHConnecitonInfo> i = set.iterator();
                 while (i.hasNext()) {
                	JSSHConnecitonInfo conInfo = i.next();
                	if(conInfo.equals(conn)){
                		result = conInfo.getMemoryHandle();
                    	logger.debug("use cached SSHConnection:" + conInfo.toString());
                    	break;
                	}                	
				}
    			sshMap.get(conn).add(sessionID);
    		}else{
    			// A new native connection is opened, and its handle is kept on the key so later
    			// calls can reuse it.
    			result = getNativeFacade().openSSHConnection(host, user, password, 0);
    			conn.setMemoryHandle(result);
    			HashSet<String> set = new HashSet<String>();
                set.add(sessionID);
    			sshMap.put(conn, set);
    			logger.debug("open SSHConnection:" + result);
    		}
    	}
    	return result;
    }
    /**
     * Creates subDir under parentPath on the remote host. An empty argument throws
     * IllegalArgumentException, and a ServiceException from either the connection or createDir is
     * reported as Browser_PathNotFound.
     */
    public boolean createFolder(String sessionID, String parentPath, String subDir, String host,
            String user, String password) throws ServiceException
    {
        logger.debug("createFolder(String, String) - start");

        logger.debug("parentPath:" + parentPath);
        logger.debug("subDir:" + subDir);

        if (StringUtil.isEmptyOrNull(parentPath)) {
            throw new IllegalArgumentException("Parent pathcan not be null.");
        }

        if (StringUtil.isEmptyOrNull(subDir)) {
            throw new IllegalArgumentException("subDir can not be null.");
        }

        try {
        	long targetHandle = getSSHConnection(sessionID, host, user, password);
			getNativeFacade().createDir(targetHandle, parentPath, subDir, user, password);
        } catch (ServiceException e) {
            logger.debug("createFolder - SecurityException");
            throw generateAxisFault(FlashServiceErrorCode.Browser_PathNotFound);
        }

        return true;
    }

    /**
     * Kills every search, removes the whole search result folder, unmounts every cached mount
     * point regardless of how many sessions use it, and closes every SSH connection. All three
     * maps are cleared even where an unmount or close failed.
     */
    public void shutdown() {
        synchronized(searchProcessMap){
            for(Map<String, LinuxProcess> point : searchProcessMap.values()){
                if(point != null){
                    for(LinuxProcess p :point.values()){
                        if (p != null) {
                            p.killProcess();
                        }
                    }
                }
            }
            try {
                // The command is passed as a single string, unlike the argument arrays used for
                // mountrp and umount.
                getNativeFacade().executeCommand("rm -rf " + ServiceContext.getInstance()
                        .getTempFolder() + File.separator + SEARCH_RESULT_TEMP_FOLDER, false);
            } catch (Exception e) {
                logger.error("delet folder failed", e);
            }
        }
        synchronized (mountMap) {
            Iterator<String> i = mountMap.keySet().iterator();
            while (i.hasNext()) {
                String mountPoint = i.next();
                removeMountPoint(mountPoint);
            }
            mountMap.clear();
        }
        synchronized (sshMap) {
            Iterator<JSSHConnecitonInfo> i = sshMap.keySet().iterator();
            while (i.hasNext()) {
            	JSSHConnecitonInfo conInfo = i.next();
                closeSSHConnection(conInfo);
            }
            sshMap.clear();
        }
               
    }
}
