/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uicommon;

/**
 * Stand-in (stubs/) for the IBM i data-queue transport under UIXmlService: it holds the fields of
 * a request and builds its cache key, but has no queue to write to or read from here.
 */
public class UIXMLQueueService {

	private String iTipoMessaggio = "";
	private String iInput = "";
	private String iMessaggio = "";
	private String iProgramma = "";
	private String iFunzione = "";
	private String iMetodo = "";
	private String iTipo1 = "";
	private String iParametro1 = "";
	private String iCodice1 = "";
	private String iTipo2 = "";
	private String iParametro2 = "";
	private String iCodice2 = "";
	private String iTipo3 = "";
	private String iParametro3 = "";
	private String iCodice3 = "";
	private String iTipo4 = "";
	private String iParametro4 = "";
	private String iCodice4 = "";
	private String iTipo5 = "";
	private String iParametro5 = "";
	private String iCodice5 = "";
	private String iTipo6 = "";
	private String iParametro6 = "";
	private String iCodice6 = "";
	private String iParametro = "";
	private String iModoGrafico = "";
	private String iSetupSetup = "";
	private String iSetupRichiesto = "";
	private String iNumeroSequenza = "";

	public String getTipoMessaggio() {
		return iTipoMessaggio;
	}

	public void setTipoMessaggio(String aTipoMessaggio) {
		iTipoMessaggio = aTipoMessaggio == null ? "" : aTipoMessaggio;
	}

	public String getInput() {
		return iInput;
	}

	public void setInput(String aInput) {
		iInput = aInput == null ? "" : aInput;
	}

	public String getMessaggio() {
		return iMessaggio;
	}

	public void setMessaggio(String aMessaggio) {
		iMessaggio = aMessaggio == null ? "" : aMessaggio;
	}

	public String getProgramma() {
		return iProgramma;
	}

	public void setProgramma(String aProgramma) {
		iProgramma = aProgramma == null ? "" : aProgramma;
	}

	public String getFunzione() {
		return iFunzione;
	}

	public void setFunzione(String aFunzione) {
		iFunzione = aFunzione == null ? "" : aFunzione;
	}

	public String getMetodo() {
		return iMetodo;
	}

	public void setMetodo(String aMetodo) {
		iMetodo = aMetodo == null ? "" : aMetodo;
	}

	public String getTipo1() {
		return iTipo1;
	}

	public void setTipo1(String aTipo1) {
		iTipo1 = aTipo1 == null ? "" : aTipo1;
	}

	public String getParametro1() {
		return iParametro1;
	}

	public void setParametro1(String aParametro1) {
		iParametro1 = aParametro1 == null ? "" : aParametro1;
	}

	public String getCodice1() {
		return iCodice1;
	}

	public void setCodice1(String aCodice1) {
		iCodice1 = aCodice1 == null ? "" : aCodice1;
	}

	public String getTipo2() {
		return iTipo2;
	}

	public void setTipo2(String aTipo2) {
		iTipo2 = aTipo2 == null ? "" : aTipo2;
	}

	public String getParametro2() {
		return iParametro2;
	}

	public void setParametro2(String aParametro2) {
		iParametro2 = aParametro2 == null ? "" : aParametro2;
	}

	public String getCodice2() {
		return iCodice2;
	}

	public void setCodice2(String aCodice2) {
		iCodice2 = aCodice2 == null ? "" : aCodice2;
	}

	public String getTipo3() {
		return iTipo3;
	}

	public void setTipo3(String aTipo3) {
		iTipo3 = aTipo3 == null ? "" : aTipo3;
	}

	public String getParametro3() {
		return iParametro3;
	}

	public void setParametro3(String aParametro3) {
		iParametro3 = aParametro3 == null ? "" : aParametro3;
	}

	public String getCodice3() {
		return iCodice3;
	}

	public void setCodice3(String aCodice3) {
		iCodice3 = aCodice3 == null ? "" : aCodice3;
	}

	public String getTipo4() {
		return iTipo4;
	}

	public void setTipo4(String aTipo4) {
		iTipo4 = aTipo4 == null ? "" : aTipo4;
	}

	public String getParametro4() {
		return iParametro4;
	}

	public void setParametro4(String aParametro4) {
		iParametro4 = aParametro4 == null ? "" : aParametro4;
	}

	public String getCodice4() {
		return iCodice4;
	}

	public void setCodice4(String aCodice4) {
		iCodice4 = aCodice4 == null ? "" : aCodice4;
	}

	public String getTipo5() {
		return iTipo5;
	}

	public void setTipo5(String aTipo5) {
		iTipo5 = aTipo5 == null ? "" : aTipo5;
	}

	public String getParametro5() {
		return iParametro5;
	}

	public void setParametro5(String aParametro5) {
		iParametro5 = aParametro5 == null ? "" : aParametro5;
	}

	public String getCodice5() {
		return iCodice5;
	}

	public void setCodice5(String aCodice5) {
		iCodice5 = aCodice5 == null ? "" : aCodice5;
	}

	public String getTipo6() {
		return iTipo6;
	}

	public void setTipo6(String aTipo6) {
		iTipo6 = aTipo6 == null ? "" : aTipo6;
	}

	public String getParametro6() {
		return iParametro6;
	}

	public void setParametro6(String aParametro6) {
		iParametro6 = aParametro6 == null ? "" : aParametro6;
	}

	public String getCodice6() {
		return iCodice6;
	}

	public void setCodice6(String aCodice6) {
		iCodice6 = aCodice6 == null ? "" : aCodice6;
	}

	public String getParametro() {
		return iParametro;
	}

	public void setParametro(String aParametro) {
		iParametro = aParametro == null ? "" : aParametro;
	}

	public String getModoGrafico() {
		return iModoGrafico;
	}

	public void setModoGrafico(String aModoGrafico) {
		iModoGrafico = aModoGrafico == null ? "" : aModoGrafico;
	}

	public String getSetupSetup() {
		return iSetupSetup;
	}

	public void setSetupSetup(String aSetupSetup) {
		iSetupSetup = aSetupSetup == null ? "" : aSetupSetup;
	}

	public String getSetupRichiesto() {
		return iSetupRichiesto;
	}

	public void setSetupRichiesto(String aSetupRichiesto) {
		iSetupRichiesto = aSetupRichiesto == null ? "" : aSetupRichiesto;
	}

	public String getNumeroSequenza() {
		return iNumeroSequenza;
	}

	public void setNumeroSequenza(String aNumeroSequenza) {
		iNumeroSequenza = aNumeroSequenza == null ? "" : aNumeroSequenza;
	}

	/** The request fields that tell one answer from another. */
	public String[] getCacheKey() {
		return new String[] {iMessaggio, iProgramma, iFunzione, iMetodo, iTipo1, iParametro1, iCodice1, iTipo2, iParametro2, iCodice2,
				iTipo3, iParametro3, iCodice3, iParametro, iInput};
	}

	/** No IBM i here: nothing can be written to the queue aQueueName. */
	public void writeOnQueueWithBlocks(String aSessionID, String aQueueName) {
		writeOnQueueWithBlocks(aSessionID, aQueueName, false);
	}

	public void writeOnQueueWithBlocks(String aSessionID, String aQueueName, boolean aUseXMLCut) {
		throw new IllegalStateException("Coda " + aQueueName + " non raggiungibile: nessun host IBM i");
	}

	public UIXmlQueueRead ciclicXmlReadFromQueue(String aSessionID, String aQueueName, int aTimeout) {
		throw new IllegalStateException("Coda " + aQueueName + " non raggiungibile: nessun host IBM i");
	}
}
