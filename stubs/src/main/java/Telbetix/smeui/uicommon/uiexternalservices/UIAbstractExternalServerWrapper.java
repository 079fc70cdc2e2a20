/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uicommon.uiexternalservices;

import Telbetix.smeui.uimainmodule.UIFunInputStructure;

/** Stand-in (stubs/) for the link to one external server (none is configured here). */
public abstract class UIAbstractExternalServerWrapper {

	public abstract UIExternalServersManager.ExternalServer getServer();

	public abstract String readExtServiceXml(UIFunInputStructure aFun);
}
