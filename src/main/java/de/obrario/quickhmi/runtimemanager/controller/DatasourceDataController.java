/*
 * Drives a JavaFX dialog that shows and edits the connection settings of one DataSource, picking a
 * per-type form from the data source's type string. The FXML loader injects the controls and calls
 * initialize, which hides every per-type grid and fills the fixed choice lists. populate must then
 * be called with the stage and the data source; it reveals the one matching grid and copies the
 * stored values into it. Most settings sit in the positional string array from getParams(), where
 * several slots pack more fields joined by semicolons; populate splits these and the save handler
 * rebuilds them. OPC UA and MQTT passwords go through one shared AES cipher, decrypted on load and
 * encrypted on save.
 */
package de.obrario.quickhmi.runtimemanager.controller;

import PLCComMB.Enums.eByteOrder;

import de.obrario.quickhmi.runtimemanager.UiUtils;
import de.obrario.quickhmi.servercommons.AesCipher;
import de.obrario.quickhmi.servercommons.CipherKeys;
import de.obrario.quickhmi.servercommons.objects.datasource.DataSource;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;

import org.apache.logging.log4j.LogManager;

public class DatasourceDataController implements Initializable {

	/**
	 * Kept from initialize because localized texts are needed later: the filesystem type label in
	 * populate and the alert texts in the save handler.
	 */
	private ResourceBundle resourceBundle;
	/**
	 * Set by populate, then sized once a grid is shown and closed by both Save and Cancel, so
	 * populate must run before either button is pressed.
	 */
	private Stage stage;
	/**
	 * The data source being edited, set by populate. The save handler reads and writes it through
	 * its setters and through the array returned by getParams().
	 */
	private DataSource datasource;

	/**
	 * Built once from the fixed keys in CipherKeys. It decrypts the stored OPC UA and MQTT
	 * passwords in populate and encrypts them on save. The InfluxDB token goes through the data
	 * source's own token accessors instead.
	 */
	private AesCipher encryptor = new AesCipher(CipherKeys.key, CipherKeys.iv);

	/**
	 * Becomes true only when a Save press gets through every check of its branch. Early returns
	 * from validation and the Cancel button leave it false.
	 */
	private boolean saved = false;

	@FXML
	private Button btnCancel;
	@FXML
	private Button btnSave;
	/**
	 * Its state is written to the data source at the start of every Save press, whatever the type.
	 */
	@FXML
	private CheckBox chkActive;
	@FXML
	private CheckBox chkMQTTPersistentSession;
	@FXML
	private TextField editMQTTHost;
	@FXML
	private PasswordField editMQTTPassword;
	@FXML
	private TextField editMQTTPort;
	@FXML
	private TextField editMQTTUsername;
	/**
	 * Holds a localized disabled/enabled pair; the chosen index, not the text, is stored in MQTT
	 * slot 0.
	 */
	@FXML
	private ComboBox<String> cmbMqttTls;
	/**
	 * Localized items at index 0 disabled, 1 login credentials and 2 certificate. The index is
	 * stored after the persistent-session flag in MQTT slot 5.
	 */
	@FXML
	private ComboBox<String> cmbMqttAuthentication;
	/**
	 * On load the selection comes from an eByteOrder constant's text; on save the selected text
	 * becomes the first field of slot 5.
	 */
	@FXML
	private ComboBox<String> cmbModbusTCPIPByteOrder;
	@FXML
	private ComboBox<String> cmbModbusTCPIPRegisterMode;
	@FXML
	private TextField editModbusTCPIPAddressOffset;
	@FXML
	private TextField editModbusTCPIPIPAddress;
	@FXML
	private TextField editModbusTCPIPLocalPort;
	@FXML
	private TextField editModbusTCPIPPLCPort;
	@FXML
	private TextField editModbusTCPIPSlaveID;
	@FXML
	private TextField editModbusTCPIPOperationTimeout;
	@FXML
	private CheckBox chkModbusTCPIPCRCCheck;
	@FXML
	private CheckBox chkModbusTCPIPReadOptimization;
	/**
	 * The eight TCP limit fields map in order to indices 0 to 7 of getPduLimits() on load, and of
	 * the int array passed to setPduLimits on save.
	 */
	@FXML
	private TextField editModbusTcpPduLimitF01;
	@FXML
	private TextField editModbusTcpPduLimitF02;
	@FXML
	private TextField editModbusTcpPduLimitF03;
	@FXML
	private TextField editModbusTcpPduLimitF04;
	@FXML
	private TextField editModbusTcpPduLimitF15;
	@FXML
	private TextField editModbusTcpPduLimitF16;
	@FXML
	private TextField editModbusTcpPduLimitF23R;
	@FXML
	private TextField editModbusTcpPduLimitF23W;
	@FXML
	private ComboBox<String> cmbModbusRTUBaudrate;
	@FXML
	private ComboBox<String> cmbModbusRTUByteOrder;
	@FXML
	private ComboBox<String> cmbModbusRTUDatabits;
	@FXML
	private ComboBox<String> cmbModbusRTUHandshake;
	@FXML
	private ComboBox<String> cmbModbusRTUParity;
	@FXML
	private ComboBox<String> cmbModbusRTURegisterMode;
	@FXML
	private ComboBox<String> cmbModbusRTUStopbits;
	@FXML
	private TextField editModbusRTUAddressOffset;
	@FXML
	private TextField editModbusRTUSerialPort;
	@FXML
	private TextField editModbusRTUSlaveID;
	@FXML
	private TextField editModbusRTUOperationTimeout;
	@FXML
	private CheckBox chkModbusRTUCRCCheck;
	@FXML
	private CheckBox chkModbusRTUReadOptimization;
	@FXML
	private TextField editModbusRtuPduLimitF01;
	@FXML
	private TextField editModbusRtuPduLimitF02;
	@FXML
	private TextField editModbusRtuPduLimitF03;
	@FXML
	private TextField editModbusRtuPduLimitF04;
	@FXML
	private TextField editModbusRtuPduLimitF15;
	@FXML
	private TextField editModbusRtuPduLimitF16;
	@FXML
	private TextField editModbusRtuPduLimitF23R;
	@FXML
	private TextField editModbusRtuPduLimitF23W;
	@FXML
	private TextField editS7TCPIPIPAddress;
	@FXML
	private TextField editS7TCPIPRack;
	@FXML
	private TextField editS7TCPIPSlot;
	@FXML
	private TextField editS7TCPIPReadTimeout;
	/**
	 * The three read-optimization combos share the same four item texts, filled in initialize,
	 * with AUTO as the fallback on load.
	 */
	@FXML
	private ComboBox<String> cmbS7TCPIPReadOptimization;
	@FXML
	private ComboBox<String> cmbS7MPIBaudrate;
	@FXML
	private ComboBox<String> cmbS7MPITransferRate;
	@FXML
	private TextField editS7MPILocalBusAddress;
	@FXML
	private TextField editS7MPIPLCBusAddress;
	@FXML
	private TextField editS7MPISerialPort;
	@FXML
	private TextField editS7MPIReadTimeout;
	@FXML
	private ComboBox<String> cmbS7MPIReadOptimization;
	@FXML
	private ComboBox<String> cmbS7PPIBaudrate;
	@FXML
	private TextField editS7PPILocalBusAddress;
	@FXML
	private TextField editS7PPIPLCBusAddress;
	@FXML
	private TextField editS7PPISerialPort;
	@FXML
	private TextField editS7PPIReadTimeout;
	@FXML
	private ComboBox<String> cmbS7PPIReadOptimization;
	@FXML
	private TextField editFilesystemFile;
	@FXML
	private TextField editFilesystemSeparator;
	@FXML
	private TextField editInfluxBucketName;
	@FXML
	private TextField editInfluxServerAddress;
	@FXML
	private TextField editInfluxOrganization;
	@FXML
	private PasswordField editInfluxToken;
	@FXML
	private TextField editKNXIPAddress;
	@FXML
	private TextField editKNXPort;
	@FXML
	private TextField editOPCUADiscoveryURL;
	@FXML
	private TextField editOPCUAEndpointURL;
	@FXML
	private PasswordField editOPCUAPassword;
	@FXML
	private TextField editOPCUAUser;
	@FXML
	private TextField editTwincatAMSAddress;
	@FXML
	private TextField editTwincatPort;
	@FXML
	private TextField editAllenBradleyIPAddress;
	@FXML
	private TextField editAllenBradleySlot;
	@FXML
	private TextField editWebserviceReadURL;
	@FXML
	private TextField editWebserviceWriteURL;
	@FXML
	private TextField editWebserviceReadParams;
	@FXML
	private TextField editWebserviceWriteParams;
	@FXML
	private ComboBox<String> cmbWebserviceReadRequestMethod;
	@FXML
	private ComboBox<String> cmbWebserviceWriteRequestMethod;
	/**
	 * There is one grid per form, and TwinCAT2 and TwinCAT3 share gridTwincat. Each populate call
	 * makes exactly one grid visible.
	 */
	@FXML
	private GridPane gridFilesystem;
	@FXML
	private GridPane gridInflux;
	@FXML
	private GridPane gridKNX;
	@FXML
	private GridPane gridModbusRTU;
	@FXML
	private GridPane gridModbusTCPIP;
	@FXML
	private GridPane gridMQTT;
	@FXML
	private GridPane gridOPCUA;
	@FXML
	private GridPane gridS7MPI;
	@FXML
	private GridPane gridS7PPI;
	@FXML
	private GridPane gridS7TCPIP;
	@FXML
	private GridPane gridTwincat;
	@FXML
	private GridPane gridAllenBradley;
	@FXML
	private GridPane gridWebservice;
	/**
	 * Shown for any type string populate does not recognise, together with a disabled Save button.
	 */
	@FXML
	private GridPane gridNotYetImplemented;
	@FXML
	private Label lblName;
	/**
	 * Besides its text, its user data carries the label prefix of the TCP_ISO_DEVICE, MPI_DEVICE
	 * and PPI_DEVICE forms. The MPI_DEVICE save reads it back to rebuild slot 5.
	 */
	@FXML
	private Label lblType;

