/*
 * Renders a DataSource as one list row in a grid that each cell builds once and reuses on every
 * update. Row 0 holds a read-only active checkbox, a display name for the connection type, the
 * name and the description. Row 1 shows the error text only when there is one. Column widths are
 * copied from the Regions given to the constructor, so the cells line up with those regions at
 * construction time. Alternate rows get a faint tint, chosen by the item's index in the enclosing
 * ListView.
 */
package de.obrario.quickhmi.runtimemanager.controller.cells;

import java.util.ResourceBundle;

import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;

import javafx.geometry.HPos;
import javafx.geometry.Insets;
import javafx.geometry.VPos;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.ColumnConstraints;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.RowConstraints;
import javafx.scene.paint.Color;

public class ConnectionCell extends ListCell<DataSource> {
	
	private ResourceBundle resources;
	/**
	 * Needs at least four regions, because indices 0 to 3 are read in the constructor and fewer
	 * entries throw ArrayIndexOutOfBoundsException.
	 */
	private Region[] columnWidths;
	
    private GridPane grid;
	
	private CheckBox activeCheckBox;
	
	private Label typeLabel;
	private Label nameLabel;
	private Label descriptionLabel;
	private Label errorLabel;

	/**
     * Instantiates a new Connection cell.
     *
     * @param resources the resources
     * @param columnWidths the column widths
     */
    public ConnectionCell(ResourceBundle resources, Region... columnWidths){
		this.resources = resources;
		this.columnWidths = columnWidths;
		
		// The cell itself has no padding, so the grid's 10/30/10/20 insets alone set the spacing.
		setPadding(new Insets(0, 0, 0, 0));
		
		grid = new GridPane();
	    grid.setPadding(new Insets(10, 30, 10, 20));
	    grid.setHgap(15);
	    grid.setVgap(5);

		activeCheckBox = new CheckBox();
	    // Disabled so the box only displays item.isActive() and cannot be toggled from the list.
	    activeCheckBox.setDisable(true);
	    
	    typeLabel = new Label();
	    
	    nameLabel = new Label();

	    descriptionLabel = new Label();
	    
	    errorLabel = new Label();
	    errorLabel.setTextFill(Color.DARKRED);
	    // Binding managed to visible makes a hidden error label take no layout space, so row 1
	    // collapses to nothing.
	    errorLabel.managedProperty().bind(errorLabel.visibleProperty());
	    errorLabel.setVisible(false);
	    errorLabel.setWrapText(true);
	    
	    // The error spans columns 0 to 2 of row 1.
	    GridPane.setColumnSpan(errorLabel, 3);
	    
	    // Row 0 fills columns 0 to 3 in the order checkbox, type, name and description.
	    grid.addRow(0, activeCheckBox, typeLabel, nameLabel, descriptionLabel);
	    
	    grid.addRow(1, errorLabel);
	    
	    RowConstraints row1 = new RowConstraints();
	    row1.setValignment(VPos.TOP);
	    grid.getRowConstraints().add(row1);
	    
	    RowConstraints row2 = new RowConstraints();
	    row2.setValignment(VPos.TOP);
	    grid.getRowConstraints().add(row2);
	    
	    ColumnConstraints column1 = new ColumnConstraints();
	    column1.setFillWidth(false);
	    column1.setHgrow(Priority.NEVER);
	    column1.setHalignment(HPos.LEFT);
	    // getWidth is read once here and not bound, so a region resized later does not move this
	    // column. For example, a region that is 0 wide at this moment gives a 0-wide column.
	    column1.setPrefWidth(this.columnWidths[0].getWidth());
	    column1.setMaxWidth(this.columnWidths[0].getWidth());
	    grid.getColumnConstraints().add(column1);
	    
	    ColumnConstraints column2 = new ColumnConstraints();
	    column2.setFillWidth(false);
	    column2.setHgrow(Priority.NEVER);
	    column2.setHalignment(HPos.LEFT);
	    column2.setPrefWidth(this.columnWidths[1].getWidth());
	    column2.setMaxWidth(this.columnWidths[1].getWidth());
	    grid.getColumnConstraints().add(column2);
	    
	    ColumnConstraints column3 = new ColumnConstraints();
	    column3.setFillWidth(false);
	    column3.setHgrow(Priority.NEVER);
	    column3.setHalignment(HPos.LEFT);
	    column3.setPrefWidth(this.columnWidths[2].getWidth());
	    column3.setMaxWidth(this.columnWidths[2].getWidth());
	    grid.getColumnConstraints().add(column3);

	    ColumnConstraints column4 = new ColumnConstraints();
	    // The last column grows to take the remaining space, up to the width of the fourth region.
	    column4.setFillWidth(true);
	    column4.setHgrow(Priority.ALWAYS);
	    column4.setMaxWidth(this.columnWidths[3].getWidth());
	    grid.getColumnConstraints().add(column4);
	}
    
