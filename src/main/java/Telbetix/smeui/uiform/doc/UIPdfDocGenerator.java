package Telbetix.smeui.uiform.doc;

import Telbetix.smeui.uiform.UIStyledPhrase;

import com.lowagie.text.Font;

/** Turns document text into PDF elements. */
public class UIPdfDocGenerator {

	/** aText as one phrase in aFont; null text gives an empty phrase. */
	public static UIStyledPhrase getPhrase(String aText, Font aFont) {
		// Only the text is checked for null; aFont is passed on as given.
		return new UIStyledPhrase(aText == null ? "" : aText, aFont);
	}
}
