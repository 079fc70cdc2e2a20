/*
 * Holds an immutable parameter made of type code, own code and description, with getters only for
 * type and code.
 */
package Telbetix.smec_s.businnesObj.parametri;

/** A parameter of an object type. */
public class Parametro {

	private final String iTipo;
	private final String iCodice;
	private final String iDescrizione;

	public Parametro(String aTipo, String aCodice, String aDescrizione) {
		iTipo = aTipo;
		iCodice = aCodice;
		iDescrizione = aDescrizione;
	}

	public String getTipo() {
		return iTipo;
	}

	public String getCodice() {
		return iCodice;
	}
}
