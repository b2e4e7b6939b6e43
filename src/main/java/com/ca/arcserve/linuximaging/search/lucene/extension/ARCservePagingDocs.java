package com.ca.arcserve.linuximaging.search.lucene.extension;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The paging state of one search, kept in the HTTP session: the search terms, and the keys of the
 * files found so far, in order. Pages are numbered from 0; getTotalPageNum counts the pages loaded,
 * cachePages how many more pages one load brings.
 */
public class ARCservePagingDocs implements Serializable {
	private static final long serialVersionUID = 1L;

	private int cachePages;
	private int pageSize;
	private int totalCount;
	private String nameTerm;
	private String pathTerm;
	private String host;
	private List<String> keys = new ArrayList<String>();

	public int getCachePages() {
		return cachePages;
	}

	public void setCachePages(int cachePages) {
		this.cachePages = cachePages;
	}

	public int getPageSize() {
		return pageSize;
	}

	public void setPageSize(int pageSize) {
		this.pageSize = pageSize;
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public int getTotalPageNum() {
		return (keys.size() + pageSize - 1) / pageSize;
	}

	public String getNameTerm() {
		return nameTerm;
	}

	public void setNameTerm(String nameTerm) {
		this.nameTerm = nameTerm;
	}

	public String getPathTerm() {
		return pathTerm;
	}

	public void setPathTerm(String pathTerm) {
		this.pathTerm = pathTerm;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public List<String> getKeys() {
		return keys;
	}

	/**
	 * Appends the keys of newly loaded files.
	 */
	public void addKeys(List<String> moreKeys) {
		keys.addAll(moreKeys);
	}

	/**
	 * The keys of the files on page pageNum; empty past the loaded pages.
	 */
	public List<String> getDocsByPage(int pageNum) {
		int from = pageNum * pageSize;
		if (pageNum < 0 || from >= keys.size()) {
			return new ArrayList<String>();
		}
		return new ArrayList<String>(keys.subList(from, Math.min(from + pageSize, keys.size())));
	}
}
