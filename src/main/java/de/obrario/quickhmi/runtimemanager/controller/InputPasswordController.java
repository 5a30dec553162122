/*
 * Modal password prompt: askPassword loads the view, wires the stage and message into the fresh
 * controller, and blocks until one of the two buttons closes the stage, then reads the result from
 * that controller.
 */
package de.obrario.quickhmi.runtimemanager.controller;

import de.obrario.quickhmi.runtimemanager.Main;
import de.obrario.quickhmi.runtimemanager.SceneLoader;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class InputPasswordController implements Initializable
{
    private Stage dialogStage;
    @FXML
    private Label lblMessage;
    @FXML
    private PasswordField pwdInput;
    @FXML
    private Button btnYes;
    @FXML
    private Button btnNo;
    /**
     * Stays null unless Yes was pressed, which is how askPassword tells a cancel or a closed
     * window from an empty entry.
     */
    private String password = null;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
    }

    @FXML
    public void onBtnYesAction()
    {
        password = pwdInput.getText();
        dialogStage.close();
    }

    @FXML
    public void onBtnNoAction()
    {
        dialogStage.close();
    }

    // Shows a modal password prompt and returns the entered password, or null if it was not confirmed
    public static String askPassword(ResourceBundle resources, String message) {
	    var dialogStage = new Stage();
	    dialogStage.initModality(Modality.APPLICATION_MODAL);
	    dialogStage.setScene(SceneLoader.loadScene("InputPasswordView.fxml"));
	    dialogStage.getIcons().add(Main.appIcon);
	    dialogStage.setTitle(resources.getString("security_prompt"));
	    dialogStage.setResizable(false);

	    // Must follow loadScene directly, since getController hands the controller over once and
	    // then clears it.
	    var controller = (InputPasswordController)SceneLoader.getController();
	    controller.dialogStage = dialogStage;
	    controller.lblMessage.setText(message);

	    // Blocks here; the button handlers set password and close this stage.
	    dialogStage.showAndWait();
	    return controller.password;
    }
}
