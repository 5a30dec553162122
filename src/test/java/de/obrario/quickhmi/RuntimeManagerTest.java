/*
 * Drives the RuntimeManager's main window and dialogs through TestFX against one shared instance.
 * The BeforeAll step empties the program data dir, imports the sample export as instance 1 and
 * writes recipes into it. Each test then works on the window that start builds, and the
 * MainController is kept in a field. All tests share that instance and the daemon, so whatever one
 * test stores stays for the next, such as a datasource address, the security flag, a certificate
 * path or an imported project. Results are read back from disk through savedProject, SecurityDb
 * and ServerConfig, not only from the window.
 */
package de.obrario.quickhmi;

import static de.obrario.quickhmi.TestSupport.INSTANCE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import de.obrario.quickhmi.runtimemanager.LocaleSettings;
import de.obrario.quickhmi.runtimemanager.Main;
import de.obrario.quickhmi.runtimemanager.SceneLoader;
import de.obrario.quickhmi.runtimemanager.controller.DatasourceDataController;
import de.obrario.quickhmi.runtimemanager.controller.InputPasswordController;
import de.obrario.quickhmi.runtimemanager.controller.MainController;
import de.obrario.quickhmi.servercommons.InstanceManager;
import de.obrario.quickhmi.servercommons.ProjectFile;
import de.obrario.quickhmi.servercommons.ServerConfig;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.enums.CertificateType;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;
import de.obrario.quickhmi.servercommons.security.SecurityDb;

import java.io.File;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ResourceBundle;
import java.util.concurrent.atomic.AtomicReference;

import javafx.application.Platform;
import javafx.scene.Scene;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.io.TempDir;
import org.testfx.api.FxRobot;
import org.testfx.framework.junit5.ApplicationExtension;
import org.testfx.framework.junit5.Start;
import org.testfx.util.WaitForAsyncUtils;
import org.xml.sax.InputSource;

import plccom.opc.ua.sdk.client.application.UaCertificateManager;

/**
 * The RuntimeManager's window and dialogs, headless on Monocle, against the server and daemon
 * stand-ins and the sample project.
 */
@ExtendWith(ApplicationExtension.class)
class RuntimeManagerTest extends FxRobot {
	@TempDir
	static Path dir;
	private MainController controller;

	@BeforeAll
	static void sampleInstance() throws Exception {
		// Clears the instances left by earlier runs, so createInstance below produces the instance
		// at INSTANCE.
		TestSupport.reset();
		// config.xml in the working directory is removed before and after the class, so the tests
		// neither start from nor leave one.
		Files.deleteIfExists(Path.of("config.xml"));
		// The imported sample export is the project the window shows, which is why lblProject ends
		// in .qexp.
		InstanceManager.loadInstances().createInstance(true).importExport(TestSupport.sampleExport(dir).toFile());
		// The recipes folder has to exist before RulesTest writes into it;
		// urlsAndRecipesOfTheInstanceAreListed expects two recipes there, one valid and one
		// changed.
		Files.createDirectories(INSTANCE.resolve("recipes"));
		RulesTest.validAndChangedRecipe(INSTANCE.resolve("recipes"));
	}

	@AfterAll
	static void stopServer() throws Exception {
		// Stops the daemon again in case a test left the server running.
		TestSupport.reset();
		Files.deleteIfExists(Path.of("config.xml"));
	}

	/** What Main.start does, keeping the controller. */
	@Start
	void start(Stage stage) {
		Scene scene = SceneLoader.loadScene("MainView.fxml");
		controller = (MainController) SceneLoader.getController();
		stage.setScene(scene);
		stage.show();
		// setStage runs after show. With Main.autoStart set, it starts the server, and for a
		// password-protected project it opens the password prompt; the tests below rely on both.
		controller.setStage(stage);
	}

	/**
	 * The query must match a Labeled node, such as a Label or a Button.
	 */
	private String text(String query) {
		return lookup(query).queryLabeled().getText();
	}

	/**
	 * Reads serverpro.qrun from the instance folder on each call, so the asserts see what was
	 * written to disk.
	 */
	private static ProjectFile savedProject() {
		return new ProjectFile(INSTANCE.resolve("serverpro.qrun").toFile());
	}

