/*
 * Runs the built updater and console runtime manager jars as separate processes in a temporary
 * install folder, then checks which files ended up installed. write fills a folder with small text
 * files whose content is the version and the name, and assertInstalled compares against that text,
 * so each file shows which version it came from. Every test starts from TestSupport.reset and
 * records where the daemon link points; restoreDaemon puts that link back afterwards. An update
 * comes either from a server_update folder written straight into dir or from an export built by
 * exportWithUpdate.
 */
package de.obrario.quickhmi;

import static de.obrario.quickhmi.TestSupport.DAEMON;
import static de.obrario.quickhmi.TestSupport.PROGRAM_DATA;
import static de.obrario.quickhmi.TestSupport.TARGET;
import static de.obrario.quickhmi.TestSupport.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrario.quickhmi.TestSupport.Proc;
import de.obrario.quickhmi.servercommons.ServerUtils;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The update path: the updater run in an install folder, and the console's update after importing
 * an export that carries server files of another version.
 */
class UpdateTest {
	/**
	 * The files of an install; the tests write all of them into dir as the old version.
	 */
	private static final String[] INSTALLED = { "qhmi_server.jar", "qhmi_rm.jar", "qhmi_console_rm.jar", "qhmiRM.sh",
			"qhmi_startscript.sh", "external/driver.jar" };

	/**
	 * A fresh folder for each test, used as the install folder.
	 */
	@TempDir
	Path dir;
	/**
	 * Target of the daemon symlink, recorded before each test.
	 */
	private Path daemonLink;

	@BeforeEach
	void keepDaemon() throws Exception {
		TestSupport.reset();
		// readSymbolicLink fails if DAEMON is not a link, so the tests need it to be a symlink.
		daemonLink = Files.readSymbolicLink(Paths.get(DAEMON));
	}

	@AfterEach
	void restoreDaemon() throws Exception {
		// a rollback writes the backed-up daemon over the link
		Files.deleteIfExists(Paths.get(DAEMON));
		// Also undoes the script that daemonThatAsksForAPassword links in its place.
		Files.createSymbolicLink(Paths.get(DAEMON), daemonLink);
	}

	/**
	 * Content is version, a space, then the name; for example, write(dir, "old", "qhmi_rm.jar")
	 * writes "old qhmi_rm.jar", and parents such as external are created first.
	 */
	private static void write(Path folder, String version, String... names) throws Exception {
		for (String name : names) {
			Files.createDirectories(folder.resolve(name).getParent());
			Files.writeString(folder.resolve(name), version + " " + name);
		}
	}

	private static void assertInstalled(Path folder, String version, String... names) throws Exception {
		for (String name : names) {
			// The file name serves as the failure message.
			assertEquals(version + " " + name, Files.readString(folder.resolve(name)), name);
		}
	}

	private int runUpdater(String... args) throws Exception {
		// The updater runs with dir as its working directory; closing the Proc kills it if it
		// still runs.
		try (Proc updater = run(dir, "qhmi_updater.jar", args)) {
			return updater.waitFor();
		}
	}

	@Test
	void updaterReplacesTheInstalledFilesAndCleansUp() throws Exception {
		write(dir, "old", INSTALLED);
		// With no server_update folder, the updater exits with 0 and changes nothing.
		assertEquals(0, runUpdater());
		assertInstalled(dir, "old", INSTALLED);
		assertTrue(Files.readString(PROGRAM_DATA.resolve("logs/updater/qhmi.log")).contains("No update available."));

		write(dir.resolve("server_update"), "new", INSTALLED);
		// An empty version gives the file " 10.6.4.version"; only its name, the update's version,
		// matters.
		write(dir.resolve("server_update"), "", "10.6.4.version");
		assertEquals(0, runUpdater("-console"));
		assertInstalled(dir, "new", INSTALLED);
		assertFalse(Files.exists(dir.resolve("server_update")));
		assertFalse(Files.exists(dir.resolve("backup")));
		// After success the daemon path is still a symlink.
		assertTrue(Files.isSymbolicLink(Paths.get(DAEMON)));
		assertTrue(Files.readString(PROGRAM_DATA.resolve("logs/updater/qhmi.log")).contains("Update successful."));
	}

	@Test
	void skipRmUpdateKeepsTheRuntimeManagerJars() throws Exception {
		write(dir, "old", INSTALLED);
		write(dir.resolve("server_update"), "new", INSTALLED);
		write(dir.resolve("server_update"), "", "10.6.4.version");
		assertEquals(0, runUpdater("-skipRmUpdate"));
		// Only the two RM jars stay old; the other updated files are new.
		assertInstalled(dir, "old", "qhmi_rm.jar", "qhmi_console_rm.jar");
		assertInstalled(dir, "new", "qhmi_server.jar", "qhmiRM.sh", "external/driver.jar");
	}

