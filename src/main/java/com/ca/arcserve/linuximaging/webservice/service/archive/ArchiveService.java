/*
 * An empty service type that adds nothing to BaseService.
 */
package com.ca.arcserve.linuximaging.webservice.service.archive;

import com.ca.arcserve.linuximaging.webservice.service.BaseService;

public class ArchiveService extends BaseService {

}
