/*
 * Interactive console tool and command-line entry point that edits a local HMI server project and
 * controls its service while running alongside a runtime manager over RMI. The constructor sets up
 * logging, loads the project instances and certificate configuration, and publishes this object on
 * RMI port 1100, where the runtime side calls back with session counts and datasource states.
 * Without arguments it loops over a menu. Each pass asks for the project password if needed and
 * looks up the runtime interface on port 1099, then dispatches to editors that write changes
 * through the instance, project and certificate objects. With arguments it can import a project
 * export file and exit. A successful import may launch an external updater and end the process.
 */
package de.obrario.quickhmi.consoleruntimemanager;

import de.obrario.quickhmi.servercommons.OSValidator;
import de.obrario.quickhmi.servercommons.CertificateProvider;
import de.obrario.quickhmi.servercommons.ConsolePrompt;
import de.obrario.quickhmi.servercommons.enums.CertificateType;
import de.obrario.quickhmi.servercommons.enums.PortType;
import de.obrario.quickhmi.servercommons.enums.Quality;
import de.obrario.quickhmi.servercommons.enums.ServiceState;
import de.obrario.quickhmi.servercommons.exceptions.InvalidVersionException;
import de.obrario.quickhmi.servercommons.exceptions.ServiceAlreadyRunningException;
import de.obrario.quickhmi.servercommons.exceptions.ServiceNotRunningException;
import de.obrario.quickhmi.servercommons.ServerUtils;
import de.obrario.quickhmi.servercommons.InstanceManager;
import de.obrario.quickhmi.servercommons.interfaces.RmToServerCommunication;
import de.obrario.quickhmi.servercommons.interfaces.ServerToRmCommunication;
import de.obrario.quickhmi.servercommons.CipherKeys;
import de.obrario.quickhmi.servercommons.RmiRegistryUtil;
import de.obrario.quickhmi.servercommons.objects.Port;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;
import de.obrario.quickhmi.servercommons.AesCipher;
import de.obrario.quickhmi.servercommons.ServerConfig;
import de.obrario.quickhmi.servercommons.ServerUpdate;
import de.obrario.quickhmi.servercommons.VersionInfo;

import java.io.File;
import java.nio.file.Paths;
import java.rmi.AlreadyBoundException;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.logging.log4j.LogManager;

import plccom.opc.ua.sdk.client.utils.StopWatch;

/**
 * Serves as both the console front end and the RMI callback target, so fields such as sessionCount
 * are written by remote calls and read by the menu code.
 */
public class Main implements ServerToRmCommunication {
	// Set by the -silent argument
	private boolean silentMode = false;
	// Managers
	private InstanceManager projectManager;
	/**
	 * Holds the certificate and MQTT settings. The setters used on it persist them, judging by how
	 * the menu calls it.
	 */
	private ServerConfig certificateManager;
	// Password encryptor
	private AesCipher passwordEncryptor = new AesCipher(CipherKeys.key, CipherKeys.iv);
	// RM to server RMI interface
	private RmToServerCommunication rmInterface;
	// Option labels
	private final String startServerLabel = "Start server";
	private final String stopServerLabel = "Stop server";
	private final String showInfosLabel = "Show server infos";
	private final String loadProjectLabel = "Load project";
	private final String changeDatasourceLabel = "Change datasource settings";
	private final String changeProjectLabel = "Change project settings";
	private final String changeSslLabel = "Change SSL certificate";
	private final String changeOpcLabel = "Change OPC application certificate";
	private final String changeMqttLabel = "Change MQTT certificates";
	private final String exitLabel = "Exit";
	private final String portsLabel = "Ports";
	private final String compressionLabel = "Compression";
	private final String javaLabel = "Java";
	private final String changeLabel = "Change";
	private final String httpLabel = "HTTP";
	private final String httpsLabel = "HTTPS";
	private final String noneLabel = "None";
	private final String fastLabel = "Fast";
	private final String optimalLabel = "Optimal";
	private final String bit64Label = "64bit";
	/**
	 * Stays at -1 until the runtime reports a session count through onNumberOfSessionsChanged, so
	 * "Show server infos" prints -1 before the first callback.
	 */
	private int sessionCount = -1;

	/**
	 * The whole program runs inside the constructor; main only creates the instance.
	 */
	public static void main(String[] args) {
		new Main(args);
	}

