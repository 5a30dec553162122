/*
 * Drives the console configurator as a separate process through TestSupport.run, scripting its
 * menus by waiting for prompt text with expect, answer and choose, then checks what it left on
 * disk: the imported project, signed settings, copied JDBC drivers and encrypted certificate
 * passwords in ServerConfig. Most menu tests first call importSample so that later runs find a
 * loaded project under INSTANCE. Each process is closed by try-with-resources, and its exit code
 * is read with waitFor: 0 after Exit or when input ends at the menu, and 1 when a password prompt
 * runs out of input.
 */
package de.obrario.quickhmi;

import static de.obrario.quickhmi.TestSupport.INSTANCE;
import static de.obrario.quickhmi.TestSupport.PROGRAM_DATA;
import static de.obrario.quickhmi.TestSupport.replace;
import static de.obrario.quickhmi.TestSupport.run;
import static de.obrario.quickhmi.TestSupport.sampleExport;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrario.quickhmi.TestSupport.Proc;
import de.obrario.quickhmi.servercommons.AesCipher;
import de.obrario.quickhmi.servercommons.CipherKeys;
import de.obrario.quickhmi.servercommons.InstanceConfig;
import de.obrario.quickhmi.servercommons.ProjectFile;
import de.obrario.quickhmi.servercommons.RmiRegistryUtil;
import de.obrario.quickhmi.servercommons.ServerConfig;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.enums.CertificateType;
import de.obrario.quickhmi.servercommons.interfaces.ServerToRmCommunication;
import de.obrario.quickhmi.servercommons.objects.ProjectInstance;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;
import de.obrario.quickhmi.servercommons.security.SecurityDb;
import de.obrario.quickhmi.servercommons.security.User;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.attribute.PosixFilePermission;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import plccom.opc.ua.sdk.client.application.UaCertificateManager;

/**
 * The console configurator's jobs, run as a user runs qhmi_console_rm.jar, against the server and
 * daemon stand-ins.
 */
class ConsoleTest {
	/**
	 * Jar handed to every run call, so each test launches a fresh console process and sees only
	 * what the previous runs stored on disk.
	 */
	private static final String CONSOLE = "qhmi_console_rm.jar";

	/**
	 * Per-test folder passed to each run call; it holds the sample projects, exports and keystores
	 * the tests build.
	 */
	@TempDir
	Path dir;

	@BeforeEach
	void reset() throws Exception {
		// This is the only setup step, and the refusal test's final check that no serverpro.qrun
		// exists under INSTANCE depends on it running first.
		TestSupport.reset();
	}

	/**
	 * With -silent the console exits by itself after the success line instead of waiting at "Press
	 * ENTER to exit.", and exit code 0 is required before later runs open the menus.
	 */
	private void importSample() throws Exception {
		try (Proc console = run(dir, CONSOLE, "-exportfile=" + sampleExport(dir), "-silent")) {
			console.expect("Import successful.");
			assertEquals(0, console.waitFor());
		}
	}

	@Test
	void startWithoutProjectOffersLoadAndCertificatesAndBindsItsCallback() throws Exception {
		// Without an imported project the menu has five entries, and the banner pins the version
		// string the console prints.
		try (Proc console = run(dir, CONSOLE)) {
			String menu = console.expect("Option: ");
			assertTrue(menu.startsWith("QuickHMI Console Configurator 10.6.3"));
			assertTrue(menu.contains("1: Load project\n2: Change SSL certificate\n3: Change OPC application certificate\n"
					+ "4: Change MQTT certificates\n5: Exit\n"), menu);
			// While the console is running, it binds a ServerToRmCommunication callback under that
			// interface's class name in the RMI registry on port 1100.
			assertNotNull(RmiRegistryUtil.lookup(ServerToRmCommunication.class.getName(), 1100));
			// lines piped ahead of their prompts are all read
			console.send("9\n5");
			// Option 9 is outside 1 to 5, so the console reports it and shows the menu again,
			// where the already piped 5 ends it.
			console.expect("Invalid option.");
			assertEquals(0, console.waitFor());
		}
		// A second run checks that closing stdin at the menu also ends the console with code 0.
		try (Proc console = run(dir, CONSOLE)) {
			console.expect("Option: ");
			console.endInput();
			assertEquals(0, console.waitFor());
		}
	}

