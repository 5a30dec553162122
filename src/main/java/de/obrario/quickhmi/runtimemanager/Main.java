/*
 * Starts the runtime manager: main sets the log directory, locale and log levels as system
 * properties, logs a startup banner, notes the -autostart flag and then hands over to JavaFX,
 * whose start method builds the main window from MainView.fxml. The main controller is fetched
 * from SceneLoader right after loading, since that hand-off is cleared on read.
 */
package de.obrario.quickhmi.runtimemanager;

import de.obrario.quickhmi.runtimemanager.controller.MainController;
import de.obrario.quickhmi.servercommons.OSValidator;
import de.obrario.quickhmi.servercommons.ServerConfig;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.VersionInfo;

import java.nio.file.Paths;
import java.util.Date;
import java.util.TimeZone;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

public class Main extends Application {
	public static final Image appIcon = new Image(Main.class.getResourceAsStream("/resources/images/indianer_256p_whiteface.png"));
	public static boolean autoStart = false;

	@Override
	public void start(Stage primaryStage) {
		try {
			// Turns off LCD subpixel text rendering before any scene is created.
			System.setProperty("prism.lcdtext", "false");

			Scene scene = SceneLoader.loadScene("MainView.fxml");
			scene.getStylesheets().add(getClass().getResource("/resources/application.css").toExternalForm());
			primaryStage.setScene(scene);
			primaryStage.setResizable(false);
			primaryStage.sizeToScene();
			primaryStage.getIcons().add(appIcon);
			primaryStage.show();

			((MainController) SceneLoader.getController()).setStage(primaryStage);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public static void main(String[] args) {
		// Set before the first LogManager call, so it is in place when logging first initializes.
		System.setProperty("logfiledir", Paths.get(ServerUtils.getProgramDataDir(), "logs", "rm").toString());
		SceneLoader.setLocale(LocaleSettings.getLanguage());

		// Log levels; Default: info
		System.setProperty("loglevel", "info");
		System.setProperty("loglevel", ServerConfig.getInstance(true).getGeneralLogLevel());
		System.setProperty("loglevel_datasources", ServerConfig.getInstance(true).getLogLevel("datasources"));

		LogManager.getLogger().info("#####");
		LogManager.getLogger().info("RuntimeManager Version " + VersionInfo.current);
		LogManager.getLogger().info("Java Version " + VersionInfo.runtimeVersion());
		LogManager.getLogger().info("OS " + OSValidator.getOsName() + "(" + OSValidator.osDetails + ")");
		// The offset in milliseconds is divided down to whole hours, and integer division drops
		// minutes, so 19,800,000 ms (UTC+5:30) logs 5.
		LogManager.getLogger().info("TZ UTC " + (TimeZone.getDefault().getOffset((new Date()).getTime()) / 1000 / 60 / 60));
		LogManager.getLogger().info("#####");

		// Check start parameters
		if (args.length > 0) {
			// Every argument is checked, so -autostart anywhere in the list sets the flag before
			// launch.
			for (String param : args) {
				if (param.equals("-autostart")) {
					autoStart = true;
				}
			}
		}

		launch(args);
	}
}
