/*
 * Manages the server's runtime from a single window. initialize loads the instances, registers
 * itself as their listener, binds itself on the RMI registry at port 1100 and fills the view. Main
 * then calls setStage once the window is shown; it asks for the project password, may start the
 * service, and asks the server at port 1099 for its status. The server answers through the two
 * callbacks at the end. Every dialog is built by dialog(), and its controller is fetched from
 * SceneLoader.getController straight afterwards, before any other scene is loaded.
 */
package de.obrario.quickhmi.runtimemanager.controller;

import de.obrario.quickhmi.runtimemanager.LocaleSettings;
import de.obrario.quickhmi.runtimemanager.Main;
import de.obrario.quickhmi.runtimemanager.SceneLoader;
import de.obrario.quickhmi.runtimemanager.UiUtils;
import de.obrario.quickhmi.runtimemanager.controller.cells.ConnectionCell;
import de.obrario.quickhmi.runtimemanager.controller.cells.RecipeSignatureCell;
import de.obrario.quickhmi.runtimemanager.controller.cells.UrlListCell;
import de.obrario.quickhmi.runtimemanager.controller.cells.UserDataListCell;
import de.obrario.quickhmi.servercommons.InstanceManager;
import de.obrario.quickhmi.servercommons.RecipeStore;
import de.obrario.quickhmi.servercommons.RmiRegistryUtil;
import de.obrario.quickhmi.servercommons.ServerConfig;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.enums.CertificateType;
import de.obrario.quickhmi.servercommons.enums.Quality;
import de.obrario.quickhmi.servercommons.enums.ServiceState;
import de.obrario.quickhmi.servercommons.exceptions.InvalidVersionException;
import de.obrario.quickhmi.servercommons.interfaces.Refreshable;
import de.obrario.quickhmi.servercommons.interfaces.RmToServerCommunication;
import de.obrario.quickhmi.servercommons.interfaces.ServerToRmCommunication;
import de.obrario.quickhmi.servercommons.objects.ProjectInstance;
import de.obrario.quickhmi.servercommons.objects.Recipe;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;
import de.obrario.quickhmi.servercommons.security.User;

import java.io.File;
import java.net.URL;
import java.rmi.AlreadyBoundException;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.input.MouseEvent;
import javafx.stage.FileChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

/**
 * The RuntimeManager's main window: the active instance's project, the server state, and the
 * datasources, users, URLs and recipes of the instance. The server reports sessions and
 * datasource states through the ServerToRmCommunication callbacks.
 */
public class MainController implements Initializable, Refreshable, ServerToRmCommunication {
	/**
	 * Kept from initialize, because every later message and label text is looked up here.
	 */
	private ResourceBundle resources;
	/**
	 * Null until setStage runs; it is the owner of the file chooser and of every dialog.
	 */
	private Stage stage;
	/**
	 * Source of the active instance; getActiveInstance may return null, which refresh and
	 * refreshServerState handle.
	 */
	private InstanceManager instanceManager;

	@FXML
	private Label lblProject;
	@FXML
	private Label lblServerState;
	@FXML
	private Label lblSessions;
	@FXML
	private Button btnStartStop;
	@FXML
	private Label hdrDsActive;
	@FXML
	private Label hdrDsType;
	@FXML
	private Label hdrDsName;
	@FXML
	private Label hdrDsDescription;
	@FXML
	private ListView<DataSource> lvDatasources;
	@FXML
	private Label hdrUserActive;
	@FXML
	private Label hdrUserName;
	@FXML
	private Label hdrUserMaxErrors;
	@FXML
	private Label hdrUserLocked;
	@FXML
	private ListView<User> lvUsers;
	@FXML
	private CheckBox chkSecurity;
	@FXML
	private ListView<String> lvUrls;
	@FXML
	private ListView<Recipe> lvRecipes;
	@FXML
	private ComboBox<String> cmbLanguage;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;
		instanceManager = InstanceManager.loadInstances();
		instanceManager.setListener(this);