	@Test
	void versionPrintsTheBannerAndExits() throws Exception {
		// the first start creates the program data dir, writable by its owner alone
		FileUtils.deleteDirectory(PROGRAM_DATA.toFile());
		// -version prints the banner and exits without a menu, so the output is read with rest
		// after the process has ended.
		try (Proc console = run(dir, CONSOLE, "-version")) {
			assertEquals(0, console.waitFor());
			assertTrue(console.rest().contains("QuickHMI Console Configurator 10.6.3"));
		}
		// Checked after the run because that start is what recreated the deleted folder.
		assertFalse(Files.getPosixFilePermissions(PROGRAM_DATA).contains(PosixFilePermission.OTHERS_WRITE));
	}

	@Test
	void importStoresProjectSignedSettingsAndDrivers() throws Exception {
		Path project = TestSupport.sampleProject(dir);
		// A jdbc_driver folder in the project gives the import a driver file to copy, and the
		// export name plant.qexp is checked as the stored project name.
		Files.createDirectories(project.resolve("jdbc_driver"));
		Files.writeString(project.resolve("jdbc_driver").resolve("driver.jar"), "driver");
		Path export = TestSupport.export(project, dir.resolve("plant.qexp"));

		try (Proc console = run(dir, CONSOLE, "-exportfile=" + export)) {
			console.expect("Import successful.");
			// Without -silent the console waits for ENTER after the import, and the empty line
			// ends it.
			console.answer("Press ENTER to exit.", "");
			assertEquals(0, console.waitFor());
		}
		// The project file and security db land under INSTANCE, while drivers go to the shared
		// PROGRAM_DATA folder.
		assertTrue(Files.exists(INSTANCE.resolve("serverpro.qrun")));
		assertTrue(new SecurityDb(INSTANCE.resolve("serversec.qsec").toFile()).isValid());
		assertEquals("driver", Files.readString(PROGRAM_DATA.resolve("jdbc_driver").resolve("driver.jar")));
		ProjectFile projectFile = new ProjectFile(INSTANCE.resolve("serverpro.qrun").toFile());
		// InstanceConfig reads the instance settings together with the loaded project, and the
		// expected ports, compression and heap are those the sample export yields.
		InstanceConfig settings = new InstanceConfig(INSTANCE.toFile(), projectFile);
		assertTrue(settings.isValid());
		assertEquals("plant.qexp", settings.getProjectFile().getName());
		assertEquals("8080", settings.getHttpPorts());
		assertEquals("8443", settings.getHttpsPorts());
		assertEquals("Fastest", settings.getCompression());
		assertEquals("2G", settings.getHeap64Bit());
	}

	@Test
	void importRefusesMissingPathFolderOtherFilesAndOtherMajorVersions() throws Exception {
		Path text = Files.writeString(dir.resolve("notes.txt"), "x");
		Path project = TestSupport.sampleProject(dir);
		// Rewriting export_version to 9.4.0 builds an export whose major version differs from the
		// console's 10.
		replace(project.resolve("serverpro.qrun"), "export_version=\"10.6.3\"", "export_version=\"9.4.0\"");
		Path old = TestSupport.export(project, dir.resolve("old.qexp"));
		// Each pair is an -exportfile value and its expected message: a missing path, a folder
		// without an export, a .txt file and the version-9 export.
		String[][] cases = { { dir.resolve("missing.qexp").toString(), "Path not found." },
				{ dir.toString(), "not a folder containing one." }, { text.toString(), "Invalid file format. Only '.qexp' allowed." },
				{ old.toString(), "The project version doesn't isn't compatible" } };
		for (String[] c : cases) {
			try (Proc console = run(dir, CONSOLE, "-exportfile=" + c[0], "-silent")) {
				console.expect(c[1]);
				assertEquals(0, console.waitFor());
				// Every refusal still exits with 0, so the success line's absence is what tells it
				// apart from an import.
				assertFalse(console.rest().contains("Import successful."));
			}
		}
		// None of the four refused imports left a project file behind.
		assertFalse(Files.exists(INSTANCE.resolve("serverpro.qrun")));
	}