	@Test
	void mainOpensTheWindowWithProjectAndServerState() {
		// The AtomicReference carries the new Stage out of the lambda, which interact runs on the
		// FX thread.
		AtomicReference<Stage> window = new AtomicReference<Stage>();
		interact(() -> {
			window.set(new Stage());
			// Main builds a second window from the same instance, so its project label has to
			// equal the one in the test's window.
			new Main().start(window.get());
		});
		assertEquals(text("#lblProject"), ((Label) window.get().getScene().lookup("#lblProject")).getText());
		assertTrue(text("#lblProject").endsWith(".qexp"));
		// Nothing has started the server at this point in this test.
		assertEquals("Stopped", ((Label) window.get().getScene().lookup("#lblServerState")).getText());
		// Hides the extra window so that lookups in later tests don't find its nodes.
		interact(() -> window.get().hide());
	}

	@Test
	void serverIsStartedAndStoppedAndReportsSessionsAndDatasourceErrors() throws Exception {
		// Starting goes through the daemon, so the status is checked by running the daemon script
		// directly.
		clickOn("#btnStartStop");
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(TestSupport.daemon("status").contains("running"));
		assertEquals("Running", text("#lblServerState"));
		assertEquals("Stop server", text("#btnStartStop"));
		// Waits again before reading the session count and datasource messages, which appear after
		// the start.
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals("0", text("#lblSessions"));
		// The sample's datasources report this text while the server holds no connection to them.
		assertTrue(lookup("Datasource is inactive.").tryQuery().isPresent());

		// The same button now stops the server.
		clickOn("#btnStartStop");
		assertFalse(TestSupport.daemon("status").contains("running"));
		assertEquals("Stopped", text("#lblServerState"));
	}

	@Test
	void autostartStartsAStoppedServer() throws Exception {
		// autoStart is static, so the finally block resets it; otherwise later setStage calls
		// would start the server too.
		Main.autoStart = true;
		try {
			// A new Stage is passed, so the test window stays in place.
			interact(() -> controller.setStage(new Stage()));
			assertTrue(TestSupport.daemon("status").contains("running"));
			assertEquals("Running", text("#lblServerState"));
		} finally {
			Main.autoStart = false;
			// Leaves the server stopped for the next test.
			TestSupport.daemon("stop");
		}
	}

	@Test
	void passwordProtectedProjectAsksUntilThePasswordIsRight() throws Exception {
		Path project = TestSupport.sampleProject(dir.resolve("protected"));
		// Replaces the stored sha256 hex of the empty password with that of "secret", so the
		// export built next is password-protected.
		TestSupport.replace(project.resolve("serverpro.qrun"), ServerUtils.sha256Hex(""), ServerUtils.sha256Hex("secret"));
		File locked = TestSupport.export(project, dir.resolve("protected.qexp")).toFile();
		interact(() -> controller.importProject(locked));
		// Queued with runLater, because the password prompt it opens waits until it is closed, and
		// interact would wait along with it.
		Platform.runLater(() -> controller.setStage(new Stage()));
		WaitForAsyncUtils.waitForFxEvents();
		// The wrong password keeps the dialog open and shows the error; the right one closes it.
		interact(() -> lookup("#pwdInput").queryAs(PasswordField.class).setText("wrong"));
		clickOn("#btnYes");
		assertTrue(text("#lblMessage").startsWith("Password incorrect."));
		interact(() -> lookup("#pwdInput").queryAs(PasswordField.class).setText("secret"));
		clickOn("#btnYes");
		assertFalse(lookup("#pwdInput").tryQuery().isPresent());

		// Re-imports an unprotected copy, so later tests' setStage calls meet no password prompt.
		File open = TestSupport.export(TestSupport.sampleProject(dir.resolve("open")), dir.resolve("open.qexp")).toFile();
		interact(() -> controller.importProject(open));
	}

	@Test
	void passwordPromptCancelGivesNoPassword() {
		// Starts at "none", so the null check proves that askPassword returned and that it
		// returned null.
		AtomicReference<String> answer = new AtomicReference<String>("none");
		// askPassword returns only after its dialog closes, so it runs through runLater while the
		// test clicks Cancel.
		Platform.runLater(() -> answer.set(InputPasswordController.askPassword(ResourceBundle.getBundle(
				"de.obrario.quickhmi.runtimemanager.resources.Resources"), "Enter")));
		WaitForAsyncUtils.waitForFxEvents();
		clickOn("Cancel");
		assertNull(answer.get());
	}

