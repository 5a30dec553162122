/*
 * Backs a confirmation dialog in which Yes stays disabled until the checkbox is ticked, either
 * button closes the window, and the caller reads isConfirmed afterwards to learn the choice.
 */
package de.obrario.quickhmi.runtimemanager.controller;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.stage.Stage;

public class DoubleConfirmationController implements Initializable
{
    /**
     * Set only by the Yes button.
     */
    private boolean confirmed = false;
    @FXML
    private Label icon;
    @FXML
    private Label lblMessage;
    @FXML
    private CheckBox chkIUnderstand;
    @FXML
    private Button btnYes;
    @FXML
    private Button btnNo;

    @Override
    public void initialize(URL location, ResourceBundle resources)
    {
        // The binding tracks the checkbox live, so unticking it disables Yes again.
        btnYes.disableProperty().bind(chkIUnderstand.selectedProperty().not());
    }

    @FXML
    public void onBtnYesAction()
    {
        confirmed = true;
        ((Stage)btnYes.getScene().getWindow()).close();
    }

    @FXML
    public void onBtnNoAction()
    {
        ((Stage)btnNo.getScene().getWindow()).close();
    }

    /**
     * Stays false when the dialog closes through No or any other way.
     */
    public final boolean isConfirmed()
    {
        return confirmed;
    }
}
