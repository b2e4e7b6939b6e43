/*
 * Serves canned backup data from one lazily created shared instance: five session records keyed by
 * session id and one list of 100 file entries. initFileUnit registers a session id under a fresh
 * random code and fills a queue for that code with every file entry. getFileUnit then drains that
 * queue ten entries per call and drops the code once the queue is empty. getHosts reports all
 * sessions as recovery points of a single host, and the three maps are shared by every caller of
 * the instance.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

import com.ca.arcserve.linuximaging.search.D2DHostInfo;
import com.ca.arcserve.linuximaging.search.FileInfo;
import com.ca.arcserve.linuximaging.search.FileUnit;
import com.ca.arcserve.linuximaging.search.RecoverPointInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

public class CreateFileUnit {
	/**
	 * Volatile so that the double-checked locking in getInstance publishes a fully built object.
	 */
	private static volatile CreateFileUnit instance = null;

	public static CreateFileUnit getInstance() {
		if (instance == null) {
			synchronized (CreateFileUnit.class) {
				if (instance == null) {
					instance = new CreateFileUnit();
				}
			}
		}
		return instance;
	}

	/**
	 * Page size for getFileUnit: with 100 file entries a code yields ten full pages, and the tenth
	 * call removes the code.
	 */
	private static final int maxCount = 10;

	/**
	 * map links a code to its remaining files, codeMap links a code to its session id, and idMap
	 * links a session id to its template unit.
	 */
	private HashMap<String, Queue<FileInfo>> map = null;
	private HashMap<String, FileUnit> idMap = null;
	private HashMap<String, String> codeMap = null;

	private CreateFileUnit() {

		// fList is static and the constructor runs once through getInstance, so the list ends with
		// exactly 100 entries.
		for (int i = 0; i < 100; i++) {
			FileInfo info = new FileInfo();
			info.setContents("Hello CA");
			info.setDate(new Long(300654785));
			info.setDir(false);
			info.setName("Hello" + i);
			info.setPath("C:\\");
			fList.add(info);
		}
		map = new HashMap<String, Queue<FileInfo>>();
		codeMap = new HashMap<String, String>();

		idMap = new HashMap<String, FileUnit>();
		// Session ids are "1" through "5", each with its own random guid.
		for (int i = 1; i <= 5; i++) {
			FileUnit unit = new FileUnit();
			unit.setBackupHost("FACK-D2D");
			unit.setServerHost("FACK-RPS");
			unit.setGuid(UUID.randomUUID().toString());
			unit.setSessid(String.valueOf(i));
			idMap.put(unit.getSessid(), unit);
		}

	}

	private static List<FileInfo> fList = new ArrayList<FileInfo>();

	/**
	 * Builds one host entry named from whichever unit HashMap order puts first (all units share
	 * the same backup host), with one recovery point per stored unit, so five in all.
	 */
	public List<D2DHostInfo> getHosts() {
		List<D2DHostInfo> hosts = new ArrayList<D2DHostInfo>();
		Object[] units = idMap.values().toArray();
		if (units != null) {
			D2DHostInfo hostInfo = new D2DHostInfo();
			hostInfo.setD2dhost(((FileUnit) units[0]).getBackupHost());
			ArrayList<RecoverPointInfo> rpinfos = new ArrayList<RecoverPointInfo>();
			for (Object f : units) {
				RecoverPointInfo info = new RecoverPointInfo();
				info.setDate("2012-05-29 6:49");
				info.setGuid(((FileUnit) f).getGuid());
				info.setRpshostname(((FileUnit) f).getServerHost());
				info.setSessid(((FileUnit) f).getSessid());
				info.setSize("100 MB");
				info.setStatus(false);
				rpinfos.add(info);
			}
			hostInfo.setRpinfos(rpinfos);
			hosts.add(hostInfo);
		}
		return hosts;
	}

	/**
	 * Each call gets its own queue, but the queue holds references to the shared FileInfo objects
	 * rather than copies. The session id is not checked against idMap.
	 */
	public String initFileUnit(String sessid) {
		String uuid = UUID.randomUUID().toString();

		Queue<FileInfo> q = new ConcurrentLinkedQueue<FileInfo>();
		codeMap.put(uuid, sessid);
		for (FileInfo e : fList) {
			q.add(e);
		}
		map.put(uuid, q);
		return uuid;
	}

	/**
	 * Always returns a new unit and copies session fields only when the code resolves to a known
	 * session. For an unknown or drained code, codeMap yields null, idMap.get(null) yields null,
	 * and no files are added.
	 */
	public FileUnit getFileUnit(String code) {
		FileUnit unit = new FileUnit();

		String sessid = codeMap.get(code);
		FileUnit mapUnit = idMap.get(sessid);
		if (mapUnit != null) {
			unit.setBackupHost(mapUnit.getBackupHost());
			unit.setServerHost(mapUnit.getServerHost());
			unit.setSessid(mapUnit.getSessid());
			unit.setGuid(mapUnit.getGuid());
		}

		Queue<FileInfo> q = map.get(code);
		if (q != null) {
			int count = 0;
			while (!q.isEmpty() && count < maxCount) {
				unit.getFilelist().add(q.poll());
				count++;
			}
			// Once both entries are removed, a later call with the same code returns a unit with
			// no session fields and no files.
			if (q.isEmpty()) {
				map.remove(code);
				codeMap.remove(code);
			}
		}

		return unit;
	}
}
