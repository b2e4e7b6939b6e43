package com.ca.arcserve.linuximaging.searcher;

/**
 * The index status of one session of a backup host; null when it was never indexed.
 */
public class GuidInfo {
	private GuidInfo.IndexStatus indexStatus;

	public GuidInfo.IndexStatus getIndexStatus() {
		return indexStatus;
	}

	public void setIndexStatus(GuidInfo.IndexStatus indexStatus) {
		this.indexStatus = indexStatus;
	}

	public static enum IndexStatus {
		INDEXED, INDEXING;
	}
}
