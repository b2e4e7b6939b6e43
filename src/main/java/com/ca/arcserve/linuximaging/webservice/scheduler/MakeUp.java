/*
 * JAXB root element holding the makeup map keyed by job UUID. The getter's adapter writes the map
 * as an array of MakeupItem entries.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import java.util.HashMap;

import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;

@XmlRootElement	
public class MakeUp {
	private HashMap<String, ConfilctData> conflictNodeAndFlag = new HashMap<String, ConfilctData>();

	@XmlJavaTypeAdapter(MakeupXmlAdapter.class)
	public HashMap<String, ConfilctData> getConflictNodeAndFlag() {
		return conflictNodeAndFlag;
	}

	public void setConflictNodeAndFlag(HashMap<String, ConfilctData> conflictNodeAndFlag) {
		this.conflictNodeAndFlag = conflictNodeAndFlag;
	}
}
