/*
 * Builds a backup destination in a fresh temporary directory and returns it as a location for the
 * service under test. The destination holds two recovery points of one node, plus the list files
 * that index them. destination writes every file through write, which creates parent directories
 * first. The JSON entry built for each point becomes both its RecoveryInfo file and one element of
 * the node's RecoveryList.lst, so the two always agree. unmountAll is the matching cleanup, called
 * after tests that made the server mount points under its home directory.
 */
package com.ca.arcserve.linuximaging.webservice;

import com.ca.arcserve.linuximaging.webservice.data.BackupLocationInfo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * A server-local backup destination (type 4) with the recovery points of one node, laid out as the
 * stand-in d2dbackup writes them (stubs/home/lib/d2djob.py): S0000000001 plain, S0000000002
 * encrypted with the session password PASSWORD. Each holds data/etc/hosts, data/etc/app/app.conf
 * and data/home/u/notes.txt.
 */
final class RecoveryPoints {
	static final String NODE = "node1";
	static final String PASSWORD = "secret";
	/**
	 * Backup time of the first point, in seconds; the second point is 3600 later, and the node
	 * list's FirstTime and LastTime are these two values.
	 */
	static final long FIRST_TIME = 1700000000L;
	/**
	 * Written only into the second point's encryptpwdhash file.
	 */
	private static final String HASH = "$6$w4salt$iQHFfEYp3fLI96dr.JTpj9E1q8Sn/Qk09BrGz7Yz45lqb5u47Nn64hPZ.e4z3hotFA1FwdZCMCCaDRMtMs9xj1";

	private RecoveryPoints() {
	}

	/**
	 * Each call makes a new temporary directory, so every caller gets its own destination; nothing
	 * here deletes it.
	 */
	static BackupLocationInfo destination() throws IOException {
		File dest = Files.createTempDirectory("w4dest").toFile();
		StringBuilder list = new StringBuilder();
		// For i = 2 the point gets AES-256 in both metadata files, the time FIRST_TIME + 3600 and
		// an extra encryptpwdhash file; for i = 1 the algorithm is empty.
		for (int i = 1; i <= 2; i++) {
			// Pads to ten digits, so i = 1 gives S0000000001.
			String name = String.format("S%010d", i);
			String algo = i == 2 ? "AES-256" : "";
			long time = FIRST_TIME + (i - 1) * 3600;
			String entry = String.format("{\"Name\": \"%s\", \"BackupType\": 1, \"BootVolumeExist\": 0, \"CompressLevel\": 0, "
					+ "\"BootVolumeBackup\": 0, \"RootVolumeBackup\": 1, \"EncryptAlgo\": \"%s\", \"BackupTime\": %d}", name, algo, time);
			// A separator goes only before the second and later entries, which keeps the
			// RecoveryList array valid JSON.
			list.append(i > 1 ? ", " : "").append(entry);
			File point = new File(dest, NODE + "/" + name);
			write(new File(point, "RecoveryInfo"), entry);
			write(new File(point, "backupInfo.xml"), "<BackupInfo><BackupType>1</BackupType><EncryptAlgo>" + algo + "</EncryptAlgo><BackupTime>"
					+ time + "</BackupTime><CompressLevel>0</CompressLevel></BackupInfo>");
			write(new File(point, "SystemInfo"), "os=Test Linux\narch=x86_64\nsockets=1\nmemory=1024\nhostname=" + NODE + "\nuefi=false\n");
			write(new File(point, "VD/diskdevices.json"), "{\"diskdevices\": [{\"Name\": \"/dev/sda\"}]}");
			write(new File(point, "VD/sda.json"), "{\"DiskSize\": 2097152, \"DiskLogicalSectorSize\": 512}");
			if (i == 2) {
				write(new File(point, "encryptpwdhash"), HASH + "\n");
			}
			write(new File(point, "data/etc/hosts"), "127.0.0.1 localhost\n");
			// app.conf names its own point, so a restored or found copy shows which point it came
			// from.
			write(new File(point, "data/etc/app/app.conf"), "point=" + name + "\n");
			write(new File(point, "data/home/u/notes.txt"), "notes\n");
		}
		write(new File(dest, NODE + "/RecoveryList.lst"), "{\"RecoveryList\": [" + list + "]}");
		// RecoveryCount 2 and LastTime FIRST_TIME + 3600 match the two points written by the loop;
		// change them together if the loop count changes.
		write(new File(dest, "CAD2DNodeList.lst"), "{\"NodeList\": [{\"Name\": \"" + NODE + "\", \"RecoveryCount\": 2, \"RecoverySetCount\": 1, "
				+ "\"RecoverySize\": \"4096\", \"FirstTime\": " + FIRST_TIME + ", \"LastTime\": " + (FIRST_TIME + 3600) + "}]}");
		return JobFixture.location(4, dest.getPath());
	}

	private static void write(File file, String text) throws IOException {
		// If the directory cannot be made, the mkdirs result is ignored and Files.write then fails
		// with an IOException.
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/** Lazily unmounts whatever is still mounted under the server home (mountrp's bind mounts). */
	static void unmountAll(File home) throws Exception {
		// Mount points under home are taken from /proc/self/mounts and unmounted in reverse sorted
		// order, so nested mounts go before their parents. The -l option detaches even busy ones,
		// and xargs -r runs nothing when no mount matches.
		new ProcessBuilder("sh", "-c", "grep -o ' " + home + "/[^ ]*' /proc/self/mounts | sort -r | xargs -r -n1 umount -l").inheritIO()
				.start().waitFor();
	}
}