	/**
	 * Runs once, after injection and before populate. It prepares every form so that populate only
	 * has to reveal one grid and select values.
	 */
	@Override
	public void initialize(URL url, ResourceBundle resourceBundle) {
		// Binding managed to visible below makes a hidden grid drop out of layout entirely. Only
		// the shown form then takes room, and sizeToScene in populate can fit the window to it.
		this.resourceBundle = resourceBundle;
		// Bind controls
		gridFilesystem.managedProperty().bind(gridFilesystem.visibleProperty());
		gridKNX.managedProperty().bind(gridKNX.visibleProperty());
		gridModbusRTU.managedProperty().bind(gridModbusRTU.visibleProperty());
		gridModbusTCPIP.managedProperty().bind(gridModbusTCPIP.visibleProperty());
		gridMQTT.managedProperty().bind(gridMQTT.visibleProperty());
		gridOPCUA.managedProperty().bind(gridOPCUA.visibleProperty());
		gridS7MPI.managedProperty().bind(gridS7MPI.visibleProperty());
		gridS7PPI.managedProperty().bind(gridS7PPI.visibleProperty());
		gridS7TCPIP.managedProperty().bind(gridS7TCPIP.visibleProperty());
		gridTwincat.managedProperty().bind(gridTwincat.visibleProperty());
		gridAllenBradley.managedProperty().bind(gridAllenBradley.visibleProperty());
		gridWebservice.managedProperty().bind(gridWebservice.visibleProperty());
		gridNotYetImplemented.managedProperty().bind(gridNotYetImplemented.visibleProperty());
		gridInflux.managedProperty().bind(gridInflux.visibleProperty());
		// Hide all
		gridFilesystem.setVisible(false);
		gridKNX.setVisible(false);
		gridModbusRTU.setVisible(false);
		gridModbusTCPIP.setVisible(false);
		gridMQTT.setVisible(false);
		gridOPCUA.setVisible(false);
		gridS7MPI.setVisible(false);
		gridS7PPI.setVisible(false);
		gridS7TCPIP.setVisible(false);
		gridTwincat.setVisible(false);
		gridAllenBradley.setVisible(false);
		gridWebservice.setVisible(false);
		gridNotYetImplemented.setVisible(false);
		gridInflux.setVisible(false);
		// Fill combo boxes
		cmbModbusRTUBaudrate.getItems().add("b300");
		// Item texts must equal the stored parameter strings exactly, because populate selects by
		// text and the save handler stores getSelectedItem() unchanged.
		cmbModbusRTUBaudrate.getItems().add("b600");
		cmbModbusRTUBaudrate.getItems().add("b1200");
		cmbModbusRTUBaudrate.getItems().add("b1800");
		cmbModbusRTUBaudrate.getItems().add("b2400");
		cmbModbusRTUBaudrate.getItems().add("b4800");
		cmbModbusRTUBaudrate.getItems().add("b7200");
		cmbModbusRTUBaudrate.getItems().add("b9600");
		cmbModbusRTUBaudrate.getItems().add("b14400");
		cmbModbusRTUBaudrate.getItems().add("b19200");
		cmbModbusRTUBaudrate.getItems().add("b38400");
		cmbModbusRTUBaudrate.getItems().add("b57600");
		cmbModbusRTUBaudrate.getItems().add("b115200");
		cmbModbusRTUBaudrate.getItems().add("b230400");
		cmbModbusRTUBaudrate.getItems().add("b460800");
		cmbModbusRTUBaudrate.getItems().add("b921600");
		// The MPI and PPI serial forms offer a shorter baud list than serial Modbus, but use the
		// same b-prefixed text form.
		cmbS7MPIBaudrate.getItems().add("b9600");
		cmbS7MPIBaudrate.getItems().add("b19200");
		cmbS7MPIBaudrate.getItems().add("b38400");
		cmbS7MPIBaudrate.getItems().add("b57600");
		cmbS7MPIBaudrate.getItems().add("b115200");
		cmbS7PPIBaudrate.getItems().add("b9600");
		cmbS7PPIBaudrate.getItems().add("b19200");
		cmbS7PPIBaudrate.getItems().add("b38400");
		cmbS7PPIBaudrate.getItems().add("b57600");
		cmbS7PPIBaudrate.getItems().add("b115200");
		// When the stored mode is _16Bit (compared without regard to case), populate greys out the
		// combo.
		cmbModbusRTURegisterMode.getItems().add("_16Bit");
		cmbModbusRTURegisterMode.getItems().add("_32Bit");
		cmbModbusTCPIPRegisterMode.getItems().add("_16Bit");
		cmbModbusTCPIPRegisterMode.getItems().add("_32Bit");
		cmbModbusRTUByteOrder.getItems().add("AB_CD_BigEndian");
		cmbModbusRTUByteOrder.getItems().add("CD_AB");
		cmbModbusRTUByteOrder.getItems().add("BA_DC");
		cmbModbusRTUByteOrder.getItems().add("DC_BA_LittleEndian");
		cmbModbusTCPIPByteOrder.getItems().add("AB_CD_BigEndian");
		cmbModbusTCPIPByteOrder.getItems().add("CD_AB");
		cmbModbusTCPIPByteOrder.getItems().add("BA_DC");
		cmbModbusTCPIPByteOrder.getItems().add("DC_BA_LittleEndian");
		cmbModbusRTUDatabits.getItems().add("DataBits5");
		cmbModbusRTUDatabits.getItems().add("DataBits6");
		cmbModbusRTUDatabits.getItems().add("DataBits7");
		cmbModbusRTUDatabits.getItems().add("DataBits8");
		cmbModbusRTUParity.getItems().add("None");
		cmbModbusRTUParity.getItems().add("Odd");
		cmbModbusRTUParity.getItems().add("Even");
		cmbModbusRTUParity.getItems().add("Mark");
		cmbModbusRTUParity.getItems().add("Space");
		cmbModbusRTUStopbits.getItems().add("None");
		cmbModbusRTUStopbits.getItems().add("One");
		cmbModbusRTUStopbits.getItems().add("Two");
		cmbModbusRTUStopbits.getItems().add("OnePointFive");
		cmbS7MPITransferRate.getItems().add("Speed9k");
		cmbS7MPITransferRate.getItems().add("Speed19k");
		cmbS7MPITransferRate.getItems().add("Speed45k");
		cmbS7MPITransferRate.getItems().add("Speed93k");
		cmbS7MPITransferRate.getItems().add("Speed187k");
		cmbS7MPITransferRate.getItems().add("Speed500k");
		cmbS7MPITransferRate.getItems().add("Speed1500k");
		cmbS7TCPIPReadOptimization.getItems().add("AUTO");
		cmbS7TCPIPReadOptimization.getItems().add("COMBINE_AREAS");
		cmbS7TCPIPReadOptimization.getItems().add("CROSS_AREAS");
		cmbS7TCPIPReadOptimization.getItems().add("NONE");
		cmbS7MPIReadOptimization.getItems().add("AUTO");
		cmbS7MPIReadOptimization.getItems().add("COMBINE_AREAS");
		cmbS7MPIReadOptimization.getItems().add("CROSS_AREAS");
		cmbS7MPIReadOptimization.getItems().add("NONE");
		cmbS7PPIReadOptimization.getItems().add("AUTO");
		cmbS7PPIReadOptimization.getItems().add("COMBINE_AREAS");
		cmbS7PPIReadOptimization.getItems().add("CROSS_AREAS");
		cmbS7PPIReadOptimization.getItems().add("NONE");
		cmbModbusRTUHandshake.getItems().add("None");
		cmbModbusRTUHandshake.getItems().add("XOnXOff");
		cmbModbusRTUHandshake.getItems().add("RequestToSend");
		cmbModbusRTUHandshake.getItems().add("RequestToSendXOnXOff");
		// The write side also offers PUT. Both selections are stored by text as the first two
		// fields of Webservice slot 4.
		cmbWebserviceReadRequestMethod.getItems().add("GET");
		cmbWebserviceReadRequestMethod.getItems().add("POST");
		cmbWebserviceWriteRequestMethod.getItems().add("GET");
		cmbWebserviceWriteRequestMethod.getItems().add("POST");
		cmbWebserviceWriteRequestMethod.getItems().add("PUT");
		// These two lists come from the resource bundle, so their texts change with the locale;
		// that is why the MQTT settings store the selected index rather than the text.
		cmbMqttTls.getItems().add(resourceBundle.getString("disabled"));
		cmbMqttTls.getItems().add(resourceBundle.getString("enabled"));
		cmbMqttAuthentication.getItems().add(resourceBundle.getString("disabled"));
		cmbMqttAuthentication.getItems().add(resourceBundle.getString("login_credentials"));
		cmbMqttAuthentication.getItems().add(resourceBundle.getString("certificate"));
	}

