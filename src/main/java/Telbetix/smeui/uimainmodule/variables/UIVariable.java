/*
 * Holds one variable's fixed data plus a value that can change; the variable manager creates these
 * and updates values in place.
 */
package Telbetix.smeui.uimainmodule.variables;

/** A variable of the session: code, description, object type and parameter, value and scope. */
public class UIVariable {

	private final String iCodice;
	private final String iDescrizione;
	private final String iTipo;
	private final String iParametro;
	/**
	 * The only field that is not final; setValore changes it on the shared object, so every holder
	 * of this variable sees the new value.
	 */
	private String iValore;
	private final String iScope;

	public UIVariable(String aCodice, String aDescrizione, String aTipo, String aParametro, String aValore, String aScope) {
		iCodice = aCodice;
		iDescrizione = aDescrizione;
		iTipo = aTipo;
		iParametro = aParametro;
		iValore = aValore;
		iScope = aScope;
	}

	public String getCodice() {
		return iCodice;
	}

	public String getDescrizione() {
		return iDescrizione;
	}

	public String getValore() {
		return iValore;
	}

	public void setValore(String aValore) {
		iValore = aValore;
	}
}
