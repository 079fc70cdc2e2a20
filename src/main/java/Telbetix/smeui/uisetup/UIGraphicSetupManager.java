package Telbetix.smeui.uisetup;

import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Applies the graphic setup SG() of a FUN: Cache(Yes) keeps its answer for the next identical FUN.
 */
public class UIGraphicSetupManager {

	/**
	 * Shared by every instance and thread, keyed by the toStringNoCro text of a FUN. Nothing here
	 * removes an entry, so an answer stays until the class is unloaded.
	 */
	private static final Map<String, String> CACHE = new ConcurrentHashMap<String, String>();
	private final MainGuiFrame iFrame;

	public UIGraphicSetupManager(MainGuiFrame aFrame) {
		iFrame = aFrame;
	}

	/** The FUN to run before completion: as given (no step of the graphic setup changes it here). */
	public UIFunInputStructure doSlowF(UIFunInputStructure aFun) {
		return aFun;
	}

	/** The FUN to run after completion, as given; its answer is cached by the caller when asked. */
	public UIFunInputStructure doCache(UIFunInputStructure aFun) {
		return aFun;
	}

	/**
	 * Two FUNs with the same toStringNoCro text count as the same FUN and share one entry.
	 */
	public static boolean isInCache(UIFunInputStructure aFun) {
		return CACHE.containsKey(aFun.toStringNoCro());
	}

	public static String getFromCache(UIFunInputStructure aFun) {
		return CACHE.get(aFun.toStringNoCro());
	}

	public static void addToCache(UIFunInputStructure aFun, String aXml) {
		// A null answer is not stored, so isInCache stays false for that FUN and it runs again
		// next time.
		if (aXml != null) {
			CACHE.put(aFun.toStringNoCro(), aXml);
		}
	}
}
