package PLCComMB.Enums;

/**
 * Stand-in for the Modbus library's byte orders (no registry serves that library). Each constant is
 * named by the first five characters of the stored byte order, and its text is the stored byte order.
 */
public enum eByteOrder {
	AB_CD("AB_CD_BigEndian"),
	CD_AB("CD_AB"),
	BA_DC("BA_DC"),
	DC_BA("DC_BA_LittleEndian");

	private final String text;

	eByteOrder(String text) {
		this.text = text;
	}

	@Override
	public String toString() {
		return text;
	}
}