	@Test
	void failedCopyRollsEverythingBack() throws Exception {
		write(dir, "old", INSTALLED);
		// qhmi_console_rm.jar and qhmi_startscript.sh are missing from the update, so copying
		// fails partway. The test expects exit 0, old files everywhere, no backup folder, and
		// server_update kept.
		write(dir.resolve("server_update"), "new", "qhmi_server.jar", "qhmi_rm.jar", "qhmiRM.sh", "external/driver.jar");
		write(dir.resolve("server_update"), "", "10.6.4.version");
		assertEquals(0, runUpdater());
		assertInstalled(dir, "old", INSTALLED);
		assertFalse(Files.exists(dir.resolve("backup")));
		assertTrue(Files.exists(dir.resolve("server_update")));
	}

	/** A jar whose manifest names the version, as the build writes it. */
	private static void versionJar(Path jar, String version) throws Exception {
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		manifest.getMainAttributes().put(Attributes.Name.IMPLEMENTATION_VERSION, version);
		Files.createDirectories(jar.getParent());
		// The jar holds only the manifest.
		try (OutputStream out = new JarOutputStream(Files.newOutputStream(jar), manifest)) {
			out.flush();
		}
	}

	private Path exportWithUpdate(String version) throws Exception {
		Path project = TestSupport.sampleProject(dir.resolve(version));
		Path update = project.resolve("server_update");
		// qhmi_rm.jar is left out here because versionJar writes it as a jar whose manifest
		// carries the version.
		write(update, "new", "qhmi_server.jar", "qhmi_console_rm.jar", "qhmiRM.sh", "qhmi_startscript.sh", "external/driver.jar");
		write(update, "", version + ".version");
		versionJar(update.resolve("qhmi_rm.jar"), version);
		// The update carries the built updater, which the console import starts.
		Files.copy(TARGET.resolve("qhmi_updater.jar"), update.resolve("qhmi_updater.jar"));
		return TestSupport.export(project, dir.resolve(version + ".qexp"));
	}

	@Test
	void consoleImportStartsTheUpdaterAndWaitsForIt() throws Exception {
		write(dir, "old", INSTALLED);
		// Jars run from dir find their libraries at ./lib, which this link points to target/lib.
		Files.createSymbolicLink(dir.resolve("lib"), TARGET.resolve("lib"));
		try (Proc console = run(dir, "qhmi_console_rm.jar", "-exportfile=" + exportWithUpdate("10.6.4"), "-silent")) {
			console.expect("Import successful.");
			console.expect("Due to different versions of project and server the RuntimeManager has to be updated.");
			console.expect("Please don't cancel the process or close the terminal.");
			console.expect("Update successful.");
			assertEquals(0, console.waitFor());
		}
		// qhmi_rm.jar is not checked, because it is the manifest jar rather than a text file.
		assertInstalled(dir, "new", "qhmi_server.jar", "qhmi_console_rm.jar", "qhmiRM.sh", "external/driver.jar");
		assertFalse(Files.exists(dir.resolve("server_update")));
	}

	@Test
	void olderOrEqualUpdateVersionsAreNotInstalled() throws Exception {
		// 9.0.0 is refused as incompatible, yet the import itself succeeds and exits with 0.
		try (Proc console = run(dir, "qhmi_console_rm.jar", "-exportfile=" + exportWithUpdate("9.0.0"), "-silent")) {
			console.expect("Import successful.");
			console.expect("Automatic adjustment of the server is not possible due to an incompatible project version.");
			assertEquals(0, console.waitFor());
		}
		assertFalse(Files.exists(dir.resolve("server_update")));
		// The refused update's folder is removed, while its updater jar remains in dir.
		assertTrue(Files.exists(dir.resolve("qhmi_updater.jar")));

		// An update carrying the installed version 10.6.3 is skipped without any notice.
		try (Proc console = run(dir, "qhmi_console_rm.jar", "-exportfile=" + exportWithUpdate("10.6.3"), "-silent")) {
			console.expect("Import successful.");
			assertEquals(0, console.waitFor());
			assertFalse(console.rest().contains("IMPORTANT NOTICE"));
		}
		assertFalse(Files.exists(dir.resolve("server_update")));
	}

	@Test
	void daemonThatAsksForAPasswordGetsItAndItsWholeOutputIsRead() throws Exception {
		// A daemon script that prints a password prompt, reads one line, then echoes its first
		// argument with "success".
		Path daemon = Files.writeString(dir.resolve("qhmiserver"), "#!/bin/bash\necho -n 'Password: '\nread pw\necho \"$1: success\"\n");
		daemon.toFile().setExecutable(true);
		Files.delete(Paths.get(DAEMON));
		Files.createSymbolicLink(Paths.get(DAEMON), daemon);
		// changeServiceState has to answer the prompt and read the output to its end; the
		// preemptive timeout turns a hang into a failure after 20 seconds.
		assertTrue(assertTimeoutPreemptively(Duration.ofSeconds(20), () -> ServerUtils.changeServiceState(true)));
	}
}
