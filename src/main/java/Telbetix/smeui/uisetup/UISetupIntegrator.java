package Telbetix.smeui.uisetup;

import Telbetix.smeui.uimainmodule.MainGuiFrame;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.dom4j.Attribute;
import org.dom4j.Element;

/**
 * Completes a program's setup with the last one that ran well for the same program and context:
 * what the given setup leaves out is taken from that one.
 */
public class UISetupIntegrator {

	/**
	 * Keyed by program and context. It holds copies, so later edits to the caller's element do not
	 * change the stored setup.
	 */
	private static final Map<String, Element> COMPLETED = new ConcurrentHashMap<String, Element>();

	private static String key(String aProgram, String aContext) {
		// A null context gives the same key as an empty one: program "P1" with a null context
		// gives "P1|".
		return aProgram + "|" + (aContext == null ? "" : aContext);
	}

	/** A copy of aSetup with the attributes of the last completed setup that aSetup lacks. */
	public static Element getCompletedSetup(MainGuiFrame aFrame, String aProgram, String aContext, Element aSetup) {
		if (aSetup == null) {
			return null;
		}
		// The result is always a copy, so aSetup itself is never changed.
		Element vCompleted = aSetup.createCopy();
		Element vLast = COMPLETED.get(key(aProgram, aContext));
		if (vLast != null) {
			for (Iterator vIter = vLast.attributeIterator(); vIter.hasNext();) {
				Attribute vAttr = (Attribute) vIter.next();
				// Attributes already on aSetup win. Only names it lacks are filled from the last
				// completed setup.
				if (vCompleted.attribute(vAttr.getName()) == null) {
					vCompleted.addAttribute(vAttr.getName(), vAttr.getValue());
				}
			}
		}
		return vCompleted;
	}

	/** Keeps aSetup as the last one that ran well for aProgram in aContext. */
	public static void setCompletedFun(MainGuiFrame aFrame, String aProgram, String aContext, Element aSetup) {
		if (aSetup != null) {
			COMPLETED.put(key(aProgram, aContext), aSetup.createCopy());
		}
	}
}
