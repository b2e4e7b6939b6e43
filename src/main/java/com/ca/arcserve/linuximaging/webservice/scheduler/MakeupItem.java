/*
 * One map entry in XML form, a job UUID with its ConfilctData; the private no-argument constructor
 * is there for JAXB.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import javax.xml.bind.annotation.XmlElement;

public class MakeupItem
{
	@XmlElement
    public String jobUUID;
	
	@XmlElement
    public ConfilctData data;
	
	private  MakeupItem () {}
	
	public  MakeupItem (String k,ConfilctData v) {
		jobUUID=k;
		data=v;
		}
}