	/**
	 * Runs the menu or argument handling directly inside the constructor, so construction returns
	 * only on exit paths or after command-line processing.
	 */
	private Main(String[] args) {
		// The two system properties are set before the first logger call, so a logging
		// configuration that reads them at initialisation picks up this directory and level.
		String logPath = Paths.get(ServerUtils.getProgramDataDir(), "logs", "consolerm").toString();
		System.setProperty("logfiledir", logPath);
		System.setProperty("loglevel", "info");
		LogManager.getLogger().info("#####");
		LogManager.getLogger().info("Console RuntimeManager Version " + VersionInfo.current);
		LogManager.getLogger().info("Java Version " + VersionInfo.runtimeVersion());
		LogManager.getLogger().info("OS " + OSValidator.getOsName() + "(" + OSValidator.osDetails + ")");
		// Integer division truncates the zone offset to whole hours, for example an offset of
		// 19800000 ms is logged as 5, and a negative offset keeps its sign.
		LogManager.getLogger().info(
				"TZ UTC "
						+ (TimeZone.getDefault().getOffset(new Date().getTime()) / 1000 / 60 / 60));
		LogManager.getLogger().info("#####");

		// Initialize needed managers
		projectManager = InstanceManager.loadInstances();
		// Both managers must be loaded before binding, because remote callbacks such as
		// onDatasourceStateChanged dereference projectManager.
		certificateManager = ServerConfig.getInstance();

		// Publish configurator server interface at port 1100 for RM to connect
		try {
			// Binding on port 1100 also acts as a single-instance check, because a second running
			// copy would already hold the name.
			RmiRegistryUtil.bind(this, ServerToRmCommunication.class.getName(), 1100);
			// Add shutdown hook to disconnect interface on application exit
			Runtime.getRuntime().addShutdownHook(new Thread("Thread_UnpublishRMIInterface") {
				@Override
				public void run() {
					RmiRegistryUtil.unbind(ServerToRmCommunication.class.getName(), 1100);
				}
			});
		} catch (AlreadyBoundException e) {
			// If interface is already bound, try to unbind and bind again
			RmiRegistryUtil.unbind(ServerToRmCommunication.class.getName(), 1100);
			// A stale binding is removed and the bind retried once. A second AlreadyBoundException
			// is taken to mean another console is live.
			try {
				RmiRegistryUtil.bind(this, ServerToRmCommunication.class.getName(), 1100);
			} catch (AlreadyBoundException e1) {
				// Already happened before -> Exit
				ConsolePrompt.promptLine("RuntimeManager already running.");
				// Waits for the user to acknowledge the message, then exits with status 0.
				System.exit(0);
			}
		}

		ConsolePrompt.printLine("QuickHMI Console Configurator " + VersionInfo.current.toString());

		// If no parameters set, open terminal menu
		if (args.length == 0) {
			// Each pass rebuilds the option list from the current state, so the menu reflects
			// whether the runtime is reachable and a project is loaded after every action.
			while (true) {
				try {
					// Options depend on two conditions: with an active project the full set is
					// offered, and without one only project loading, certificate changes and exit
					// are offered.
					ArrayList<String> options = new ArrayList<String>();
					try {
						if (projectManager.getActiveInstance() != null) {
							// Called on every menu pass, so a password-protected project asks for
							// its password again after each action.
							checkProjectPassword();

							// Connect to RM
							rmInterface = (RmToServerCommunication) RmiRegistryUtil.lookup(
									RmToServerCommunication.class.getName(), 1099);
							// A null lookup result is treated as "runtime not running", which
							// decides between the Start and the Stop/Show infos entries.
							if (rmInterface != null) {
								// Request information and connect to service messages
								rmInterface.requestInitialStatusInformation();
								// Add options
								options.add(stopServerLabel);
								options.add(showInfosLabel);
							} else {
								// Start label
								options.add(startServerLabel);
							}
							// These entries need an active instance because their handlers call
							// getActiveInstance() without a null check.
							options.add(loadProjectLabel);
							options.add(changeProjectLabel);
							options.add(changeDatasourceLabel);
							options.add(changeSslLabel);
							options.add(changeOpcLabel);
							options.add(changeMqttLabel);
							options.add(exitLabel);
						} else {
							options.add(loadProjectLabel);
							options.add(changeSslLabel);
							options.add(changeOpcLabel);
							options.add(changeMqttLabel);
							options.add(exitLabel);
						}
					} catch (Exception e) {
						// Any failure while building the menu, such as a failing RMI call, ends
						// the menu by returning from the constructor instead of retrying.
						LogManager.getLogger().error(e.getMessage(), e);
						return;
					}

					// Dispatch compares the returned text with the label fields, so the option
					// strings must stay unique.
					ConsolePrompt.newLine();
					String selectedOption = ConsolePrompt.selectOption(
							"What would you like to do?", false, options.toArray(new String[0]));

					// Failures of the service start/stop are only logged, and the loop then shows
					// the menu again.
					if (selectedOption.equals(startServerLabel)) {
						try {
							ServerUtils.changeServiceState(true, new String[0]);
						} catch (Exception e) {
							LogManager.getLogger().error(e.getMessage(), e);
						}
					} else if (selectedOption.equals(stopServerLabel)) {
						try {
							ServerUtils.changeServiceState(false, new String[0]);
						} catch (Exception e) {
							LogManager.getLogger().error(e.getMessage(), e);
						}
					} else if (selectedOption.equals(showInfosLabel)) {
						showServerInfos();
					} else if (selectedOption.equals(changeSslLabel)
							|| selectedOption.equals(changeOpcLabel)) {
						// SSL and OPC application certificates share one import flow and differ
						// only in the CertificateType passed.
						importCertificate(selectedOption.equals(changeSslLabel)
								? CertificateType.SSL : CertificateType.OPCApp);
					} else if (selectedOption.equals(changeMqttLabel)) {
						// The four current MQTT values are read first so that any item left blank
						// is written back unchanged by setMqttConfig.
						String serverCaCertPath = certificateManager
								.getCertificatePath(CertificateType.MQTT_CA);
						String clientCertPath = certificateManager
								.getCertificatePath(CertificateType.MQTT_Client);
						String clientKeyPath = certificateManager
								.getKeyPath(CertificateType.MQTT_Client);
						String clientKeyPassword = certificateManager
								.getKeyPassword(CertificateType.MQTT_Client);

						ConsolePrompt.newLine();
						ConsolePrompt.printLine("Current configuration:");
						ConsolePrompt
								.printLine("Server CA certificate:\t" + (serverCaCertPath == null
										? "-" : serverCaCertPath));
						ConsolePrompt
								.printLine("Client certificate:\t" + (clientCertPath == null
										? "-" : clientCertPath));
						ConsolePrompt
								.printLine("Client key:\t\t" + (clientKeyPath == null ? "-"
										: clientKeyPath));
						ConsolePrompt.printLine("Client key password:\t"
								+ (clientKeyPassword == null ? "Not set" : "Set"));
						ConsolePrompt.printBlankLines(2);
						ConsolePrompt
								.printLine("Enter nothing to keep the configuration for each item as is.");
						ConsolePrompt
								.printLine("Otherwise enter the path for the prompted resource. Supported filetypes are .cert, .crt and .key.");

						// Whitespace-only input counts as empty and keeps the old path. Other
						// input is stored as typed, without trimming or checking that the file
						// exists.
						String newServerCaCertPath;
						if (!(newServerCaCertPath = ConsolePrompt
								.promptLine("Server CA certificate: ")).trim().equals("")) {
							serverCaCertPath = newServerCaCertPath;
						}

						String newClientCertPath;
						if (!(newClientCertPath = ConsolePrompt.promptLine("Client certificate: "))
								.trim().equals("")) {
							clientCertPath = newClientCertPath;
						}

						String newClientKeyPath;
						if (!(newClientKeyPath = ConsolePrompt.promptLine("Client key: ")).trim()
								.equals("")) {
							clientKeyPath = newClientKeyPath;
						}

						// The password is read separately from the path prompts. A non-blank entry
						// is encrypted before storing, while a blank one passes the existing
						// stored value through as returned by getKeyPassword.
						String newClientKeyPassword = ConsoleIO.readPassword("Client key password: ");
						if (!newClientKeyPassword.trim().equals("")) {
							clientKeyPassword = passwordEncryptor
									.encrypt(newClientKeyPassword);
						}

						// All four MQTT values are written in one call, including the unchanged
						// ones.
						certificateManager.setMqttConfig(serverCaCertPath, clientCertPath,
								clientKeyPath, clientKeyPassword);
					} else if (selectedOption.equals(loadProjectLabel)) {
						loadProject();
					} else if (selectedOption.equals(changeProjectLabel)) {
						editProjectSettings();
					} else if (selectedOption.equals(changeDatasourceLabel)) {
						editDatasource();
					} else if (selectedOption.equals(exitLabel)) {
						// Ends the whole process; the RMI shutdown hook then unbinds the interface
						// if it was registered.
						System.exit(0);
					}
				} catch (Exception e) {
					// Catches failures inside any handler so one bad action does not end the menu
					// loop.
					LogManager.getLogger().error(e.getMessage(), e);
				}
			}
		} else {
			// Commandline argument list
			String exportFilePath = null;

			// Read commandline arguments
			for (String arg : args) {
				// Arguments are read in order. Unknown ones are ignored, and a later -exportfile
				// replaces an earlier one.
				LogManager.getLogger().debug(arg);
				if (arg.startsWith("-exportfile=")) {
					// The prefix "-exportfile=" is 12 characters, so "-exportfile=/tmp/p.qexp"
					// yields "/tmp/p.qexp".
					exportFilePath = arg.substring(12);
				} else if (arg.equals("-silent")) {
					// Silent mode only suppresses the final ENTER prompt and the forced exit after
					// an update.
					this.silentMode = true;
				} else if (arg.equals("-version")) {
					// Version is already logged at the beginning
					System.exit(0);
				}
			}

			// With arguments but no -exportfile the constructor simply returns without any further
			// action.
			if (exportFilePath != null) {
				// The password is checked before importing so a protected project cannot be
				// replaced without it.
				checkProjectPassword();
				importExportFile(exportFilePath);
				if (!silentMode) {
					ConsolePrompt.promptLine("Press ENTER to exit.");
				}
				System.exit(0);
			}
		}
	}