	@Test
	void importErrorIsShownAndAnImportRefreshesTheWindow() throws Exception {
		Path project = TestSupport.sampleProject(dir.resolve("old"));
		// Lowers export_version, and the test expects the import to be refused with an error
		// dialog.
		TestSupport.replace(project.resolve("serverpro.qrun"), "export_version=\"10.6.3\"", "export_version=\"9.4.0\"");
		File old = TestSupport.export(project, dir.resolve("old.qexp")).toFile();
		// runLater, because the error dialog waits for OK.
		Platform.runLater(() -> controller.importProject(old));
		WaitForAsyncUtils.waitForFxEvents();
		assertTrue(lookup("Error importing export file. Please check the log file.").tryQuery().isPresent());
		clickOn("OK");

		// Named line2.qexp so the label can be checked against the new file name.
		File other = TestSupport.export(TestSupport.sampleProject(dir.resolve("other")), dir.resolve("line2.qexp")).toFile();
		interact(() -> controller.importProject(other));
		assertEquals("line2.qexp", text("#lblProject"));
	}

	@Test
	void datasourceIsEditedSavedAndAFailedCheckKeepsTheDialog() {
		ListView<?> list = lookup("#lvDatasources").queryListView();
		// The sample project holds six datasources.
		assertEquals(6, list.getItems().size());
		doubleClickOn("Press line");
		// An empty address fails the check, so Save leaves the dialog open.
		interact(() -> lookup("#editModbusTCPIPIPAddress").queryAs(TextField.class).setText(""));
		clickOn("#btnSave");
		assertTrue(lookup("#editModbusTCPIPIPAddress").tryQuery().isPresent());
		interact(() -> lookup("#editModbusTCPIPIPAddress").queryAs(TextField.class).setText("plc.local"));
		clickOn("#btnSave");
		assertFalse(lookup("#editModbusTCPIPIPAddress").tryQuery().isPresent());
		// The "Press line" datasource has id 1, and its first param is the address field edited
		// above.
		assertEquals("plc.local", savedProject().findDatasourceById(1).getParams()[0]);
	}

	@Test
	void modbusRtuSaveKeepsEveryStoredPartOfItsSettings() throws Exception {
		// PARAM5 holds nine ;-separated parts, ending in plain text; after Save the whole string
		// has to come back unchanged.
		String row = "<DATASOURCE><IDDATASOURCE>7</IDDATASOURCE><TYPE>Modbus_RTU</TYPE><PARAM0>/dev/ttyS0</PARAM0>"
				+ "<PARAM1>b9600</PARAM1><PARAM2>None</PARAM2><PARAM3>8</PARAM3><PARAM4>1</PARAM4>"
				+ "<PARAM5>None;1;_32Bit;AB_CD_BigEndian;false;5000;true;seventh;eighth</PARAM5></DATASOURCE>";
		// The DataSource is built from the parsed element alone, with no project file involved.
		DataSource rtu = new DataSource(DocumentBuilderFactory.newInstance().newDocumentBuilder()
				.parse(new InputSource(new StringReader(row))).getDocumentElement());
		interact(() -> {
			Stage dialog = new Stage();
			// The dialog is opened directly with populate, not from the list, so the result is
			// read from rtu itself.
			dialog.setScene(SceneLoader.loadScene("DatasourceView.fxml"));
			((DatasourceDataController) SceneLoader.getController()).populate(dialog, rtu);
			dialog.show();
		});
		clickOn("#btnSave");
		assertEquals("None;1;_32Bit;AB_CD_BigEndian;false;5000;true;seventh;eighth", rtu.getParams()[5]);
	}

	@Test
	void rowLeftEmptyWhenTheUserListShrinksOpensNoUser() {
		clickOn("Users");
		ListView<?> users = lookup("#lvUsers").queryListView();
		// Removing the second user leaves the cell at index 1 with no user, going by the test's
		// name.
		interact(() -> users.getItems().remove(1));
		// The cell is matched by index rather than by text, because the row to click shows no
		// name.
		doubleClickOn(lookup("#lvUsers .list-cell").match((ListCell<?> cell) -> cell.getIndex() == 1).queryAs(ListCell.class));
		// chkIsActive is part of the user dialog, so its absence means no dialog opened.
		assertFalse(lookup("#chkIsActive").tryQuery().isPresent());
	}

