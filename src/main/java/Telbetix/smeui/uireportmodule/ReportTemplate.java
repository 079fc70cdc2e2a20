package Telbetix.smeui.uireportmodule;

import java.util.Iterator;

import org.dom4j.Attribute;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/** Report setups in their two forms: flat (one element, an attribute per value) and nested (sections). */
public class ReportTemplate {

	/**
	 * The nested form of a flat setup: SecList/Sec[@Lev=0,@Frm=name,@Code=Layout] with a
	 * Dom[@Code=attribute]/Ris[@Code=value] per attribute.
	 */
	public static Element flatToNestedFormat(Element aFlat) {
		if (aFlat == null) {
			return null;
		}
		// The SecList element is created without a document, so callers must attach it to one
		// themselves.
		Element vSecList = DocumentHelper.createElement("SecList");
		Element vSec = vSecList.addElement("Sec").addAttribute("Lev", "0").addAttribute("Frm", aFlat.getName())
				.addAttribute("Code", "Layout");
		// Example: <Grid Cols="3" Title="X"/> gives Sec Frm="Grid" holding Dom Code="Cols"/Ris
		// Code="3", then Dom Code="Title"/Ris Code="X", in attribute order.
		for (Iterator vIter = aFlat.attributeIterator(); vIter.hasNext();) {
			Attribute vAttr = (Attribute) vIter.next();
			vSec.addElement("Dom").addAttribute("Code", vAttr.getName()).addElement("Ris").addAttribute("Code", vAttr.getValue());
		}
		return vSecList;
	}
}
