/*
 * Checks in-process, without the console, the rules its jobs build on: ServerUtils signing,
 * datasource rows in ProjectFile, reading SecurityDb, recipe signatures, CertificateProvider, the
 * JDBC wrapper, the RMI helper, and version and service-state parsing. Tests that need a project
 * call importSample, which imports the sample export into dir/instance and returns the
 * ProjectInstance. Its ProjectFile or SecurityDb is then edited, saved and read back from disk by
 * a fresh object. The certificate test changes ServerConfig and files under PROGRAM_DATA, so it
 * calls TestSupport.reset both at its start and at its end.
 */
package de.obrario.quickhmi;

import static de.obrario.quickhmi.TestSupport.PROGRAM_DATA;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrario.quickhmi.server.Version;
import de.obrario.quickhmi.servercommons.AesCipher;
import de.obrario.quickhmi.servercommons.CertificateProvider;
import de.obrario.quickhmi.servercommons.CipherKeys;
import de.obrario.quickhmi.servercommons.DelegatingJdbcDriver;
import de.obrario.quickhmi.servercommons.ProjectFile;
import de.obrario.quickhmi.servercommons.RecipeStore;
import de.obrario.quickhmi.servercommons.RmiRegistryUtil;
import de.obrario.quickhmi.servercommons.ServerConfig;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.VersionInfo;
import de.obrario.quickhmi.servercommons.enums.CertificateType;
import de.obrario.quickhmi.servercommons.enums.ServiceState;
import de.obrario.quickhmi.servercommons.interfaces.Refreshable;
import de.obrario.quickhmi.servercommons.objects.ProjectInstance;
import de.obrario.quickhmi.servercommons.objects.Recipe;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;
import de.obrario.quickhmi.servercommons.security.SecurityDb;
import de.obrario.quickhmi.servercommons.security.User;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.AlreadyBoundException;
import java.rmi.Remote;
import java.sql.Connection;
import java.sql.ResultSet;
import java.util.Locale;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

import plccom.opc.ua.sdk.client.application.UaCertificateManager;

/**
 * The rules the programs' jobs rest on: signed files, the project file's datasource rows, the
 * security db, recipes, certificates, the JDBC driver wrapper and the RMI registry.
 */
class RulesTest {
	@TempDir
	Path dir;

	/**
	 * Fails the calling test at once if the import is refused, so later assertions never run
	 * against an empty instance.
	 */
	private ProjectInstance importSample() throws Exception {
		ProjectInstance instance = new ProjectInstance();
		instance.initialize(dir.resolve("instance").toFile());
		assertTrue(instance.importExport(TestSupport.sampleExport(dir).toFile()));
		return instance;
	}

	@Test
	void importThatCannotWriteTheSecurityFileFails() throws Exception {
		ProjectInstance instance = new ProjectInstance();
		instance.initialize(dir.resolve("instance").toFile());
		// A non-empty folder sitting at serversec.qsec's path keeps the import from writing the
		// security file, and importExport must then report false.
		Files.createDirectories(dir.resolve("instance").resolve("serversec.qsec").resolve("taken"));
		assertFalse(instance.importExport(TestSupport.sampleExport(dir).toFile()));
	}

	@Test
	void signedFileIsAcceptedAndAChangedOneRefused() throws Exception {
		File file = dir.resolve("signed.xml").toFile();
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("ROOT");
		root.setTextContent("value");
		doc.appendChild(root);
		// The true flag writes the document signed, and the signature covers the text content.
		assertTrue(ServerUtils.writeDocument(doc, file, true));
		assertTrue(ServerUtils.isValidSignedFile(file));

		// The swap keeps the XML well-formed, so the refusal comes from the signature check.
		Files.writeString(file.toPath(), Files.readString(file.toPath()).replace(">value<", ">other<"));
		assertFalse(ServerUtils.isValidSignedFile(file));
	}

