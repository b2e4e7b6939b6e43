package com.ca.arcserve.linuximaging.webservice;

import static org.junit.Assert.assertEquals;

import com.ca.arcserve.linuximaging.search.ARCserveSearchResult;
import com.ca.arcserve.linuximaging.search.impl.LinuxIndexImpl;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfig;
import com.ca.arcserve.linuximaging.search.indexer.config.IndexConfigFactory;
import com.ca.arcserve.linuximaging.webservice.data.RecoveryPoint;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpSession;

import org.junit.Test;

public class RestoreServiceImplTest {

	@Test
	public void indexedFilesAreFoundAndPaged() throws Exception {
		File tmp = Files.createTempDirectory("h5search").toFile();
		if (System.getProperty("d2d.server.home") == null) {
			System.setProperty("d2d.server.home", new File(tmp, "home").getPath());
		}
		File root = new File(tmp, "mnt");
		new File(root, "etc/app").mkdirs();
		new File(root, "home/u").mkdirs();
		new File(root, "etc/hosts").createNewFile();
		new File(root, "etc/app/app.conf").createNewFile();
		new File(root, "home/u/Hosts.bak").createNewFile();

		// as IndexFileThread runs it on each mounted recovery point
		IndexConfig config = IndexConfigFactory.getDefaultIndexConfiguration();
		String host = "h5-" + tmp.getName();
		for (String session : new String[] { "S0000000001", "S0000000002", "S0000000001" }) {
			RecoveryPoint rp = new RecoveryPoint();
			rp.setName(session);
			rp.setTime(session.endsWith("1") ? 1000 : 2000);
			new LinuxIndexImpl().start("/backup/", root.getPath(), host, session, rp, config);
		}

		final Map<String, Object> attributes = new HashMap<String, Object>();
		HttpSession session = (HttpSession) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] { HttpSession.class }, (proxy, method, args) -> {
					if (method.getName().equals("setAttribute")) {
						return attributes.put((String) args[0], args[1]);
					}
					return attributes.get((String) args[0]);
				});
		RestoreServiceImpl service = new RestoreServiceImpl(session);

		ARCserveSearchResult first = service.getSearchResult("HOSTS", "/", host, 1, 1, true);
		assertEquals(2, first.getTotalCount());
		// etc/hosts in both sessions, the newest first; the second indexing of S1 added nothing
		assertEquals(2, first.getResult().size());
		assertEquals("/etc", first.getResult().get(0).getPath());
		assertEquals("S0000000002", first.getResult().get(0).getGuid());
		assertEquals("S0000000001", first.getResult().get(1).getGuid());

		ARCserveSearchResult second = service.getNextPage(1);
		assertEquals(2, second.getTotalCount());
		assertEquals("Hosts.bak", second.getResult().get(0).getName());
		assertEquals("/home/u", second.getResult().get(0).getPath());

		assertEquals(2, service.getSearchVolList(host).size());
		assertEquals(0, service.getSearchResult("hosts", "/etc/app", host, 1, 1, true).getTotalCount());
	}
}
