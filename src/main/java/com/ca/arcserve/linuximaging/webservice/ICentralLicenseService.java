package com.ca.arcserve.linuximaging.webservice;

import com.ca.arcserve.linuximaging.webservice.data.license.LicenseResult;
import com.ca.arcserve.linuximaging.webservice.data.license.LicensedMachine;

import javax.jws.WebService;

/**
 * The licence check a managing server (a backup server or the console) answers for the servers it
 * manages; util.ServiceUtils.checkLicenseFromCentralServer calls it on either client.
 */
@WebService
public interface ICentralLicenseService {

	LicenseResult checkCentralLicense(String authKey, LicensedMachine node);
}