	@Test
	void reimportOfTheSameProjectKeepsTheNewerUserRows() throws Exception {
		Path export = sampleExport(dir);
		// The import runs in-process through ProjectInstance so that the security db can be edited
		// between two imports.
		ProjectInstance instance = new ProjectInstance();
		instance.initialize(dir.resolve("instance").toFile());
		assertTrue(instance.importExport(export.toFile()));
		User admin = instance.getSecurityDb().findUser(1);
		// Raising user 1 to 9 login errors makes its stored row differ from the one in the export.
		admin.setMaxLoginErrors(9);
		assertTrue(instance.getSecurityDb().updateUser(admin));

		// Reimporting the same project merges the rows: user 1 keeps the edited 9, and user 2
		// keeps the export's 3.
		assertTrue(instance.importExport(export.toFile()));
		SecurityDb merged = new SecurityDb(dir.resolve("instance").resolve("serversec.qsec").toFile());
		assertEquals(9, merged.findUser(1).getMaxLoginErrors());
		assertEquals(3, merged.findUser(2).getMaxLoginErrors());

		// another project replaces the security data
		Path other = TestSupport.sampleProject(dir.resolve("other"));
		// With another project id the import treats the copy as a different project, so its
		// security data replaces the file and user 1 reads 5 again.
		replace(other.resolve("serverpro.qrun"), "sample-plant-0001", "sample-plant-0002");
		assertTrue(instance.importExport(TestSupport.export(other, dir.resolve("other.qexp")).toFile()));
		assertEquals(5, new SecurityDb(dir.resolve("instance").resolve("serversec.qsec").toFile()).findUser(1).getMaxLoginErrors());
	}

	@Test
	void passwordProtectedProjectAsksUntilThePasswordIsRight() throws Exception {
		Path project = TestSupport.sampleProject(dir);
		// The project file holds the SHA-256 hex of its password, so swapping the empty password's
		// hash for that of "secret" makes opening the project ask for it.
		replace(project.resolve("serverpro.qrun"), ServerUtils.sha256Hex(""), ServerUtils.sha256Hex("secret"));
		// The silent import succeeds without the password, so only the later menu run asks for it.
		try (Proc console = run(dir, CONSOLE, "-exportfile=" + TestSupport.export(project, dir.resolve("p.qexp")), "-silent")) {
			console.expect("Import successful.");
		}
		try (Proc console = run(dir, CONSOLE)) {
			// Both lines are sent at once: "wrong" is refused, the prompt repeats, and "secret" is
			// then accepted.
			console.answer("Please enter the password to continue.", "wrong\nsecret");
			console.expect("Password incorrect.");
			console.expect("Password correct.");
			console.choose("Exit");
			assertEquals(0, console.waitFor());
		}
		// without more input the password can't be given
		try (Proc console = run(dir, CONSOLE)) {
			console.expect("Please enter the password to continue.");
			console.endInput();
			// Exit code 1 tells this aborted start apart from a normal Exit.
			assertEquals(1, console.waitFor());
		}
	}

	@Test
	void startShowInfosAndStopServer() throws Exception {
		importSample();
		try (Proc console = run(dir, CONSOLE)) {
			// Once the server is started, the menu offers Stop server, and the daemon's status
			// command reports it running.
			console.choose("Start server");
			String menu = console.choose("Show server infos");
			assertTrue(menu.contains("Stop server"), menu);
			assertTrue(TestSupport.daemon("status").contains("running"));

			// Output up to "Logs:" is checked. The values start in column 20, and HTTPS and each
			// datasource problem continue on indented lines.
			String infos = console.expect("Logs:");
			assertTrue(infos.contains("Project:            sample.qexp"), infos);
			assertTrue(infos.contains("N° of Sessions:     0"), infos);
			assertTrue(infos.contains("Project ports:      HTTP 8080\n                    HTTPS 8443"), infos);
			// The sample's OPC datasource is inactive, which makes it the one datasource listed
			// with problems.
			assertTrue(infos.contains("Datasources:        1 with problems:\n                    Line OPC             "
					+ "Datasource is inactive."), infos);

			console.choose("Stop server");
			// The menu printed after stopping offers Start server again.
			assertTrue(console.choose("Exit").contains("Start server"));
			assertEquals(0, console.waitFor());
		}
		// The server is still stopped after the console has exited.
		assertFalse(TestSupport.daemon("status").contains("running"));
	}

