/*
 * Holds a FUN as separate string fields plus six objects, filled by parsing text and written back
 * by toString and toStringNoCro. read splits the text into KEY(value) parts with splitParts, takes
 * the three F fields and up to six object triples, and copies the other known parts; keys it does
 * not know are dropped. The copy constructor round-trips through that text, so only what toString
 * writes survives, plus the message, which it copies directly. Every setter except
 * setCompServFunMetodo stores null as an empty string.
 */
package Telbetix.smeui.uimainmodule;

import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A FUN, the call of a service of the system, split in its parts:
 * F(component;service;method) 1(type;parameter;code) … 6(…) P(parameters) INPUT(…) G(graphic mode)
 * SG(graphic setup) SS(setup of the setup) SF(function setup) W(wait) CRO(chronology) CLIENT(…) SERVER(…).
 * Each part is a key with its value in balanced parentheses.
 */
public class UIFunInputStructure implements Cloneable {

	/** Graphic mode of a batch run: no dialogs, no messages. */
	public static final String GRAPH_MODE_BCH = "BCH";

	/**
	 * Component, service and method, the three fields of F(); toStringNoCro writes F() even when
	 * all three are empty.
	 */
	private String iProgramma = "";
	private String iFunzione = "";
	private String iMetodo = "";
	private String iInput = "";
	/**
	 * The message is not a FUN part: toString never writes it and read never sets it, so the copy
	 * constructor copies it by hand.
	 */
	private String iMessaggio = "";
	private String iParametro = "";
	private String iModoGrafico = "";
	private String iSetupGrafico = "";
	private String iSetupSetup = "";
	private String iSetupFunzione = "";
	private String iWaitParameter = "";
	private String iCronologia = "";
	private String iClient = "";
	private String iServer = "";
	/**
	 * Objects 1 to 6 as {type, parameter, code}; valid indexes are 1 to 6, and slot 0 stays null.
	 */
	private final String[][] iOggetti = new String[7][];

	public UIFunInputStructure() {
		// Every object starts as three empty strings, so the getters, hasOpenFields and
		// toStringNoCro never meet a null slot.
		for (int i = 1; i <= 6; i++) {
			iOggetti[i] = new String[] {"", "", ""};
		}
	}

	/** A copy of aFun. */
	public UIFunInputStructure(UIFunInputStructure aFun) {
		// Parses aFun's text form, which carries every part except the message.
		this();
		read(aFun.toString());
		iMessaggio = aFun.iMessaggio;
	}

	/** The FUN aFun parsed; with aStrict a text that is no FUN gives null, else an empty structure. */
	public static UIFunInputStructure getFunInputStructure(String aFun, boolean aStrict) {
		UIFunInputStructure vStruct = new UIFunInputStructure();
		// read returns false before it sets any field, so in the non-strict case the result is the
		// all-empty structure.
		return vStruct.read(aFun) || !aStrict ? vStruct : null;
	}

	/** Fills the parts from the text aFun; false, with nothing filled, when it has no F(). */
	private boolean read(String aFun) {
		Map<String, String> vParts = splitParts(aFun);
		if (!vParts.containsKey("F")) {
			return false;
		}
		// Appending ";;" ensures at least three fields: F(A) gives ["A","",""], and F(A;B;C;D)
		// keeps D in a fourth slot that is ignored.
		String[] vF = (vParts.get("F") + ";;").split(";", -1);
		setCompServFunMetodo(vF[0].trim(), vF[1].trim(), vF[2].trim());
		for (int i = 1; i <= 6; i++) {
			if (vParts.containsKey(String.valueOf(i))) {
				// 1(CLI) and 1(CLI;;) both become type CLI with an empty parameter and code; a
				// number missing from the text keeps its empty object.
				String[] vO = (vParts.get(String.valueOf(i)) + ";;").split(";", -1);
				setOggetto(i, vO[0].trim(), vO[1].trim(), vO[2].trim());
			}
		}

		// A part missing from the text leaves an empty string.
		iParametro = vParts.getOrDefault("P", "");
		iInput = vParts.getOrDefault("INPUT", "");
		iModoGrafico = vParts.getOrDefault("G", "");
		iSetupGrafico = vParts.getOrDefault("SG", "");
		iSetupSetup = vParts.getOrDefault("SS", "");
		iSetupFunzione = vParts.getOrDefault("SF", "");
		iWaitParameter = vParts.getOrDefault("W", "");
		iCronologia = vParts.getOrDefault("CRO", "");
		iClient = vParts.getOrDefault("CLIENT", "");
		iServer = vParts.getOrDefault("SERVER", "");
		return true;
	}

