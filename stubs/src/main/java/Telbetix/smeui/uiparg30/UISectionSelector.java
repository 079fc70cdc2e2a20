/* Stand-in (stubs/), not the product's code: the class comment below says what it stands in for. */
package Telbetix.smeui.uiparg30;

import javax.swing.JFrame;

/**
 * Stand-in (stubs/) for the Swing section selector of setup forms: without its window it selects
 * nothing and finds no error (null results).
 */
public class UISectionSelector {

	public UISectionSelector(JFrame aParent, String aForm, String aMode, String aFormCode, String aSection, String aCfg, Object aExtra1,
			Object aExtra2, int aLevel, String aFormat) {
	}

	public String[] getResults() {
		return null;
	}
}