	@Test
	void projectSettingsAreCheckedStoredAndShownAfterARestart() throws Exception {
		importSample();
		try (Proc console = run(dir, CONSOLE)) {
			console.choose("Change project settings");
			console.choose("Ports");
			console.choose("Change");
			console.choose("HTTP");
			// Ports are split on semicolons and each part must be numeric, so "80;abc" is refused
			// and HTTP has to be chosen again.
			console.answer("Multiple ports must be separated by semicolons.", "80;abc");
			console.expect("Invalid input.");
			console.choose("HTTP");
			console.answer("Multiple ports must be separated by semicolons.", "80;8081");
			console.expect("HTTP Port(s) set.");
			console.choose("Exit");
			console.choose("Exit");
			console.choose("Compression");
			console.choose("Change");
			console.choose("None");
			console.choose("Exit");
			console.choose("Java");
			console.choose("Change");
			console.expect("1G / 2G...");
			// The heap size must be a whole number with a unit, as in the hint, so "1.5G" fails
			// and the hint and prompt are shown again.
			console.answer("Please enter a new heap size.", "1.5G");
			console.expect("Invalid input '1.5G'.");
			console.expect("1G / 2G...");
			console.answer("Please enter a new heap size.", "512M");
			console.expect("Heap size set to: 512M");
			console.choose("Exit");
			// The three Exits leave the Java, settings and main menus in turn.
			console.choose("Exit");
			console.choose("Exit");
			assertEquals(0, console.waitFor());
		}
		// The settings are stored in instance.cfg as a signed file.
		assertTrue(ServerUtils.isValidSignedFile(INSTANCE.resolve("instance.cfg").toFile()));
		try (Proc console = run(dir, CONSOLE)) {
			console.choose("Change project settings");
			console.choose("Ports");
			// A new process shows the values, so they were read back from disk rather than held in
			// memory.
			assertTrue(console.choose("Exit").contains("HTTP:  80;8081\nHTTPS: 8443"));
			console.choose("Compression");
			assertTrue(console.choose("Exit").contains("Compression:  None"));
			console.choose("Java");
			assertTrue(console.choose("Exit").contains("Heap size:  512M"));
			console.choose("Exit");
			console.choose("Exit");
			assertEquals(0, console.waitFor());
		}
	}

	@Test
	void datasourceSettingsAreSavedSignedAndShownAfterARestart() throws Exception {
		importSample();
		try (Proc console = run(dir, CONSOLE)) {
			console.choose("Change datasource settings");
			// Each prompt shows the current value in brackets, and an empty answer keeps it, as
			// the two port answers do here.
			console.choose("Press line");
			console.answer("IP address [127.0.0.1]: ", "127.0.0.2");
			console.answer("PLC port [502]: ", "");
			console.answer("Local port [0]: ", "");
			console.answer("Slave ID [1]: ", "7");
			console.expect("Datasource saved.");
			console.choose("History");
			console.answer("Server address [http://localhost:8086]: ", "");
			console.answer("Bucket name [plant]: ", "line");
			console.answer("Organization [acme]: ", "");
			// The stored token is shown masked in the prompt.
			console.answer("API token [******************]: ", "tok123");
			console.expect("Datasource saved.");
			console.choose("Exit");
			console.choose("Exit");
			assertEquals(0, console.waitFor());
		}
		ProjectFile project = new ProjectFile(INSTANCE.resolve("serverpro.qrun").toFile());
		assertTrue(ServerUtils.isValidSignedFile(project.getFile()));
		DataSource influx = project.findDatasourceById(4);
		// Datasource 4 stores bucket and organization as one parameter joined by the literal
		// "[(EOBN)]", and its stored token parameter differs from the clear token that getToken
		// returns.
		assertEquals("line[(EOBN)]acme", influx.getParams()[1]);
		assertNotEquals("tok123", influx.getParams()[2]);
		assertEquals("tok123", influx.getToken());

		try (Proc console = run(dir, CONSOLE)) {
			console.choose("Change datasource settings");
			console.choose("Press line");
			// The bracketed defaults now show the saved address and slave ID, and empty answers
			// keep them.
			console.answer("IP address [127.0.0.2]: ", "");
			console.answer("PLC port [502]: ", "");
			console.answer("Local port [0]: ", "");
			console.answer("Slave ID [7]: ", "");
			console.choose("Exit");
			console.choose("Exit");
			assertEquals(0, console.waitFor());
		}
	}

