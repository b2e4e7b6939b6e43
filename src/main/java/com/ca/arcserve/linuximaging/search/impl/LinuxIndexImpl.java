/*
 * Walks the directory tree under rootPath and sends each entry to a VolIndexer for one backup
 * session, recording its name, its parent path relative to rootPath, its length and its
 * modification time. The walk is depth-first and uses an explicit stack. It is wrapped in
 * volIndexBegin and volIndexEnd. A session whose GuidInfo status is already INDEXED or INDEXING is
 * skipped. The rootPath field is set at the start of the walk and read by getRealPath for every
 * entry, so one instance must not run two walks at once. Elapsed time and the entry count are
 * printed at the end.
 */
package com.ca.arcserve.linuximaging.search.impl;

import com.ca.arcserve.linuximaging.search.fackclass.Logger;
import com.ca.arcserve.linuximaging.search.indexer.VolIndexer;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.searcher.GuidInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;

import java.io.File;
import java.io.IOException;
import java.util.Stack;

public class LinuxIndexImpl {
    
    private Logger log = Logger.getLogger(IndexFileThread.class);
    private String rootPath;

    public LinuxIndexImpl() {

    }

    public void start(String dest, String rootPath, String d2dHost, String sessGuid, RecoveryPoint rp,IndexConfig config) {
        long start = System.currentTimeMillis();
        long fileNum = 0;
        VolIndexer volIndexer = null;
        Stack<File> s = new Stack<File>();
        try {
            this.rootPath = rootPath;
            if (rootPath == null) {
                log.error("LinuxIndexImpl - rootPath is NULL. Out thread");
                return;
            }
            File root = new File(rootPath);
            log.info(String.format("Running Thread RootPath: %s, Machine: %s, Guid: %s", rootPath, d2dHost, sessGuid));
            volIndexer = VolIndexer.getInstance(config);
            GuidInfo guidInfo = volIndexer.getGuidInfo(d2dHost,sessGuid);
            // When the session is already indexed or is being indexed, this returns without
            // walking the tree. The finally block still runs.
            if(guidInfo.getIndexStatus()==GuidInfo.IndexStatus.INDEXED||guidInfo.getIndexStatus()==GuidInfo.IndexStatus.INDEXING){
                return;
            }
            volIndexer.volIndexBegin(dest, d2dHost, sessGuid, rp);
            // listFiles returns null for a path that is not a directory or cannot be read, and a
            // null here ends the walk at once.
            File[] files = root.listFiles();
            while (files != null) {
                for (File f : files) {
                    // A directory reached through a symbolic link is indexed as an entry but is
                    // not descended into, so a link that points back up the tree cannot make the
                    // walk loop forever.
                    if (f.isDirectory() && !isLinkFile(f)) {
                        s.add(f);
                    }
                    // Directories are indexed as well as files, and each entry counts toward
                    // fileNum.
                    indexFileItem(f, volIndexer);
                    fileNum++;
                }
                // take the next readable directory from the stack
                files = null;
                // Because of the stack, the last directory pushed is listed next. Directories
                // whose listing returns null are popped and skipped until a readable one is found
                // or the stack is empty.
                while (files == null && !s.isEmpty()) {
                    files = s.pop().listFiles();
                }
            }
        }
        catch (Exception e) {
            e.printStackTrace();
            log.error(e.getMessage());
        } finally {
            if (volIndexer != null) {
                try {
                    volIndexer.volIndexEnd();
                } catch (IOException e) {
                }
            }
            long end = System.currentTimeMillis();
            System.out.println(String.format("Guid: %s, time: %d, fileNum: %d", sessGuid, (end - start), fileNum));
        }
    }

    private void indexFileItem(File f, VolIndexer volIndexer) throws IOException, Exception {
        volIndexer
                .volIndex(f.getName(), getRealPath(f.getParent()), "", f.length(), f
                        .lastModified());
    }

    /**
     * Removes rootPath's length from the front of currentPath. For example, with root /mnt/rp, the
     * parent /mnt/rp/etc gives /etc and /mnt/rp itself gives an empty string. A null, empty or
     * shorter path also gives an empty string.
     */
    private String getRealPath(String currentPath) {
        String realPath = "";
        if (currentPath != null && !currentPath.equals("")) {
            if (currentPath.length() >= this.rootPath.length()) {
                realPath = currentPath.substring(this.rootPath.length());
            }
        }

        return realPath;
    }

    /**
     * True when the canonical path differs from the path under the canonical parent, as a symbolic
     * link at the entry itself makes it.
     */
    private boolean isLinkFile(File f) throws IOException {
        // Only the parent is canonicalised, so links higher up the path are resolved on both sides
        // of the comparison and cannot make it differ.
        if (f.getParentFile() != null) {
            f = new File(f.getParentFile().getCanonicalFile(), f.getName());
        }
        if (f.getCanonicalPath().equals(f.getAbsolutePath())) {
            return false;
        }
        return true;
    }
}
