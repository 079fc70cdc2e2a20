/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smec_s.businnesObj.attributi;

/** Stand-in (stubs/): reads an object's attributes from the IBM i host, which can't be had here. */
public class GestoreCompletoAttributi {

	public GestoreCompletoAttributi(String aConnectionKey, String aTipo, String aParametro) {
	}

	/** No host: the attribute has no value. */
	public Attributo cercaAttributo(String aCodice) {
		return new Attributo(aCodice, "");
	}
}
