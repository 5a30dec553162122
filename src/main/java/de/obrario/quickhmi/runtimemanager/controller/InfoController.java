package de.obrario.quickhmi.runtimemanager.controller;

import de.obrario.quickhmi.servercommons.VersionInfo;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.Calendar;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.stage.Window;

import org.apache.logging.log4j.LogManager;

public class InfoController implements Initializable {
	@FXML
	private Button bttOk;
	@FXML
	private Label lblVersion;
	@FXML
	private Label lblCopyright;
	@FXML
	private Hyperlink linkInternet;
	@FXML
	private Hyperlink linkSupport;

	/**
	 * Both stay null if the bundle strings are not valid URIs; the error is only logged.
	 */
	private URI internetUri, supportUri;
	
	@FXML
	private void onBttOkClick() {
		// Hides the window that holds this dialog's scene.
		Window w = bttOk.getScene().getWindow();
		w.hide();
	}

	@FXML
	private void onLinkInternetClick() {
		try {
			// A failure to launch the browser is logged, not shown to the user.
			Desktop.getDesktop().browse(internetUri);
		} catch (IOException ex) {
			LogManager.getLogger().error("Exception while opening internet link in InfoController.", ex);
		}
	}

	@FXML
	private void onLinkSupportClick() {
		try {
			Desktop.getDesktop().browse(supportUri);
		} catch (IOException ex) {
			LogManager.getLogger().error("Exception while opening support link in InfoController.", ex);
		}
	}

	@Override
	public void initialize(URL url, ResourceBundle rb) {
		lblVersion.setText(VersionInfo.current.toString());
		// The year comes from the system clock when the dialog opens.
		lblCopyright.setText(String.format("Copyright %s Acme Automation Ltd", Calendar.getInstance().get(Calendar.YEAR)));
		linkInternet.setText(rb.getString("link_internet"));
		linkSupport.setText(rb.getString("link_support"));

		try {
			internetUri = new URI(rb.getString("link_internet"));
			supportUri = new URI(rb.getString("link_support"));
		} catch (URISyntaxException ex) {
			LogManager.getLogger().error("Exception while initializing InfoController.", ex);
		}
	}
}
