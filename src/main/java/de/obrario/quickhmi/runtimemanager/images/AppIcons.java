/*
 * Loads the application icon once from the classpath at class initialization.
 */
package de.obrario.quickhmi.runtimemanager.images;

import javafx.scene.image.Image;

public class AppIcons {
    public static final Image icon = new Image(AppIcons.class.getResourceAsStream("/resources/images/indianer_256p_whiteface.png"));
}
