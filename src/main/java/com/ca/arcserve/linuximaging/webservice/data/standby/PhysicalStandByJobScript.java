/*
 * Adds no members; it gives StandByJobScript's fields their own JAXB root element.
 */
package com.ca.arcserve.linuximaging.webservice.data.standby;

import javax.xml.bind.annotation.XmlRootElement;

@XmlRootElement
public class PhysicalStandByJobScript extends StandByJobScript {
}
