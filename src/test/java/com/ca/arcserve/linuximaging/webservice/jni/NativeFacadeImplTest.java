package com.ca.arcserve.linuximaging.webservice.jni;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.ca.arcserve.linuximaging.webservice.data.JobStatus;
import com.ca.arcserve.linuximaging.webservice.service.CommonService;
import com.ca.arcserve.linuximaging.webservice.service.ServiceException;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs against libNativeFacade.so (stubs/native), which must be on java.library.path.
 */
public class NativeFacadeImplTest {

	// What a job program does: lock <uuid>.lck with fcntl, write its registry record, run until signalled.
	private static final String JOB_PROGRAM = "use Fcntl; my ($lck, $rec) = @ARGV;"
			+ " open(my $l, '>>', $lck) or die;"
			+ " my $fl = pack('s s x4 q q l x4', F_WRLCK, 0, 0, 0, 0); fcntl($l, F_SETLK, $fl) or die $!;"
			+ " open(my $r, '>', $rec) or die; print $r \"pid=$$\\njobID=42\\njobName=native test\\njobType=1\\n\"; close $r;"
			+ " $| = 1; print \"ready\\n\"; sleep 60;";

	private final String uuid = UUID.randomUUID().toString();
	private final File record = new File("/dev/shm/ARCD2D" + uuid);
	private final File lck = new File(System.getProperty("java.io.tmpdir"), uuid + ".lck");
	private Process job;

	@BeforeClass
	public static void load() {
		System.loadLibrary("NativeFacade");
	}

	@After
	public void cleanUp() {
		if (job != null) {
			job.destroy();
		}
		record.delete();
		lck.delete();
	}

	@Test
	public void encryptedTextDecryptsBackAndFitsOneLine() throws Exception {
		NativeFacadeImpl facade = new NativeFacadeImpl();
		String plain = "https/host/8014/wsman/Administrator/pässwörd=?#%\u4e2d";
		String cipher = facade.encrypt(plain);
		assertTrue(cipher, cipher.matches("[0-9A-Za-z]+"));
		assertEquals(plain, facade.decrypt(cipher));
		assertEquals(plain, facade.capkiDecryptString(facade.capkiEncryptString(plain)));
		try {
			facade.decrypt("not a cipher");
			fail("garbage decrypted");
		} catch (ServiceException e) {
			// Common_EncryptionError
		}
	}

	@Test
	public void registeredJobIsListedAndCancelled() throws Exception {
		job = new ProcessBuilder("perl", "-e", JOB_PROGRAM, lck.getPath(), record.getPath()).start();
		assertEquals("ready", new BufferedReader(new InputStreamReader(job.getInputStream())).readLine());
		CommonService service = CommonService.getInstance();

		JobStatus listed = null;
		for (JobStatus status : service.getRunningJobStatusList()) {
			if (uuid.equals(status.getUuid())) {
				listed = status;
			}
		}
		assertEquals(42, listed.getJobID());
		assertEquals("native test", listed.getJobName());
		assertEquals(1, listed.getJobType());
		assertTrue(service.getNativeFacade().isJobRunning(uuid));

		assertEquals(0, service.cancelJob(uuid));
		assertTrue(job.waitFor(10, TimeUnit.SECONDS));
		assertNotEquals(0, job.exitValue());
		assertEquals(0, service.waitForJobFinished(uuid));
		assertFalse(service.getNativeFacade().isJobRunning(UUID.randomUUID().toString()));
	}
}
