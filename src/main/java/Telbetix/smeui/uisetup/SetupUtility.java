package Telbetix.smeui.uisetup;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** Builds the FUN that asks the setup engine for a setup. */
public class SetupUtility {

	/**
	 * The FUN F(INT;JA_00_01;aMethod) with the objects 1-6 given (null ones left empty), P(aParams
	 * SECLS(sections)) and INPUT(aInput).
	 */
	public static UIFunInputStructure paramsToFun(String aMethod, String aParams, Oggetto aObj1, Oggetto aObj2, Oggetto aObj3,
			Oggetto aObj4, Oggetto aObj5, String aInput, Oggetto aObj6, String[] aSections) {
		UIFunInputStructure vFun = new UIFunInputStructure();
		vFun.setCompServFunMetodo("INT", "JA_00_01", aMethod);
		// aObj6 follows aInput in the signature, yet its array index still maps it to object 6.
		Oggetto[] vObjs = {aObj1, aObj2, aObj3, aObj4, aObj5, aObj6};
		for (int i = 0; i < vObjs.length; i++) {
			if (vObjs[i] != null) {
				vFun.setOggetto(i + 1, vObjs[i].getTipo(), vObjs[i].getParametro(), vObjs[i].getCodice());
			}
		}
		String vParams = aParams == null ? "" : aParams;
		if (aSections != null && aSections.length > 0) {
			// Example: "RIS(1)" with sections S1, S2 gives "RIS(1) SECLS(S1;S2)". With null
			// aParams, the trim leaves "SECLS(S1;S2)".
			vParams += " " + UIDialogSetupEngine.SECTION_LIST + "(" + String.join(";", aSections) + ")";
		}
		vFun.setParametro(vParams.trim());
		vFun.setInput(aInput);
		return vFun;
	}
}
