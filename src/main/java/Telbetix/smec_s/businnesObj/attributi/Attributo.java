package Telbetix.smec_s.businnesObj.attributi;

/** An attribute of an object: code and value. */
public class Attributo {

	private final String iCodice;
	private final String iValore;

	/**
	 * Code and value are fixed at construction, and only the value has a getter.
	 */
	public Attributo(String aCodice, String aValore) {
		iCodice = aCodice;
		iValore = aValore;
	}

	public String getValore() {
		return iValore;
	}
}