	/** KEY(value) parts of a text, the parentheses balanced; keys upper-cased. */
	static Map<String, String> splitParts(String aText) {
		Map<String, String> vParts = new LinkedHashMap<String, String>();
		if (aText == null) {
			return vParts;
		}
		// i marks where the next key starts; the key is the text between i and the next '(',
		// trimmed.
		int i = 0;
		int vLen = aText.length();
		while (i < vLen) {
			int vOpen = aText.indexOf('(', i);
			if (vOpen < 0) {
				// Trailing text with no '(' is not a part and is dropped.
				break;
			}
			String vKey = aText.substring(i, vOpen).trim();
			// Depth is counted from the opening parenthesis, so nested ones stay in the value:
			// "P(VAR(x) IGN(YES))" gives key P, value "VAR(x) IGN(YES)".
			int vDepth = 0;
			int j = vOpen;
			for (; j < vLen; j++) {
				char c = aText.charAt(j);
				if (c == '(') {
					vDepth++;
				} else if (c == ')' && --vDepth == 0) {
					break;
				}
			}
			// An unclosed parenthesis runs j to the end, so the value is the rest of the text; a
			// repeated key keeps its last value, and "p(...)" is stored as P.
			vParts.put(vKey.toUpperCase(), aText.substring(vOpen + 1, Math.min(j, vLen)));
			i = j + 1;
		}
		return vParts;
	}

	/** The KEY(value) pairs of a parameter text, e.g. "VAR(x) IGN(YES)". */
	public static Hashtable<String, String> buildParamVarsList(String aParams) {
		// Hashtable takes no null keys or values; splitParts never produces either.
		return new Hashtable<String, String>(splitParts(aParams));
	}

	/** The value of KEY(value) inside P(). */
	public String getParamValue(String aKey) {
		// The key is upper-cased to match splitParts; absent keys give null. P() is parsed again
		// on every call.
		return splitParts(iParametro).get(aKey.toUpperCase());
	}

	/** The value of an attribute of the graphic setup SG(Attr(value) …), or aDefault. */
	public String getSGValue(String aKey, String aDefault) {
		return splitParts(iSetupGrafico).getOrDefault(aKey.toUpperCase(), aDefault);
	}

	public void setCompServFunMetodo(String aComponent, String aService, String aMethod) {
		// Unlike the other setters, these store null as given.
		iProgramma = aComponent;
		iFunzione = aService;
		iMetodo = aMethod;
	}

	public Telbetix.smec_s.businnesObj.oggetti.Oggetto getOggetto(int aIndex) {
		// A new Oggetto on every call; aIndex must be 1 to 6.
		return new Telbetix.smec_s.businnesObj.oggetti.Oggetto(iOggetti[aIndex][0], iOggetti[aIndex][1], iOggetti[aIndex][2]);
	}

	public void setOggetto(int aIndex, String aTipo, String aParametro, String aCodice) {
		iOggetti[aIndex] = new String[] {nn(aTipo), nn(aParametro), nn(aCodice)};
	}

	public String getCodiceOggetto(int aIndex) {
		return iOggetti[aIndex][2];
	}

	public void setCodiceOggetto(int aIndex, String aCodice) {
		// Changes only the code and keeps the type and parameter.
		iOggetti[aIndex][2] = nn(aCodice);
	}

	private static String nn(String aValue) {
		return aValue == null ? "" : aValue;
	}

	public boolean hasSetupGrafico() {
		return !iSetupGrafico.isEmpty();
	}

	public boolean hasSetupFunzione() {
		return !iSetupFunzione.isEmpty();
	}

	/** Open fields are object codes still to be asked for, written "?". */
	public boolean hasOpenFields() {
		for (int i = 1; i <= 6; i++) {
			// Only the code is tested, and only for a leading "?": "?CLI" counts as open, "A?"
			// does not.
			if (iOggetti[i][2].startsWith("?")) {
				return true;
			}
		}
		return false;
	}

