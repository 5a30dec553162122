package de.obrario.quickhmi.servercommons.objects.datasource;

import de.obrario.quickhmi.servercommons.AesCipher;
import de.obrario.quickhmi.servercommons.CipherKeys;
import de.obrario.quickhmi.servercommons.enums.Quality;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Locale;
import java.util.regex.Pattern;

import org.apache.logging.log4j.LogManager;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * One row of the project file's DATASOURCES. The constructor reads the child elements by tag name
 * regardless of case; applyParameters writes every field back into the same node, so saving the
 * project file stores the edit. Each type keeps its settings at fixed positions of the params
 * (PARAM0 to PARAM5).
 */
public class DataSource {
	private static final int PARAM_COUNT = 6;
	// InfluxDB keeps bucket and organization in params[1], joined by this marker, and the
	// encrypted API token in params[2].
	private static final String BUCKET_SEPARATOR = "[(EOBN)]";
	private static final int TOKEN_PARAM = 2;
	private static final AesCipher cipher = new AesCipher(CipherKeys.key, CipherKeys.iv);

	private final Node node;
	private long id;
	private String name;
	private String type;
	private String description;
	private boolean active;
	private String[] params = new String[PARAM_COUNT];
	private int addressOffset;
	private String[] pduLimits;
	private boolean merged;
	private Quality state = Quality.GOOD;
	private String error = "";

	public DataSource(Node xmlnode) {
		this.node = xmlnode;
		for (int i = 0; i < xmlnode.getChildNodes().getLength(); i++) {
			Node child = xmlnode.getChildNodes().item(i);
			String tag = child.getNodeName().toLowerCase(Locale.ROOT);
			String text = child.getTextContent();
			try {
				if (tag.matches("param[0-5]")) {
					params[tag.charAt(5) - '0'] = text;
					continue;
				}
				switch (tag) {
				case "iddatasource":
					id = Long.parseLong(text);
					break;
				case "name":
					name = text;
					break;
				case "type":
					type = text;
					break;
				case "description":
					description = text;
					break;
				case "active":
					active = text.equals("1");
					break;
				case "address_offset":
					addressOffset = Integer.parseInt(text);
					break;
				case "pdu_limits":
					pduLimits = text.isBlank() ? null : text.split(";");
					break;
				case "merged":
					merged = text.equals("1");
					break;
				default:
					break;
				}
			} catch (NumberFormatException e) {
				LogManager.getLogger().error(e.getMessage(), e);
			}
		}
	}

	/**
	 * Writes every field into the node this data source was read from.
	 */
	public final void applyParameters() {
		write("IDDATASOURCE", id + "");
		write("NAME", name);
		write("TYPE", type);
		write("DESCRIPTION", description);
		write("ACTIVE", active ? "1" : "0");
		for (int i = 0; i < PARAM_COUNT; i++) {
			write("PARAM" + i, params[i]);
		}
		write("ADDRESS_OFFSET", addressOffset + "");
		if (pduLimits != null) {
			write("PDU_LIMITS", String.join(";", pduLimits));
		}
		write("MERGED", merged ? "1" : "0");
	}

	private void write(String tag, String value) {
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			Node child = node.getChildNodes().item(i);
			if (child.getNodeName().equalsIgnoreCase(tag)) {
				child.setTextContent(value);
				return;
			}
		}
		Element element = node.getOwnerDocument().createElement(tag);
		element.setTextContent(value);
		node.appendChild(element);
	}

	public final long getId() {
		return id;
	}

	public final String getName() {
		return name;
	}

	public final String getType() {
		return type;
	}

	public final String getDescription() {
		return description;
	}

	public final boolean isActive() {
		return active;
	}

	public final void setActive(boolean active) {
		this.active = active;
	}

	public final boolean isMerged() {
		return merged;
	}

	public final String[] getParams() {
		return params;
	}

	public final int getAddressOffset() {
		return addressOffset;
	}

	public final void setAddressOffset(int addressOffset) {
		this.addressOffset = addressOffset;
	}

	/**
	 * @return the stored PDU limits, or null when none are stored
	 */
	public final String[] getPduLimits() {
		return pduLimits;
	}

	public final void setPduLimits(int[] limits) {
		pduLimits = Arrays.stream(limits).mapToObj(String::valueOf).toArray(String[]::new);
	}

	public final String getBucketName() {
		return params[1].split(Pattern.quote(BUCKET_SEPARATOR), -1)[0];
	}

	public final String getOrganization() {
		String[] parts = params[1].split(Pattern.quote(BUCKET_SEPARATOR), -1);
		return parts.length > 1 ? parts[1] : "";
	}

	public final String getToken() throws Exception {
		return cipher.decrypt(params[TOKEN_PARAM]);
	}

	public final void setToken(String token) throws GeneralSecurityException {
		String encrypted = cipher.encrypt(token);
		if (encrypted == null) {
			throw new GeneralSecurityException("Couldn't encrypt the API token.");
		}
		params[TOKEN_PARAM] = encrypted;
	}

	/**
	 * Stores the state the server reports for this data source, with its error message.
	 */
	public final void setState(Quality state, String error) {
		this.state = state;
		this.error = error;
	}

	public final String getError() {
		return error;
	}
}