	/**
	 * Must run after initialize and before Save can work. It compares the type string, ignoring
	 * case, against each known type in turn. It then reveals that type's grid, sets the type label
	 * and copies the stored fields into the controls, using defaults where an optional field is
	 * missing. Each branch expects getParams() to have every index it reads.
	 */
	public final void populate(Stage stage, DataSource datasource) {
		this.datasource = datasource;
		this.stage = stage;
		lblName.setText(datasource.getName());
		chkActive.setSelected(datasource.isActive());
		// Webservice layout: slot 0 read URL, 1 read parameters, 2 write URL, 3 write parameters,
		// and 4 the request methods joined by semicolons.
		if (datasource.getType().equalsIgnoreCase("Webservice")) {
			gridWebservice.setVisible(true);
			lblType.setText("Webservice");
			// For a slot 4 of "GET;PUT;0", the split gives read method GET here and write method
			// PUT from index 1 below.
			cmbWebserviceReadRequestMethod.getSelectionModel().select(datasource.getParams()[4].split(";")[0]);
			editWebserviceReadURL.setText(datasource.getParams()[0]);
			editWebserviceReadParams.setText(datasource.getParams()[1]);
			cmbWebserviceWriteRequestMethod.getSelectionModel().select(datasource.getParams()[4].split(";")[1]);
			editWebserviceWriteURL.setText(datasource.getParams()[2]);
			editWebserviceWriteParams.setText(datasource.getParams()[3]);
		} else if (datasource.getType().equalsIgnoreCase("Allen_Bradley")) {
			// Slot 0 holds the address and slot 1 the slot number, both shown as raw text.
			gridAllenBradley.setVisible(true);
			lblType.setText("Allen-Bradley");
			editAllenBradleyIPAddress.setText(datasource.getParams()[0]);
			editAllenBradleySlot.setText(datasource.getParams()[1]);
		} else if (datasource.getType().equalsIgnoreCase("InfluxDB")) {
			// Bucket name, organisation and token come from their own accessors rather than from
			// getParams().
			gridInflux.setVisible(true);
			lblType.setText("Influx DB");
			editInfluxServerAddress.setText(datasource.getParams()[0]);
			editInfluxBucketName.setText(datasource.getBucketName());
			editInfluxOrganization.setText(datasource.getOrganization());
			// A failing token read is logged and leaves the token field empty, so the form still
			// opens. The save branch rejects a blank token, so one must be typed before Save
			// succeeds.
			try {
				editInfluxToken.setText(datasource.getToken());
			} catch (Exception e) {
				LogManager.getLogger().error(e.getMessage(), e);
				editInfluxToken.setText("");
			}
		} else if (datasource.getType().equalsIgnoreCase("TCP_ISO_DEVICE")) {
			// TCP_ISO_DEVICE layout: slot 0 address, 1 rack, 2 slot, 3 label prefix, 4 read
			// timeout, 5 read optimization. The prefix is shown before " TCP/IP" and kept as the
			// label's user data; this form never edits it.
			gridS7TCPIP.setVisible(true);
			lblType.setText(datasource.getParams()[3] + " TCP/IP");
			lblType.setUserData(datasource.getParams()[3]);
			editS7TCPIPIPAddress.setText(datasource.getParams()[0]);
			editS7TCPIPRack.setText(datasource.getParams()[1]);
			editS7TCPIPSlot.setText(datasource.getParams()[2]);
			// A null or empty timeout falls back to 200, and a null or empty optimization to AUTO,
			// so entries with these slots unset still load.
			if (datasource.getParams()[4] != null && !datasource.getParams()[4].equals(""))
				editS7TCPIPReadTimeout.setText(datasource.getParams()[4]);
			else
				editS7TCPIPReadTimeout.setText("200");
			if (datasource.getParams()[5] != null && !datasource.getParams()[5].equals(""))
				cmbS7TCPIPReadOptimization.getSelectionModel().select(datasource.getParams()[5]);
			else
				cmbS7TCPIPReadOptimization.getSelectionModel().select("AUTO");
		} else if (datasource.getType().equalsIgnoreCase("MPI_DEVICE")) {
			// MPI_DEVICE layout: slot 0 serial port, 1 local bus address, 2 PLC bus address, 3
			// baud, 4 transfer rate, 5 "prefix;timeout;optimization". For "P;500;NONE" the label
			// reads "P MPI", the timeout field shows 500 and NONE is selected.
			gridS7MPI.setVisible(true);
			lblType.setText(datasource.getParams()[5].split(";")[0] + " MPI");
			lblType.setUserData(datasource.getParams()[5].split(";")[0]);
			editS7MPISerialPort.setText(datasource.getParams()[0]);
			editS7MPILocalBusAddress.setText(datasource.getParams()[1]);
			editS7MPIPLCBusAddress.setText(datasource.getParams()[2]);
			cmbS7MPIBaudrate.getSelectionModel().select(datasource.getParams()[3]);
			cmbS7MPITransferRate.getSelectionModel().select(datasource.getParams()[4]);
			// If slot 5 holds only the prefix, the split yields one element and index 1 throws.
			// The catch turns that into the default 200, and the same happens for index 2 with
			// AUTO below.
			try {
				editS7MPIReadTimeout.setText(datasource.getParams()[5].split(";")[1]);
			} catch (Exception e) {
				editS7MPIReadTimeout.setText("200");
			}
			try {
				cmbS7MPIReadOptimization.getSelectionModel().select(datasource.getParams()[5].split(";")[2]);
			} catch (Exception e) {
				cmbS7MPIReadOptimization.getSelectionModel().select("AUTO");
			}
		} else if (datasource.getType().equalsIgnoreCase("PPI_DEVICE")) {
			// PPI_DEVICE differs from MPI_DEVICE: slot 4 holds the label prefix and slot 5 holds
			// "timeout;optimization", for example "300;CROSS_AREAS".
			gridS7PPI.setVisible(true);
			lblType.setText(datasource.getParams()[4] + " PPI");
			lblType.setUserData(datasource.getParams()[4]);
			editS7PPISerialPort.setText(datasource.getParams()[0]);
			editS7PPILocalBusAddress.setText(datasource.getParams()[1]);
			editS7PPIPLCBusAddress.setText(datasource.getParams()[2]);
			cmbS7PPIBaudrate.getSelectionModel().select(datasource.getParams()[3]);
			// Only a null slot 5 takes the defaults 200 and AUTO. A non-null slot 5 must hold both
			// fields.
			if (datasource.getParams()[5] != null) {
				editS7PPIReadTimeout.setText(datasource.getParams()[5].split(";")[0]);
				cmbS7PPIReadOptimization.getSelectionModel().select(datasource.getParams()[5].split(";")[1]);
			} else {
				editS7PPIReadTimeout.setText("200");
				cmbS7PPIReadOptimization.getSelectionModel().select("AUTO");
			}
		} else if (datasource.getType().equalsIgnoreCase("OPC-UA")) {
			// OPC-UA layout: slot 0 endpoint URL, 1 security mode, 2 user, 3 encrypted password, 4
			// identity type, 5 discovery URL.
			gridOPCUA.setVisible(true);
			lblType.setText("OPC UA");
			editOPCUAEndpointURL.setText(datasource.getParams()[0]);
			// A null or empty discovery URL shows the endpoint URL instead, and the save branch
			// then stores that text into slot 5.
			editOPCUADiscoveryURL.setText((datasource.getParams()[5] != null && !datasource.getParams()[5].equals("")
					? datasource.getParams()[5]
					: datasource.getParams()[0]));
			// Security mode and identity type are read but never edited here; they decide which
			// credential fields are usable.
			String securityMode = datasource.getParams()[1];
			String identityType = datasource.getParams()[4];
			// The credentials start cleared and disabled. They are filled and enabled only when
			// security is not "none" and the identity type is exactly "UserName"; case matters for
			// the identity type, unlike the security mode.
			editOPCUAUser.setText("");
			editOPCUAUser.setDisable(true);
			editOPCUAPassword.setText("");
			editOPCUAPassword.setDisable(true);
			if (!securityMode.equalsIgnoreCase("none")) {
				if (identityType.equals("UserName")) {
					editOPCUAUser.setText(datasource.getParams()[2]);
					editOPCUAUser.setDisable(false);
					// If decryption throws, the raw slot 3 text is shown instead. The next save
					// encrypts whatever the field then holds.
					try {
						editOPCUAPassword.setText(encryptor.decrypt(datasource.getParams()[3]));
					} catch (Exception e) {
						editOPCUAPassword.setText(datasource.getParams()[3]);
					}
					editOPCUAPassword.setDisable(false);
					lblType.setText("OPC UA (Password protected)");
				} else if (identityType.equals("Certificate")) {
					// A certificate identity only changes the label; the credential fields stay
					// empty and disabled.
					lblType.setText("OPC UA (Using certificate)");
				}
			}
		} else if (datasource.getType().equalsIgnoreCase("TwinCAT2")) {
			// TwinCAT2 and TwinCAT3 share one grid and layout, slot 0 AMS address and slot 1 port;
			// only the label differs.
			gridTwincat.setVisible(true);
			lblType.setText("TwinCAT2");
			editTwincatAMSAddress.setText(datasource.getParams()[0]);
			editTwincatPort.setText(datasource.getParams()[1]);
		} else if (datasource.getType().equalsIgnoreCase("TwinCAT3")) {
			gridTwincat.setVisible(true);
			lblType.setText("TwinCAT3");
			editTwincatAMSAddress.setText(datasource.getParams()[0]);
			editTwincatPort.setText(datasource.getParams()[1]);
		} else if (datasource.getType().equalsIgnoreCase("Modbus_TCP")
				|| datasource.getType().equalsIgnoreCase("Modbus_UDP")
				|| datasource.getType().equalsIgnoreCase("Modbus_RTU_Over_TCP")) {
			// The CRC box is first unchecked and locked, then unlocked only for RTU over TCP. The
			// stored CRC flag is still applied below, even while the box is disabled.
			chkModbusTCPIPCRCCheck.setSelected(false);
			chkModbusTCPIPCRCCheck.setDisable(true);
			if (datasource.getType().equalsIgnoreCase("Modbus_TCP")) {
				lblType.setText("Modbus TCP/IP");
			} else if (datasource.getType().equalsIgnoreCase("Modbus_UDP")) {
				lblType.setText("Modbus UDP");
			} else {
				lblType.setText("Modbus RTU over TCP");
				chkModbusTCPIPCRCCheck.setDisable(false);
			}
			// Modbus TCP layout: slot 0 address, 1 PLC port, 2 local port, 3 slave ID, 4 register
			// mode. Slot 5 joins byte order, CRC, timeout, read optimization and two more fields
			// that are carried over on save. The address offset has its own accessor.
			gridModbusTCPIP.setVisible(true);
			editModbusTCPIPIPAddress.setText(datasource.getParams()[0]);
			editModbusTCPIPPLCPort.setText(datasource.getParams()[1]);
			editModbusTCPIPLocalPort.setText(datasource.getParams()[2]);
			editModbusTCPIPAddressOffset.setText(String.valueOf(datasource.getAddressOffset()));
			editModbusTCPIPSlaveID.setText(datasource.getParams()[3]);
			cmbModbusTCPIPRegisterMode.getSelectionModel().select(datasource.getParams()[4]);
			// Slot 5 must be non-null. Missing trailing fields keep the defaults set below.
			String[] params = datasource.getParams()[5].split(";");
			// Only the first five characters are passed to eByteOrder.valueOf, so
			// "AB_CD_BigEndian" is looked up as "AB_CD". A shorter value throws
			// StringIndexOutOfBoundsException, and a prefix naming no constant throws
			// IllegalArgumentException; both escape populate.
			eByteOrder byteOrder = eByteOrder.valueOf(params[0].substring(0, 5));
			// These defaults apply when slot 5 is shorter: CRC off, read optimization on, timeout
			// 5000. For "CD_AB;true" the CRC flag is set and the timeout stays 5000.
			boolean useCRC = false, readOptimization = true;
			int timeout = 5000;
			if (params.length > 1)
				useCRC = params[1].equalsIgnoreCase("true");
			// A timeout field that is not an integer throws NumberFormatException here.
			if (params.length > 2)
				timeout = Integer.parseInt(params[2]);
			if (params.length > 3)
				readOptimization = params[3].equalsIgnoreCase("true");
			// Selection uses the constant's toString() text, matched against the item texts filled
			// in initialize.
			cmbModbusTCPIPByteOrder.getSelectionModel().select(byteOrder.toString());
			chkModbusTCPIPCRCCheck.setSelected(useCRC);
			chkModbusTCPIPReadOptimization.setSelected(readOptimization);
			editModbusTCPIPOperationTimeout.setText(String.valueOf(timeout));
			// Stored limits take precedence. Otherwise the defaults depend on the variant: RTU
			// over TCP uses the same set as serial Modbus RTU, and plain TCP or UDP uses a smaller
			// set. Each set equals the bounds the save handler clamps to for that variant.
			if (datasource.getPduLimits() != null) {
				editModbusTcpPduLimitF01.setText(datasource.getPduLimits()[0]);
				editModbusTcpPduLimitF02.setText(datasource.getPduLimits()[1]);
				editModbusTcpPduLimitF03.setText(datasource.getPduLimits()[2]);
				editModbusTcpPduLimitF04.setText(datasource.getPduLimits()[3]);
				editModbusTcpPduLimitF15.setText(datasource.getPduLimits()[4]);
				editModbusTcpPduLimitF16.setText(datasource.getPduLimits()[5]);
				editModbusTcpPduLimitF23R.setText(datasource.getPduLimits()[6]);
				editModbusTcpPduLimitF23W.setText(datasource.getPduLimits()[7]);
			} else {
				if (datasource.getType().equalsIgnoreCase("Modbus_RTU_Over_TCP")) {
					editModbusTcpPduLimitF01.setText("2008");
					editModbusTcpPduLimitF02.setText("2008");
					editModbusTcpPduLimitF03.setText("125");
					editModbusTcpPduLimitF04.setText("125");
					editModbusTcpPduLimitF15.setText("1976");
					editModbusTcpPduLimitF16.setText("123");
					editModbusTcpPduLimitF23R.setText("125");
					editModbusTcpPduLimitF23W.setText("121");
				} else {
					editModbusTcpPduLimitF01.setText("1976");
					editModbusTcpPduLimitF02.setText("1976");
					editModbusTcpPduLimitF03.setText("123");
					editModbusTcpPduLimitF04.setText("123");
					editModbusTcpPduLimitF15.setText("1944");
					editModbusTcpPduLimitF16.setText("121");
					editModbusTcpPduLimitF23R.setText("123");
					editModbusTcpPduLimitF23W.setText("119");
				}
			}
			// A stored 16-bit mode locks the combo, so such an entry can't be switched to 32-bit
			// in this dialog.
			if (datasource.getParams()[4].equalsIgnoreCase("_16bit"))
				cmbModbusTCPIPRegisterMode.setDisable(true);
		} else if (datasource.getType().equalsIgnoreCase("Modbus_ASCII")
				|| datasource.getType().equalsIgnoreCase("Modbus_RTU")) {
			// Serial Modbus layout: slot 0 port, 1 baud, 2 parity, 3 data bits, 4 stop bits. Slot
			// 5 joins handshake, slave ID, register mode, byte order, CRC, timeout, read
			// optimization and further carried-over fields.
			gridModbusRTU.setVisible(true);
			if (datasource.getType().equalsIgnoreCase("Modbus_ASCII"))
				lblType.setText("Modbus ASCII");
			else
				lblType.setText("Modbus RTU");
			editModbusRTUSerialPort.setText(datasource.getParams()[0]);
			cmbModbusRTUBaudrate.getSelectionModel().select(datasource.getParams()[1]);
			cmbModbusRTUParity.getSelectionModel().select(datasource.getParams()[2]);
			cmbModbusRTUDatabits.getSelectionModel().select(datasource.getParams()[3]);
			cmbModbusRTUStopbits.getSelectionModel().select(datasource.getParams()[4]);
			editModbusRTUAddressOffset.setText(String.valueOf(datasource.getAddressOffset()));
			if (datasource.getPduLimits() != null) {
				editModbusRtuPduLimitF01.setText(datasource.getPduLimits()[0]);
				editModbusRtuPduLimitF02.setText(datasource.getPduLimits()[1]);
				editModbusRtuPduLimitF03.setText(datasource.getPduLimits()[2]);
				editModbusRtuPduLimitF04.setText(datasource.getPduLimits()[3]);
				editModbusRtuPduLimitF15.setText(datasource.getPduLimits()[4]);
				editModbusRtuPduLimitF16.setText(datasource.getPduLimits()[5]);
				editModbusRtuPduLimitF23R.setText(datasource.getPduLimits()[6]);
				editModbusRtuPduLimitF23W.setText(datasource.getPduLimits()[7]);
			} else {
				// The ASCII defaults differ from the RTU defaults in all eight positions.
				if (datasource.getType().equalsIgnoreCase("Modbus_ASCII")) {
					editModbusRtuPduLimitF01.setText("2016");
					editModbusRtuPduLimitF02.setText("2016");
					editModbusRtuPduLimitF03.setText("123");
					editModbusRtuPduLimitF04.setText("126");
					editModbusRtuPduLimitF15.setText("1984");
					editModbusRtuPduLimitF16.setText("124");
					editModbusRtuPduLimitF23R.setText("126");
					editModbusRtuPduLimitF23W.setText("122");
				} else {
					editModbusRtuPduLimitF01.setText("2008");
					editModbusRtuPduLimitF02.setText("2008");
					editModbusRtuPduLimitF03.setText("125");
					editModbusRtuPduLimitF04.setText("125");
					editModbusRtuPduLimitF15.setText("1976");
					editModbusRtuPduLimitF16.setText("123");
					editModbusRtuPduLimitF23R.setText("125");
					editModbusRtuPduLimitF23W.setText("121");
				}
			}
			// Unlike the TCP branch, the first four fields of slot 5 are required, and a shorter
			// slot makes these index reads throw. For "None;1;_32Bit;CD_AB", handshake None, slave
			// 1, 32-bit mode and CD_AB are selected, with CRC off, timeout 5000 and read
			// optimization on.
			String[] params = datasource.getParams()[5].split(";");
			cmbModbusRTUHandshake.getSelectionModel().select(params[0]);
			editModbusRTUSlaveID.setText(params[1]);
			cmbModbusRTURegisterMode.getSelectionModel().select(params[2]);
			cmbModbusRTUByteOrder.getSelectionModel().select(params[3]);
			boolean useCRC = false, readOptimization = true;
			int timeout = 5000;
			if (params.length > 4)
				useCRC = params[4].equalsIgnoreCase("true");
			if (params.length > 5)
				timeout = Integer.parseInt(params[5]);
			if (params.length > 6)
				readOptimization = params[6].equalsIgnoreCase("true");
			chkModbusRTUCRCCheck.setSelected(useCRC);
			chkModbusRTUReadOptimization.setSelected(readOptimization);
			editModbusRTUOperationTimeout.setText(String.valueOf(timeout));
			// This is the same 16-bit lock as the TCP form, but it tests the combo's selection
			// rather than the raw slot text.
			if (cmbModbusRTURegisterMode.getSelectionModel().getSelectedItem().equalsIgnoreCase("_16bit"))
				cmbModbusRTURegisterMode.setDisable(true);
		} else if (datasource.getType().equalsIgnoreCase("KNX_TCP")) {
			// KNX_TCP layout: slot 0 address, slot 1 port.
			gridKNX.setVisible(true);
			lblType.setText("KNX");
			editKNXIPAddress.setText(datasource.getParams()[0]);
			editKNXPort.setText(datasource.getParams()[1]);
		} else if (datasource.getType().equalsIgnoreCase("Filesystem")) {
			gridFilesystem.setVisible(true);
			// This is the only type label taken from the resource bundle. Slot 0 holds the file
			// and slot 1 the separator.
			lblType.setText(resourceBundle.getString("filesystem"));
			editFilesystemFile.setText(datasource.getParams()[0]);
			editFilesystemSeparator.setText(datasource.getParams()[1]);
		} else if (datasource.getType().equalsIgnoreCase("MQTT")) {
			// MQTT layout: slot 0 TLS index, 1 host, 2 port, 3 user name, 4 encrypted password, 5
			// "persistent;authentication". For example, "1;2" means a persistent session with
			// certificate authentication.
			gridMQTT.setVisible(true);
			lblType.setText("MQTT");
			// A non-numeric TLS slot falls back to index 0, the localized disabled item.
			try {
				int tls = Integer.parseInt(datasource.getParams()[0]);
				cmbMqttTls.getSelectionModel().select(tls);
			} catch (Exception e) {
				cmbMqttTls.getSelectionModel().select(0);
			}
			editMQTTHost.setText(datasource.getParams()[1]);
			editMQTTPort.setText(datasource.getParams()[2]);
			editMQTTUsername.setText(datasource.getParams()[3]);
			// Uses the same decrypt-or-show-raw fallback as the OPC-UA password.
			try {
				editMQTTPassword.setText(encryptor.decrypt(datasource.getParams()[4]));
			} catch (Exception e) {
				editMQTTPassword.setText(datasource.getParams()[4]);
			}
			// Persistent session flag and authentication
			String[] params = datasource.getParams()[5].split(";");
			// Only the exact text "1" turns the persistent session on.
			chkMQTTPersistentSession.setSelected(params[0].equals("1"));
			// When present, the second field is the combo index itself; "0;1" means not
			// persistent, with login credentials.
			if (params.length > 1) {
				cmbMqttAuthentication.getSelectionModel().select(Integer.parseInt(params[1]));
			} else {
				// Declare as password protected if user name is filled
				cmbMqttAuthentication.getSelectionModel().select((datasource.getParams()[3].equals("") ? 0 : 1));
			}
		} else {
			// Unknown types get only the notice grid and the raw type text. Disabling Save keeps
			// the save handler from running for them.
			gridNotYetImplemented.setVisible(true);
			lblType.setText(datasource.getType());
			btnSave.setDisable(true);
		}
		// Runs after exactly one grid became visible, so through the managed binding from
		// initialize the window fits that form.
		stage.sizeToScene();
	}

