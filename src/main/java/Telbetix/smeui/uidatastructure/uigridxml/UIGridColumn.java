/*
 * Holds the eight strings describing a grid column, stored as given, nulls included. Only code,
 * title, object and length have getters; alignment, type/parameter, IO and decimals have no getter
 * here.
 */
package Telbetix.smeui.uidatastructure.uigridxml;

/** A column of a grid: code, title, object, length, alignment, object type/parameter, numbers. */
public class UIGridColumn {

	private final String iCod;
	private final String iTxt;
	private final String iOgg;
	private final String iLun;
	private final String iAlign;
	private final String iTipoPar;
	private final String iIO;
	private final String iNumDec;

	public UIGridColumn(String aCod, String aTxt, String aOgg, String aLun, String aAlign, String aTipoPar, String aIO, String aNumDec) {
		iCod = aCod;
		iTxt = aTxt;
		iOgg = aOgg;
		iLun = aLun;
		iAlign = aAlign;
		iTipoPar = aTipoPar;
		iIO = aIO;
		iNumDec = aNumDec;
	}

	public String getCod() {
		return iCod;
	}

	public String getTxt() {
		return iTxt;
	}

	public String getOgg() {
		return iOgg;
	}

	public String getLun() {
		return iLun;
	}
}
