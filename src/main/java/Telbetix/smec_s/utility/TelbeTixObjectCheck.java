package Telbetix.smec_s.utility;

/** Result of an object check: valid or not, its code, description and error. */
public class TelbeTixObjectCheck {

	/**
	 * All fields start as false or null until set.
	 */
	private boolean iValidObject;
	private String iCode;
	private String iDec;
	private String iErrorMessage;

	public boolean isValidObject() {
		return iValidObject;
	}

	public void setValidObject(boolean aValid) {
		iValidObject = aValid;
	}

	public void setCode(String aCode) {
		iCode = aCode;
	}

	public String getDec() {
		return iDec;
	}

	public void setDec(String aDec) {
		iDec = aDec;
	}

	public void setErrorMessage(String aMessage) {
		iErrorMessage = aMessage;
	}
}