	/**
	 * Checks whether the supplied text can be parsed as a long number.
	 *
	 * @param text Text to check
	 * @return True, if number is valid.
	 */
	private static boolean isLongNumber(String text) {
		// Long.parseLong accepts an optional sign followed by digits only. "42" and "-7" pass,
		// while "", " 42", "4.2" and values beyond the long range fail. The save handler uses this
		// as its numeric check for ports, IDs, offsets, timeouts and limits.
		try {
			Long.parseLong(text);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Validates only the branch for the data source's type, checking fields in form order. On the
	 * first invalid field it sets focus there and returns, so the dialog stays open with saved
	 * still false. Text fields are checked for blank text after trim or with isLongNumber; combo
	 * selections are not checked. When all checks pass, values are written back, saved is set and
	 * the stage closes.
	 */
	@FXML
	private void onBtnSaveAction() {
		// This is written before any check, so a rejected save still leaves the new active state
		// on the data source.
		datasource.setActive(chkActive.isSelected());
		if (datasource.getType().equalsIgnoreCase("Webservice")) {
			if (editWebserviceReadURL.getText().trim().equals("")) {
				editWebserviceReadURL.requestFocus();
				return;
			}
			// Rebuilds slot 4 with the read method and write method at positions 0 and 1, where
			// populate splits them out, followed by a fixed "0".
			String[] params = new String[4];
			params[0] = cmbWebserviceReadRequestMethod.getSelectionModel().getSelectedItem();
			params[1] = cmbWebserviceWriteRequestMethod.getSelectionModel().getSelectedItem();
			params[2] = "0";
			datasource.getParams()[4] = String.join(";", params);
			datasource.getParams()[0] = editWebserviceReadURL.getText();
			datasource.getParams()[1] = editWebserviceReadParams.getText();
			datasource.getParams()[2] = editWebserviceWriteURL.getText();
			datasource.getParams()[3] = editWebserviceWriteParams.getText();
		} else if (datasource.getType().equalsIgnoreCase("Allen_Bradley")) {
			if (editAllenBradleyIPAddress.getText().trim().equals("")) {
				editAllenBradleyIPAddress.requestFocus();
				return;
			}
			// The slot only has to parse as a long; no range is enforced.
			if (!isLongNumber(editAllenBradleySlot.getText())) {
				editAllenBradleySlot.requestFocus();
				return;
			}
			datasource.getParams()[0] = editAllenBradleyIPAddress.getText();
			datasource.getParams()[1] = editAllenBradleySlot.getText();
		} else if (datasource.getType().equalsIgnoreCase("TCP_ISO_DEVICE")) {
			if (editS7TCPIPIPAddress.getText().trim().equals("")) {
				editS7TCPIPIPAddress.requestFocus();
				return;
			}
			if (!isLongNumber(editS7TCPIPRack.getText())) {
				editS7TCPIPRack.requestFocus();
				return;
			}
			if (!isLongNumber(editS7TCPIPSlot.getText())) {
				editS7TCPIPSlot.requestFocus();
				return;
			}
			if (!isLongNumber(editS7TCPIPReadTimeout.getText())) {
				editS7TCPIPReadTimeout.requestFocus();
				return;
			}
			datasource.getParams()[0] = editS7TCPIPIPAddress.getText();
			datasource.getParams()[1] = editS7TCPIPRack.getText();
			datasource.getParams()[2] = editS7TCPIPSlot.getText();
			datasource.getParams()[4] = editS7TCPIPReadTimeout.getText();
			datasource.getParams()[5] = cmbS7TCPIPReadOptimization.getSelectionModel().getSelectedItem();
		} else if (datasource.getType().equalsIgnoreCase("MPI_DEVICE")) {
			if (editS7MPISerialPort.getText().trim().equals("")) {
				editS7MPISerialPort.requestFocus();
				return;
			}
			if (editS7MPILocalBusAddress.getText().trim().equals("")) {
				editS7MPILocalBusAddress.requestFocus();
				return;
			}
			if (editS7MPIPLCBusAddress.getText().trim().equals("")) {
				editS7MPIPLCBusAddress.requestFocus();
				return;
			}
			if (!isLongNumber(editS7MPIReadTimeout.getText())) {
				editS7MPIReadTimeout.requestFocus();
				return;
			}
			datasource.getParams()[0] = editS7MPISerialPort.getText();
			datasource.getParams()[1] = editS7MPILocalBusAddress.getText();
			datasource.getParams()[2] = editS7MPIPLCBusAddress.getText();
			datasource.getParams()[3] = cmbS7MPIBaudrate.getSelectionModel().getSelectedItem();
			datasource.getParams()[4] = cmbS7MPITransferRate.getSelectionModel().getSelectedItem();
			// Rebuilds slot 5 as "prefix;timeout;optimization", taking the prefix from the label's
			// user data set in populate, so it round-trips unchanged. The bus addresses are only
			// checked for non-blank text.
			datasource.getParams()[5] = lblType.getUserData().toString() + ";" + editS7MPIReadTimeout.getText()
					+ ";" + cmbS7MPIReadOptimization.getSelectionModel().getSelectedItem();
		} else if (datasource.getType().equalsIgnoreCase("PPI_DEVICE")) {
			if (editS7PPISerialPort.getText().trim().equals("")) {
				editS7PPISerialPort.requestFocus();
				return;
			}
			if (editS7PPILocalBusAddress.getText().trim().equals("")) {
				editS7PPILocalBusAddress.requestFocus();
				return;
			}
			if (editS7PPIPLCBusAddress.getText().trim().equals("")) {
				editS7PPIPLCBusAddress.requestFocus();
				return;
			}
			if (!isLongNumber(editS7PPIReadTimeout.getText())) {
				editS7PPIReadTimeout.requestFocus();
				return;
			}
			datasource.getParams()[0] = editS7PPISerialPort.getText();
			datasource.getParams()[1] = editS7PPILocalBusAddress.getText();
			datasource.getParams()[2] = editS7PPIPLCBusAddress.getText();
			datasource.getParams()[3] = cmbS7PPIBaudrate.getSelectionModel().getSelectedItem();
			// PPI_DEVICE slot 5 holds only timeout and optimization; the prefix in slot 4 is left
			// as loaded.
			datasource.getParams()[5] = editS7PPIReadTimeout.getText() + ";"
					+ cmbS7PPIReadOptimization.getSelectionModel().getSelectedItem();
		} else if (datasource.getType().equalsIgnoreCase("OPC-UA")) {
			if (editOPCUAEndpointURL.getText().trim().equals("")) {
				editOPCUAEndpointURL.requestFocus();
				return;
			}
			if (editOPCUADiscoveryURL.getText().trim().equals("")) {
				editOPCUADiscoveryURL.requestFocus();
				return;
			}
			// Security mode and identity type come from the stored slots, not the form, so the
			// same credential rules as in populate apply.
			String securityMode = datasource.getParams()[1];
			String identityType = datasource.getParams()[4];
			datasource.getParams()[0] = editOPCUAEndpointURL.getText();
			datasource.getParams()[5] = editOPCUADiscoveryURL.getText();
			// With security "none", or an identity type other than the two handled, slots 2 and 3
			// keep their stored values.
			if (!securityMode.equalsIgnoreCase("none")) {
				if (identityType.equals("UserName")) {
					if (editOPCUAUser.getText().trim().equals("")) {
						editOPCUAUser.requestFocus();
						return;
					}
					datasource.getParams()[2] = editOPCUAUser.getText();
					// Only the user name is required; the password, even when empty, is encrypted
					// before it is stored.
					datasource.getParams()[3] = encryptor.encrypt(editOPCUAPassword.getText());
				} else if (identityType.equals("Certificate")) {
					// A certificate identity clears any stored user name and password.
					datasource.getParams()[2] = "";
					datasource.getParams()[3] = "";
				}
			}
		} else if (datasource.getType().equalsIgnoreCase("TwinCAT2") || datasource.getType().equals("TwinCAT3")) {
			// Both TwinCAT variants share this branch and the two-slot layout.
			if (editTwincatAMSAddress.getText().trim().equals("")) {
				editTwincatAMSAddress.requestFocus();
				return;
			}
			if (!isLongNumber(editTwincatPort.getText())) {
				editTwincatPort.requestFocus();
				return;
			}
			datasource.getParams()[0] = editTwincatAMSAddress.getText();
			datasource.getParams()[1] = editTwincatPort.getText();
		} else if (datasource.getType().equalsIgnoreCase("Modbus_TCP") || datasource.getType().equals("Modbus_UDP")
				|| datasource.getType().equals("Modbus_RTU_Over_TCP")) {
			if (editModbusTCPIPIPAddress.getText().trim().equals("")) {
				editModbusTCPIPIPAddress.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTCPIPPLCPort.getText())) {
				editModbusTCPIPPLCPort.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTCPIPLocalPort.getText())) {
				editModbusTCPIPLocalPort.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTCPIPSlaveID.getText())) {
				editModbusTCPIPSlaveID.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTCPIPAddressOffset.getText())) {
				editModbusTCPIPAddressOffset.requestFocus();
				return;
			}
			// All eight limits must be numeric before anything is written, so a bad limit also
			// leaves address, ports and offset untouched.
			if (!isLongNumber(editModbusTcpPduLimitF01.getText())) {
				editModbusTcpPduLimitF01.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTcpPduLimitF02.getText())) {
				editModbusTcpPduLimitF02.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTcpPduLimitF03.getText())) {
				editModbusTcpPduLimitF03.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTcpPduLimitF04.getText())) {
				editModbusTcpPduLimitF04.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTcpPduLimitF15.getText())) {
				editModbusTcpPduLimitF15.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTcpPduLimitF16.getText())) {
				editModbusTcpPduLimitF16.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTcpPduLimitF23R.getText())) {
				editModbusTcpPduLimitF23R.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusTcpPduLimitF23W.getText())) {
				editModbusTcpPduLimitF23W.requestFocus();
				return;
			}
			// The stored slot 5 is split before it is overwritten, because its fifth and sixth
			// fields are copied unchanged into the rebuilt value. It must therefore hold at least
			// six fields.
			String[] params = datasource.getParams()[5].split(";");
			datasource.getParams()[0] = editModbusTCPIPIPAddress.getText();
			datasource.getParams()[1] = editModbusTCPIPPLCPort.getText();
			datasource.getParams()[2] = editModbusTCPIPLocalPort.getText();
			datasource.getParams()[3] = editModbusTCPIPSlaveID.getText();
			datasource.getParams()[4] = cmbModbusTCPIPRegisterMode.getSelectionModel().getSelectedItem();
			String[] params2 = new String[6];
			params2[0] = cmbModbusTCPIPByteOrder.getSelectionModel().getSelectedItem();
			// Flags are written as "True" or "False", which populate reads back without regard to
			// case.
			params2[1] = (chkModbusTCPIPCRCCheck.isSelected() ? "True" : "False");
			params2[2] = editModbusTCPIPOperationTimeout.getText();
			params2[3] = (chkModbusTCPIPReadOptimization.isSelected() ? "True" : "False");
			params2[4] = params[4];
			params2[5] = params[5];
			datasource.getParams()[5] = String.join(";", params2);
			datasource.setAddressOffset(Integer.parseInt(editModbusTCPIPAddressOffset.getText()));
			// Each limit is clamped to the range from 1 to the bound for its position. For RTU
			// over TCP, F16 entered as 500 becomes min(500, 123) = 123, and -4 becomes max(1, -4)
			// = 1.
			if (datasource.getType().equals("Modbus_RTU_Over_TCP")) {
				datasource.setPduLimits(new int[]{
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF01.getText()), 2008)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF02.getText()), 2008)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF03.getText()), 125)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF04.getText()), 125)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF15.getText()), 1976)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF16.getText()), 123)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF23R.getText()), 125)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF23W.getText()), 121))
				});
			} else {
				// Plain TCP and UDP use the smaller bounds; for example, F03 entered as 125 is
				// stored as 123.
				datasource.setPduLimits(new int[]{
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF01.getText()), 1976)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF02.getText()), 1976)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF03.getText()), 123)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF04.getText()), 123)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF15.getText()), 1944)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF16.getText()), 121)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF23R.getText()), 123)),
						Math.max(1, Math.min(Integer.parseInt(editModbusTcpPduLimitF23W.getText()), 119))
				});
			}
		} else if (datasource.getType().equalsIgnoreCase("Modbus_ASCII") || datasource.getType().equalsIgnoreCase("Modbus_RTU")) {
			if (editModbusRTUSerialPort.getText().trim().equals("")) {
				editModbusRTUSerialPort.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRTUSlaveID.getText())) {
				editModbusRTUSlaveID.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRTUAddressOffset.getText())) {
				editModbusRTUAddressOffset.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF01.getText())) {
				editModbusRtuPduLimitF01.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF02.getText())) {
				editModbusRtuPduLimitF02.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF03.getText())) {
				editModbusRtuPduLimitF03.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF04.getText())) {
				editModbusRtuPduLimitF04.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF15.getText())) {
				editModbusRtuPduLimitF15.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF16.getText())) {
				editModbusRtuPduLimitF16.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF23R.getText())) {
				editModbusRtuPduLimitF23R.requestFocus();
				return;
			}
			if (!isLongNumber(editModbusRtuPduLimitF23W.getText())) {
				editModbusRtuPduLimitF23W.requestFocus();
				return;
			}
			// The stored entry must already hold at least eight fields, since index 7 is carried
			// over into the rebuilt string below. Index 8 is carried over too, or, for an entry of
			// eight fields, filled with index 7.
			String[] params = datasource.getParams()[5].split(";");
			datasource.getParams()[0] = editModbusRTUSerialPort.getText();
			datasource.getParams()[1] = cmbModbusRTUBaudrate.getSelectionModel().getSelectedItem();
			datasource.getParams()[2] = cmbModbusRTUParity.getSelectionModel().getSelectedItem();
			datasource.getParams()[3] = cmbModbusRTUDatabits.getSelectionModel().getSelectedItem();
			datasource.getParams()[4] = cmbModbusRTUStopbits.getSelectionModel().getSelectedItem();
			// Rebuilt with nine fields in the order populate reads them, with the flags as
			// lowercase "true" or "false".
			String[] params2 = new String[9];
			params2[0] = cmbModbusRTUHandshake.getSelectionModel().getSelectedItem();
			params2[1] = editModbusRTUSlaveID.getText();
			params2[2] = cmbModbusRTURegisterMode.getSelectionModel().getSelectedItem();
			params2[3] = cmbModbusRTUByteOrder.getSelectionModel().getSelectedItem();
			params2[4] = chkModbusRTUCRCCheck.isSelected() ? "true" : "false";
			params2[5] = editModbusRTUOperationTimeout.getText();
			params2[6] = (chkModbusRTUReadOptimization.isSelected() ? "true" : "false");
			params2[7] = params[7];
			params2[8] = (params.length > 8) ? params[8] : params[7];
			datasource.getParams()[5] = String.join(";", params2);
			datasource.setAddressOffset(Integer.parseInt(editModbusRTUAddressOffset.getText()));
			// Serial limits use the same bounds as plain Modbus TCP; for example, F01 entered as
			// 3000 becomes min(3000, 1976) = 1976.
			datasource.setPduLimits(new int[]{
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF01.getText()), 1976)),
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF02.getText()), 1976)),
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF03.getText()), 123)),
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF04.getText()), 123)),
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF15.getText()), 1944)),
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF16.getText()), 121)),
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF23R.getText()), 123)),
					Math.max(1, Math.min(Integer.parseInt(editModbusRtuPduLimitF23W.getText()), 119))
			});
		} else if (datasource.getType().equalsIgnoreCase("KNX_TCP")) {
			if (editKNXIPAddress.getText().trim().equals("")) {
				editKNXIPAddress.requestFocus();
				return;
			}
			if (!isLongNumber(editKNXPort.getText())) {
				editKNXPort.requestFocus();
				return;
			}
			datasource.getParams()[0] = editKNXIPAddress.getText();
			datasource.getParams()[1] = editKNXPort.getText();
		} else if (datasource.getType().equalsIgnoreCase("InfluxDB")) {
			// All four InfluxDB fields must be non-blank before anything is stored.
			if (editInfluxBucketName.getText().trim().equals("")) {
				editInfluxBucketName.requestFocus();
				return;
			}
			if (editInfluxServerAddress.getText().trim().equals("")) {
				editInfluxServerAddress.requestFocus();
				return;
			}
			if (editInfluxOrganization.getText().trim().equals("")) {
				editInfluxOrganization.requestFocus();
				return;
			}
			if (editInfluxToken.getText().trim().equals("")) {
				editInfluxToken.requestFocus();
				return;
			}
			datasource.getParams()[0] = editInfluxServerAddress.getText();
			datasource.getParams()[1] = editInfluxBucketName.getText() + "[(EOBN)]" + datasource.getOrganization();
			datasource.getParams()[1] = datasource.getBucketName() + "[(EOBN)]" + editInfluxOrganization.getText();
			// setToken can throw. In that case an error alert is shown and the dialog stays open
			// with saved false, although slots 0 and 1 have already been rewritten.
			try {
				datasource.setToken(editInfluxToken.getText());
			} catch (Exception e) {
				UiUtils.showAlert(Alert.AlertType.ERROR, resourceBundle.getString("error_saving_datasource"), resourceBundle.getString("error_encrypting_data"), ButtonType.OK);
				return;
			}
		} else if (datasource.getType().equalsIgnoreCase("Filesystem")) {
			if (editFilesystemFile.getText().trim().equals("")) {
				editFilesystemFile.requestFocus();
				return;
			}
			if (editFilesystemSeparator.getText().trim().equals("")) {
				editFilesystemSeparator.requestFocus();
				return;
			}
			datasource.getParams()[0] = editFilesystemFile.getText();
			datasource.getParams()[1] = editFilesystemSeparator.getText();
		} else if (datasource.getType().equalsIgnoreCase("MQTT")) {
			// User name and password may be empty; only the host and a numeric port are required.
			if (editMQTTHost.getText().trim().equals("")) {
				editMQTTHost.requestFocus();
				return;
			}
			if (!isLongNumber(editMQTTPort.getText())) {
				editMQTTPort.requestFocus();
				return;
			}
			// TLS and authentication are stored as combo indices because their item texts are
			// localized. Slot 5 then reads, for example, "0;1" for a non-persistent session with
			// login credentials.
			datasource.getParams()[0] = String.valueOf(cmbMqttTls.getSelectionModel().getSelectedIndex());
			datasource.getParams()[1] = editMQTTHost.getText();
			datasource.getParams()[2] = editMQTTPort.getText();
			datasource.getParams()[3] = editMQTTUsername.getText();
			// The password is always encrypted again, including an empty one.
			datasource.getParams()[4] = encryptor.encrypt(editMQTTPassword.getText());
			// Set persistent session flag and authentication
			datasource.getParams()[5] = (chkMQTTPersistentSession.isSelected() ? "1" : "0") + ";" + cmbMqttAuthentication.getSelectionModel().getSelectedIndex();
		}
		// Reached only when the type's branch did not return early. A type with no branch here
		// also arrives here, with only the active flag changed.
		saved = true;
		stage.close();
	}

	@FXML
	private void onBtnCancelAction() {
		// Closes without writing form values; saved keeps whatever value it has.
		stage.close();
	}

	/**
	 * Tells whether a Save press passed its checks and wrote the form into the data source.
	 * Cancel, or closing the window any other way, leaves it false.
	 */
	public final boolean isSaved() {
		return saved;
	}
}
