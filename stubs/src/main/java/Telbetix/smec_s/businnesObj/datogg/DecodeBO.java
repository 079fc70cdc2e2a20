/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smec_s.businnesObj.datogg;

import Telbetix.smec_s.net.NetDataFieldException;

/** Stand-in (stubs/): program call on the IBM i host that decodes an object; no host here. */
public class DecodeBO {

	private String iRicevutaRitorno = "";

	public void setTipoMessaggio(String aValue) {
	}

	public void setMessaggio(String aValue) {
	}

	public void setFunzione(String aValue) {
	}

	public void setTipo1(String aValue) {
	}

	public void setParametro1(String aValue) {
	}

	public void setCodice1(String aValue) {
	}

	/** No host: the call fails (unchecked, as a failed host call does). */
	public void execute(String aConnectionKey) {
		iRicevutaRitorno = "ERROR";
		throw new IllegalStateException("Nessun host IBM i per la decodifica");
	}

	public String getRicevutaRitorno() {
		return iRicevutaRitorno;
	}

	public String getDecode() throws NetDataFieldException {
		throw new NetDataFieldException("Nessuna decodifica senza host IBM i");
	}
}
