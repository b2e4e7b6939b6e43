/*
 * Implements IFlashServiceV2 by wrapping every result in a Response that is already complete. Host
 * listing, mount start and file fetch delegate to the CreateFileUnit singleton, so the code
 * returned by startMountingFilesAsync is the key that getFileInfoAsync pages through. Restore and
 * remove return fixed responses and ignore their arguments.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

import com.ca.arcserve.linuximaging.search.D2DHostInfo;
import com.ca.arcserve.linuximaging.search.FileUnit;
import com.ca.arcserve.linuximaging.search.RestoreFileInfo;

import java.util.List;

public class FlashServiceV2Impl implements IFlashServiceV2 {

	/**
	 * d2dHost and the file list are unused; the response carries the fixed download address set in
	 * RestoreFilesResponse.
	 */
	@Override
	public Response<RestoreFilesResponse> restoreFilesAsync(String d2dHost,
			List<RestoreFileInfo> rsFile) {
		RestoreFilesResponse responser = new RestoreFilesResponse();
		Response<RestoreFilesResponse> response = new Response<RestoreFilesResponse>(
				responser);
		return response;
	}

	/**
	 * path is ignored, and the host list is rebuilt from the singleton on every call.
	 */
	@Override
	public Response<GetD2DHostInfoResponse> getD2DHostInfoAsync(String path) {
		List<D2DHostInfo> hosts = CreateFileUnit.getInstance().getHosts();
		GetD2DHostInfoResponse responser = new GetD2DHostInfoResponse(hosts);
		Response<GetD2DHostInfoResponse> response = new Response<GetD2DHostInfoResponse>(
				responser);
		return response;

	}

	/**
	 * Only sessid reaches CreateFileUnit; datapath and d2dhost are ignored. The returned code is
	 * what getFileInfoAsync expects.
	 */
	@Override
	public Response<StartMountingFilesResponse> startMountingFilesAsync(
			String datapath, String d2dhost, String sessid) {
		String hashCode = CreateFileUnit.getInstance().initFileUnit(sessid);
		StartMountingFilesResponse responseItem = new StartMountingFilesResponse(
				hashCode);
		Response<StartMountingFilesResponse> response = new Response<StartMountingFilesResponse>(
				responseItem);
		return response;

	}

	/**
	 * Repeated calls with the same code return successive pages of up to ten files. After the last
	 * page the code is forgotten, and further calls return no files.
	 */
	@Override
	public Response<GetFileInfoResponse> getFileInfoAsync(String hashcode) {
		FileUnit unit = CreateFileUnit.getInstance().getFileUnit(hashcode);
		GetFileInfoResponse reponser = new GetFileInfoResponse(unit);
		Response<GetFileInfoResponse> response = new Response<GetFileInfoResponse>(
				reponser);
		return response;
	}

	/**
	 * Does not touch CreateFileUnit, so a code that was not fully drained stays in its maps.
	 */
	@Override
	public Response<RemoveElementResponse> removeElementAsync(String hashcode) {
		RemoveElementResponse responser = new RemoveElementResponse();
		Response<RemoveElementResponse> response = new Response<RemoveElementResponse>(
				responser);
		return response;
	}

}