	@Test
	void userIsUnlockedAndSecurityIsSwitchedOffOnlyAfterTheDoubleConfirmation() throws Exception {
		clickOn("Users");
		doubleClickOn("operator");
		clickOn("#btnUnlockUser");
		clickOn("Save");
		// The file is read fresh, so the assert sees the saved state; operator has id 2.
		SecurityDb security = new SecurityDb(INSTANCE.resolve("serversec.qsec").toFile());
		assertFalse(security.findUser(2).isLocked());

		CheckBox securityBox = lookup("#chkSecurity").queryAs(CheckBox.class);
		clickOn(securityBox);
		assertTrue(lookup("#btnYes").queryButton().isDisabled());
		// No keeps both the box and the stored flag on.
		clickOn("#btnNo");
		assertTrue(securityBox.isSelected());
		assertTrue(new SecurityDb(INSTANCE.resolve("serversec.qsec").toFile()).isSecurityEnabled());

		clickOn(securityBox);
		clickOn("#chkIUnderstand");
		clickOn("#btnYes");
		assertFalse(new SecurityDb(INSTANCE.resolve("serversec.qsec").toFile()).isSecurityEnabled());
		// Ticking it again switches security on without any confirmation.
		clickOn(securityBox);
		assertTrue(new SecurityDb(INSTANCE.resolve("serversec.qsec").toFile()).isSecurityEnabled());
	}

	@Test
	void urlsAndRecipesOfTheInstanceAreListed() {
		ListView<?> urls = lookup("#lvUrls").queryListView();
		assertTrue(urls.getItems().contains("http://localhost:8080"));
		assertTrue(urls.getItems().contains("https://localhost:8443"));
		clickOn("Recipes");
		assertEquals(2, lookup("#lvRecipes").queryListView().getItems().size());
		// One recipe is marked green and one red, matching the valid and the changed recipe.
		assertTrue(lookup(".fa_color_green").tryQuery().isPresent());
		assertTrue(lookup(".fa_color_red").tryQuery().isPresent());
	}

	@Test
	void certificatesAreChosenAndStored() throws Exception {
		String keystore = dir.resolve("ssl.p12").toString();
		// Creates a keystore file, so the dialog gets a path to a certificate that actually
		// exists.
		UaCertificateManager.createSelfSignedCertificate(keystore, "ssl", "storepw", "storepw", 10, "Test");
		clickOn("SSL certificate");
		interact(() -> lookup("#editCertificatePath").queryAs(TextField.class).setText(keystore));
		clickOn("#editCertificatePath").type(KeyCode.END);
		interact(() -> lookup("#pwdKeystore").queryAs(TextField.class).setText("storepw"));
		clickOn("#pwdKeystore").type(KeyCode.END);
		clickOn("#btnSave");
		// Read through the ServerConfig singleton, not from the dialog.
		assertEquals(keystore, ServerConfig.getInstance().getCertificatePath(CertificateType.SSL));

		clickOn("MQTT certificates");
		interact(() -> lookup("#editCaCertificatePath").queryAs(TextField.class).setText(keystore));
		clickOn("#btnSave");
		assertEquals(keystore, ServerConfig.getInstance().getCertificatePath(CertificateType.MQTT_CA));
	}

	@Test
	void infoShowsTheVersionAndTheLanguageIsStored() {
		clickOn("Info");
		assertEquals("10.6.3", text("#lblVersion"));
		assertTrue(text("#lblCopyright").startsWith("Copyright"));
		clickOn("#bttOk");

		// Selected through runLater on the FX thread; the OK click that follows stores the
		// language.
		Platform.runLater(() -> lookup("#cmbLanguage").queryComboBox().getSelectionModel().select("Deutsch"));
		WaitForAsyncUtils.waitForFxEvents();
		clickOn("OK");
		assertEquals("de", LocaleSettings.getLanguage().getLanguage());
	}

	@Test
	void serverCallbacksAreShown() {
		// The callbacks are called from the test thread, and waitForFxEvents runs before the
		// asserts read the window.
		controller.onNumberOfSessionsChanged(3);
		// Datasource 2 reported BAD together with its message text.
		controller.onDatasourceStateChanged(2, de.obrario.quickhmi.servercommons.enums.Quality.BAD, "No connection.");
		WaitForAsyncUtils.waitForFxEvents();
		assertEquals("3", text("#lblSessions"));
		assertTrue(lookup("No connection.").tryQuery().isPresent());
	}
}
