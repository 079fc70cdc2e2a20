package Telbetix.smeui.uidoc;

/** The document editor's text conversions. */
public class UIDocEditorPanel {

	/**
	 * The text the editor shows for a stored text: line breaks (br, p) become new lines, other
	 * markup tags are dropped and the basic entities decoded. aMode 0 keeps the text's own spacing.
	 */
	public static String getTextToShow(String aText, int aMode) {
		if (aText == null) {
			return null;
		}
		// Breaks must become new lines before every tag is stripped; the break match ignores case.
		String vText = aText.replaceAll("(?i)<br\\s*/?>|</p>", "\n").replaceAll("<[^>]+>", "");
		// &amp; is decoded last, so "&amp;lt;" becomes "&lt;", not "<".
		vText = vText.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&nbsp;", " ").replace("&amp;", "&");
		return aMode == 0 ? vText : vText.trim();
	}
}
