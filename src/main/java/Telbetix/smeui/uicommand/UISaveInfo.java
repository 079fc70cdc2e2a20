/*
 * Holds what a save dialog needs: the codes of keys K1 to K3 read from a Key element, a
 * description, per-key editing flags, and the type, parameter and query of the list the saved
 * setups are picked from. Codes and flags share one index, 1 to 3 for K1 to K3; index 0 exists but
 * the constructor never fills it.
 */
package Telbetix.smeui.uicommand;

import org.dom4j.Element;

/**
 * What a setup is saved under: the key K1 (context), K2 (user), K3 (name) and its description,
 * how each key field is edited, and the list the saved setups are chosen from.
 */
public class UISaveInfo {

	private final Element iKey;
	/**
	 * Codes start empty and setCodice turns null into empty, so the code getters never return
	 * null.
	 */
	private final String[] iCodici = {"", "", "", ""};
	private final boolean[] iMaiuscolo = new boolean[4];
	/**
	 * By default every index has case toggling enabled and accepts only valid values.
	 */
	private final boolean[] iMaiuscoloEnabled = {true, true, true, true};
	private final boolean[] iShowOnlyCode = new boolean[4];
	private final boolean[] iAcceptOnlyValid = {true, true, true, true};
	private String iDescrizione = "";
	private boolean iOverwrite;
	private boolean iExitWithoutSave;
	private boolean iExitAfterSaveVisible = true;
	private boolean iFocusOnFirstEmptyField;
	private String[] iObjGroupNames;
	private String iListObjectTipo;
	private String iListObjectParametro;
	private String iListObjectQuery;
	private String iTitleListObject;

	/** The save info of a Key element (K1..K3 with Codice). */
	public UISaveInfo(Element aKey) {
		this(aKey, false, false);
	}

	/**
	 * aOverwrite and aExitWithoutSave are fixed here; no setter changes them.
	 */
	public UISaveInfo(Element aKey, boolean aOverwrite, boolean aExitWithoutSave) {
		iKey = aKey;
		iOverwrite = aOverwrite;
		iExitWithoutSave = aExitWithoutSave;
		// A null aKey skips the loop, leaving every code empty; a missing K element or Codice
		// attribute leaves its code empty too.
		for (int i = 1; i <= 3 && aKey != null; i++) {
			Element vK = aKey.element("K" + i);
			if (vK != null) {
				iCodici[i] = vK.attributeValue("Codice", "");
			}
		}
	}

	public String getCodice(int aIndex) {
		// An index outside 0 to 3 throws ArrayIndexOutOfBoundsException.
		return iCodici[aIndex];
	}

	public void setCodice(int aIndex, String aCodice) {
		iCodici[aIndex] = aCodice == null ? "" : aCodice;
	}

	public String getCodice1() {
		return iCodici[1];
	}

	public void setCodice1(String aCodice) {
		setCodice(1, aCodice);
	}

	public String getCodice2() {
		return iCodici[2];
	}

	public void setCodice2(String aCodice) {
		setCodice(2, aCodice);
	}

	public String getCodice3() {
		return iCodici[3];
	}

	public void setCodice3(String aCodice) {
		setCodice(3, aCodice);
	}

	public String getDescrizione() {
		return iDescrizione;
	}

	public void setDescrizione(String aDescrizione) {
		// Null becomes empty, as for the codes.
		iDescrizione = aDescrizione == null ? "" : aDescrizione;
	}

	public boolean getOverwrite() {
		return iOverwrite;
	}

	public boolean getExitWithoutSave() {
		return iExitWithoutSave;
	}

	public void setMaiuscoloMinuscolo(int aIndex, boolean aValue) {
		iMaiuscolo[aIndex] = aValue;
	}

	public void setMaiuscoloMinuscoloEnabled(int aIndex, boolean aValue) {
		iMaiuscoloEnabled[aIndex] = aValue;
	}

	public void setShowOnlyCodeField(int aIndex, boolean aValue) {
		iShowOnlyCode[aIndex] = aValue;
	}

	public void setAcceptOnlyValid(int aIndex, boolean aValue) {
		iAcceptOnlyValid[aIndex] = aValue;
	}

	/**
	 * No method here shows the checkbox again once hidden.
	 */
	public void hideCheckBoxExitAfterSave() {
		iExitAfterSaveVisible = false;
	}

	public void setFocusOnFirstEmptyField(boolean aValue) {
		iFocusOnFirstEmptyField = aValue;
	}

	public void setObjGroupNames(String[] aNames) {
		iObjGroupNames = aNames;
	}

	/**
	 * The three list values are always replaced together.
	 */
	public void setListObjectParameters(String aTipo, String aParametro, String aQuery) {
		iListObjectTipo = aTipo;
		iListObjectParametro = aParametro;
		iListObjectQuery = aQuery;
	}

	public String getListObjectTipo() {
		return iListObjectTipo;
	}

	public String getListObjectParametro() {
		return iListObjectParametro;
	}

	public String getListObjectQuery() {
		return iListObjectQuery;
	}

	public void setTitleListObject(String aTitle) {
		iTitleListObject = aTitle;
	}
}
