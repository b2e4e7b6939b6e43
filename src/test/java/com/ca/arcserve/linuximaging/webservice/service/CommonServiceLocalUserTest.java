package com.ca.arcserve.linuximaging.webservice.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.junit.Assume.assumeTrue;

import com.ca.arcserve.linuximaging.webservice.DAO.bean.D2DServer;
import com.ca.arcserve.linuximaging.webservice.FlashServiceErrorCode;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Logs in a throwaway local account through libNativeFacade.so (on java.library.path). Needs root.
 */
public class CommonServiceLocalUserTest {

	private static final String USER = "d2dlogintest";
	private static final String PASSWORD = "S3cret-pw";
	private static String savedConfig;
	private static D2DServer savedServer;

	@BeforeClass
	public static void createUser() throws Exception {
		assumeTrue("root".equals(System.getProperty("user.name")));
		System.loadLibrary("NativeFacade");
		run("useradd", "-M", USER);
		Process p = new ProcessBuilder("chpasswd").start();
		p.getOutputStream().write((USER + ":" + PASSWORD + "\n").getBytes("UTF-8"));
		p.getOutputStream().close();
		assertEquals(0, p.waitFor());

		File config = Files.createTempDirectory("d2dcfg").toFile();
		try (FileWriter cfg = new FileWriter(new File(config, "server.cfg"))) {
			cfg.write("allow_login_users=" + USER + "\n");
		}
		savedConfig = ServiceContext.getInstance().getConfigFolder();
		savedServer = ServiceContext.getInstance().getLocalServer();
		ServiceContext.getInstance().setConfigFolder(config.getPath());
		D2DServer local = new D2DServer();
		local.setAuthKey("auth-key");
		ServiceContext.getInstance().setLocalServer(local);
	}

	@AfterClass
	public static void removeUser() throws Exception {
		if ("root".equals(System.getProperty("user.name"))) {
			run("userdel", USER);
			ServiceContext.getInstance().setConfigFolder(savedConfig);
			ServiceContext.getInstance().setLocalServer(savedServer);
		}
	}

	private static void run(String... cmd) throws Exception {
		new ProcessBuilder(cmd).inheritIO().start().waitFor();
	}

	@Test
	public void localUserLogsInAndWrongPasswordIsRefused() throws Exception {
		assertEquals("auth-key", CommonService.getInstance().validateLocalUser(USER, PASSWORD));
		try {
			CommonService.getInstance().validateLocalUser(USER, PASSWORD + "x");
			fail("wrong password accepted");
		} catch (ServiceException e) {
			assertEquals(FlashServiceErrorCode.Login_WrongCredential, e.getErrorCode());
		}
	}
}
