package Telbetix.smec_s.businnesObj.oggetti;

/** An object of the system: type, parameter, code and description. */
public class Oggetto {

	private String iTipo;
	private String iParametro;
	private String iCodice;
	private String iDescrizione;

	/**
	 * The description starts as an empty string, not null.
	 */
	public Oggetto(String aTipo, String aParametro, String aCodice) {
		this(aTipo, aParametro, aCodice, "");
	}

	public Oggetto(String aTipo, String aParametro, String aCodice, String aDescrizione) {
		iTipo = aTipo;
		iParametro = aParametro;
		iCodice = aCodice;
		iDescrizione = aDescrizione;
	}

	public String getTipo() {
		return iTipo;
	}

	public String getParametro() {
		return iParametro;
	}

	public void setParametro(String aParametro) {
		iParametro = aParametro;
	}

	public String getCodice() {
		return iCodice;
	}

	public void setCodice(String aCodice) {
		iCodice = aCodice;
	}

	public String getDescrizione() {
		return iDescrizione;
	}

	public void setDescrizione(String aDescrizione) {
		iDescrizione = aDescrizione;
	}

	/** The image of the object: the type, parameter and code it is found under. */
	public String getImmagine() {
		// A null field is written as the text "null", so type T, null parameter and code C give
		// "T;null;C".
		return iTipo + ";" + iParametro + ";" + iCodice;
	}

	/**
	 * Same text as getImmagine.
	 */
	@Override
	public String toString() {
		return iTipo + ";" + iParametro + ";" + iCodice;
	}
}