	public UIFunInputStructure cloneIt() {
		// Copies through the text form, as the copy constructor does, rather than through
		// Object.clone.
		return new UIFunInputStructure(this);
	}

	@Override
	public String toString() {
		// CRO is written last, after every other part.
		return toStringNoCro() + (iCronologia.isEmpty() ? "" : " CRO(" + iCronologia + ")");
	}

	/** The FUN as text, with or without its chronology, cut to aMaxLength characters (for logs). */
	public String toString(boolean aWithCro, int aMaxLength) {
		String vText = aWithCro ? toString() : toStringNoCro();
		// The cut is by characters: with aMaxLength 10, "F(A;B;C) P(X)" becomes "F(A;B;C) P".
		return vText.length() > aMaxLength ? vText.substring(0, aMaxLength) : vText;
	}

	/** The FUN as text, without its chronology. */
	public String toStringNoCro() {
		// Since F() is always written, read accepts the text again.
		StringBuilder vOut = new StringBuilder("F(" + iProgramma + ";" + iFunzione + ";" + iMetodo + ")");
		for (int i = 1; i <= 6; i++) {
			// An object is written only when one of its fields is non-empty; "2(;;X)" keeps the
			// semicolons, so each field stays in its position.
			if (!String.join("", iOggetti[i]).isEmpty()) {
				vOut.append(' ').append(i).append('(').append(String.join(";", iOggetti[i])).append(')');
			}
		}

		// Each remaining part is written only when non-empty, in a fixed order; read finds parts
		// by key, so the order does not matter to it.
		if (!iParametro.isEmpty()) {
			vOut.append(" P(").append(iParametro).append(')');
		}
		if (!iInput.isEmpty()) {
			vOut.append(" INPUT(").append(iInput).append(')');
		}
		if (!iModoGrafico.isEmpty()) {
			vOut.append(" G(").append(iModoGrafico).append(')');
		}
		if (!iSetupGrafico.isEmpty()) {
			vOut.append(" SG(").append(iSetupGrafico).append(')');
		}
		if (!iSetupSetup.isEmpty()) {
			vOut.append(" SS(").append(iSetupSetup).append(')');
		}
		if (!iSetupFunzione.isEmpty()) {
			vOut.append(" SF(").append(iSetupFunzione).append(')');
		}
		if (!iWaitParameter.isEmpty()) {
			vOut.append(" W(").append(iWaitParameter).append(')');
		}
		if (!iClient.isEmpty()) {
			vOut.append(" CLIENT(").append(iClient).append(')');
		}
		if (!iServer.isEmpty()) {
			vOut.append(" SERVER(").append(iServer).append(')');
		}
		return vOut.toString();
	}

	public String getProgramma() {
		return iProgramma;
	}

	public void setProgramma(String aProgramma) {
		// Null is stored as an empty string, so getProgramma returns null only after
		// setCompServFunMetodo received null.
		iProgramma = nn(aProgramma);
	}

	public String getFunzione() {
		return iFunzione;
	}

	public void setFunzione(String aFunzione) {
		iFunzione = nn(aFunzione);
	}

	public String getMetodo() {
		return iMetodo;
	}

	public void setMetodo(String aMetodo) {
		iMetodo = nn(aMetodo);
	}

	public String getInput() {
		return iInput;
	}

	public void setInput(String aInput) {
		iInput = nn(aInput);
	}

	public String getMessaggio() {
		return iMessaggio;
	}

	public void setMessaggio(String aMessaggio) {
		iMessaggio = nn(aMessaggio);
	}

	public String getParametro() {
		return iParametro;
	}

	public void setParametro(String aParametro) {
		iParametro = nn(aParametro);
	}

	public String getModoGrafico() {
		return iModoGrafico;
	}

	public void setModoGrafico(String aModoGrafico) {
		iModoGrafico = nn(aModoGrafico);
	}

	public String getSetupGrafico() {
		return iSetupGrafico;
	}

	public void setSetupGrafico(String aSetupGrafico) {
		iSetupGrafico = nn(aSetupGrafico);
	}

	public String getSetupSetup() {
		return iSetupSetup;
	}

	public void setSetupSetup(String aSetupSetup) {
		iSetupSetup = nn(aSetupSetup);
	}

	public String getSetupFunzione() {
		return iSetupFunzione;
	}