	@Override
	protected void updateItem(DataSource item, boolean empty) {
		super.updateItem(item, empty);
		// Reused cells must drop their graphic and background, or an empty row would still show an
		// old connection.
		if (empty || item == null) {
			setText(null);
	        setGraphic(null);
	        setBackground(null);
		} else {
			setText(null);
			
			/**
			 *  we need to get the parent listview to get access to its items for distinction of node backgrounds
			 *  this is only possible by iterating through all parents until we find the listview
			 */
			Node parent = this;
			// The cell's parent is a skin node rather than the ListView, so the loop climbs
			// parents until it reaches the ListView.
			while (!(parent instanceof ListView<?>)){
				parent = parent.getParent();
			}
	    	@SuppressWarnings("unchecked")
			ListView<DataSource> lv = (ListView<DataSource>) parent;

	    	activeCheckBox.setSelected(item.isActive());
	    	
			// indexOf returns the first equal item. Indices 0, 2 and 4 are tinted and 1, 3 and 5
			// are not. An item not found gives -1, and -1 % 2 is -1 in Java, so it stays untinted.
			if (lv.getItems().indexOf(item)%2 == 0){
				// The tint is black at 3% opacity.
				grid.setBackground(new Background(new BackgroundFill(
				        javafx.scene.paint.Color.web("#000000", 0.03),
				        CornerRadii.EMPTY,
				        Insets.EMPTY)));
			} else {
				grid.setBackground(null);
			}
			
			/**
			 *  set the connection type
			 */
			if (item.getType().equalsIgnoreCase("Webservice")){ // Webservice
				// Type strings are matched ignoring case, so "modbus_tcp" shows "Modbus TCP".
				typeLabel.setText("Webservice");
				
			} else if (item.getType().equalsIgnoreCase("Allen_Bradley")){ // Allen Bradley
				typeLabel.setText("AllenBradley");
				
			} else if (item.getType().equalsIgnoreCase("Database")){ // Database
				typeLabel.setText("Database");
				
			} else if (item.getType().equalsIgnoreCase("Filesystem")){ // Filesystem
				typeLabel.setText("Filesystem");
				
			} else if (item.getType().equalsIgnoreCase("KNX_TCP")){ // KNX TCP
				typeLabel.setText("KNX");
				
			} else if (item.getType().equalsIgnoreCase("Modbus_ASCII")){ // Modbus ASCII
				typeLabel.setText("Modbus ASCII");
				
			} else if (item.getType().equalsIgnoreCase("Modbus_RTU")){ // Modbus RTU
				typeLabel.setText("Modbus RTU");
				
			} else if (item.getType().equalsIgnoreCase("Modbus_RTU_Over_TCP")){ // Modbus RTU over TCP
				typeLabel.setText("Modbus RTU over TCP");
				
			} else if (item.getType().equalsIgnoreCase("Modbus_Slave")){ // Modbus Slave
				typeLabel.setText("Modbus Slave");
				
			} else if (item.getType().equalsIgnoreCase("Modbus_TCP")){ // Modbus TCP
				typeLabel.setText("Modbus TCP");
				
			} else if (item.getType().equalsIgnoreCase("Modbus_UDP")){ // Modbus UDP
				typeLabel.setText("Modbus UDP");
				
			} else if (item.getType().equalsIgnoreCase("MQTT")){ // MQTT
				typeLabel.setText("MQTT");
				
			} else if (item.getType().equalsIgnoreCase("OPC-UA")){ // OPC UA
				typeLabel.setText("OPC UA");
				
			} else if (item.getType().equalsIgnoreCase("MPI_DEVICE")){ // S7 MPI
				typeLabel.setText("S7 MPI");
				
			} else if (item.getType().equalsIgnoreCase("PPI_DEVICE")){ // S7 PPI
				typeLabel.setText("S7 PPI");
				
			} else if (item.getType().equalsIgnoreCase("TCP_ISO_DEVICE")){ // S7 TCP
				typeLabel.setText("S7 TCP");
				
			} else if (item.getType().equalsIgnoreCase("TwinCAT2")){ // TwinCAT 2
				typeLabel.setText("TwinCAT 2");
				
			} else if (item.getType().equalsIgnoreCase("TwinCAT3")){ // TwinCAT 3
				typeLabel.setText("TwinCAT 3");
			
			} else if (item.getType().equalsIgnoreCase("InfluxDB")){ // InfluxDB
				typeLabel.setText("InfluxDB");
			}
			
			nameLabel.setText(item.getName());
			descriptionLabel.setText(item.getDescription());

			// A null or empty error hides the label, and through the managed binding collapses row
			// 1.
			if (item.getError() != null && !item.getError().equals("")) {
				errorLabel.setVisible(true);
				errorLabel.setText(item.getError());
			} else {
				errorLabel.setVisible(false);
			}
			
			// Text stays null and the grid is the cell's whole content.
			setGraphic(grid);
		}
	}
}
