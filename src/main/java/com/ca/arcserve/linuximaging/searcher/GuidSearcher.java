/*
 * Reads the session status documents that VolIndexer writes, one per host and guid, and turns each
 * into a VolInfo. Each call opens the index directory afresh, so it sees only what was last
 * committed; since volIndexBegin commits INDEXING at once, sessions in progress do appear.
 */
package com.ca.arcserve.linuximaging.searcher;

import com.ca.arcserve.linuximaging.search.VolInfo;
import com.ca.arcserve.linuximaging.search.indexer.VolIndexer;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;

/**
 * Lists the sessions (recovery points) of backup hosts recorded in the index written by
 * VolIndexer.
 */
public class GuidSearcher {

	private final String indexDir;

	public GuidSearcher(IndexConfig config) {
		this.indexDir = config.getIndexDir();
	}

	/**
	 * Every indexed or indexing session of host, or of all hosts when host is empty, by host and
	 * then oldest recovery point first.
	 */
	public List<VolInfo> enumAllHost(String host) throws IOException {
		List<VolInfo> vols = new ArrayList<VolInfo>();
		Directory directory = FSDirectory.open(Paths.get(indexDir));
		try {
			// An absent index is not an error: an empty list is returned instead of letting
			// DirectoryReader.open fail.
			if (!DirectoryReader.indexExists(directory)) {
				return vols;
			}
			DirectoryReader reader = DirectoryReader.open(directory);
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				BooleanQuery.Builder query = new BooleanQuery.Builder();
				query.add(new TermQuery(new Term(VolIndexer.TYPE, VolIndexer.TYPE_GUID)), Occur.FILTER);
				if (host != null && !host.isEmpty()) {
					query.add(new TermQuery(new Term(VolIndexer.HOST, host)), Occur.FILTER);
				}
				Query q = query.build();
				// Counting first lets one search fetch every hit; a count of zero returns at once.
				int count = searcher.count(q);
				if (count == 0) {
					return vols;
				}
				for (ScoreDoc hit : searcher.search(q, count).scoreDocs) {
					Document doc = searcher.doc(hit.doc);
					VolInfo vol = new VolInfo();
					vol.setHost(doc.get(VolIndexer.HOST));
					vol.setGuid(doc.get(VolIndexer.GUID));
					vol.setDest(doc.get(VolIndexer.DEST));
					// VolIndexer.writeStatus stores this as a long, 0 when the session was begun
					// without a recovery point.
					vol.setRecoveryPointTime(doc.getField(VolIndexer.RP_TIME).numericValue().longValue());
					vol.setIndexed(GuidInfo.IndexStatus.INDEXED.name().equals(doc.get(VolIndexer.STATUS)));
					vols.add(vol);
				}
			} finally {
				reader.close();
			}
		} finally {
			directory.close();
		}
		// Sorted in memory after the reader and directory are closed; for example a@200, b@100,
		// a@50 come out as a@50, a@200, b@100.
		Collections.sort(vols, new Comparator<VolInfo>() {
			@Override
			public int compare(VolInfo a, VolInfo b) {
				int byHost = a.getHost().compareTo(b.getHost());
				return byHost != 0 ? byHost : Long.compare(a.getRecoveryPointTime(), b.getRecoveryPointTime());
			}
		});
		return vols;
	}
}