	/**
	 * Blocks until the correct password is entered and does nothing when no project is active or
	 * the project has no password.
	 */
	private void checkProjectPassword() {
		if (projectManager.getActiveInstance() != null
				&& projectManager.getActiveInstance().getProject().isPasswordProtected()) {
			ConsoleIO.printLine("");
			ConsoleIO.printLine("The current project is password protected.");
			ConsoleIO.printLine("Please enter the password to continue.");
			while (true) {
				// A null read means input has ended. The process exits with status 1 because the
				// loop could otherwise never finish.
				String pin = ConsoleIO.readPassword("");
				// Without more input the password can't be entered.
				if (pin == null) {
					System.exit(1);
				}
				if (projectManager.getActiveInstance().getProject().checkPassword(pin)) {
					break;
				}
				ConsoleIO.printLine("Password incorrect.");
			}
			ConsoleIO.printLine("Password correct.");
		}
	}

	/**
	 * Prints a fixed-width report built from both the local project and the runtime RMI interface.
	 * rmInterface must already be set by the menu loop, because only the running branch offers
	 * this option.
	 */
	private void showServerInfos() {
		try {
			// Project title
			ConsolePrompt.printPadded("Project:", 20);
			// A loaded instance may have no project file yet, in which case "-" is printed.
			if (projectManager.getActiveInstance().getInstanceFiles().getProjectFile() != null) {
				ConsolePrompt.printLine(projectManager.getActiveInstance().getInstanceFiles().getProjectFile()
						.getName());
			} else {
				ConsolePrompt.printLine("-");
			}

			// Uptime
			ConsolePrompt.printPadded("Online since:", 20);
			Date startTime = rmInterface.getServerStartTime();
			// The millisecond difference becomes hours through float division, for example 5400000
			// ms gives 1.5 and prints "(1.5h)".
			float activeHours = (((new Date()).getTime() - startTime.getTime()) / 1000f / 60 / 60);
			ConsolePrompt.printLine(startTime.toString() + " ("
					+ String.format("%.1f", activeHours) + "h)");

			// Session count
			ConsolePrompt.printPadded("N°" + " of Sessions:", 20);
			// Shows the last count pushed by the runtime callback, not a freshly queried value.
			ConsolePrompt.printLine(sessionCount + "");

			// Ports
			ConsolePrompt.printPadded("Project ports:", 20);
			// The first port is printed on the label's line, and every later port is indented by
			// 20 characters so the entries line up below it.
			boolean firstLoop = true;
			for (Port port : rmInterface.getOpenedPorts()) {
				if (!firstLoop) {
					ConsolePrompt.printPadded("", 20);
				}
				ConsolePrompt.printLine(port.getType().toString() + " "
						+ port.getNumber());
				firstLoop = false;
			}

			// Datasources
			int nonRunningDs = projectManager.getActiveInstance().getProject().getFaultyDatasourceCount();
			ConsolePrompt.printPadded("Datasources:", 20);
			if (nonRunningDs > 0) {
				ConsolePrompt.printLine(nonRunningDs + " with problems:");
				// The true argument is passed the same way as in editDatasource, so both read the
				// same datasource list.
				ArrayList<DataSource> dsList = projectManager.getActiveInstance().getProject()
						.getStandaloneDatasources(true);
				for (DataSource ds : dsList) {
					// Only datasources whose error text is non-null and non-empty are listed.
					if (ds.getError() != null && !ds.getError().equals("")) {
						ConsolePrompt.printPadded("", 20);
						ConsolePrompt.printPadded(ds.getName(), 20);
						ConsolePrompt.printLine(" " + ds.getError());
					}
				}
			} else {
				ConsolePrompt.printLine("All running");
			}

			// Log path
			ConsolePrompt.printPadded("Logs:", 20);
			// Prints the parent logs directory, not the consolerm subfolder set up in the
			// constructor.
			ConsolePrompt.printLine(Paths.get(ServerUtils.getProgramDataDir(), "logs")
					.toString());
		} catch (Exception e) {
			ConsolePrompt.printLine("Error getting server status: " + e.getMessage());
			LogManager.getLogger().error(e.getMessage(), e);
		}
	}

