package com.ca.arcserve.linuximaging.searcher;

import static com.ca.arcserve.linuximaging.search.indexer.VolIndexer.*;

import com.ca.arcserve.linuximaging.search.FileInfoDetail;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.search.lucene.extension.ARCservePagingDocs;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.log4j.Logger;
import org.apache.lucene.document.Document;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.BooleanClause.Occur;
import org.apache.lucene.search.BooleanQuery;
import org.apache.lucene.search.FieldDoc;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.PrefixQuery;
import org.apache.lucene.search.Query;
import org.apache.lucene.search.ScoreDoc;
import org.apache.lucene.search.Sort;
import org.apache.lucene.search.SortField;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TermRangeQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.search.WildcardQuery;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Finds files in the index written by VolIndexer by name, folder and backup host, in pages, and
 * lists the versions of a file. Each call reads the index as last committed.
 */
public class VolSearcher {

	private static final Logger logger = Logger.getLogger(VolSearcher.class);
	private static final Sort BY_KEY = new Sort(new SortField(KEY, SortField.Type.STRING));

	private ARCservePagingDocs pagingDocs;
	private final Directory directory;

	public VolSearcher(IndexConfig config) throws IOException {
		directory = FSDirectory.open(Paths.get(config.getIndexDir()));
	}

	public ARCservePagingDocs getPagingDocs() {
		return pagingDocs;
	}

	public void close() {
		try {
			directory.close();
		} catch (IOException e) {
			logger.error("Cannot close the index", e);
		}
	}

	/**
	 * Finds the files whose name contains nameTerm (or matches it where it holds the wildcards *
	 * and ?), ignoring case, under folder pathTerm and its subfolders, on host; an empty term or
	 * host matches all. Loads the first pages pages of pageSize files into getPagingDocs(), puts
	 * page 0 into result and returns how many files match.
	 */
	public int search(int pageSize, int pages, String nameTerm, String pathTerm, String host,
			List<FileInfoDetail> result) {
		ARCservePagingDocs docs = new ARCservePagingDocs();
		docs.setPageSize(Math.max(1, pageSize));
		docs.setCachePages(Math.max(1, pages));
		docs.setNameTerm(nameTerm);
		docs.setPathTerm(pathTerm);
		docs.setHost(host);
		try {
			DirectoryReader reader = openReader();
			if (reader == null) {
				return 0;
			}
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				Query query = fileQuery(docs, null);
				docs.setTotalCount(searcher.count(query));
				docs.addKeys(findKeys(searcher, query, docs.getPageSize() * docs.getCachePages()));
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the index", e);
		}
		pagingDocs = docs;
		convertDocToResult(docs.getDocsByPage(0), result);
		return docs.getTotalCount();
	}

	/**
	 * Loads cachePages more pages of the search in docs, after the files already loaded.
	 */
	public void getNextPageResult(int pageSize, int cachePages, ARCservePagingDocs docs) {
		List<String> loaded = docs.getKeys();
		String last = loaded.isEmpty() ? null : loaded.get(loaded.size() - 1);
		try {
			DirectoryReader reader = openReader();
			if (reader == null) {
				return;
			}
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				docs.addKeys(findKeys(searcher, fileQuery(docs, last), pageSize * cachePages));
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the index", e);
		}
	}

	/**
	 * Adds the file named by each key of a page to result.
	 */
	public void convertDocToResult(List<String> keys, List<FileInfoDetail> result) {
		for (String key : keys) {
			String[] parts = key.split(KEY_SEPARATOR, 3);
			FileInfoDetail file = new FileInfoDetail();
			file.setHost(parts[0]);
			file.setPath(parts[1]);
			file.setName(parts[2]);
			result.add(file);
		}
	}

	/**
	 * Adds every version of a file on host to result, the newest recovery point first.
	 */
	public void searchFileVersion(String name, String path, String host, List<FileInfoDetail> result) {
		try {
			DirectoryReader reader = openReader();
			if (reader == null) {
				return;
			}
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				Query query = new BooleanQuery.Builder()
						.add(new TermQuery(new Term(TYPE, TYPE_VERSION)), Occur.FILTER)
						.add(new TermQuery(new Term(VERSION_OF, fileKey(host, path, name))), Occur.FILTER).build();
				int count = searcher.count(query);
				if (count == 0) {
					return;
				}
				TopDocs top = searcher.search(query, count,
						new Sort(new SortField(RP_TIME, SortField.Type.LONG, true)));
				for (ScoreDoc hit : top.scoreDocs) {
					Document doc = searcher.doc(hit.doc);
					FileInfoDetail version = new FileInfoDetail();
					version.setHost(doc.get(HOST));
					version.setPath(doc.get(PATH));
					version.setName(doc.get(NAME));
					version.setGuid(doc.get(GUID));
					version.setDest(doc.get(DEST));
					version.setSize(doc.getField(SIZE).numericValue().longValue());
					version.setModifiedTime(doc.getField(MODIFIED).numericValue().longValue());
					version.setRecoveryPointTime(doc.getField(RP_TIME).numericValue().longValue());
					result.add(version);
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the index", e);
		}
	}

	private DirectoryReader openReader() throws IOException {
		return DirectoryReader.indexExists(directory) ? DirectoryReader.open(directory) : null;
	}

	private static List<String> findKeys(IndexSearcher searcher, Query query, int max) throws IOException {
		List<String> keys = new ArrayList<String>();
		TopDocs top = searcher.search(query, max, BY_KEY);
		for (ScoreDoc hit : top.scoreDocs) {
			// the sort value of a hit is its key
			keys.add(((BytesRef) ((FieldDoc) hit).fields[0]).utf8ToString());
		}
		return keys;
	}

	/**
	 * The file documents matching the terms of docs, with a key after afterKey when it is given.
	 */
	private static Query fileQuery(ARCservePagingDocs docs, String afterKey) {
		BooleanQuery.Builder query = new BooleanQuery.Builder();
		query.add(new TermQuery(new Term(TYPE, TYPE_FILE)), Occur.FILTER);
		if (docs.getHost() != null && !docs.getHost().isEmpty()) {
			query.add(new TermQuery(new Term(HOST, docs.getHost())), Occur.FILTER);
		}
		String name = docs.getNameTerm() == null ? "" : docs.getNameTerm().toLowerCase(Locale.ROOT);
		if (!name.isEmpty()) {
			if (name.indexOf('*') < 0 && name.indexOf('?') < 0) {
				name = "*" + name.replace("\\", "\\\\") + "*";
			}
			query.add(new WildcardQuery(new Term(NAME_LOWER, name)), Occur.FILTER);
		}
		String path = docs.getPathTerm() == null ? "" : docs.getPathTerm();
		while (path.endsWith("/")) {
			path = path.substring(0, path.length() - 1);
		}
		if (!path.isEmpty()) {
			query.add(new BooleanQuery.Builder()
					.add(new TermQuery(new Term(PATH, path)), Occur.SHOULD)
					.add(new PrefixQuery(new Term(PATH, path + "/")), Occur.SHOULD).build(), Occur.FILTER);
		}
		if (afterKey != null) {
			query.add(TermRangeQuery.newStringRange(KEY, afterKey, null, false, true), Occur.FILTER);
		}
		return query.build();
	}
}
