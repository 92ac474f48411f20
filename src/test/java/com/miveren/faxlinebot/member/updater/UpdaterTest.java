/*
 * Runs the updater as a separate Java process in the working folder against the update folder the
 * local service serves over HTTP. The setup writes a shell script where the updater expects the
 * client launcher and a logging taskkill script that runUpdater puts first on the child's PATH.
 * Each run must exit with 0 within a minute, start the launcher, and ask taskkill to end exactly
 * two processes. The test publishes a version file and a zip, then checks what was unpacked and
 * the version recorded in the updater's own database.
 */
package com.miveren.faxlinebot.member.updater;

import static com.miveren.faxlinebot.member.ClientTestSupport.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import standin.FaxLineServiceStandIn;

/** The updater, run as its own program in a working folder, against the stand-in's update folder. */
class UpdaterTest {

	static FaxLineServiceStandIn service;

	@BeforeAll
	static void start() throws Exception {
		prepareWorkingFolder();
		// the launcher beside the client, as the updater names it: "<working folder>\\FaxLinebotMemberClient.exe"
		File launcher = new File(System.getProperty("user.dir") + "\\FaxLinebotMemberClient.exe");
		// On a system whose separator is "/", the backslash is part of the file name, so this is a
		// single file created in the working folder's parent. When started, it writes its current
		// folder to "relaunched", which runUpdater waits for.
		Files.write(launcher.toPath(), "#!/bin/sh\npwd > relaunched\n".getBytes(StandardCharsets.UTF_8));
		launcher.setExecutable(true);
		// taskkill on the updater's PATH, noting what it is asked to end
		File taskkill = new File("killbin/taskkill");
		taskkill.getParentFile().mkdirs();
		// Appends its arguments on one line per call, so the log keeps every call in order.
		Files.write(taskkill.toPath(), "#!/bin/sh\necho \"$*\" >> taskkill.log\n".getBytes(StandardCharsets.UTF_8));
		taskkill.setExecutable(true);
		service = startService();
	}

	@AfterAll
	static void stop() throws Exception {
		service.stop();
	}

	private static void publish(String version, String name) throws Exception {
		// The update folder lies under the service's www folder, which it serves over HTTP.
		File update = new File(service.www, "update");
		Files.write(new File(update, "version").toPath(), version.getBytes(StandardCharsets.UTF_8));
		// The zip has one entry, notes/<name>.txt, holding the name itself, so the unpacked file
		// proves which archive was applied.
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(new File(update, name)))) {
			zip.putNextEntry(new ZipEntry("notes/" + name + ".txt"));
			zip.write(name.getBytes(StandardCharsets.UTF_8));
			zip.closeEntry();
		}
	}

	/** Starts updater.Startup in the working folder as run.sh does, waits for it to end, and for the client's relaunch. */
	private static void runUpdater() throws Exception {
		List<String> fx = new ArrayList<>();
		List<String> cp = new ArrayList<>();
		// Under Surefire the test class path is in its own property; entries under org/openjfx go
		// to the module path and all others to the class path.
		for (String entry : System.getProperty("surefire.test.class.path", System.getProperty("java.class.path")).split(File.pathSeparator)) {
			(entry.contains("org/openjfx") ? fx : cp).add(entry);
		}
		// The update URL property points the child at this service's /update/ folder.
		ProcessBuilder pb = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "--module-path",
				String.join(File.pathSeparator, fx), "--add-modules", "javafx.controls", "-Dfaxlinebot.update.url=http://localhost:"
						+ SERVICE_PORT + "/update/", "-cp", String.join(File.pathSeparator, cp), Startup.class.getName());
		pb.inheritIO();
		// The script folder comes first on PATH, so the updater's taskkill calls reach the logging
		// script.
		pb.environment().put("PATH", new File("killbin").getAbsolutePath() + File.pathSeparator + System.getenv("PATH"));
		// Old results are removed so the log and the marker can only come from this run.
		new File("taskkill.log").delete();
		File relaunched = new File("relaunched");
		relaunched.delete();
		Process process = pb.start();
		// waitFor gives false after 60 seconds without an exit, which fails the test.
		assertTrue(process.waitFor(60, TimeUnit.SECONDS));
		assertEquals(0, process.exitValue());
		waitFor("client relaunched", 10000, relaunched::exists);
		// Exactly two taskkill calls, in this order; a missing, extra or reordered call fails.
		assertEquals("/F /IM FaxLinebotMemberClient.exe\n/F /IM javaw.exe\n",
				new String(Files.readAllBytes(new File("taskkill.log").toPath()), StandardCharsets.UTF_8));
	}

	private static String localVersion() throws Exception {
		// Read from the updater's own database under updater/lib, not the client's.
		return queryOne("updater/lib/localstorage.db", "SELECT value FROM update_info WHERE key='version_control'");
	}

	@Test
	void newerVersionIsUnpackedAndRecordedSameVersionAndClosedUpdatesAreSkipped() throws Exception {
		// A "Y_" version file with a version newer than the local one must be downloaded, unpacked
		// and recorded as 4.21.
		publish("Y_FaxLinebotMemberClient-4.21", "FaxLinebotMemberClient-4.21");
		runUpdater();
		assertEquals("FaxLinebotMemberClient-4.21", new String(Files.readAllBytes(new File("notes/FaxLinebotMemberClient-4.21.txt").toPath()),
				StandardCharsets.UTF_8));
		assertEquals("4.21", localVersion());
		// The downloaded zip and version file must not be left in the working folder.
		assertFalse(new File("update.zip").exists() || new File("version").exists());

		// With the note deleted, a second run at the same version 4.21 must not unpack it again.
		new File("notes/FaxLinebotMemberClient-4.21.txt").delete();
		runUpdater();
		assertFalse(new File("notes/FaxLinebotMemberClient-4.21.txt").exists());

		// A newer version 4.22 published with an "N_" prefix must be skipped, leaving both the
		// files and the recorded version at 4.21.
		publish("N_FaxLinebotMemberClient-4.22", "FaxLinebotMemberClient-4.22");
		runUpdater();
		assertFalse(new File("notes/FaxLinebotMemberClient-4.22.txt").exists());
		assertEquals("4.21", localVersion());
	}
}
