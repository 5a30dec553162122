package de.obrario.quickhmi.servercommons;

import de.obrario.quickhmi.servercommons.OSValidator.eOS;
import de.obrario.quickhmi.servercommons.enums.ServiceState;
import de.obrario.quickhmi.servercommons.exceptions.ServiceAlreadyRunningException;
import de.obrario.quickhmi.servercommons.exceptions.ServiceNotRunningException;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.jar.Attributes;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorException;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.MarshalException;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ServerUtils {

	public static final boolean DEBUG = false;

	/**
	 * Read version of qhmi jar file.
	 * @param data {@link InputStream} of qhmi jar file
	 * @return {@link VersionInfo} read from jar or null if no version info could be read
	 */
	public static VersionInfo getJarVersion(InputStream data) {
		try (JarInputStream jar = new JarInputStream(data)) {
			Manifest mf = jar.getManifest();
			Attributes attributes = mf.getMainAttributes();
			String version = attributes.getValue("Implementation-Version");
			return new VersionInfo(version);
		} catch (Exception e) {
			LogManager.getLogger().error("Error getting version info of jar file.", e);
		}
		return null;
	}

	/**
	 * Changes windows service start mode.
	 * @param value start mode
	 * @return true if success, otherwise false
	 */
	public static boolean setServiceStartMode(String value) {

		if (OSValidator.getOS() == eOS.Windows) {
			try {
				Process p = new ProcessBuilder("C:\\Windows\\System32\\sc.exe", "config", "QuickHMI_Server_" + VersionInfo.current.getCodename(), "start=", value).start();
				InputStream in = p.getInputStream();
				InputStreamReader is = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(is);
				String read;
				String output = "";

				while ((read = br.readLine()) != null) {
					output += read + "\n";
				}
				br.close();

				boolean success = output.contains("ChangeServiceConfig");
				if (!success) {
					LogManager.getLogger().error("Error changing service start mode to '" + value + "'. Received the following response from the os:");
					LogManager.getLogger().error(output);
				}
				return success;

			} catch (IOException e) {
				LogManager.getLogger().error("Error changing service start mode.", e);
				return false;
			}
		} else {
			return true;
		}
	}

	/**
	 * Starts or stops the windows service or linux daemon.
	 * @param start true to start, false to stop
	 * @param args additional command arguments
	 * @return true on success, otherwise false
	 */
	public static boolean changeServiceState(boolean start, String... args) throws ServiceAlreadyRunningException, ServiceNotRunningException {

		if (OSValidator.getOS() == eOS.Windows) {

			try {

				String cmd = (start) ? "start" : "stop";
				LogManager.getLogger().debug(cmd + " windows service...");
				String[] cmdArray = new String[3 + args.length];

				cmdArray[0] = "C:\\Windows\\System32\\sc.exe";
				cmdArray[1] = cmd;
				cmdArray[2] = "QuickHMI_Server_" + VersionInfo.current.getCodename();

				for (int n = 0; n < args.length; n++) {
					cmdArray[n + 3] = args[n];
				}

				Process p = new ProcessBuilder(cmdArray).start();
				InputStream in = p.getInputStream();
				InputStreamReader is = new InputStreamReader(in);
				BufferedReader br = new BufferedReader(is);
				String read;
				String output = "";

				while ((read = br.readLine()) != null) {
					output += read + "\n";
				}
				br.close();

				boolean success = output.toLowerCase().contains(cmd.toLowerCase() + "_pending");
				if (!success) {
					LogManager.getLogger().error("Error changing service state to '" + cmd + "'. Received the following response from the os:");
					LogManager.getLogger().error(output);
					if (output.contains("1062")) {
						throw new ServiceNotRunningException();
					} else if (output.contains("1056")) {
						throw new ServiceAlreadyRunningException();
					}
				}
				return success;

			} catch (IOException e) {
				LogManager.getLogger().error("Error changing service state.", e);
				return false;
			}
		} else if (OSValidator.getOS() == eOS.Unix_LINUX) {
			String cmd = (start) ? "start" : "stop";
			LogManager.getLogger().debug(cmd + " linux deamon...");
			String[] cmdArray = new String[2 + args.length];

			cmdArray[0] = "/etc/init.d/qhmiserver";
			cmdArray[1] = cmd;

			for (int n = 0; n < args.length; n++) {
				cmdArray[n + 2] = args[n];
			}

			Runtime runtime = Runtime.getRuntime();
			try {
				Process p = runtime.exec(cmdArray);
				// The daemon may ask for a password before it finishes, so the password is sent
				// before its output is read to the end.
				boolean passwordSent = writeProcessInput(p, "PASSWORD_PLACEHOLDER");
				String output = readProcessOutput(p);
				if (output.toLowerCase().contains("pass")) {
					if (passwordSent) {
						return output.toLowerCase().contains("success");
					} else {
						return false;
					}
				} else {
					LogManager.getLogger().debug(output);
					return output.toLowerCase().contains("success");
				}
			} catch (IOException e) {
				LogManager.getLogger().error("Can't change state of daemon.", e);
				return false;
			} catch (NullPointerException npe) {
				LogManager.getLogger().error(npe.getMessage(), npe);
				return true;
			}
		} else {
			LogManager.getLogger().warn("Unknown os: " + OSValidator.getOS().toString());
			return false;
		}
	}

	/**
	 * Gets the current state of the windows service or linux daemon.
	 * @return {@link ServiceState}
	 */
	public static ServiceState getServiceState() {

		if (OSValidator.getOS() == eOS.Windows) {
			try {
				ServiceState result = ServiceState.UNKNOWN;

				ProcessBuilder pb = new ProcessBuilder("C:\\Windows\\System32\\sc.exe", "query", "QuickHMI_Server_" + VersionInfo.current.getCodename());

				Process p = pb.start();
				String output = readProcessOutput(p);

				Pattern pattern = Pattern.compile("STATE.*: ([0-9]*)");
				Matcher matcher = pattern.matcher(output);
				if (matcher.find()) {
					String state = matcher.group(1);
					int state_int = Integer.parseInt(state);
					result = ServiceState.fromInt(state_int);
				} else {
					// otherwise read the state from the third line
					String[] lines = output.split("\n");
					if (lines.length > 3) {
						pattern = Pattern.compile(".*: ([0-9]*)");
						matcher = pattern.matcher(lines[2]);
						if (matcher.find()) {
							String state = matcher.group(1);
							int state_int = Integer.parseInt(state);
							result = ServiceState.fromInt(state_int);
						} else {
							LogManager.getLogger().warn("Cant interpret service query output: " + output);
							result = ServiceState.UNKNOWN;
						}
					} else {
						LogManager.getLogger().warn("Can't interpret service query output: " + output);
						result = ServiceState.UNKNOWN;
					}
				}
				return result;
			} catch (IOException e) {
				LogManager.getLogger().error("Can't get state of service.", e);
				return ServiceState.UNKNOWN;
			}
		} else if (OSValidator.getOS() == eOS.Unix_LINUX) {
			String cmd = "/etc/init.d/qhmiserver status";
			Runtime runtime = Runtime.getRuntime();
			try {
				Process p = runtime.exec(cmd);
				String output = readProcessOutput(p);
				if (output.toLowerCase().contains("running")) {
					return ServiceState.RUNNING;
				} else {
					return ServiceState.STOPPED;
				}
			} catch (IOException e) {
				LogManager.getLogger().error("Can't get state of daemon.", e);
				return ServiceState.UNKNOWN;
			}
		} else {
			return ServiceState.UNKNOWN;
		}
	}

	/**
	 * Returns a short string that explains why the server instance died.
	 * e.g. heaptoolarge, heaptoosmall, ...
	 * @return String with crash reason or null
	 */
	public static String getCrashReason() {
		String reason = null;

		if (OSValidator.getOS() == eOS.Windows) {
			try {
				File wrapper = new File(ServerUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
				if (wrapper.exists()) {
					File crash = new File(wrapper.getParentFile(), "crash.txt");
					if (crash.exists() && !crash.isDirectory()) {
						List<String> lines = Files.readAllLines(crash.toPath());
						reason = lines.get(0);
						// delete crash file
						crash.delete();
					}
				}
			} catch (Exception e) {
				LogManager.getLogger().warn("Error looking for crash file.", e);
			}
		} else if (OSValidator.getOS() == eOS.Unix_LINUX) {
			try {
				File wrapper = new File(ServerUtils.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath());
				if (wrapper.exists()) {
					File logFile = new File(wrapper.getParentFile(), "log.txt");
					if (logFile.exists() && !logFile.isDirectory()) {
						List<String> lines = Files.readAllLines(logFile.toPath());
						for (String line : lines) {
							if (line.toLowerCase().contains("outofmemory")) {
								reason = "heaptoosmall";
								break;
							} else if (line.toLowerCase().contains("could not create the java virtual machine") || line.toLowerCase().contains("error occured during initialization of vm")
									|| line.toLowerCase().contains("could not reserve enough space")) {
								reason = "heaptoolarge";
								break;
							}
						}
						// delete logfile
						logFile.delete();
					}
				}
			} catch (Exception e) {
				LogManager.getLogger().warn("Error looking for log file.", e);
			}
		}
		return reason;
	}

	/**
	 * Writes a given input string to process input.
	 * @param p {@link Process}
	 * @param input text to write
	 * @return true on success, otherwise false.
	 */
	private static boolean writeProcessInput(Process p, String input) {
		try (OutputStream os = p.getOutputStream();
				OutputStreamWriter osw = new OutputStreamWriter(os);
				BufferedWriter bw = new BufferedWriter(osw)) {
			try {
				bw.write(input);
			} catch (IOException e) {
				LogManager.getLogger().error("Couldn't send command input.", e);
				return false;
			}
		} catch (IOException e1) {
			LogManager.getLogger().error("Couldn't send command input.", e1);
			return false;
		}
		return true;
	}

	/**
	 * Reads given processes text output.
	 * @param p {@link Process}
	 * @return {@link String} with process text output.
	 */
	private static String readProcessOutput(Process p) {
		try {

			String result = "";

			try (InputStream s = p.getInputStream();
					InputStreamReader r = new InputStreamReader(s);
					BufferedReader br = new BufferedReader(r)) {

				String line = "";
				try {
					while ((line = br.readLine()) != null) {
						if (!line.trim().equals("")) {
							result += line + "\n";
						}
					}
				} catch (Exception e) {
					// a read error ends the output
				}
			}

			return result;
		} catch (IOException e) {
			LogManager.getLogger().error("Couldn't get command output.", e);
			return "";
		}
	}

	/**
	 * Get path to quickhmi program data directory.
	 * @return path of the program data directory
	 */
	public static String getProgramDataDir() {
		String result = null;

		if (OSValidator.getOS() == eOS.Windows) {
			result = System.getenv("PROGRAMDATA") + "\\QuickHMI\\QuickHMI Server " + VersionInfo.current.getCodename();
		} else if (OSValidator.getOS() == eOS.Unix_LINUX) {
			result = "/usr/share/QuickHMI/QuickHMI Server " + VersionInfo.current.getCodename();
		} else if (OSValidator.getOS() == eOS.MacOS) {
			result = System.getProperty("user.home") + "/Library/Application Support/QuickHMI/QuickHMI Server " + VersionInfo.current.getCodename();
		} else {
			LogManager.getLogger().error("No programdata dir found for OS: " + OSValidator.getOS().toString());
			return result;
		}

		File programDataDir = new File(result);

		if (!programDataDir.exists()) {
			programDataDir.mkdirs();
			if (programDataDir.exists()) {
				if (OSValidator.getOS() == eOS.Unix_LINUX) {
					// change mode of programdata directory in unix.
					String[] cmd = { "sudo", "chmod", "-R", "755", programDataDir.getAbsolutePath() };
					try {
						Runtime.getRuntime().exec(cmd);
					} catch (IOException e) {
						LogManager.getLogger().error("Can't change mode of directory '" + programDataDir.getAbsolutePath() + "'.", e);
					}
				}
			} else {
				LogManager.getLogger().warn("Couldn't create programdata directory: '" + programDataDir.getAbsolutePath() + "'.");
			}
		}

		return result;
	}

	/**
	 * Url decode a given string.
	 * @param str
	 * @return decoded string.
	 */
	public static String urlDecode(String str) {
		try {
			return URLDecoder.decode(str, StandardCharsets.UTF_8.toString());
		} catch (UnsupportedEncodingException e) {
			@SuppressWarnings("deprecation")
			String result = URLDecoder.decode(str);
			return result;
		}
	}

	/**
	 * Get hex sha-256 hash of a string.
	 * @param input
	 * @return String hash
	 * @throws NoSuchAlgorithmException
	 * @throws UnsupportedEncodingException
	 */
	public static String sha256Hex(String input) throws NoSuchAlgorithmException, UnsupportedEncodingException {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		md.update(input.getBytes("UTF-8"));
		return String.format("%064x", new BigInteger(1, md.digest()));
	}

	/**
	 * Write a {@link Document} to given file.
	 * @param doc {@link Document}
	 * @param file {@link File} target file
	 * @return true on success, otherwise false
	 */
	public static boolean saveDocument(Document doc, File file) {
		return writeDocument(doc, file, false);
	}

	/**
	 * Write a {@link Document} to given file.
	 * @param doc {@link Document}
	 * @param file {@link File} target file
	 * @param sign true to sign the document
	 * @return true on success, otherwise false
	 */
	public static boolean writeDocument(Document doc, File file, boolean sign) {
		try {

			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM", new org.jcp.xml.dsig.internal.dom.XMLDSigRI());

			// remove previously existing signature
			NodeList nodeList = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (nodeList.getLength() > 0) {
				doc.getDocumentElement().removeChild(nodeList.item(0));
			}

			if (sign) {

				Reference ref = fac.newReference("", fac.newDigestMethod("http://www.w3.org/2000/09/xmldsig#sha1", null),
						Collections.singletonList(fac.newTransform("http://www.w3.org/2000/09/xmldsig#enveloped-signature", (TransformParameterSpec) null)), null, null);

				// Create the SignatureMethod based on the algorithm.
				SignatureMethod sm = fac.newSignatureMethod("http://www.w3.org/2000/09/xmldsig#rsa-sha1", null);

				// Create the CanonicalizationMethod.
				CanonicalizationMethod cm = fac.newCanonicalizationMethod("http://www.w3.org/2001/10/xml-exc-c14n#", (C14NMethodParameterSpec) null);

				// Create the SignedInfo.
				SignedInfo si = fac.newSignedInfo(cm, sm, Collections.singletonList(ref));

				// Create a KeyValue containing the RSA PublicKey.
				KeyInfoFactory kif = fac.getKeyInfoFactory();
				List<KeyValue> obj = Collections.singletonList(kif.newKeyValue(getPublicKey()));
				KeyInfo ki = kif.newKeyInfo(obj);

				// Create a DOMSignContext and specify the RSA PrivateKey and
				// location of the resulting XMLSignature's parent element.
				DOMSignContext dsc = new DOMSignContext(getPrivateKey(), doc.getDocumentElement());

				// Create the XMLSignature (but don't sign it yet).
				XMLSignature signature = fac.newXMLSignature(si, ki);

				// Marshal, generate (and sign) the enveloped signature.
				signature.sign(dsc);
			}

			if (file.getParentFile() != null && !file.getParentFile().exists()) {
				file.getParentFile().mkdirs();
			}

			TransformerFactory tf = TransformerFactory.newInstance();
			Transformer transformer = tf.newTransformer();
			if (!sign) {
				transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			}

			StreamResult result = new StreamResult(file);
			DOMSource source = new DOMSource(doc);

			// save document to file
			transformer.transform(source, result);

			return true;
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * verifies a signed file
	 * @param file
	 * @return true if signature is valid, otherwise false.
	 */
	public static boolean isValidSignedFile(File file) {

		try {
			// Parse the file into a namespace aware DOM document.
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setNamespaceAware(true);
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = dbf.newDocumentBuilder();
			Document doc = builder.parse(file);

			// verify file signature
			return verifySignature(doc);
		} catch (IOException | SAXException | ParserConfigurationException e) {
			LogManager.getLogger().error(e.getMessage(), e);
			return false;
		}
	}

	/**
	 * Verify signature in given document.
	 * @param doc {@link Document}
	 * @return true if document is valid and signature is ok, otherwise false.
	 */
	public static boolean verifySignature(Document doc) {
		try {
			// Find Signature element.
			XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");

			NodeList nl = doc.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#", "Signature");
			if (nl.getLength() == 0) {
				return false;
			}

			// Create a DOMValidateContext and specify a KeySelector and document context.
			DOMValidateContext valContext = new DOMValidateContext(new PublicKeySelector(), nl.item(0));
			// the files are signed with rsa-sha1, which secure validation refuses since Java 17
			valContext.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE);
			XMLSignature signature = fac.unmarshalXMLSignature(valContext);

			return signature.validate(valContext);
		} catch (MarshalException e) {
			e.printStackTrace();
		} catch (XMLSignatureException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * get private key
	 * @return {@link PrivateKey} or null
	 */
	private static PrivateKey getPrivateKey() {
		try {
			byte[] modulus_array = java.util.Base64.getDecoder().decode(CipherKeys.modulus);
			byte[] private_exponent_array = java.util.Base64.getDecoder().decode(CipherKeys.privateExponent);
			BigInteger modulus = new BigInteger(1, modulus_array);
			BigInteger privateExponent = new BigInteger(1, private_exponent_array);
			RSAPrivateKeySpec privateKeySpec = new RSAPrivateKeySpec(modulus, privateExponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePrivate(privateKeySpec);
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
			return null;
		}

	}

	/**
	 * get public key
	 * @return {@link PublicKey} or null
	 */
	private static PublicKey getPublicKey() {
		try {
			byte[] modulus_array = java.util.Base64.getDecoder().decode(CipherKeys.modulus);
			byte[] public_exponent_array = java.util.Base64.getDecoder().decode(CipherKeys.publicExponent);
			BigInteger modulus = new BigInteger(1, modulus_array);
			BigInteger publicExponent = new BigInteger(1, public_exponent_array);
			RSAPublicKeySpec publicKeySpec = new RSAPublicKeySpec(modulus, publicExponent);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(publicKeySpec);
		} catch (Exception e) {
			LogManager.getLogger().error(e.getMessage(), e);
			return null;
		}
	}

	/**
	 * A simple KeySelector that always selects the built-in public key.
	 */
	private static class PublicKeySelector extends KeySelector {

		@Override
		public KeySelectorResult select(KeyInfo keyInfo, Purpose purpose, AlgorithmMethod method, XMLCryptoContext context) throws KeySelectorException {

			final PublicKey pk = ServerUtils.getPublicKey();

			return new KeySelectorResult() {
				@Override
				public java.security.Key getKey() {
					return pk;
				}
			};
		}
	}

	public static boolean isValidPort(String value) {
		try {
			int port = Integer.parseInt(value);
			if (port < 0 || port > 65535) {
				return false;
			} else {
				return true;
			}
		} catch (Exception e) {
			return false;
		}
	}

	public static boolean isInteger(String value) {
		try {
			Integer.parseInt(value);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static ArrayList<String> getLocalHostNames() {
		ArrayList<String> result = new ArrayList<>();
		result.add("localhost");
		try {
			Enumeration<NetworkInterface> nets = NetworkInterface.getNetworkInterfaces();
			for (NetworkInterface netint : Collections.list(nets)) {
				Enumeration<InetAddress> inetAddresses = netint.getInetAddresses();
				for (InetAddress inetAddress : Collections.list(inetAddresses)) {
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						if (!result.contains(inetAddress.getHostName())) {
							result.add(inetAddress.getHostName());
						}
					}
				}
			}
		} catch (SocketException e) {
			LogManager.getLogger().error("Error reading IP addresses.", e);
		}
		return result;
	}
}
