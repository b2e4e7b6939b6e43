/*
 * Starts the shared test server once for the class and keeps the bytes of its
 * configfiles/server.cfg, which tests extend through addConfig and which are written back after
 * every test. Through SOAP clients the tests expect these results: calls without a session fault,
 * and validateByKey with the local server's auth key opens a session. A local account (root only)
 * is refused until it is listed in allow_login_users. A server account locks after the configured
 * number of wrong passwords, and the capability flags follow the file.
 */
package com.ca.arcserve.linuximaging.webservice;

import static com.ca.arcserve.linuximaging.webservice.TestServer.ROOT;
import static com.ca.arcserve.linuximaging.webservice.TestServer.assertFault;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.ca.arcserve.linuximaging.webservice.DAO.AccountDAO;
import com.ca.arcserve.linuximaging.webservice.DAO.bean.Account;
import com.ca.arcserve.linuximaging.webservice.data.LoginInfo;
import com.ca.arcserve.linuximaging.webservice.data.VersionInfo;
import com.ca.arcserve.linuximaging.webservice.jni.NativeFacadeImpl;
import com.ca.arcserve.linuximaging.webservice.service.ServiceContext;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sign-in and the session over SOAP (job group: sign-in, session and server identity). */
public class SignInJobTest {

	/**
	 * Name of the local account that localUserSignsInWhenAllowed creates and removeUser deletes;
	 * PASSWORD also serves the server account "operator".
	 */
	private static final String USER = "d2dsignintest";
	private static final String PASSWORD = "S1gn-in-pw";
	private static File config;
	private static byte[] savedConfig;

	@BeforeClass
	public static void startServer() throws Exception {
		// TestServer.start returns the existing home when the server already runs in this JVM, so
		// the file is the server's live configuration.
		config = new File(TestServer.start(), "configfiles/server.cfg");
		// Read once, before any test changes the file.
		savedConfig = Files.readAllBytes(config.toPath());
	}

	@After
	public void restoreConfig() throws Exception {
		// Runs after every test, so a setting one test appends cannot reach the next, whatever
		// order the tests run in.
		Files.write(config.toPath(), savedConfig);
	}

	@AfterClass
	public static void removeUser() throws Exception {
		// Without root the local-user test was skipped by assumeTrue and userdel could not run
		// anyway.
		if (ROOT) {
			TestServer.removeLocalUser(USER);
		}
	}

	private static void addConfig(String lines) throws Exception {
		// Appends to the saved bytes, not to the current file, so a second call in one test keeps
		// only its own lines; a later key overrides the shipped one.
		Files.write(config.toPath(), (new String(savedConfig, StandardCharsets.UTF_8) + lines).getBytes(StandardCharsets.UTF_8));
	}

	@Test
	public void sessionComesFromTheAuthKeyAndIsKeptByTheClient() throws Exception {
		ILinuximagingService anonymous = TestServer.client();
		// A fresh client has no session: a session-bound call faults, while a wrong key is
		// answered with a nonzero code instead of a fault.
		assertFault(FlashServiceErrorCode.Common_ServiceSessionTimeout, () -> anonymous.getTargetMachineList());
		assertTrue(anonymous.validateByKey("not the key") != 0);

		// signedIn asserts validateByKey returned 0; the session then stays with this client
		// object, as the following calls show.
		ILinuximagingService service = TestServer.signedIn();
		VersionInfo version = service.getVersionInfo();
		assertNotNull(version.getBuildNumber());
		assertNotNull(service.getTargetMachineList());
		assertNotNull(service.getDashboardInformation());
	}

	@Test
	public void localUserSignsInWhenAllowed() throws Exception {
		// useradd, chpasswd and userdel need root.
		assumeTrue(ROOT);
		TestServer.localUser(USER, PASSWORD, "-M");

		ILinuximagingService service = TestServer.client();
		// Before the user is listed even the right password is refused; after listing, a wrong
		// password gives WrongCredential and the right one returns the auth key.
		assertFault(FlashServiceErrorCode.Login_Not_Allow_User, () -> service.validateUser(USER, PASSWORD));
		// The user is the second name in the space-separated list, so a match past the first entry
		// is checked.
		addConfig("allow_login_users=someone " + USER + "\n");
		assertFault(FlashServiceErrorCode.Login_WrongCredential, () -> service.validateUser(USER, PASSWORD + "x"));
		assertEquals(ServiceContext.getInstance().getLocalServer().getAuthKey(), service.validateUser(USER, PASSWORD));
		assertNotNull(service.getTargetMachineList());
	}

	@Test
	public void serverAccountIsLockedAfterRepeatedWrongPasswords() throws Exception {
		// With the limit 3, the two wrong attempts at 96 and 97 are counted and the third locks
		// the account.
		addConfig("ui_login_use_udp_user=true\nlogin_failure_time_to_lock_user=3\n");
		Account account = new Account();
		account.setUsername("operator");
		// The stored password is the native cipher of PASSWORD, not the plain text.
		account.setPassword(new NativeFacadeImpl().encrypt(PASSWORD));
		assertEquals(0, new AccountDAO().insert(account));

		ILinuximagingService service = TestServer.client();
		assertNotNull(service.login(login("operator", PASSWORD)));
		assertNotNull(service.getTargetMachineList());
		// An unknown user gets Not_Exist; the expected faults that follow show it does not count
		// against operator.
		assertFault(FlashServiceErrorCode.Login_User_Not_Exist, () -> service.login(login("nobody", PASSWORD)));
		assertFault(FlashServiceErrorCode.Login_WrongCredential_Failure_Time, () -> service.login(login("operator", "wrong")));
		assertFault(FlashServiceErrorCode.Login_WrongCredential_Failure_Time, () -> service.login(login("operator", "wrong")));
		assertFault(FlashServiceErrorCode.Login_User_Locked, () -> service.login(login("operator", "wrong")));
		// Once locked, even the right password is refused.
		assertFault(FlashServiceErrorCode.Login_User_Locked, () -> service.login(login("operator", PASSWORD)));
	}

	private static LoginInfo login(String user, String password) {
		LoginInfo info = new LoginInfo();
		info.setUsername(user);
		info.setPassword(password);
		// Fixed loopback address, where the client runs.
		info.setClientIP("127.0.0.1");
		return info;
	}

	@Test
	public void capabilitiesFollowTheInstalledRestoreUtilityAndTheSettings() throws Exception {
		ILinuximagingService service = TestServer.client();
		Map<String, String> capability = service.getServerCapability().getCapability();
		assertEquals("the home holds the restore utility", "true", capability.get("RestoreUtilInstalled"));
		// The key is absent, not "false", until the setting is present; a new getServerCapability
		// call sees the appended line.
		assertEquals(null, capability.get("SupportBMRToExistingOs"));
		addConfig("support_bmr_to_existing_os=true\n");
		assertEquals("true", service.getServerCapability().getCapability().get("SupportBMRToExistingOs"));
	}
}