	@Test
	void editedDatasourceRowReadsBackAfterAReload() throws Exception {
		ProjectFile project = importSample().getProject();
		DataSource modbus = project.findDatasourceById(1);
		// The sample's Modbus row starts without PDU limits.
		assertNull(modbus.getPduLimits());
		// The change to index 0 survives the reload, so getParams gives the row's own array, and
		// applyParameters is called before save.
		modbus.getParams()[0] = "plc.local";
		modbus.setAddressOffset(5);
		modbus.setPduLimits(new int[] { 1, 2, 3, 4, 5, 6, 7, 8 });
		modbus.setActive(false);
		modbus.applyParameters();
		DataSource influx = project.findDatasourceById(4);
		influx.setToken("secret-token");
		influx.applyParameters();
		assertTrue(project.save());

		// A fresh ProjectFile on the same path reads from disk, and reloadIfChanged reports true
		// for that first load.
		ProjectFile reloaded = new ProjectFile(project.getFile());
		assertTrue(reloaded.reloadIfChanged());
		DataSource read = reloaded.findDatasourceById(1);
		assertEquals("plc.local", read.getParams()[0]);
		assertEquals(5, read.getAddressOffset());
		// PDU limits are set as eight ints and read back as the same eight values, as strings, in
		// order.
		assertArrayEquals(new String[] { "1", "2", "3", "4", "5", "6", "7", "8" }, read.getPduLimits());
		assertFalse(read.isActive());
		assertEquals("Press line", read.getName());
		assertEquals("secret-token", reloaded.findDatasourceById(4).getToken());
		// Setting only the token leaves the bucket and organization as the sample had them.
		assertEquals("plant", reloaded.findDatasourceById(4).getBucketName());
		assertEquals("acme", reloaded.findDatasourceById(4).getOrganization());
	}

