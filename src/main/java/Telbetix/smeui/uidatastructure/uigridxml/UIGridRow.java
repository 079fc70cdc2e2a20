package Telbetix.smeui.uidatastructure.uigridxml;

/** A row of a grid: its id, style, colour and the values of its cells. */
public class UIGridRow {

	private final String iId;
	private final String iStyle;
	private final String iColor;
	private final String[] iValues;

	public UIGridRow(String aId, String aStyle, String aColor, String[] aValues) {
		iId = aId;
		iStyle = aStyle;
		iColor = aColor;
		// The caller's array is kept and returned, not copied, so changes on either side show in
		// the row.
		iValues = aValues;
	}

	public String[] getValues() {
		return iValues;
	}
}
