package Telbetix.smec_s.datiBase;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;

/** An object as the base data layer hands it on. */
public class OggettoTelbeTix extends Oggetto {

	/**
	 * Goes through Oggetto's three-argument constructor, so the description starts empty.
	 */
	public OggettoTelbeTix(String aTipo, String aParametro, String aCodice) {
		super(aTipo, aParametro, aCodice);
	}
}
