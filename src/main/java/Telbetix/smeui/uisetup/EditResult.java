package Telbetix.smeui.uisetup;

/** The outcome of editing a setup: the exit code (1 confirmed, 0 cancelled, 8 and 100 other ends) and the setup. */
public class EditResult {

	private int iResult;
	private String iSetup;

	/**
	 * Used when there is no setup, for example result 100 when no form was given.
	 */
	public EditResult(int aResult) {
		this(null, aResult);
	}

	/**
	 * The setup comes first and the result second.
	 */
	public EditResult(String aSetup, int aResult) {
		iSetup = aSetup;
		iResult = aResult;
	}

	public int getResult() {
		return iResult;
	}

	public String getSetup() {
		return iSetup;
	}

	public void setSetup(String aSetup) {
		iSetup = aSetup;
	}
}
