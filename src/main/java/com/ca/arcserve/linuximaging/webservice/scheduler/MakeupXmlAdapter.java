/*
 * Converts the makeup map to and from a MakeupItem array, one item per entry, so JAXB can write
 * it. The array order follows HashMap iteration. On unmarshal, a repeated jobUUID keeps the last
 * item read.
 */
package com.ca.arcserve.linuximaging.webservice.scheduler;

import java.util.HashMap;
import java.util.Map;

import javax.xml.bind.annotation.adapters.XmlAdapter;

public class MakeupXmlAdapter extends XmlAdapter<MakeupItem[],Map<String,ConfilctData>> {

	@Override
	public Map<String, ConfilctData> unmarshal(MakeupItem[] v) throws Exception {
		 Map<String, ConfilctData> map=new HashMap<String, ConfilctData>();
		 for(MakeupItem entry:v){
			 map.put(entry.jobUUID, entry.data);
		 }
		
		return map;
	}

	@Override
	public MakeupItem[] marshal(Map<String, ConfilctData> v) throws Exception {
		MakeupItem[] makeupItems=new MakeupItem[v.size()];
		int i=0;
	   for(Map.Entry<String,ConfilctData> entry:v.entrySet()){
		   makeupItems[i++]=new MakeupItem(entry.getKey(),entry.getValue());
	   }
		
		return makeupItems;
	}

}
