/*
 * Shows a string as a hyperlink that opens in the system browser through AWT Desktop, with an icon
 * on the right that copies the string to the system clipboard. The HBox of link, spacer and icon
 * is built once per cell. The click handlers are replaced on each update so that they capture the
 * item currently shown.
 */
package de.obrario.quickhmi.runtimemanager.controller.cells;

import java.awt.Desktop;
import java.net.URI;

import javafx.event.ActionEvent;
import javafx.event.Event;
import javafx.event.EventHandler;
import javafx.geometry.Insets;
import javafx.scene.Cursor;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.Tooltip;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Pane;
import javafx.scene.layout.Priority;

import org.apache.logging.log4j.LogManager;

public class UrlListCell extends ListCell<String> {
	
	private HBox container = new HBox();
	private Hyperlink link = new Hyperlink();
	private Pane spacer = new Pane();
	private Label iconLabel = new Label();
	
	private ListView<String> listView;

	/**
     * Instantiates a new Url list cell.
     *
     * @param listView the list view
     */
    public UrlListCell(ListView<String> listView){
		this.listView = listView;
		setPadding(new Insets(0, 0, 0, 0));
		
		// The cell's preferred width follows the list's width less 15 px, for example 415 for a
		// 430 px list.
		this.prefWidthProperty().bind(listView.widthProperty().subtract(15));
		// The spacer takes all free width, which pushes the copy icon to the right edge.
		HBox.setHgrow(spacer, Priority.ALWAYS);

		iconLabel.getStyleClass().add("fa_icon");
		iconLabel.setText("\uf0c5");
		// With pickOnBounds the whole label rectangle takes clicks, not only the drawn glyph.
		iconLabel.setPickOnBounds(true);
		iconLabel.setCursor(Cursor.HAND);
		HBox.setMargin(iconLabel, new Insets(5, 5, 0, 0));

		container.getChildren().addAll(link, spacer, iconLabel);
	}
    
	@Override
	protected void updateItem(String item, boolean empty) {
		super.updateItem(item, empty);
		if (empty || item == null) {
			setText(null);
	        setGraphic(null);
	        setBackground(null);
		} else {
			setText(null);
			
			link.setTooltip(new Tooltip(item));

			link.setText(item);
			// The handler is rebuilt here so that a reused cell opens its current item and not an
			// earlier one.
			link.setOnAction(new EventHandler<ActionEvent>() {
				@Override
				public void handle(ActionEvent event) {
                    // Where browsing is not supported, clicking the link does nothing.
                    if(Desktop.isDesktopSupported() && Desktop.getDesktop().isSupported(Desktop.Action.BROWSE))
                    {
                        try {
							// The URI constructor throws on malformed text such as a string with
							// spaces. That error and any failure in browse are both caught and
							// logged.
							Desktop.getDesktop().browse(new URI(item));
						} catch (Exception e) {
							LogManager.getLogger().error("Error opening URL.", e);
						}

                    }
				}
			});

			// The copy handler likewise captures this update's item, so the text copied is always
			// the one displayed.
			iconLabel.setOnMouseClicked(new EventHandler<Event>() {
				@Override
				public void handle(Event event) {
					final Clipboard clipboard = Clipboard.getSystemClipboard();
					final ClipboardContent content = new ClipboardContent();
					content.putString(item);
					clipboard.setContent(content);
				}
			});

			setGraphic(container);
		}
	}
}
