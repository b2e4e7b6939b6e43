package com.ca.arcserve.linuximaging.search.indexer.config;

import com.ca.arcflash.common.CommonUtil;
import com.ca.arcflash.common.xml.XMLDAO;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

/**
 * Builds index configurations. The index is kept in <home>/data/index and recovery points are
 * mounted on <home>/tmp/index while they are indexed.
 */
public class IndexConfigFactory {

	public static IndexConfig getDefaultIndexConfiguration() {
		String home = CommonUtil.PATH_D2D_SERVER_HOME;
		IndexConfig config = new IndexConfig();
		config.setIndexDir(home + File.separator + "data" + File.separator + "index");
		config.setMountDir(home + File.separator + "tmp" + File.separator + "index");
		config.setBackupDests(new ArrayList<String>());
		return config;
	}

	/**
	 * Reads the backup destinations from the index job's script file, an XML job script whose
	 * DestinationLocation elements name them. A missing or unreadable file gives the default
	 * configuration, which has no destinations.
	 */
	public static IndexConfig getIndexConfiguration(String jobScriptFile) {
		IndexConfig config = getDefaultIndexConfiguration();
		if (jobScriptFile == null || !new File(jobScriptFile).isFile()) {
			return config;
		}
		XMLDAO dao = new XMLDAO();
		Document doc = dao.loadXmlFile(jobScriptFile);
		NodeList nodes = doc == null ? null : dao.selectNodeList(doc, "//DestinationLocation");
		List<String> dests = config.getBackupDests();
		for (int i = 0; nodes != null && i < nodes.getLength(); i++) {
			String dest = nodes.item(i).getTextContent().trim();
			if (!dest.isEmpty()) {
				dests.add(dest);
			}
		}
		return config;
	}
}