	@Test
	void updatedUserAndSecurityOptionReadBack() throws Exception {
		SecurityDb security = importSample().getSecurityDb();
		User operator = security.findUser(2);
		// User 2 starts locked in the sample.
		assertTrue(operator.isLocked());
		operator.setLocked(false);
		operator.setMaxLoginErrors(4);
		assertTrue(security.updateUser(operator));
		assertTrue(security.setSecurityEnabled(false));

		// the tags are read alike where the default locale lower-cases "I" to a dotless "i"
		Locale locale = Locale.getDefault();
		// The default locale is restored in finally, so a failed read can't leave later tests
		// running under the Turkish locale.
		Locale.setDefault(new Locale("tr", "TR"));
		SecurityDb reloaded;
		try {
			reloaded = new SecurityDb(security.getFile());
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(reloaded.isValid());
		assertFalse(reloaded.findUser(2).isLocked());
		assertEquals(4, reloaded.findUser(2).getMaxLoginErrors());
		assertEquals("operator", reloaded.findUser(2).getLoginName());
		assertEquals(1, reloaded.findUser(2).getGroups().size());
		assertFalse(reloaded.isSecurityEnabled());
		// Updating user 2 must not add a row, so the file still holds two users.
		assertEquals(2, reloaded.getUsers().size());
	}

	/** Writes a signed recipe as the program signs its own files. */
	static File recipe(Path folder, String name) throws Exception {
		Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
		Element root = doc.createElement("RECIPE");
		root.setAttribute("name", name);
		// final="true" is what isFinal reads back.
		root.setAttribute("final", "true");
		Element ingredient = doc.createElement("INGREDIENT");
		ingredient.setAttribute("description", "Speed");
		ingredient.setAttribute("varname", "line.speed");
		ingredient.setAttribute("varvalue", "42");
		root.appendChild(ingredient);
		doc.appendChild(root);
		// The file is named after the recipe plus .qre, and RecipeStore keys recipes by that file
		// name.
		File file = folder.resolve(name + ".qre").toFile();
		ServerUtils.writeDocument(doc, file, true);
		return file;
	}

	/** Writes the signed recipe "valid" and the recipe "changed", altered after signing. */
	static void validAndChangedRecipe(Path folder) throws Exception {
		recipe(folder, "valid");
		File changed = recipe(folder, "changed");
		// Changing 42 to 43 after signing leaves a well-formed recipe whose signature no longer
		// matches.
		Files.writeString(changed.toPath(), Files.readString(changed.toPath()).replace("\"42\"", "\"43\""));
	}

	@Test
	void recipesAreReadWithTheirSignatureState() throws Exception {
		validAndChangedRecipe(dir);

		RecipeStore store = new RecipeStore();
		// The folder loads even though one recipe's signature is bad, and that recipe is kept,
		// flagged as invalid.
		assertTrue(store.loadRecipes(dir.toString()));
		Recipe valid = store.getRecipes().get("valid.qre");
		assertTrue(valid.hasValidSignature());
		assertTrue(valid.isFinal());
		assertEquals("42", valid.getVariables().get("line.speed").getVarValue());
		assertFalse(store.getRecipes().get("changed.qre").hasValidSignature());
		// A folder that doesn't exist makes loadRecipes return false.
		assertFalse(store.loadRecipes(dir.resolve("missing").toString()));
	}

	@Test
	void defaultCertificateIsCreatedThenReloadedAndAConfiguredOneOpenedWithItsPasswords() throws Exception {
		TestSupport.reset();
		File created = PROGRAM_DATA.resolve("certificates").resolve("QuickHMI_SSL.p12").toFile();
		// With no SSL certificate configured, a keystore is created under
		// PROGRAM_DATA/certificates.
		assertNotNull(CertificateProvider.loadOrCreateCertificate(CertificateType.SSL));
		assertTrue(created.isFile());
		long modified = created.lastModified();
		assertNotNull(CertificateProvider.loadOrCreateCertificate(CertificateType.SSL));
		// An unchanged modification time shows the second call loaded the existing file instead of
		// writing a new one.
		assertEquals(modified, created.lastModified());

		String keystore = dir.resolve("opc.p12").toString();
		UaCertificateManager.createSelfSignedCertificate(keystore, "opc", "storepw", "keypw", 10, "Test");
		AesCipher cipher = new AesCipher(CipherKeys.key, CipherKeys.iv);
		// setCertificate takes the passwords already encrypted, which is how ServerConfig stores
		// them.
		ServerConfig.getInstance().setCertificate(CertificateType.OPCApp, keystore, cipher.encrypt("storepw"), cipher.encrypt("keypw"));
		assertNotNull(CertificateProvider.loadOrCreateCertificate(CertificateType.OPCApp));
		ServerConfig.getInstance().setCertificate(CertificateType.OPCApp, keystore, cipher.encrypt("wrong"), cipher.encrypt("keypw"));
		// A wrong store password makes loading return null.
		assertNull(CertificateProvider.loadOrCreateCertificate(CertificateType.OPCApp));
		// passwords left unset are stored without them, and the stored file reads back
		assertTrue(ServerConfig.getInstance().setCertificate(CertificateType.SSL, keystore, null, null));
		assertEquals(keystore, ServerConfig.getInstance().getCertificatePath(CertificateType.SSL));
		// Setting SSL to the same keystore leaves the OPCApp entry as it was, since each type
		// keeps its own path.
		assertEquals(keystore, ServerConfig.getInstance().getCertificatePath(CertificateType.OPCApp));
		// Resetting again keeps the changed certificate settings from reaching later tests.
		TestSupport.reset();
	}

	@Test
	void jdbcDriverForwardsEveryCallToTheDriverItWraps() throws Exception {
		org.h2.Driver h2 = new org.h2.Driver();
		// The wrapper around H2's driver must give H2's own answers for URL acceptance, version
		// and connect.
		DelegatingJdbcDriver driver = new DelegatingJdbcDriver(h2);
		assertTrue(driver.acceptsURL("jdbc:h2:mem:rules"));
		assertFalse(driver.acceptsURL("jdbc:other:x"));
		assertEquals(h2.getMajorVersion(), driver.getMajorVersion());
		try (Connection connection = driver.connect("jdbc:h2:mem:rules", new Properties());
				ResultSet result = connection.createStatement().executeQuery("SELECT 6 * 7")) {
			assertTrue(result.next());
			assertEquals(42, result.getInt(1));
		}
	}

	@Test
	void registryBindsOnceAndLooksUpNullWhenNothingIsBound() throws Exception {
		assertNull(RmiRegistryUtil.lookup("nothing", 1199));
		// The intersection cast makes the empty lambda both Remote and Refreshable, which the
		// registry bind accepts.
		Remote object = (Remote & Refreshable) () -> { };
		RmiRegistryUtil.bind(object, "rules", 1199);
		assertNotNull(RmiRegistryUtil.lookup("rules", 1199));
		// A second bind under the same name throws, and unbind frees the name so that lookup
		// returns null again.
		assertThrows(AlreadyBoundException.class, () -> RmiRegistryUtil.bind(object, "rules", 1199));
		RmiRegistryUtil.unbind("rules", 1199);
		assertNull(RmiRegistryUtil.lookup("rules", 1199));
	}

	@Test
	void versionWithAQualifierReadsItsNumbers() {
		// The qualifier after the hyphen is dropped and only the three numbers remain.
		assertEquals("10.6.3", new VersionInfo("10.6.3-SNAPSHOT").toString());
		assertEquals("10.6.3", new Version("10.6.3-rc.1").toString());
	}

	@Test
	void serviceStateFollowsTheWindowsCodes() {
		// Codes 1 and 4 are the Windows service codes for stopped and running, and a code with no
		// matching state maps to UNKNOWN.
		assertEquals(ServiceState.STOPPED, ServiceState.fromInt(1));
		assertEquals(ServiceState.RUNNING, ServiceState.fromInt(4));
		assertEquals(ServiceState.UNKNOWN, ServiceState.fromInt(99));
	}
}
