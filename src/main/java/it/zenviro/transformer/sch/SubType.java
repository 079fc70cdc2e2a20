package it.zenviro.transformer.sch;

/**
 * Component types of a page: the name a Sub's Tip attribute gives and the component of the FUN
 * (and of the setup) that feeds it.
 */
public enum SubType {

	/**
	 * Only MAT, fed by EXB, and SCH, fed by EXD, differ from their component name.
	 */
	MAT("MAT", "EXB"),
	TRE("TRE", "TRE"),
	BTN("BTN", "BTN"),
	LAB("LAB", "LAB"),
	IMG("IMG", "IMG"),
	HTM("HTM", "HTM"),
	INP("INP", "INP"),
	CAL("CAL", "CAL"),
	GAU("GAU", "GAU"),
	SCH("SCH", "EXD");

	private final String xmlTagName;
	private final String funComponentName;

	SubType(String xmlTagName, String funComponentName) {
		this.xmlTagName = xmlTagName;
		this.funComponentName = funComponentName;
	}

	public String getXmlTagName() {
		return xmlTagName;
	}

	public String getFunComponentName() {
		return funComponentName;
	}

	/**
	 * The type whose XML name or FUN component equals the given one (ignoring case), or null.
	 */
	public static SubType of(String name) {
		// The first match in declaration order wins. A name matches either column, for example
		// of("exb") returns MAT.
		for (SubType type : values()) {
			// A null name matches nothing, since equalsIgnoreCase(null) is false, so null is
			// returned.
			if (type.xmlTagName.equalsIgnoreCase(name) || type.funComponentName.equalsIgnoreCase(name)) {
				return type;
			}
		}
		return null;
	}
}
