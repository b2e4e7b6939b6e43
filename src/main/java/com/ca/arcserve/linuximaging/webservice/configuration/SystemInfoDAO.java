/*
 * Loads a Java properties file once, in the constructor, and hands back selected keys as raw
 * strings with no parsing or validation; each getter reads the shared Properties field and returns
 * null when its key is absent.
 */
package com.ca.arcserve.linuximaging.webservice.configuration;

import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;

import org.apache.log4j.Logger;

public class SystemInfoDAO {
	public static final Logger logger = Logger.getLogger(SystemInfoDAO.class);
	Properties p = new Properties();
	
	public SystemInfoDAO(String siFilePath) throws IOException{
		
		loadproperties(p,siFilePath);
	}
	
	public void loadproperties(Properties prop,String propFile) throws IOException
	{
		// A missing or unreadable file throws here, and the IOException propagates out of the
		// constructor; the finally block closes the stream even when load fails.
		FileInputStream in = new FileInputStream(propFile);
		try {
			prop.load(in);
		} finally {
			in.close();
		}
	}
	
	public String getOsType()
	{
		return p.getProperty("os");
	}
	
	public String getIsPvm()
	{
		return p.getProperty("pvm");
	}
	
	public String getArch()
	{
		return p.getProperty("arch");
	}
	
	public String getCPUCount()
	{
		return p.getProperty("sockets");
	}
	
	public String getMemory()
	{
		return p.getProperty("memory");
	}
	
	public String getNetworkInfo()
	{
		return p.getProperty("networkinfo");
	}
	
	public String getHostname()
	{
		return p.getProperty("hostname");
	}
	
	public String getUEFI()
	{
		return p.getProperty("uefi");
	}
	
	public String getBootDisk()
	{
		return p.getProperty("bootdev");
	}
	
	public String getVersion()
	{
		return p.getProperty("version");
	}
	
	public String getDrvName()
	{
		return p.getProperty("drvname");
	}
	

}