	public void setSetupFunzione(String aSetupFunzione) {
		iSetupFunzione = nn(aSetupFunzione);
	}

	public String getWaitParameter() {
		return iWaitParameter;
	}

	public void setWaitParameter(String aWaitParameter) {
		iWaitParameter = nn(aWaitParameter);
	}

	public String getCronologia() {
		return iCronologia;
	}

	public void setCronologia(String aCronologia) {
		iCronologia = nn(aCronologia);
	}

	public String getClient() {
		return iClient;
	}

	public void setClient(String aClient) {
		iClient = nn(aClient);
	}

	public String getServer() {
		return iServer;
	}

	public void setServer(String aServer) {
		iServer = nn(aServer);
	}

	public String getTipoOggetto1() {
		// The numbered accessors reach the same slots as getOggetto and setOggetto: field 0 is the
		// type, 1 the parameter, 2 the code.
		return iOggetti[1][0];
	}

	public void setTipoOggetto1(String aValue) {
		iOggetti[1][0] = nn(aValue);
	}

	public String getParametroOggetto1() {
		return iOggetti[1][1];
	}

	public void setParametroOggetto1(String aValue) {
		iOggetti[1][1] = nn(aValue);
	}

	public String getCodiceOggetto1() {
		return iOggetti[1][2];
	}

	public void setCodiceOggetto1(String aValue) {
		iOggetti[1][2] = nn(aValue);
	}

	public String getTipoOggetto2() {
		return iOggetti[2][0];
	}

	public void setTipoOggetto2(String aValue) {
		iOggetti[2][0] = nn(aValue);
	}

	public String getParametroOggetto2() {
		return iOggetti[2][1];
	}

	public void setParametroOggetto2(String aValue) {
		iOggetti[2][1] = nn(aValue);
	}

	public String getCodiceOggetto2() {
		return iOggetti[2][2];
	}

	public void setCodiceOggetto2(String aValue) {
		iOggetti[2][2] = nn(aValue);
	}

	public String getTipoOggetto3() {
		return iOggetti[3][0];
	}

	public void setTipoOggetto3(String aValue) {
		iOggetti[3][0] = nn(aValue);
	}

	public String getParametroOggetto3() {
		return iOggetti[3][1];
	}

	public void setParametroOggetto3(String aValue) {
		iOggetti[3][1] = nn(aValue);
	}

	public String getCodiceOggetto3() {
		return iOggetti[3][2];
	}

	public void setCodiceOggetto3(String aValue) {
		iOggetti[3][2] = nn(aValue);
	}

	public String getTipoOggetto4() {
		return iOggetti[4][0];
	}

	public void setTipoOggetto4(String aValue) {
		iOggetti[4][0] = nn(aValue);
	}

	public String getParametroOggetto4() {
		return iOggetti[4][1];
	}

	public void setParametroOggetto4(String aValue) {
		iOggetti[4][1] = nn(aValue);
	}

	public String getCodiceOggetto4() {
		return iOggetti[4][2];
	}

	public void setCodiceOggetto4(String aValue) {
		iOggetti[4][2] = nn(aValue);
	}

	public String getTipoOggetto5() {
		return iOggetti[5][0];
	}

	public void setTipoOggetto5(String aValue) {
		iOggetti[5][0] = nn(aValue);
	}

	public String getParametroOggetto5() {
		return iOggetti[5][1];
	}

	public void setParametroOggetto5(String aValue) {
		iOggetti[5][1] = nn(aValue);
	}

	public String getCodiceOggetto5() {
		return iOggetti[5][2];
	}

	public void setCodiceOggetto5(String aValue) {
		iOggetti[5][2] = nn(aValue);
	}

	public String getTipoOggetto6() {
		return iOggetti[6][0];
	}

	public void setTipoOggetto6(String aValue) {
		iOggetti[6][0] = nn(aValue);
	}

	public String getParametroOggetto6() {
		return iOggetti[6][1];
	}

	public void setParametroOggetto6(String aValue) {
		iOggetti[6][1] = nn(aValue);
	}

	public String getCodiceOggetto6() {
		// Object 6 is the last slot the array holds.
		return iOggetti[6][2];
	}

	public void setCodiceOggetto6(String aValue) {
		iOggetti[6][2] = nn(aValue);
	}

}