	/**
	 * Loops until "Exit" is chosen. Each pass lets one datasource be edited and saves the whole
	 * project immediately afterwards.
	 */
	private void editDatasource() {
		// The list is re-read and re-sorted every pass so names reflect any earlier save.
		while (true) {
			// Select datasource
			ConsolePrompt.newLine();
			ConsolePrompt.printLine("Please select a datasource to edit.");

			// Read datasources from project
			final ArrayList<DataSource> datasources = projectManager.getActiveInstance().getProject()
					.getStandaloneDatasources(true);

			// Sort by name
			datasources.sort(new Comparator<DataSource>() {
				@Override
				public int compare(DataSource ds1, DataSource ds2) {
					return ds1.getName().compareTo(ds2.getName());
				}
			});

			// Get names
			List<String> datasourceNames = datasources.stream().map(ds -> ds.getName())
					.collect(Collectors.toList());
			// "Exit" is inserted at position 0, so list positions are shifted by one relative to
			// the sorted datasources.
			datasourceNames.add(0, "Exit");

			// Get selected datasource and exit if the user exits
			int selectedDatasourceId = Integer.parseInt(ConsolePrompt.selectOption(null, true,
					datasourceNames.toArray(new String[0])));
			// The returned option is parsed as a number, so the true flag is expected to make
			// selectOption return the chosen position rather than its text.
			if (selectedDatasourceId == 0) {
				return;
			}
			// The pre-decrement undoes the offset from the inserted Exit entry, for example choice
			// 1 becomes index 0, the first datasource in name order.
			DataSource selectedDatasource = datasources.get(--selectedDatasourceId);
			ConsolePrompt.printLine("Selected datasource: " + selectedDatasource.getName());

			// Prompt modifications for each datasource type
			ConsolePrompt
					.printLine("The value in brackets [] is the current value. To leave the value unchanged press enter without entering a new value.");
			// Each type keeps its settings in fixed slots of the shared params array. The prompts
			// below edit those slots in place, and blank input keeps the current value.
			String newValue;
			// Type names are matched case-insensitively. A type not covered by any branch gets no
			// prompts but is still applied and saved.
			if (selectedDatasource.getType().equalsIgnoreCase("Database")) {
				if (!(newValue = ConsolePrompt.promptLine("Connection ID ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("TCP_ISO_DEVICE")) {
				if (!(newValue = ConsolePrompt.promptLine("IP address ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Rack ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Slot ["
						+ selectedDatasource.getParams()[2] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[2] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("PPI_DEVICE")) {
				if (!(newValue = ConsolePrompt.promptLine("COM Port ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Baudrate ["
						+ selectedDatasource.getParams()[3] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[3] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("MPI_DEVICE")) {
				if (!(newValue = ConsolePrompt.promptLine("COM Port ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Baudrate ["
						+ selectedDatasource.getParams()[3] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[3] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("Modbus_TCP")
					|| selectedDatasource.getType().equalsIgnoreCase("Modbus_UDP")
					|| selectedDatasource.getType().equalsIgnoreCase("Modbus_RTU_Over_TCP")) {
				if (!(newValue = ConsolePrompt.promptLine("IP address ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("PLC port ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Local port ["
						+ selectedDatasource.getParams()[2] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[2] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Slave ID ["
						+ selectedDatasource.getParams()[3] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[3] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("Modbus_RTU")
					|| selectedDatasource.getType().equalsIgnoreCase("Modbus_ASCII")) {
				if (!(newValue = ConsolePrompt.promptLine("COM Port ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Baudrate ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("Modbus_Slave")) {
				if (!(newValue = ConsolePrompt.promptLine("Slave ID ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("OPC-UA")) {
				if (!(newValue = ConsolePrompt.promptLine("Endpoint ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("TwinCAT2")
					|| selectedDatasource.getType().equalsIgnoreCase("TwinCAT3")) {
				if (!(newValue = ConsolePrompt.promptLine("AMS address ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Port ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("KNX_TCP")) {
				if (!(newValue = ConsolePrompt.promptLine("IP address ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Port ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("InfluxDB")) {
				if (!(newValue = ConsolePrompt.promptLine("Server address ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Bucket name ["
						+ selectedDatasource.getBucketName() + "]: ")).isBlank()) {
					// Slot 1 holds bucket and organization joined by the literal "[(EOBN)]", so
					// each prompt rebuilds the whole slot using the other part's current getter.
					selectedDatasource.getParams()[1] = newValue + "[(EOBN)]"
							+ selectedDatasource.getOrganization();
				}
				if (!(newValue = ConsolePrompt.promptLine("Organization ["
						+ selectedDatasource.getOrganization() + "]: ")).isBlank()) {
					// This uses getBucketName() at this moment, so whether a bucket changed just
					// above is kept depends on that getter reading slot 1.
					selectedDatasource.getParams()[1] = selectedDatasource.getBucketName()
							+ "[(EOBN)]" + newValue;
				}
				// The token is never shown. It goes through setToken, whose failure is reported as
				// an encryption error and leaves the other edits in place.
				if (!(newValue = ConsolePrompt.promptLine("API token [******************]: "))
						.isBlank()) {
					try {
						selectedDatasource.setToken(newValue);
					} catch (Exception e) {
						ConsolePrompt.printLine("An error occurred during data encryption.");
					}
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("Filesystem")) {
				if (!(newValue = ConsolePrompt.promptLine("Path ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("MQTT")) {
				if (!(newValue = ConsolePrompt.promptLine("Host ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("Allen_Bradley")) {
				if (!(newValue = ConsolePrompt.promptLine("IP address ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Slot ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
			} else if (selectedDatasource.getType().equalsIgnoreCase("Webservice")) {
				if (!(newValue = ConsolePrompt.promptLine("Read URL ["
						+ selectedDatasource.getParams()[0] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[0] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Read parameters ["
						+ selectedDatasource.getParams()[1] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[1] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Write URL ["
						+ selectedDatasource.getParams()[2] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[2] = newValue;
				}
				if (!(newValue = ConsolePrompt.promptLine("Write parameters ["
						+ selectedDatasource.getParams()[3] + "]: ")).isBlank()) {
					selectedDatasource.getParams()[3] = newValue;
				}
			}

			// The edited params take effect only through applyParameters. Saving must follow it so
			// the project file matches the datasource object.
			selectedDatasource.applyParameters();
			projectManager.getActiveInstance().getProject().save();
			ConsolePrompt.printLine("Datasource saved.");
			ConsolePrompt.newLine();
		}
	}

	/**
	 * The switch below matches the literals "Ports", "Compression", "Java" and "Exit", which must
	 * stay equal to the corresponding label fields.
	 */
	private void editProjectSettings() {
		while (true) {
			ConsolePrompt.newLine();
			// Each sub-editor returns here, and the loop repeats until "Exit" is chosen.
			switch (ConsolePrompt.selectOption(null, false, portsLabel, compressionLabel, javaLabel,
					exitLabel)) {
			case "Ports":
				editPortSettings();
				break;
			case "Compression":
				editCompression();
				break;
			case "Java":
				editJavaSettings();
				break;
			case "Exit":
				return;
			}
		}
	}

	/**
	 * Shows the current HTTP and HTTPS port strings on every pass, so changes made in editPorts
	 * appear when it returns.
	 */
	private void editPortSettings() {
		while (true) {
			ConsolePrompt.newLine();
			// Current ports
			ConsolePrompt.printLine("HTTP:  " + projectManager.getActiveInstance().getInstanceFiles().getHttpPorts());
			ConsolePrompt.printLine("HTTPS: " + projectManager.getActiveInstance().getInstanceFiles().getHttpsPorts());

			ConsolePrompt.newLine();

			// Port options
			String selectedOption = ConsolePrompt.selectOption(null, false, changeLabel, exitLabel);
			switch (selectedOption) {
			case "Change":
				editPorts();
				break;
			case "Exit":
				return;
			}
		}
	}

	/**
	 * Only the 64-bit heap value is shown and edited here.
	 */
	private void editJavaSettings() {
		while (true) {
			ConsolePrompt.newLine();
			// Heap size
			ConsolePrompt
					.printLine("Heap size:  " + projectManager.getActiveInstance().getInstanceFiles().getHeap64Bit());

			ConsolePrompt.newLine();

			// Heapsize options
			String selectedOption = ConsolePrompt.selectOption(null, false, changeLabel, exitLabel);
			switch (selectedOption) {
			case "Change":
				editHeapSize();
				break;
			case "Exit":
				return;
			}
		}
	}

	/**
	 * Repeats the prompt until the input is valid, so the only way out is a valid size.
	 */
	private void editHeapSize() {
		while (true) {
			ConsolePrompt.newLine();
			ConsolePrompt.newLine();
			ConsolePrompt.printLine("Please enter a new heap size.");
			ConsolePrompt
					.printLine("The input must match the following pattern: A number followed by an M(for Megabyte) or an G(for Gigabyte). No spaces.");
			ConsolePrompt.printLine("Examples for correct inputs: 256M / 512M / 1024M / 1G / 2G...");
			ConsolePrompt.newLine();
			ConsolePrompt.printLine("Please enter a new heap size.");
			String input = ConsolePrompt.readLine();
			// Pattern.matches must match the whole input: "512M" and "2G" pass, while "512m",
			// "1.5G", " 512M" and empty input fail.
			if (Pattern.matches("[0-9]+[GM]", input)) {
				projectManager.getActiveInstance().getInstanceFiles().setHeap64Bit(input);
				ConsolePrompt.printLine("Heap size set to: " + input);
				return;
			} else {
				ConsolePrompt.printLine("Invalid input '" + input + "'.");
			}
		}
	}

	private void editCompression() {
		while (true) {
			ConsolePrompt.newLine();
			// Current Mode
			ConsolePrompt.printLine("Compression:  "
					+ projectManager.getActiveInstance().getInstanceFiles().getCompression());

			ConsolePrompt.newLine();

			// Compression options
			String selectedOption = ConsolePrompt.selectOption(null, false, changeLabel, exitLabel);
			switch (selectedOption) {
			case "Change":
				setCompressionMode();
				break;
			case "Exit":
				return;
			}
		}
	}

	/**
	 * The labels shown differ from the stored values: "Fast" is stored as "Fastest", while "None"
	 * and "Optimal" are stored as shown.
	 */
	private void setCompressionMode() {
		while (true) {
			ConsolePrompt.newLine();
			String selectedOption = ConsolePrompt.selectOption("Please select a compression type:",
					false, noneLabel, fastLabel, optimalLabel, exitLabel);
			switch (selectedOption) {
			// Each choice, including Exit, returns, so the loop only repeats if selectOption
			// returns something unmatched.
			case "None":
				projectManager.getActiveInstance().getInstanceFiles().setCompression("None");
				ConsolePrompt.printLine("Compression mode set to: None");
				return;
			case "Fast":
				projectManager.getActiveInstance().getInstanceFiles().setCompression("Fastest");
				ConsolePrompt.printLine("Compression mode set to: Fast");
				return;
			case "Optimal":
				projectManager.getActiveInstance().getInstanceFiles().setCompression("Optimal");
				ConsolePrompt.printLine("Compression mode set to: Optimal");
				return;
			case "Exit":
				return;
			}
		}
	}

	/**
	 * Loops after each successful or failed entry and returns only on "Exit", so several port sets
	 * can be changed in one visit.
	 */
	private void editPorts() {
		while (true) {
			ConsolePrompt.newLine();
			// Determine port type
			PortType type = PortType.HTTPS;
			String input = "";
			String selectedOption = ConsolePrompt.selectOption(
					"Please select a port type:", false, httpLabel, httpsLabel, exitLabel);
			switch (selectedOption) {
			case "HTTP":
				ConsolePrompt.newLine();
				ConsolePrompt
						.printLine("Please enter a new set of HTTP ports. Multiple ports must be separated by semicolons.");
				input = ConsolePrompt.readLine();
				type = PortType.HTTP;
				break;
			case "HTTPS":
				ConsolePrompt.newLine();
				ConsolePrompt
						.printLine("Please enter a new set of HTTPS ports. Multiple ports must be separated by semicolons.");
				input = ConsolePrompt.readLine();
				type = PortType.HTTPS;
				break;
			case "Exit":
				return;

			}

			// Check input if it contains only integer delimited by ;
			boolean correct = true;
			// Empty parts are allowed, so "80;;443" and even an empty line pass and are stored as
			// typed, while "80;abc" is rejected.
			for (String part : input.split(";")) {
				// Each non-empty part must satisfy ServerUtils.isInteger. Port ranges are not
				// checked here.
				if (!part.equals("") && !ServerUtils.isInteger(part)) {
					correct = false;
					break;
				}
			}

			// The raw input string is stored, not a normalised list.
			if (correct) {
				switch (type) {
				case HTTP:
					projectManager.getActiveInstance().getInstanceFiles().setHttpPorts(input);
					ConsolePrompt.printLine("HTTP Port(s) set.");
					break;
				case HTTPS:
					projectManager.getActiveInstance().getInstanceFiles().setHttpsPorts(input);
					ConsolePrompt.printLine("HTTPS Port(s) set.");
					break;
				}
			} else {
				ConsolePrompt.printLine("Invalid input.");
			}
		}
	}

	/**
	 * Keeps asking for a path until an import succeeds. Declining to stop a running server leaves
	 * without importing.
	 */
	private void loadProject() {
		String exportFilePath;
		do {
			ConsolePrompt.newLine();
			// Asked on every attempt, because the server could have been started between retries.
			boolean stopped = stopServerIfRunning();
			if (!stopped) {
				return;
			}
			// The path is taken as typed. importExportFile reports why it was rejected before the
			// loop asks again.
			exportFilePath = ConsolePrompt.promptLine("Export file path: ");
			ConsolePrompt.newLine();
		} while (!importExportFile(exportFilePath));
	}

	/**
	 * Returns true when the caller may proceed: the service was not running, it stopped, or it was
	 * reported as already not running.
	 */
	private static boolean stopServerIfRunning() {
		// Check if server service is running
		if (ServerUtils.getServiceState() == ServiceState.RUNNING) {
			boolean stop = ConsolePrompt.confirm("The server seems to be running. Shutdown server to continue?");
			// Return if user doesn't want to stop running service
			if (!stop) {
				return false;
			}
			try {
				// Try to stop service
				if (!ServerUtils.changeServiceState(false, new String[0])) {
					LogManager.getLogger().error(
							"Couldn't stop service. Please execute the RuntimeManager with sufficient rights.");
					return false;
				}
			} catch (ServiceNotRunningException e) {
				// A service that stopped between the state check and the stop request still counts
				// as stopped.
				LogManager.getLogger().error("Can't stop service. Service is not running.");
				return true;
			} catch (ServiceAlreadyRunningException e) {
				LogManager.getLogger().error("Can't start service. Service already running.");
				return false;
			}
			ConsolePrompt.newLine();
		}
		// Reached both when no service was running and after a successful stop.
		return true;
	}

	/**
	 * Import project export file from specified path.
	 * 
	 * @param exportFilePath path of the '.qexp' export file
	 * @return true if the import succeeded
	 */
	private boolean importExportFile(String exportFilePath) {
		// The checks run in order: existence, not a directory, then a case-sensitive ".qexp"
		// suffix. Each failure prints and logs the same message and returns false.
		File exportFile;
		if (!(exportFile = new File(exportFilePath)).exists()) {
			ConsolePrompt.printLine("Path not found. Please enter a valid path pointing to a qhmi export file.");
			LogManager.getLogger().error(
					"Path not found. Please enter a valid path pointing to a qhmi export file.");
			return false;
		} else {
			if (!exportFile.isDirectory()) {
				if (exportFile.getName().endsWith(".qexp")) {
					// Create a project if none exists yet
					if (projectManager.getActiveInstance() == null) {
						// An instance is created first so importExport always has a target, even
						// on a fresh installation.
						projectManager.createInstance(true);
					}

					// An InvalidVersionException leaves success false, so the user sees both the
					// version explanation and the generic import error.
					boolean success = false;
					try {
						success = projectManager.getActiveInstance().importExport(exportFile);
					} catch (InvalidVersionException e) {
						ConsolePrompt
								.printLine("Can't import project. The project version doesn't isn't compatible with the current RuntimeManager version.");
						ConsolePrompt
								.printLine("If you're trying to import an old project to a new version of QuickHMI please export the project version using a new QuickHMI Editor first.");
					}
					// After a successful import updateRuntimeManager may exit the process, so the
					// true result is not always returned to the caller.
					if (success) {
						ConsolePrompt.printLine("Import successful.");
						LogManager.getLogger().info("Import successful.");

						// Update RuntimeManager now if necessary
						updateRuntimeManager();
						return true;
					} else {
						ConsolePrompt.printLine("Error importing export file.");
						LogManager.getLogger().error("Error importing export file.");
						return false;
					}
				} else {
					ConsolePrompt.printLine("Invalid file format. Only '.qexp' allowed.");
					LogManager.getLogger().error("Invalid file format. Only '.qexp' allowed.");
					return false;
				}
			} else {
				ConsolePrompt
						.printLine("Please enter a valid path pointing directly to an qhmi export file not a folder containing one.");
				LogManager
						.getLogger()
						.error("Please enter a valid path pointing directly to an qhmi export file not a folder containing one.");
				return false;
			}
		}
	}

	/**
	 * Check if RuntimeManager update must be performed.
	 */
	private void updateRuntimeManager() {
		// Check for update
		if (ServerUpdate.isUpdatePending()) {
			// Compares the version recorded for the pending update with the running version to
			// choose one of three paths: nothing to do, show a notice, or run the updater.
			VersionInfo importedProjectVersion = ServerUpdate.getUpdateVersion();
			// Nothing to do if project and server versions are equal
			if (importedProjectVersion.compareTo(VersionInfo.current) == VersionInfo.EQUAL) {
				// Update files are deleted on both early-exit paths so the pending flag does not
				// trigger again on the next import.
				ServerUpdate.deleteUpdateFiles();
				return;
			}

			// Project versions below 9.5.1 are not adjusted automatically. The update flag is
			// cleared so that the notice is shown only once.
			if (importedProjectVersion.compareTo(new VersionInfo("9.5.1")) == VersionInfo.GREATER) {
				// Runs when the imported version compares GREATER than 9.5.1. Only a notice is
				// printed before the pending files are deleted.
				ConsolePrompt.printLine("### IMPORTANT NOTICE ###");
				ConsolePrompt
						.printLine("The server version ("
								+ VersionInfo.current.toString()
								+ ") is different from the imported project version ("
								+ importedProjectVersion.toString() + ").");
				ConsolePrompt
						.printLine("Automatic adjustment of the server is not possible due to an incompatible project version.");
				ConsolePrompt.printLine("");
				ConsolePrompt
						.printLine("If there are any errors while running the project, please export your project with the latest version of QuickHMI Editor.");
				ServerUpdate.deleteUpdateFiles();
				return;
			}

			// The remaining path runs for versions that are neither equal to the current one nor
			// greater than 9.5.1.
			ConsolePrompt
					.printLine("Due to different versions of project and server the RuntimeManager has to be updated.");
			ConsolePrompt
					.printLine("The update will be performed automatically. This process usually takes only a few seconds.");

			// Warn user not to cancel the console if the RuntimeManager jar is accessible
			boolean rmJarAccessible = false;
			File consoleRmJar;
			// The jar is checked in the working directory. Only when it exists and is readable and
			// writable does the code wait for the updater instead of exiting at once.
			if ((rmJarAccessible = (consoleRmJar = new File("./qhmi_console_rm.jar")).exists()
					&& consoleRmJar.canRead() && consoleRmJar.canWrite())) {
				ConsolePrompt.printLine("Please don't cancel the process or close the terminal.");
			}
			ConsolePrompt.printLine("");

			// If the user declines to stop the server, the method returns and the update stays
			// pending for a later import.
			boolean close = stopServerIfRunning();
			if (!close) {
				return;
			}

			// Start the updater
			try {
				// Wait for 2 seconds before starting updater
				Thread.sleep(2000);
				// Runtime.exec with a single string splits it on whitespace. The updater runs as a
				// separate process and the code does not wait on its exit.
				Runtime.getRuntime().exec("sudo java -jar qhmi_updater.jar -console");

				// Without an accessible jar the console exits right after launching the updater,
				// leaving the update to that process.
				if (rmJarAccessible) {
					// Wait until the update is done, checking the updater every 10 seconds
					StopWatch updaterCheckWatch = new StopWatch();
					// The stopwatch limits how often the updater process is checked, while the
					// pending flag is polled every 500 ms.
					updaterCheckWatch.start();
					// The indicator cycles through ".", "..", "...". When dots reaches four
					// characters, the line is blanked with three spaces and restarted at ".".
					String dots = ".";
					while (true) {
						// Print dots
						ConsolePrompt.returnCarriage();
						if (dots.length() == 4) {
							dots = ".";
							ConsolePrompt.printText("   ");
							ConsolePrompt.returnCarriage();
						}
						ConsolePrompt.printText(dots);
						dots += ".";
						Thread.sleep(500);

						// Check if update done yet
						if (!ServerUpdate.isUpdatePending()) {
							// The cleared pending flag is the only success signal the loop
							// watches.
							ConsolePrompt.printLine("");
							ConsolePrompt.printLine("Update successful.");
							// Wait for 1 second to read prompt
							Thread.sleep(1000);

							// Outside silent mode the process exits so the user restarts with the
							// updated files. In silent mode control returns to the import caller,
							// which then exits itself.
							if (!silentMode) {
								ConsolePrompt
										.printLine("For the changes to take effect you will have to restart the RuntimeManager now.");
								System.exit(0);
							}
							return;
						}
						// Wait 10 seconds before rechecking
						if (updaterCheckWatch.getElapsedMilliseconds() >= 10000) {
							// The stopwatch is restarted so the next updater check happens 10000
							// ms later.
							updaterCheckWatch.reset();
							updaterCheckWatch.start();

							// Check if the updater is still working
							if (!ServerUpdate.isUpdaterRunning()) {
								// If the updater process is gone while the update is still
								// pending, this counts as failure and the wait ends.
								ConsolePrompt.printLine("");
								ConsolePrompt
										.printLine("Update failed. Please check updater log for more information.");
								ConsolePrompt
										.printLine("You can try to manually update by using 'sudo qhmiRM -u' to trigger the update again.");
								// Wait for 1 second to read prompt
								Thread.sleep(1000);
								return;
							}
						}
					}
				} else {
					System.exit(0);
				}
			} catch (Exception e) {
				// Failures such as an interrupted sleep or a failed exec are only logged, and the
				// import still counts as successful.
				LogManager.getLogger().error("Error starting qhmi_updater.jar", e);
			}
		}
	}

	/**
	 * Prompts the user to pick a certificate file which should be imported.
	 * Afterwards prompts the user for the keystore and key passwords. If no
	 * console is available, a default password is assumed.
	 */
	private void importCertificate(CertificateType certificateType) {
		// The loop exits by break only with an existing file ending in ".p12" or ".pfx". A missing
		// path loops again, while a wrong type or a directory restarts through recursion.
		String certificatePath;
		while (true) {
			ConsolePrompt.newLine();
			// Import path (pfx/p12 supported)
			ConsolePrompt.printLine("Supported extensions are '.p12' and '.pfx'.");
			certificatePath = ConsolePrompt.promptLine("Certificate path: ");
			File cert;
			// Check if valid certificate
			if (!(cert = new File(certificatePath)).exists()) {
				ConsolePrompt
						.printLine("Path not found. Please enter a valid path pointing to a certificate.");
				continue;
			} else {
				if (!cert.isDirectory()) {
					if (cert.getName().endsWith(".p12") || cert.getName().endsWith(".pfx")) {
						break;
					} else {
						ConsolePrompt
								.printLine("Invalid file format. Only '.p12' and '.pfx' are allowed.");
						// The recursive call handles the whole import, so this frame must return
						// instead of continuing with the rejected path.
						importCertificate(certificateType);
						return;
					}
				} else {
					ConsolePrompt
							.printLine("Please enter a valid path pointing directly to a certificate not a folder containing one.");
					importCertificate(certificateType);
					return;
				}
			}
		}

		// Without a console no password can be read, so "CHANGE_ME" is used for both the keystore
		// and the key.
		String certificateKeystorePassword = "CHANGE_ME";
		String certificateKeyPassword = "CHANGE_ME";
		// System.console().readPassword does not echo input. The returned char arrays are turned
		// into Strings for the rest of the method.
		if (System.console() != null) {
			certificateKeystorePassword = new String(System.console().readPassword(
					"Keystore password: "));

			certificateKeyPassword = new String(System.console().readPassword("Key password: "));
		}

		// Test certificate
		try {
			// The certificate is loaded with the plain passwords first, so a wrong password or an
			// unreadable file throws before anything is stored.
			CertificateProvider.loadCertificate(certificatePath, certificateKeystorePassword,
					certificateKeyPassword, null);

			// Passwords are encrypted only after the load succeeded. setCertificate therefore
			// always receives encrypted values.
			certificateKeystorePassword = passwordEncryptor
					.encrypt(certificateKeystorePassword);
			certificateKeyPassword = passwordEncryptor
					.encrypt(certificateKeyPassword);

			// A false result from setCertificate is reported, but the user is not asked again.
			if (certificateManager.setCertificate(certificateType, certificatePath,
					certificateKeystorePassword, certificateKeyPassword)) {
				ConsolePrompt.printLine("Import successful");
			} else {
				ConsolePrompt.printLine("Error importing certificate.");
			}
		} catch (Exception e) {
			ConsolePrompt
					.printLine("Error importing certificate. Please check the entered password aswell as the written log of the RuntimeManager.");
			LogManager.getLogger().error(e.getMessage(), e);
			// Any load or store failure starts the whole import over through recursion, so the
			// user keeps being prompted until a certificate loads.
			importCertificate(certificateType);
			return;
		}
	}

	/**
	 * An RMI callback from the runtime. It only stores the value, which showServerInfos prints
	 * later.
	 */
	@Override
	public void onNumberOfSessionsChanged(int sessions) throws RemoteException {
		sessionCount = sessions;
	}

	/**
	 * An RMI callback that updates the matching datasource object in the active project. It needs
	 * an active instance and a known id, because neither lookup result is checked for null.
	 */
	@Override
	public void onDatasourceStateChanged(long datasourceId, Quality datasourceState,
			String message) throws RemoteException {
		projectManager.getActiveInstance().getProject().findDatasourceById(datasourceId)
				.setState(datasourceState, message);
	}
}
