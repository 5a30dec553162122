/*
 * Small JavaFX helpers: swapping one color style class on a node, and showing a modal alert with
 * the app icon.
 */
package de.obrario.quickhmi.runtimemanager;

import de.obrario.quickhmi.runtimemanager.images.AppIcons;

import java.util.Optional;

import javafx.scene.Parent;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.layout.Region;
import javafx.stage.Stage;

public class UiUtils {
	public static void replaceColorStyleClass(Parent p, String styleClass) {
		// Only the first class containing "color" is replaced; e.g. [button, color-red] with
		// color-green becomes [button, color-green], and an already present class means no change.
		if (!p.getStyleClass().contains(styleClass)) {
			String currentClass = null;
			for (String s : p.getStyleClass()) {
				if (s.contains("color")) {
					currentClass = s;
					break;
				}
			}
			if (currentClass != null) {
				p.getStyleClass().remove(currentClass);
			}
			p.getStyleClass().add(styleClass);
		}
	}

	public static Optional<ButtonType> showAlert(Alert.AlertType alertType, String title, String text, ButtonType ... buttons) {
		Alert alert = new Alert(alertType);
		// Lets the dialog grow to its preferred height so long text is not cut off.
		alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
		alert.setTitle(title);
		alert.setHeaderText(null);
		alert.setContentText(text);

		// With no buttons given, the alert type's default buttons stay.
		if (buttons.length > 0) {
			alert.getButtonTypes().setAll(buttons);
		}

		Stage s = (Stage)alert.getDialogPane().getScene().getWindow();
		s.getIcons().add(AppIcons.icon);
		return alert.showAndWait();
	}
}
