/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smec_s.businnesObj.oggetti;

import java.util.Vector;

/** Stand-in (stubs/): reads the objects of a type from the IBM i host, which can't be had here. */
public class GestoreOggetti {

	private final String iTipo;
	private final String iParametro;

	public GestoreOggetti(String aConnectionKey, String aTipo, String aParametro) {
		iTipo = aTipo;
		iParametro = aParametro;
	}

	/** No host: no list (null, as when the host gives no answer). */
	public Vector readAll(String aFrom, String aFilter, int aStart, int aCount) {
		Telbetix.smec_s.utility.LogManager.logSYSOUT("Lista oggetti " + iTipo + iParametro + " non disponibile: nessun host IBM i");
		return null;
	}
}
