/*
 * Runs NativeFacadeImpl against the stub native library, loaded once per class. It checks that
 * both encryption pairs round-trip and that a job program's registry record is listed and can be
 * cancelled. Each test instance gets its own uuid and lock-file path in the temporary folder.
 * cleanUp ends any job program, removes its record and control file, and deletes the lock file.
 */
package com.ca.arcserve.linuximaging.webservice.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcserve.linuximaging.webservice.TestServer;
import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;

import java.io.File;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against libNativeFacade.so (stubs/native), which must be on java.library.path.
 */
public class NativeFacadeImplTest {
	/**
	 * A random uuid keeps this run's /dev/shm/ARCD2D record apart from any other.
	 */
	private final String uuid = UUID.randomUUID().toString();
	private final File lck = new File(System.getProperty("java.io.tmpdir"), uuid + ".lck");
	private Process job;

	@BeforeClass
	public static void load() {
		// On Linux this loads libNativeFacade.so and throws UnsatisfiedLinkError when it is not on
		// java.library.path.
		System.loadLibrary("NativeFacade");
	}

	@After
	public void cleanUp() throws Exception {
		// job stays null in the encryption test, which starts no program.
		if (job != null) {
			TestServer.endJob(job, uuid);
		}
		lck.delete();
	}

	@Test
	public void encryptedTextDecryptsBackAndFitsOneLine() throws Exception {
		NativeFacadeImpl facade = new NativeFacadeImpl();
		// Separators, non-ASCII letters and a CJK character check that multi-byte text survives
		// the round trip.
		String plain = "https/host/8014/wsman/Administrator/pässwörd=?#%\u4e2d";
		String cipher = facade.encrypt(plain);
		// The cipher holds only letters and digits, so it fits on one line.
		assertTrue(cipher, cipher.matches("[0-9A-Za-z]+"));
		assertEquals(plain, facade.decrypt(cipher));
		assertEquals(plain, facade.capkiDecryptString(facade.capkiEncryptString(plain)));
		try {
			// Text that is not a cipher must raise ServiceException rather than return something.
			facade.decrypt("not a cipher");
			fail("garbage decrypted");
		} catch (ServiceException e) {
			// Common_EncryptionError
		}
	}

	@Test
	public void registeredJobIsListedAndCancelled() throws Exception {
		// a job program: locks <uuid>.lck with fcntl, writes its registry record, runs until signalled
		job = TestServer.runningJob(uuid, lck, "jobID=42\njobName=native test\njobType=1\n");
		CommonService service = CommonService.getInstance();

		JobStatus listed = null;
		// If the record is not listed, listed stays null and the next line throws.
		for (JobStatus status : service.getRunningJobStatusList()) {
			if (uuid.equals(status.getUuid())) {
				listed = status;
			}
		}
		assertEquals(42, listed.getJobID());
		assertEquals("native test", listed.getJobName());
		assertEquals(1, listed.getJobType());
		assertTrue(service.getNativeFacade().isJobRunning(uuid));

		// A nonzero exit shows the program was ended by the cancel; after that, waitForJobFinished
		// returns 0.
		assertEquals(0, service.cancelJob(uuid));
		assertTrue(job.waitFor(10, TimeUnit.SECONDS));
		assertNotEquals(0, job.exitValue());
		assertEquals(0, service.waitForJobFinished(uuid));
		// An unregistered uuid is not reported as running.
		assertFalse(service.getNativeFacade().isJobRunning(UUID.randomUUID().toString()));
	}
}
