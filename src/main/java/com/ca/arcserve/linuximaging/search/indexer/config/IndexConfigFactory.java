package com.ca.arcserve.linuximaging.search.indexer.config;

import com.ca.arcflash.common.CommonUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.log4j.Logger;
import org.w3c.dom.NodeList;

/**
 * Builds index configurations. The index is kept in <home>/data/index and recovery points are
 * mounted on <home>/tmp/index while they are indexed.
 */
public class IndexConfigFactory {

	private static final Logger logger = Logger.getLogger(IndexConfigFactory.class);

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
		try {
			NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder()
					.parse(new File(jobScriptFile)).getElementsByTagName("DestinationLocation");
			List<String> dests = config.getBackupDests();
			for (int i = 0; i < nodes.getLength(); i++) {
				String dest = nodes.item(i).getTextContent().trim();
				if (!dest.isEmpty()) {
					dests.add(dest);
				}
			}
		} catch (Exception e) {
			logger.error("Cannot read index job script " + jobScriptFile, e);
		}
		return config;
	}
}
