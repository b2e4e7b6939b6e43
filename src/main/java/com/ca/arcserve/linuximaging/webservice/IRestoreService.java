package com.ca.arcserve.linuximaging.webservice;

import com.ca.arcserve.linuximaging.search.ARCserveSearchResult;
import com.ca.arcserve.linuximaging.search.VolInfo;
import java.util.List;

/**
 * Search of the indexed recovery points, implemented by RestoreServiceImpl for the session of
 * LinuximagingServiceImpl.
 */
public interface IRestoreService {

	ARCserveSearchResult getSearchResult(String fileName, String path, String machine, int pageSize, int pages,
			boolean bIncludeSub) throws Exception;

	List<VolInfo> getSearchVolList(String server);

	ARCserveSearchResult getNextPage(int pageNum) throws Exception;
}
