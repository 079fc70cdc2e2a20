/*
 * Holds an immutable object type made of code and description, both set once by the constructor
 * and read through getters.
 */
package Telbetix.smec_s.businnesObj.tipi;

/** An object type: code and description. */
public class Tipo {

	private final String iCodice;
	private final String iDescrizione;

	public Tipo(String aCodice, String aDescrizione) {
		iCodice = aCodice;
		iDescrizione = aDescrizione;
	}

	public String getCodice() {
		return iCodice;
	}

	public String getDescrizione() {
		return iDescrizione;
	}
}
