/*
 * Decides which file-system types are left out of volume handling and reports which types are
 * supported. The constructor seeds a built-in filter list and a supported list, and creates an
 * empty FileSystemTypeFilterCfg.lst in the config folder if none exists. getFilterList appends
 * each non-blank, trimmed line of that file to the filter list. needFiltered matches a volume's
 * type against the list as it currently stands, so entries from the file count only after
 * getFilterList has run on the same instance.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import com.ca.arcserve.linuximaging.webservice.data.VolumeInfo;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;

import org.apache.log4j.Logger;

public class FileSystemFilterDAO {

    /**
     * Log lines from this class are written under the TargetMachineXMLDAO logger category.
     */
    private final static Logger logger = Logger.getLogger(TargetMachineXMLDAO.class);
    private String filterFileName = "FileSystemTypeFilterCfg.lst";
    /**
     * The path is fixed when the instance is created, from the config folder ServiceContext
     * reports at that moment.
     */
    private String filterFilePath = ServiceContext.getInstance().getConfigFolder() + File.separator + filterFileName;
    private List<String> filterList;
    private List<String> supportList;

    public FileSystemFilterDAO() {
        logger.debug("filter file is " + filterFilePath);
        filterList = new ArrayList<String>();
        filterList.add("tmpfs");
        filterList.add("proc");
        filterList.add("sysfs");
        filterList.add("devpts");
        filterList.add("usbfs");
        filterList.add("binfmt_misc");
        filterList.add("rpc_pipefs");
        filterList.add("nfsd");
        filterList.add("iso9660");
        filterList.add("nfs");
        filterList.add("vmblock");
        filterList.add("cifs");
        filterList.add("debugfs");
        filterList.add("fusectl");
        filterList.add("fuse");
        filterList.add("loop");
        filterList.add("devtmpfs");
        filterList.add("securityfs");

        supportList = new ArrayList<String>();
        supportList.add("ext2");
        supportList.add("ext3");
        supportList.add("ext4");
        supportList.add("reiserfs");
        supportList.add("xfs");
        supportList.add("btrfs");
        
        // An empty file is created so an editable list exists; if creation fails, it is only
        // logged and the built-in lists still apply.
        File file = new File(filterFilePath);
        if (!file.exists()) {
            try {
                file.createNewFile();
            } catch (IOException e) {
                logger.error("Failed to create filter file!");
            }
        }
    }

    /**
     * Each call appends the file's lines again, so two calls on a file holding one line "zfs"
     * leave "zfs" in the list twice. Duplicates do not change needFiltered's answer.
     */
    public List<String> getFilterList() {
        File filename = new File(filterFilePath);
        if (!filename.exists()) {
            // When the file is missing, a new empty list is returned instead of the built-in
            // entries, and the instance's list is left unchanged.
            return new ArrayList<String>();
        }
        Scanner scanner = null;
        try {
            scanner = new Scanner(new FileReader(filename));
            while (scanner.hasNextLine()) {
                String filterType = scanner.nextLine().trim(); //Returns and removes the String representing 
                                    //the current line from the buffer, and moves the pointer to the next line
                if (filterType != null && !filterType.isEmpty()) {
                    if (!filterType.trim().isEmpty())
                        filterList.add(filterType.trim());
                }
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            logger.error(e.getMessage());
        } finally {
            if (scanner != null)
                scanner.close();
        }
        return filterList;
    }

    /**
     * Returns false for a null volume or a null type. Matching ignores case, so type "TMPFS"
     * matches the built-in "tmpfs".
     */
    public boolean needFiltered(VolumeInfo volume) {
        if (volume == null || volume.getType() == null)
            return false;
        for (int i = 0; i < filterList.size(); i++) {
            if (volume.getType().equalsIgnoreCase(filterList.get(i))) 
                return true;
        }
        return false;
    }

    /**
     * Returns the internal list itself, so changes a caller makes to it are seen by later calls on
     * this instance.
     */
    public List<String> getSupportFSList() {
        return supportList;
    }
}
