package com.ca.arcserve.linuximaging.search.indexer;

import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.searcher.GuidInfo;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;

import java.io.IOException;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.lucene.document.Document;
import org.apache.lucene.document.Field;
import org.apache.lucene.document.NumericDocValuesField;
import org.apache.lucene.document.SortedDocValuesField;
import org.apache.lucene.document.StoredField;
import org.apache.lucene.document.StringField;
import org.apache.lucene.index.DirectoryReader;
import org.apache.lucene.index.IndexWriter;
import org.apache.lucene.index.IndexWriterConfig;
import org.apache.lucene.index.Term;
import org.apache.lucene.search.IndexSearcher;
import org.apache.lucene.search.TermQuery;
import org.apache.lucene.search.TopDocs;
import org.apache.lucene.store.Directory;
import org.apache.lucene.store.FSDirectory;
import org.apache.lucene.util.BytesRef;

/**
 * Writes the file index of recovery points. The index holds three kinds of documents: one per
 * session of a backup host (its index status), one per file path and name seen on a host, and one
 * per version of that file, i.e. per session it was found in.
 * <p>
 * Each instance indexes one session, from volIndexBegin to volIndexEnd; the instances of one index
 * folder share one IndexWriter, opened while any of them is indexing.
 */
public class VolIndexer {

	public static final String TYPE = "type";
	public static final String TYPE_GUID = "guid";
	public static final String TYPE_FILE = "file";
	public static final String TYPE_VERSION = "version";
	/** host, path and name of a file, joined by KEY_SEPARATOR: unique to a file document, sorted on for paging */
	public static final String KEY = "key";
	/** the key of the file a version document is of */
	public static final String VERSION_OF = "vkey";
	public static final String GUID_KEY = "gkey";
	public static final String HOST = "host";
	public static final String PATH = "path";
	public static final String NAME = "name";
	/** the name in lower case, which name searches match */
	public static final String NAME_LOWER = "lname";
	public static final String GUID = "guid";
	public static final String DEST = "dest";
	public static final String SIZE = "size";
	public static final String MODIFIED = "mtime";
	public static final String RP_TIME = "rptime";
	public static final String STATUS = "status";
	public static final String KEY_SEPARATOR = "\u0000";

	private static final Map<String, SharedWriter> writers = new HashMap<String, SharedWriter>();

	private static class SharedWriter {
		IndexWriter writer;
		int users;
	}

	private final String indexDir;
	private IndexWriter writer;
	private String dest;
	private String host;
	private String guid;
	private long rpTime;

	private VolIndexer(String indexDir) {
		this.indexDir = indexDir;
	}

	public static VolIndexer getInstance(IndexConfig config) {
		return new VolIndexer(config.getIndexDir());
	}

	public static String fileKey(String host, String path, String name) {
		return host + KEY_SEPARATOR + path + KEY_SEPARATOR + name;
	}

	private static String guidKey(String host, String guid) {
		return host + KEY_SEPARATOR + guid;
	}

	/**
	 * The status of a session; a session never indexed gives a null status.
	 */
	public GuidInfo getGuidInfo(String host, String guid) {
		GuidInfo info = new GuidInfo();
		try {
			DirectoryReader reader = openReader(indexDir);
			if (reader == null) {
				return info;
			}
			try {
				IndexSearcher searcher = new IndexSearcher(reader);
				TopDocs top = searcher.search(new TermQuery(new Term(GUID_KEY, guidKey(host, guid))), 1);
				if (top.scoreDocs.length > 0) {
					String status = searcher.doc(top.scoreDocs[0].doc).get(STATUS);
					info.setIndexStatus(GuidInfo.IndexStatus.valueOf(status));
				}
			} finally {
				reader.close();
			}
		} catch (IOException e) {
			throw new IllegalStateException("Cannot read the index in " + indexDir, e);
		}
		return info;
	}

	/**
	 * Marks the session INDEXING, committed at once so that no other indexer takes it up.
	 */
	public void volIndexBegin(String dest, String host, String guid, RecoveryPoint rp) {
		this.dest = dest;
		this.host = host;
		this.guid = guid;
		this.rpTime = rp == null ? 0 : rp.getTime();
		try {
			writer = acquireWriter(indexDir);
			writeStatus(GuidInfo.IndexStatus.INDEXING);
			writer.commit();
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write the index in " + indexDir, e);
		}
	}

