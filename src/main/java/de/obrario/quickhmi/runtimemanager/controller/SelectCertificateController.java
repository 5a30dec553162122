/*
 * Dialog for choosing a PFX or PKCS#12 certificate file, with its keystore and key passwords, for
 * the certificate type given to initDialog. The path is checked as it is typed or browsed, which
 * enables the password fields and Save only for an existing .pfx or .p12 file. Save first loads
 * the certificate with the entered passwords and, only if that succeeds, stores the path and both
 * encrypted passwords in the ServerConfig and closes. initDialog must run before any handler,
 * since they use its stage, store and type.
 */
package de.obrario.quickhmi.runtimemanager.controller;

import de.obrario.quickhmi.runtimemanager.UiUtils;
import de.obrario.quickhmi.servercommons.AesCipher;
import de.obrario.quickhmi.servercommons.CertificateProvider;
import de.obrario.quickhmi.servercommons.CipherKeys;
import de.obrario.quickhmi.servercommons.ServerConfig;
import de.obrario.quickhmi.servercommons.enums.CertificateType;

import java.io.File;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.FileChooser;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

public class SelectCertificateController implements Initializable {
	private ResourceBundle bundle;
	private Stage stage;
	private ServerConfig certificateStore;
	private CertificateType certificateType;
	private AesCipher passwordEncryptor = new AesCipher(CipherKeys.key, CipherKeys.iv);

	@FXML
	private GridPane grid;
	@FXML
	private TextField editCertificatePath;
	@FXML
	private Label lblPwdKeystore;
	@FXML
	private Label lblPwdKey;
	@FXML
	private PasswordField pwdKeystore;
	@FXML
	private PasswordField pwdKey;
	@FXML
	private CheckBox chkDifferingKeyPwd;
	@FXML
	private Button btnSave;
	@FXML
	private Button btnCancel;

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		bundle = rb;

		// The key password is editable only when the checkbox is ticked, and the checkbox follows
		// the keystore label, so it stays disabled until a usable path enables the keystore
		// fields.
		lblPwdKey.disableProperty().bind(chkDifferingKeyPwd.selectedProperty().not());
		pwdKey.disableProperty().bind(chkDifferingKeyPwd.selectedProperty().not());
		chkDifferingKeyPwd.disableProperty().bind(lblPwdKeystore.disabledProperty());

		// Keystore fields start disabled until a valid path is entered.
		lblPwdKeystore.setDisable(true);
		pwdKeystore.setDisable(true);
	}

	public final void initDialog(Stage stage, ServerConfig certificateStore, CertificateType certificateType) {
		this.stage = stage;
		this.certificateStore = certificateStore;
		this.certificateType = certificateType;

		// Force resize
		stage.sizeToScene();
	}

	@FXML
	public void btnBrowseCertificateAction() {
		FileChooser d = new FileChooser();

		if (certificateType == CertificateType.SSL) {
			d.setTitle(bundle.getString("ssl_certificate"));
		} else {
			d.setTitle(bundle.getString("opc_app_certificate"));
		}

		// Opens in the folder of the already stored certificate, if there is one.
		if (certificateStore.getCertificatePath(certificateType) != null) {
			d.setInitialDirectory(new File(certificateStore.getCertificatePath(certificateType)).getParentFile());
		}
		d.getExtensionFilters().addAll(new FileChooser.ExtensionFilter("Certificate", "*.pfx", "*.p12"));

		File r = d.showOpenDialog(stage);
		if (r != null) {
			editCertificatePath.setText(r.getAbsolutePath());
			updatePathStatus();
		}
	}

	@FXML
	public void onPwdKeystoreKeyReleased() {
		// While the checkbox is unticked the key password mirrors the keystore password, so Save
		// passes the same value for both.
		if (!chkDifferingKeyPwd.isSelected()) {
			pwdKey.setText(pwdKeystore.getText());
		}
	}

	@FXML
	public void onEditCertificatePathKeyReleased() {
		updatePathStatus();
	}

	private void updatePathStatus() {
		String certPath = editCertificatePath.getText();
		File f = new File(certPath);
		if (f.exists() && !f.isDirectory()) {
			editCertificatePath.setStyle("-fx-text-fill: black");

			// The extension is the text after the last dot, compared case-sensitively: server.p12
			// gives p12, and a name without a dot gives the whole name and lands in the default
			// branch.
			String[] n = f.getName().split("\\.");
			String ext = n[n.length - 1];

			switch (ext) {
				case "pfx":
				case "p12":
					lblPwdKeystore.setDisable(false);
					pwdKeystore.setDisable(false);
					btnSave.setDisable(false);
					break;
				default:
					editCertificatePath.setStyle("-fx-text-fill: red");
					lblPwdKeystore.setDisable(true);
					pwdKeystore.setDisable(true);
					// Clearing the tick disables the key password field through its binding.
					chkDifferingKeyPwd.setSelected(false);
					btnSave.setDisable(true);
					break;
			}
		} else {
			editCertificatePath.setStyle("-fx-text-fill: red");
			lblPwdKeystore.setDisable(true);
			pwdKeystore.setDisable(true);
			chkDifferingKeyPwd.setSelected(false);
			btnSave.setDisable(true);
		}
	}

	@FXML
	public void onChkDifferingKeyPwdAction() {
		// Unticking copies the keystore password into the key password, replacing any separate key
		// password typed.
		if (!chkDifferingKeyPwd.isSelected()) {
			pwdKey.setText(pwdKeystore.getText());
		}
	}

	@FXML
	public void onBtnSaveAction() {
		try {
			// Throws if the file or passwords do not open, so nothing is stored and the dialog
			// stays open with an error alert.
			CertificateProvider.loadCertificate(editCertificatePath.getText(), pwdKeystore.getText(), pwdKey.getText(), null);

			// Certificate is valid
			certificateStore.setCertificate(
				certificateType,
				editCertificatePath.getText(),
				passwordEncryptor.encrypt(pwdKeystore.getText()),
				passwordEncryptor.encrypt(pwdKey.getText()));
			stage.close();
		} catch (Exception ex) {
			LogManager.getLogger().error(ex.getMessage(), ex);
			UiUtils.showAlert(Alert.AlertType.ERROR, bundle.getString("error"), bundle.getString("error_importing_certificate"), ButtonType.OK);
		}
	}

	@FXML
	public void onBtnCancelAction() {
		stage.close();
	}
}
