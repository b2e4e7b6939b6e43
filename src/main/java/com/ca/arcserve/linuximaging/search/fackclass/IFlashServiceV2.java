/*
 * Declares the five calls of the flash service, each returning a Response around a call-specific
 * result type. startMountingFilesAsync yields the code that getFileInfoAsync and
 * removeElementAsync take as their hashcode.
 */
package com.ca.arcserve.linuximaging.search.fackclass;

import com.ca.arcserve.linuximaging.search.RestoreFileInfo;

import java.util.List;

public interface IFlashServiceV2 {
    
    
    
    public Response<RestoreFilesResponse> restoreFilesAsync(String d2dHost, List<RestoreFileInfo> rsFile);
    public Response<GetD2DHostInfoResponse> getD2DHostInfoAsync(String path);
    public Response<StartMountingFilesResponse> startMountingFilesAsync(String datapath,
            String d2dhost, String sessid);
    
    public Response<GetFileInfoResponse> getFileInfoAsync(String hashcode);
    public Response<RemoveElementResponse> removeElementAsync(String hashcode);
}
