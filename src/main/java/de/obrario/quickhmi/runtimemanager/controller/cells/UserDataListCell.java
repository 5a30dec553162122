/*
 * Shows one User as a row in a JavaFX list. A single GridPane per cell holds a disabled "active"
 * checkbox, the login name, the maximum login error count and a disabled "locked" checkbox. The
 * constructor builds the grid once and sizes three of its four columns from the widths of the
 * header regions it is given, so the rows line up under them. Each updateItem call fills the
 * controls for the current user and installs a double-click handler that opens a modal user
 * editor. After the editor closes, the listener runs only if the editor reports that it saved.
 */
package de.obrario.quickhmi.runtimemanager.controller.cells;

import de.obrario.quickhmi.runtimemanager.Main;
import de.obrario.quickhmi.runtimemanager.SceneLoader;
import de.obrario.quickhmi.runtimemanager.callbacks.Callback;
import de.obrario.quickhmi.runtimemanager.controller.UserDataController;
import de.obrario.quickhmi.servercommons.security.SecurityDb;
import de.obrario.quickhmi.servercommons.security.User;

import java.util.ResourceBundle;

import javafx.event.EventHandler;
import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.input.MouseEvent;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.stage.Modality;
import javafx.stage.Stage;

public class UserDataListCell extends ListCell<User>
{
    /**
     * The bundle provides the editor window title, and the store is passed to the editor together
     * with the user.
     */
    ResourceBundle bundle;
    SecurityDb store;
    
    /**
     * The constructor reads indices 0, 2 and 3, so at least four regions must be passed or
     * construction throws ArrayIndexOutOfBoundsException.
     */
    private Region[] columnRegions;
    private GridPane grid;
    private CheckBox activeBox;
    private Label nameLabel;
    private Label maxLoginErrorsLabel;
    private CheckBox lockedBox;
    /**
     * Runs after a saved edit, typically so the owner can reload the list; when null, no one is
     * notified.
     */
    Callback listener;
		
    public final void setListener(Callback listener)
    {
        this.listener = listener;
    }
    
    public UserDataListCell(ResourceBundle bundle, SecurityDb store, Region... columnRegions) 
    {
        this.bundle = bundle;
        this.store = store;
        this.columnRegions = columnRegions;

        // Zero cell padding leaves the grid's own padding (10 top and bottom, 20 left, 30 right)
        // as the only row inset.
        setPadding(new Insets(0));

        grid = new GridPane();
        grid.setPadding(new Insets(10, 30, 10, 20));
        grid.setHgap(15);
        grid.setVgap(5);

        activeBox = new CheckBox();
        // Disabled so the row only displays the flags; changes are made in the editor dialog.
        activeBox.setDisable(true);

        nameLabel = new Label();
        maxLoginErrorsLabel = new Label();

        lockedBox = new CheckBox();
        lockedBox.setDisable(true);

        grid.addRow(0, activeBox, nameLabel, maxLoginErrorsLabel, lockedBox);

		ColumnConstraints colConstraint1 = new ColumnConstraints();
		colConstraint1.setFillWidth(true);
		colConstraint1.setHgrow(Priority.SOMETIMES);
		colConstraint1.setHalignment(HPos.CENTER);
		// Header widths are read once here, so resizing the header later does not change cells
		// that already exist.
		colConstraint1.setPrefWidth(columnRegions[0].getWidth());
		colConstraint1.setMaxWidth(columnRegions[0].getWidth());
		grid.getColumnConstraints().add(colConstraint1);
		
		ColumnConstraints colConstraint2 = new ColumnConstraints();
		colConstraint2.setFillWidth(true);
		// The only ALWAYS column, so the name column takes all the width the three fixed columns
		// leave over.
		colConstraint2.setHgrow(Priority.ALWAYS);
		grid.getColumnConstraints().add(colConstraint2);

		ColumnConstraints colConstraint3 = new ColumnConstraints();
		colConstraint3.setFillWidth(true);
		colConstraint3.setHgrow(Priority.NEVER);
		colConstraint3.setHalignment(HPos.RIGHT);
		colConstraint3.setPrefWidth(columnRegions[2].getWidth());
		colConstraint3.setMaxWidth(columnRegions[2].getWidth());
		grid.getColumnConstraints().add(colConstraint3);
		
		ColumnConstraints colConstraint4 = new ColumnConstraints();
		colConstraint4.setFillWidth(true);
		colConstraint4.setHgrow(Priority.NEVER);
		colConstraint4.setHalignment(HPos.CENTER);
		colConstraint4.setPrefWidth(columnRegions[3].getWidth());
		colConstraint4.setMaxWidth(columnRegions[3].getWidth());
		grid.getColumnConstraints().add(colConstraint4);
    }

    @Override
    protected void updateItem(User user, boolean empty) 
    {
        super.updateItem(user, empty);

        // Cells are reused. Clearing the graphic and the click handler keeps an empty row from
        // showing or opening the previous user.
        if (empty || user == null) 
        {
             setText(null);
             setGraphic(null);
             setOnMouseClicked(null);
             setBackground(null);
             return;
        } 

        // Cleared because the content is shown through the graphic, not the cell text.
        setText(null);
        activeBox.setSelected(user.isActive());
        nameLabel.setText(user.getLoginName());
        maxLoginErrorsLabel.setText(user.getMaxLoginErrors() + "");
        lockedBox.setSelected(user.isLocked());

        // A new handler replaces the old one on every update, so a double-click always edits the
        // user this cell is showing now.
        setOnMouseClicked(new EventHandler<MouseEvent>() 
        {
            @Override
            public void handle(MouseEvent click) 
            {
                if (click.getClickCount() == 2) 
                {
                    Stage stage = new Stage();
                    stage.initModality(Modality.APPLICATION_MODAL);

                    stage.setScene(SceneLoader.loadScene("UserDataView.fxml"));
                    stage.getIcons().add(Main.appIcon);
                    stage.setTitle(bundle.getString("user_data"));
                    stage.setResizable(false);
                    stage.sizeToScene();

                    // The cast assumes the last scene loaded was UserDataView.fxml, so the
                    // controller is fetched right after loadScene.
                    UserDataController controller = (UserDataController)SceneLoader.getController();
                    controller.populate(stage, user, store);

                    // showAndWait blocks until the dialog closes, so isSaved is read only once
                    // editing has finished.
                    stage.showAndWait();

                    if (controller.isSaved() && listener != null)
                        listener.execute();
                }
            }
		});
        setGraphic(grid);
	}
}
