package Telbetix.smec_s.utility;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;

/** Turns an object of a table (type TA) into the object its code stands for. */
public class TableObjectConverter {

	public static Object convert(Oggetto aTableObj) {
		return convert(aTableObj.getTipo(), aTableObj.getParametro(), aTableObj.getCodice());
	}

	/** A TA object of table P with code C is the object of type P, code C; any other is itself. */
	public static Object convert(String aTipo, String aParametro, String aCodice) {
		// The type test ignores case. A TA object with a blank table stays as it is.
		if ("TA".equalsIgnoreCase(aTipo) && StringUtility.isNotEmptyString(aParametro)) {
			// The code is kept, and the new object has an empty parameter and description.
			return new Oggetto(aParametro, "", aCodice);
		}
		return new Oggetto(aTipo, aParametro, aCodice);
	}
}
