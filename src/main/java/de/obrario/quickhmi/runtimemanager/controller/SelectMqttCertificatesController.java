/*
 * Dialog for picking the MQTT CA certificate, client certificate and client private key files,
 * plus the key password. The three browse handlers share lastDirectory, so each file chooser
 * starts next to the previous pick, and Save writes all four values to the ServerConfig at once.
 * initDialog must run before the handlers, which use its stage and store.
 */
package de.obrario.quickhmi.runtimemanager.controller;

import de.obrario.quickhmi.runtimemanager.UiUtils;
import de.obrario.quickhmi.servercommons.AesCipher;
import de.obrario.quickhmi.servercommons.CipherKeys;
import de.obrario.quickhmi.servercommons.ServerConfig;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

public class SelectMqttCertificatesController implements Initializable {
	private ResourceBundle bundle;
	private Stage stage;
	private ServerConfig certificateStore;
	/**
	 * Encrypts the client key password before it is stored.
	 */
	private AesCipher passwordEncryptor = new AesCipher(CipherKeys.key, CipherKeys.iv);

	@FXML
	private GridPane grid;
	@FXML
	private TextField editCaCertificatePath;
	@FXML
	private TextField editClientCertificatePath;
	@FXML
	private TextField editClientKeyPath;
	@FXML
	private PasswordField passClientKey;
	@FXML
	private Button btnSave;
	@FXML
	private Button btnCancel;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		bundle = rb;
	}

	public final void initDialog(Stage stage, ServerConfig certificateStore) {
		this.stage = stage;
		this.certificateStore = certificateStore;

		// Force resize
		stage.sizeToScene();
	}

	/**
	 * Holds the full path of the last chosen file, not a folder; its parent is used as the start
	 * folder. It is empty at first, so the parent is null and the chooser uses its default.
	 */
	private String lastDirectory = "";
	@FXML
	public void btnBrowseCaCertificateAction() {
		// Prefers the folder of the path already in the field; e.g. an existing /certs/ca.crt
		// opens /certs, otherwise the parent of lastDirectory is used.
		File initialDir = new File(editCaCertificatePath.getText());
		if (!initialDir.exists()) {
			initialDir = new File(lastDirectory);
		}

		FileChooser d = new FileChooser();
		d.setTitle(bundle.getString("ca_certificate"));
		d.setInitialDirectory(initialDir.getParentFile());
		d.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Certificate", "*.crt", "*.cert"));

		File file = d.showOpenDialog(stage);
		if (file != null) {
			editCaCertificatePath.setText(file.getAbsolutePath());
			lastDirectory = file.getAbsolutePath();
		}
	}

	@FXML
	public void btnBrowseClientCertificateAction() {
		// Same start-folder rule as the CA browse, applied to the client certificate field.
		File initialDir = new File(editClientCertificatePath.getText());
		if (!initialDir.exists()) {
			initialDir = new File(lastDirectory);
		}

		FileChooser d = new FileChooser();
		d.setTitle(bundle.getString("client_certificate"));
		d.setInitialDirectory(initialDir.getParentFile());
		d.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Certificate", "*.crt", "*.cert"));

		File file = d.showOpenDialog(stage);
		if (file != null) {
			editClientCertificatePath.setText(file.getAbsolutePath());
			lastDirectory = file.getAbsolutePath();
		}
	}

	@FXML
	public void btnBrowseClientKeyAction() {
		// Same rule for the key file, filtered to .key files.
		File initialDir = new File(editClientKeyPath.getText());
		if (!initialDir.exists()) {
			initialDir = new File(lastDirectory);
		}

		FileChooser d = new FileChooser();
		d.setTitle(bundle.getString("client_key"));
		d.setInitialDirectory(initialDir.getParentFile());
		d.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Private key", "*.key"));

		File file = d.showOpenDialog(stage);
		if (file != null) {
			editClientKeyPath.setText(file.getAbsolutePath());
			lastDirectory = file.getAbsolutePath();
		}
	}

	@FXML
	public void onBtnSaveAction() {
		try {
			// A path that does not exist is saved as an empty string, and the key password is
			// encrypted and saved only when the key file exists, otherwise it is empty too.
			certificateStore.setMqttConfig(
				(new File(editCaCertificatePath.getText())).exists() ? editCaCertificatePath.getText() : "",
				(new File(editClientCertificatePath.getText())).exists() ? editClientCertificatePath.getText() : "",
				(new File(editClientKeyPath.getText())).exists() ? editClientKeyPath.getText() : "",
				(new File(editClientKeyPath.getText())).exists() ? passwordEncryptor.encrypt(passClientKey.getText()) : "");
			stage.close();
		} catch (Exception ex) {
			// On failure the dialog stays open; the error is logged and shown.
			LogManager.getLogger().error(ex.getMessage(), ex);
			UiUtils.showAlert(Alert.AlertType.ERROR, bundle.getString("error"), bundle.getString("error_importing_certificate"), ButtonType.OK);
		}
	}

	@FXML
	public void onBtnCancelAction() {
		stage.close();
	}
}
