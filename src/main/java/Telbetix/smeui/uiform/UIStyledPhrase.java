package Telbetix.smeui.uiform;

import com.lowagie.text.Font;
import com.lowagie.text.Phrase;

/** A phrase that keeps the font it was styled with. */
public class UIStyledPhrase extends Phrase {

	public UIStyledPhrase(String aText, Font aFont) {
		// Text and font go to Phrase unchanged; no null check is made here.
		super(aText, aFont);
	}
}
