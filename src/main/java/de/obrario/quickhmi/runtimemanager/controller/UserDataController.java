/*
 * Edits one user's account settings in a JavaFX dialog: the active flag, the forced password
 * change, the lock state, the allowed login attempts and an optional new password. After the FXML
 * loader has called initialize, populate must run before any button is used, since it supplies the
 * stage, the user and the database that every handler reads. Unlocking changes only the in-memory
 * user and the layout. Save checks the input, writes all fields onto the user, persists it through
 * SecurityDb.updateUser, records the result in saved and closes the stage. The caller reads
 * isSaved after the dialog closes.
 */
package de.obrario.quickhmi.runtimemanager.controller;

import de.obrario.quickhmi.runtimemanager.UiUtils;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.security.SecurityDb;
import de.obrario.quickhmi.servercommons.security.User;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.security.NoSuchAlgorithmException;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert.AlertType;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

public class UserDataController implements Initializable{

	private ResourceBundle resources;

	/**
	 * Set by populate. Closed by save and cancel, and shrunk with sizeToScene whenever the unlock
	 * row changes height.
	 */
	Stage stage;
	private SecurityDb securityDb;

	@FXML
	Button btnUnlockUser;

	@FXML
	private CheckBox chkIsActive;

	@FXML
	private CheckBox chkUserMustChangePassword;

	@FXML
	GridPane grid;

	@FXML
	private Label lblCurrentPassword;

	@FXML
	private Label lblNewPassword;

	@FXML
	private Label lblRepeatPassword;

	@FXML
	private Label lblUserMustChangePassword;

	@FXML
	private PasswordField pwdNewPassword;

	@FXML
	private PasswordField pwdRepeatPassword;

	@FXML
	private TextField editMaxLoginAttempts;

	@FXML
	private VBox vbox;

	/**
	 * The User passed to populate, kept by reference, so the setters in save change the caller's
	 * object directly.
	 */
	User userData;

	/**
	 * Stays false until a save stores the result of updateUser. Cancel sets it back to false.
	 */
	private boolean saved = false;

	@Override
	public void initialize(URL location, ResourceBundle resources) {
		this.resources = resources;
		btnUnlockUser.setOnAction(new EventHandler<ActionEvent>() {
		    @Override
		    public void handle(ActionEvent event) {
		    	// Nothing is persisted here. Hiding the button is what makes a later save write
		    	// locked as false.
		    	userData.setLocked(false);
		    	// The row is collapsed by setting both its minimum and maximum height to 0, so the
		    	// hidden button leaves no gap. sizeToScene then shrinks the window.
		    	grid.getRowConstraints().get(GridPane.getRowIndex(btnUnlockUser)).setMinHeight(0);
		    	grid.getRowConstraints().get(GridPane.getRowIndex(btnUnlockUser)).setMaxHeight(0);
		    	btnUnlockUser.setVisible(false);
		    	stage.sizeToScene();
		    }
		});
	}

	public final void populate(Stage stage, User userData, SecurityDb securityDb){
		this.stage = stage;
		this.userData = userData;
		this.securityDb = securityDb;
		chkIsActive.setSelected(userData.isActive());
		chkUserMustChangePassword.setSelected(userData.isMustChangePassword());
		editMaxLoginAttempts.setText(Integer.toString(userData.getMaxLoginErrors()));

		// A locked user gets a 35 px row with the button visible. Otherwise the row is pinned to 0
		// px, because its visibility and height depend only on the current user.
		if (userData.isLocked()){
			grid.getRowConstraints().get(GridPane.getRowIndex(btnUnlockUser)).setMinHeight(35);
	    	grid.getRowConstraints().get(GridPane.getRowIndex(btnUnlockUser)).setMaxHeight(35);
	    	btnUnlockUser.setVisible(true);
		} else {
			grid.getRowConstraints().get(GridPane.getRowIndex(btnUnlockUser)).setMinHeight(0);
	    	grid.getRowConstraints().get(GridPane.getRowIndex(btnUnlockUser)).setMaxHeight(0);
	    	btnUnlockUser.setVisible(false);
		}
		vbox.requestFocus();
		stage.sizeToScene();
	}

	public final boolean isSaved(){
		return saved;
	}

	@FXML
	public void onBtnSaveAction(){
		/**
		 * Password
		 */
		// only update password if the user has entered a password
		if (!pwdNewPassword.getText().equals("")){
			// check if both passwords are the same
			if (!pwdNewPassword.getText().equals(pwdRepeatPassword.getText())){
				UiUtils.showAlert(AlertType.ERROR, "Error", this.resources.getString("passwords_dont_match"));
				return;
			}

			// set password hash of new password
			try {
				// The password is stored as the SHA-256 hex digest produced by ServerUtils.
				userData.setPassword(ServerUtils.sha256Hex(pwdNewPassword.getText()));
			} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
				LogManager.getLogger().error("Couldn't get hash of password.", e);
				UiUtils.showAlert(AlertType.ERROR, "Error", "An unknown error occured when saving user. Please check the logfile.");
				return;
			}
		}

		// set active
		userData.setActive(chkIsActive.isSelected());

		// is user forced to change password at next login?
		userData.setMustChangePassword(chkUserMustChangePassword.isSelected());

		// Visibility stands for the lock state. A button that is still visible means unlock was
		// not clicked, so the user stays locked.
		userData.setLocked(btnUnlockUser.isVisible());
		// The login error counter is set back to 0 on every successful save.
		userData.resetLoginError(0);

		// set a new limit of login attempts after which the account gets locked
		try{
			// Input such as "abc" shows an alert and returns with the dialog still open. The
			// setters above have already changed userData in memory.
			userData.setMaxLoginErrors(Integer.parseInt(editMaxLoginAttempts.getText()));
		}catch (NumberFormatException nfe){
			UiUtils.showAlert(AlertType.ERROR, "Error", "Number of allowed login attempts must be numeric.");
			return;
		}

		// update user
		this.saved = securityDb.updateUser(userData);

		// The stage closes whether or not updateUser succeeded, so the caller relies on isSaved.
		stage.close();
	}

	@FXML
	public void onBtnCancelAction(){
		saved = false;
		stage.close();
	}

}
