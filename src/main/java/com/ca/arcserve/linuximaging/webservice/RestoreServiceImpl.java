/*
 * Answers file searches against the backup index through VolSearcher and keeps paging state in the
 * caller's HTTP session. getSearchResult runs a query and stores the resulting ARCservePagingDocs
 * under a fixed session key. getNextPage reads that object back and loads more pages when the
 * request nears the end of what is cached, so it relies on an earlier getSearchResult with hits in
 * the same session. Both methods expand each hit into all of its versions before returning. Each
 * call opens its own searcher and closes it in finally.
 */
package com.ca.arcserve.linuximaging.webservice;

import com.ca.arcserve.linuximaging.search.ARCserveSearchResult;
import com.ca.arcserve.linuximaging.search.FileInfoDetail;
import com.ca.arcserve.linuximaging.search.VolInfo;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfigFactory;
import com.ca.arcserve.linuximaging.search.lucene.extension.ARCservePagingDocs;
import com.ca.arcserve.linuximaging.searcher.GuidSearcher;
import com.ca.arcserve.linuximaging.searcher.VolSearcher;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.jws.WebService;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;

@WebService(endpointInterface="com.ca.arcrestore.webservice.RestoreService")

public class RestoreServiceImpl implements IRestoreService {

    Logger log = Logger.getLogger(RestoreServiceImpl.class);

    /**
     * Set once by the constructor. getSearchResult and getNextPage both store and read the paging
     * state here.
     */
    HttpSession session;

    /**
     * The session attribute key that links a search to the getNextPage calls that follow it.
     */
    private static final String docsName = "ARCServePagingDocs";

    public RestoreServiceImpl(HttpSession sess)
    {
        session = sess;
    }

    @Override
    public ARCserveSearchResult getSearchResult(String fileName, String path, String machine, int pageSize,
            int pages, boolean bIncludeSub)throws Exception {
        VolSearcher searcher = new VolSearcher(IndexConfigFactory.getDefaultIndexConfiguration());
        try {
            String pathTerm = "";
            String nameTerm = "";
            // A null path or name becomes an empty string before the search.
            if (path != null) {
                pathTerm = path;
            }

            if (fileName != null) {
                nameTerm = fileName;
            }

            List<FileInfoDetail> fs = new ArrayList<FileInfoDetail>();
            // fs is handed to the search to collect the page's hits, and the returned total
            // becomes the result's count.
            Integer totalCount = searcher.search(pageSize, pages, nameTerm, pathTerm, machine, fs);
            ARCserveSearchResult result = new ARCserveSearchResult();
            result.setTotalCount(totalCount);
            // With no hits, the stored docs are removed, so a later getNextPage returns null
            // instead of paging through an older query.
            if (totalCount != 0) {
                ARCservePagingDocs docs = searcher.getPagingDocs();
                session.setAttribute(docsName, docs);
                getFileVersion(searcher, result, fs);
            } else {
                session.removeAttribute(docsName);
            }
            return result;
        } finally {
            searcher.close();
        }
    }

    /**
     * Looks up every version of each hit by its name, path and host, then appends the versions in
     * hit order. As a result, the returned list holds versions, not hits.
     */
    private void getFileVersion(VolSearcher searcher, ARCserveSearchResult result, List<FileInfoDetail> fs) {
        List<List<FileInfoDetail>> details = new ArrayList<List<FileInfoDetail>>();
        for (FileInfoDetail file : fs) {
            List<FileInfoDetail> detail = new ArrayList<FileInfoDetail>();
            searcher.searchFileVersion(file.getName(), file.getPath(), file.getHost(), detail);
            details.add(detail);
        }

        for (List<FileInfoDetail> file : details) {
            for (FileInfoDetail f : file) {
                result.getResult().add(f);
            }
        }
    }

    @Override
    public List<VolInfo> getSearchVolList(String server) {
        try {
            GuidSearcher searcher = new GuidSearcher(IndexConfigFactory.getDefaultIndexConfiguration());
            return searcher.enumAllHost(server);
        } catch (Exception e) {
            log.error(e);
            return null;
        }
    }

    @Override
    public ARCserveSearchResult getNextPage(int pageNum) throws Exception{
        Object o = session.getAttribute(docsName);

        // Without an earlier search with hits in this session there is nothing to page through, so
        // null is returned.
        if (o == null) {
            return null;
        }

        ARCservePagingDocs docs = (ARCservePagingDocs)o;
        ARCserveSearchResult result = new ARCserveSearchResult();
        VolSearcher searcher = new VolSearcher(IndexConfigFactory.getDefaultIndexConfiguration());
        try {
            // Loads more pages when the requested page is near the end of the cache. With 5 pages
            // held, pageNum 3 gives 5 < 5 and nothing is loaded, while pageNum 4 gives 5 < 6 and
            // getNextPageResult runs.
            if (docs.getTotalPageNum() < pageNum + 2) {
                searcher.getNextPageResult(docs.getPageSize(), docs.getCachePages(), docs);
            }

            List<FileInfoDetail> detail = new ArrayList<FileInfoDetail>();
            // The docs for the page are converted to file details, which are then expanded into
            // versions as in getSearchResult.
            searcher.convertDocToResult(docs.getDocsByPage(pageNum), detail);
            result.setTotalCount(docs.getTotalCount());
            getFileVersion(searcher, result, detail);
            return result;
        } finally {
            searcher.close();
        }
    }

    /**
     * Opens and closes a searcher but returns null on every path. An IOException from the
     * constructor is printed, and a failure in close is ignored.
     */
    public ARCserveSearchResult getFileVersion(String fileName, String path)
    {
        VolSearcher searcher = null;

        try
        {

            searcher = new VolSearcher(IndexConfigFactory.getDefaultIndexConfiguration());

            return null;
        } catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {

            try
            {
                if(searcher != null)
                {
                    searcher.close();
                }
            } catch (Exception e1)
            {
            }

        }

        return null;
    }
}