	@Test
	void sslCertificateIsOpenedWithItsPasswordsAndStoredEncrypted() throws Exception {
		// without a terminal the console takes the default passwords
		File keystore = dir.resolve("ssl.p12").toFile();
		// Keystore and key both use CHANGE_ME, the password the console takes when there is no
		// terminal to ask.
		UaCertificateManager.createSelfSignedCertificate(keystore.getPath(), "test", "CHANGE_ME", "CHANGE_ME", 10, "Test");
		Path text = Files.writeString(dir.resolve("ssl.txt"), "x");
		try (Proc console = run(dir, CONSOLE)) {
			console.choose("Change SSL certificate");
			// A .txt path is refused with a format message, and the repeated prompt gets the real
			// keystore.
			console.answer("Certificate path: ", text.toString());
			console.answer("Invalid file format. Only '.p12' and '.pfx' are allowed.", keystore.getPath());
			console.expect("Import successful");
			console.choose("Exit");
			assertEquals(0, console.waitFor());
		}
		ServerConfig config = ServerConfig.getInstance();
		assertEquals(keystore.getPath(), config.getCertificatePath(CertificateType.SSL));
		AesCipher cipher = new AesCipher(CipherKeys.key, CipherKeys.iv);
		// ServerConfig keeps both passwords encrypted with AesCipher under the CipherKeys key and
		// iv, and decrypting them gives back the clear value.
		assertNotEquals("CHANGE_ME", config.getKeystorePassword(CertificateType.SSL));
		assertEquals("CHANGE_ME", cipher.decrypt(config.getKeystorePassword(CertificateType.SSL)));
		assertEquals("CHANGE_ME", cipher.decrypt(config.getKeyPassword(CertificateType.SSL)));
	}

	@Test
	void mqttCertificatesKeepBlankItemsAndStoreTheKeyPasswordEncrypted() throws Exception {
		// A terminal is needed here because the console only asks for passwords when it has one.
		try (Proc console = TestSupport.runOnTerminal(dir, CONSOLE)) {
			console.choose("Change MQTT certificates");
			console.answer("Server CA certificate: ", "/certs/ca.crt");
			// An empty client-certificate answer is stored as no path, so getCertificatePath later
			// returns null.
			console.answer("Client certificate: ", "");
			console.answer("Client key: ", "/certs/client.key");
			console.answer("Client key password: ", "keypw");
			console.choose("Exit");
			assertEquals(0, console.waitFor());
		}
		ServerConfig config = ServerConfig.getInstance();
		assertEquals("/certs/ca.crt", config.getCertificatePath(CertificateType.MQTT_CA));
		assertEquals(null, config.getCertificatePath(CertificateType.MQTT_Client));
		assertEquals("/certs/client.key", config.getKeyPath(CertificateType.MQTT_Client));
		// The key path and the encrypted key password are stored under MQTT_Client.
		assertEquals("keypw", new AesCipher(CipherKeys.key, CipherKeys.iv).decrypt(config.getKeyPassword(CertificateType.MQTT_Client)));
	}
}