		lvDatasources.setCellFactory(lv -> new ConnectionCell(resources, hdrDsActive, hdrDsType, hdrDsName, hdrDsDescription));
		// Only a double click opens the editor; see onDatasourceClicked.
		lvDatasources.setOnMouseClicked(this::onDatasourceClicked);
		lvUrls.setCellFactory(lv -> new UrlListCell(lv));
		lvRecipes.setCellFactory(lv -> new RecipeSignatureCell());
		cmbLanguage.getItems().addAll("English", "Deutsch");
		// Index 1 is "Deutsch" in the order added above, so any locale other than German shows
		// English.
		cmbLanguage.getSelectionModel().select(LocaleSettings.getLanguage().getLanguage().equals("de") ? 1 : 0);

		// Publish the callback interface at port 1100, as the console does
		try {
			// RmiRegistryUtil.bind logs RemoteExceptions itself and throws only when the name is
			// taken. In that case the old binding is removed and the bind is tried once more; a
			// second failure is only logged.
			RmiRegistryUtil.bind(this, ServerToRmCommunication.class.getName(), 1100);
		} catch (AlreadyBoundException e) {
			RmiRegistryUtil.unbind(ServerToRmCommunication.class.getName(), 1100);
			try {
				RmiRegistryUtil.bind(this, ServerToRmCommunication.class.getName(), 1100);
			} catch (AlreadyBoundException e1) {
				LogManager.getLogger().error("RuntimeManager already running.");
			}
		}
		// Runs after binding, so the lists show the instance even when the bind failed.
		refresh();
	}

	/**
	 * Takes the main window, asks for the project password until it is right, starts a stopped
	 * server when -autostart was given and asks the server for its status.
	 */
	public final void setStage(Stage stage) {
		this.stage = stage;
		// Closing the window unbinds the callback and then ends the whole process with
		// System.exit, although this object is still exported.
		stage.setOnCloseRequest(e -> {
			RmiRegistryUtil.unbind(ServerToRmCommunication.class.getName(), 1100);
			System.exit(0);
		});
		ProjectInstance instance = instanceManager.getActiveInstance();
		// Loops until the password is correct. A null answer means the prompt was cancelled.
		// Platform.exit alone would return and prompt again, so System.exit follows it.
		if (instance != null && instance.getProject().isPasswordProtected()) {
			String message = resources.getString("password_required");
			while (true) {
				String password = InputPasswordController.askPassword(resources, message);
				if (password == null) {
					Platform.exit();
					System.exit(0);
				}
				if (instance.getProject().checkPassword(password)) {
					break;
				}
				// The first prompt says a password is required; every retry says it was wrong.
				message = resources.getString("password_incorrect");
			}
		}
		// Autostart starts the service only when it is not already running, so a running server is
		// left alone.
		if (Main.autoStart && ServerUtils.getServiceState() != ServiceState.RUNNING) {
			setServerRunning(true);
		}
		// Sent last, after any start, so the server's reply through the callbacks reflects the new
		// state.
		requestServerStatus();
	}

	@Override
	public void refresh() {
		ProjectInstance instance = instanceManager.getActiveInstance();
		// Everything is cleared first, so with no active instance the lists are empty and the
		// project label shows "-".
		lvDatasources.getItems().clear();
		lvUsers.getItems().clear();
		lvUrls.getItems().clear();
		lvRecipes.getItems().clear();
		lblProject.setText("-");
		if (instance != null) {
			File projectFile = instance.getInstanceFiles().getProjectFile();
			if (projectFile != null) {
				lblProject.setText(projectFile.getName());
			}
			lvDatasources.getItems().setAll(instance.getProject().getStandaloneDatasources(true));

			// Set again on each refresh because each cell captures this instance's security
			// database. When a cell reports a change, its listener reloads the user list.
			lvUsers.setCellFactory(lv -> {
				UserDataListCell cell = new UserDataListCell(resources, instance.getSecurityDb(), hdrUserActive, hdrUserName,
						hdrUserMaxErrors, hdrUserLocked);
				cell.setListener(() -> lvUsers.getItems().setAll(instance.getSecurityDb().getUsers()));
				return cell;
			});
			lvUsers.getItems().setAll(instance.getSecurityDb().getUsers());
			chkSecurity.setSelected(instance.getSecurityDb().isSecurityEnabled());

			// One URL per local host name, scheme and port. For example, hosts a and b with HTTP
			// ports "80" give two entries.
			for (String host : ServerUtils.getLocalHostNames()) {
				addUrls("http", host, instance.getInstanceFiles().getHttpPorts());
				addUrls("https", host, instance.getInstanceFiles().getHttpsPorts());
			}

			RecipeStore recipeStore = new RecipeStore();
			// Recipes are shown only when loading succeeds; otherwise the list stays empty.
			if (recipeStore.loadRecipes(instance.getInstanceFiles().getRecipesPath())) {
				lvRecipes.getItems().setAll(recipeStore.getRecipes().values());
			}
		}
		refreshServerState();
	}

	private void addUrls(String scheme, String host, String ports) {
		// Ports come as a semicolon-separated string. "8080;;8443" yields two URLs, because the
		// empty middle entry is skipped.
		for (String port : ports.split(";")) {
			if (!port.isBlank()) {
				lvUrls.getItems().add(scheme + "://" + host + ":" + port);
			}
		}
	}

	private void refreshServerState() {
		// The label and button are taken from the service state each time, not from any cached
		// flag.
		boolean running = ServerUtils.getServiceState() == ServiceState.RUNNING;
		lblServerState.setText(resources.getString(running ? "server_running" : "server_stopped"));
		btnStartStop.setText(resources.getString(running ? "stop_server" : "start_server"));
		// Without an active instance there is nothing to run, so the button is disabled.
		btnStartStop.setDisable(instanceManager.getActiveInstance() == null);
	}

	private void setServerRunning(boolean start) {
		try {
			// A failed change is only logged; the refresh below then shows the state the service
			// is actually in.
			ServerUtils.changeServiceState(start);
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
		}
		refreshServerState();
	}

	private void requestServerStatus() {
		// lookup returns null when no server is bound at 1099, and then nothing is requested.
		RmToServerCommunication server = (RmToServerCommunication) RmiRegistryUtil.lookup(RmToServerCommunication.class.getName(), 1099);
		if (server != null) {
			try {
				server.requestInitialStatusInformation();
			} catch (Exception e) {
				LogManager.getLogger().error("Error requesting server status.", e);
			}
		}
	}

	@FXML
	public void onBtnStartStopAction() {
		// Toggles the service: a running server is stopped, any other state leads to a start.
		setServerRunning(ServerUtils.getServiceState() != ServiceState.RUNNING);
		requestServerStatus();
	}

	@FXML
	public void onBtnLoadProjectAction() {
		FileChooser chooser = new FileChooser();
		chooser.setTitle(resources.getString("load_project"));
		chooser.getExtensionFilters().add(new FileChooser.ExtensionFilter("QuickHMI export", "*.qexp"));
		File file = chooser.showOpenDialog(stage);
		if (file != null) {
			importProject(file);
		}
	}

	/**
	 * Imports an export file into the active instance, creating it when there is none. A running
	 * server is stopped first, if the user agrees.
	 */
	public final void importProject(File file) {
		if (ServerUtils.getServiceState() == ServiceState.RUNNING) {
			// Closing the dialog without an answer counts as NO, and the import is abandoned.
			if (UiUtils.showAlert(Alert.AlertType.CONFIRMATION, resources.getString("load_project"), resources.getString("stop_server_to_continue"),
					ButtonType.YES, ButtonType.NO).orElse(ButtonType.NO) != ButtonType.YES) {
				return;
			}
			setServerRunning(false);
		}
		if (instanceManager.getActiveInstance() == null) {
			// The import needs a target instance, so one is created when none is active.
			instanceManager.createInstance(true);
		}
		boolean success;
		try {
			success = instanceManager.getActiveInstance().importExport(file);
		} catch (InvalidVersionException e) {
			success = false;
		}
		refresh();
		if (!success) {
			UiUtils.showAlert(Alert.AlertType.ERROR, resources.getString("error"), resources.getString("error_importing_project"), ButtonType.OK);
		}
	}

	private void onDatasourceClicked(MouseEvent event) {
		DataSource datasource = lvDatasources.getSelectionModel().getSelectedItem();
		// Acts on the current selection, and only for a double click.
		if (event.getClickCount() == 2 && datasource != null) {
			editDatasource(datasource);
		}
	}

	private void editDatasource(DataSource datasource) {
		Stage dialog = dialog("DatasourceView.fxml", resources.getString("datasource"));
		DatasourceDataController controller = (DatasourceDataController) SceneLoader.getController();
		controller.populate(dialog, datasource);
		dialog.showAndWait();
		// A cancelled dialog changes nothing. A saved one applies the parameters, saves the whole
		// project and redraws the list so the cell shows the new values.
		if (controller.isSaved()) {
			datasource.applyParameters();
			instanceManager.getActiveInstance().getProject().save();
			lvDatasources.refresh();
		}
	}

	@FXML
	public void onChkSecurityAction() {
		// Turning security on takes effect at once. Turning it off needs the double confirmation;
		// if that is refused, the checkbox is set back to selected.
		if (chkSecurity.isSelected()) {
			instanceManager.getActiveInstance().getSecurityDb().setSecurityEnabled(true);
			return;
		}
		Stage dialog = dialog("DoubleConfirmationView.fxml", resources.getString("security_system"));
		DoubleConfirmationController controller = (DoubleConfirmationController) SceneLoader.getController();
		dialog.showAndWait();
		if (controller.isConfirmed()) {
			instanceManager.getActiveInstance().getSecurityDb().setSecurityEnabled(false);
		} else {
			chkSecurity.setSelected(true);
		}
	}

	@FXML
	public void onBtnSslCertificateAction() {
		openCertificateDialog(CertificateType.SSL, "ssl_certificate");
	}

	@FXML
	public void onBtnOpcCertificateAction() {
		openCertificateDialog(CertificateType.OPCApp, "opc_app_certificate");
	}

	/**
	 * Shared by the SSL and OPC buttons; only the certificate type and the title key differ.
	 */
	private void openCertificateDialog(CertificateType type, String titleKey) {
		Stage dialog = dialog("SelectCertificateView.fxml", resources.getString(titleKey));
		((SelectCertificateController) SceneLoader.getController()).initDialog(dialog, ServerConfig.getInstance(), type);
		dialog.showAndWait();
	}

	@FXML
	public void onBtnMqttCertificatesAction() {
		Stage dialog = dialog("SelectMqttCertificatesView.fxml", resources.getString("mqtt_certificates"));
		((SelectMqttCertificatesController) SceneLoader.getController()).initDialog(dialog, ServerConfig.getInstance());
		dialog.showAndWait();
	}

	@FXML
	public void onBtnInfoAction() {
		dialog("InfoView.fxml", resources.getString("info")).showAndWait();
	}

	@FXML
	public void onCmbLanguageAction() {
		// Only hands the choice to LocaleSettings and reloads no scene. main passes LocaleSettings
		// to SceneLoader when the program starts, and the alert tells the user about the change.
		LocaleSettings.setLanguage(cmbLanguage.getSelectionModel().getSelectedIndex() == 1 ? Locale.GERMAN : Locale.ENGLISH);
		UiUtils.showAlert(Alert.AlertType.INFORMATION, resources.getString("language"), resources.getString("language_changed"), ButtonType.OK);
	}

	/**
	 * Loads a view into a new modal window. Its controller is left for SceneLoader.getController.
	 */
	private Stage dialog(String view, String title) {
		Stage dialog = new Stage();
		// Application-modal and owned by the main window, so showAndWait blocks input to every
		// other window until it closes.
		dialog.initModality(Modality.APPLICATION_MODAL);
		dialog.initOwner(stage);
		dialog.setScene(SceneLoader.loadScene(view));
		dialog.getIcons().add(Main.appIcon);
		dialog.setTitle(title);
		dialog.setResizable(false);
		return dialog;
	}

	@Override
	public void onNumberOfSessionsChanged(int numberOfSessions) {
		// RMI calls arrive on threads other than the JavaFX thread, so the label is changed via
		// runLater.
		Platform.runLater(() -> lblSessions.setText(String.valueOf(numberOfSessions)));
	}

	@Override
	public void onDatasourceStateChanged(long id, Quality quality, String value) {
		Platform.runLater(() -> {
			// The lookup runs on the JavaFX thread too. Ids that match no datasource of the active
			// project are ignored.
			DataSource datasource = instanceManager.getActiveInstance().getProject().findDatasourceById(id);
			if (datasource != null) {
				datasource.setState(quality, value);
				lvDatasources.refresh();
			}
		});
	}
}