	/**
	 * Records one entry of the session: a file or folder named name in folder path.
	 * 
	 * @param contents
	 *            not indexed: the walk of a mounted recovery point passes none
	 */
	public void volIndex(String name, String path, String contents, long size, long modified) {
		if (writer == null) {
			throw new IllegalStateException("volIndexBegin was not called");
		}
		String key = fileKey(host, path, name);
		Document file = new Document();
		file.add(new StringField(TYPE, TYPE_FILE, Field.Store.NO));
		file.add(new StringField(KEY, key, Field.Store.NO));
		file.add(new SortedDocValuesField(KEY, new BytesRef(key)));
		file.add(new StringField(HOST, host, Field.Store.NO));
		file.add(new StringField(PATH, path, Field.Store.NO));
		file.add(new StringField(NAME_LOWER, name.toLowerCase(Locale.ROOT), Field.Store.NO));

		Document version = new Document();
		version.add(new StringField(TYPE, TYPE_VERSION, Field.Store.NO));
		version.add(new StringField(VERSION_OF, key, Field.Store.NO));
		version.add(new StoredField(HOST, host));
		version.add(new StoredField(PATH, path));
		version.add(new StoredField(NAME, name));
		version.add(new StoredField(GUID, guid));
		version.add(new StoredField(DEST, dest));
		version.add(new StoredField(SIZE, size));
		version.add(new StoredField(MODIFIED, modified));
		version.add(new StoredField(RP_TIME, rpTime));
		version.add(new NumericDocValuesField(RP_TIME, rpTime));
		try {
			writer.updateDocument(new Term(KEY, key), file);
			writer.addDocument(version);
		} catch (IOException e) {
			throw new IllegalStateException("Cannot write the index in " + indexDir, e);
		}
	}

	/**
	 * Marks the session INDEXED and commits. Does nothing on an indexer that has not begun.
	 */
	public void volIndexEnd() throws IOException {
		if (writer == null) {
			return;
		}
		try {
			writeStatus(GuidInfo.IndexStatus.INDEXED);
			writer.commit();
		} finally {
			writer = null;
			releaseWriter(indexDir);
		}
	}

	private void writeStatus(GuidInfo.IndexStatus status) throws IOException {
		String key = guidKey(host, guid);
		Document doc = new Document();
		doc.add(new StringField(TYPE, TYPE_GUID, Field.Store.NO));
		doc.add(new StringField(GUID_KEY, key, Field.Store.NO));
		doc.add(new StringField(HOST, host, Field.Store.YES));
		doc.add(new StoredField(GUID, guid));
		doc.add(new StoredField(DEST, dest));
		doc.add(new StoredField(RP_TIME, rpTime));
		// as on the versions: a segment of status documents alone could not be sorted by this field
		doc.add(new NumericDocValuesField(RP_TIME, rpTime));
		doc.add(new StoredField(STATUS, status.name()));
		writer.updateDocument(new Term(GUID_KEY, key), doc);
	}

	/**
	 * A reader that sees everything written so far, or null while the folder has no index.
	 */
	private static synchronized DirectoryReader openReader(String indexDir) throws IOException {
		SharedWriter shared = writers.get(indexDir);
		if (shared != null) {
			return DirectoryReader.open(shared.writer);
		}
		Directory directory = FSDirectory.open(Paths.get(indexDir));
		if (!DirectoryReader.indexExists(directory)) {
			directory.close();
			return null;
		}
		return DirectoryReader.open(directory);
	}

	private static synchronized IndexWriter acquireWriter(String indexDir) throws IOException {
		SharedWriter shared = writers.get(indexDir);
		if (shared == null) {
			shared = new SharedWriter();
			shared.writer = new IndexWriter(FSDirectory.open(Paths.get(indexDir)), new IndexWriterConfig());
			writers.put(indexDir, shared);
		}
		shared.users++;
		return shared.writer;
	}

	private static synchronized void releaseWriter(String indexDir) throws IOException {
		SharedWriter shared = writers.get(indexDir);
		if (shared != null && --shared.users == 0) {
			writers.remove(indexDir);
			shared.writer.close();
			shared.writer.getDirectory().close();
		}
	}
}
