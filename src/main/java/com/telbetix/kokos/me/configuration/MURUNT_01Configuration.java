package com.telbetix.kokos.me.configuration;

/**
 * All strings default to empty rather than null, so callers can use them without null checks.
 */
public class MURUNT_01Configuration implements IServiceConfiguration {

	private String expectedEndpointUsername = "";
	
	private String expectedEndpointPassword = "";
	
	private String expectedEndpointHost = "";

	private String expectedEndpointApp = "";
	
	private String expectedEndpointDevice = "";
	
	private String actualEndpointUsername = "";
	
	private String actualEndpointPassword = "";
	
	private String actualEndpointHost = "";

	private String actualEndpointApp = "";
	
	private String actualEndpointDevice = "";
	
	/**
	 * Maximum number of differing lines to include in the HTML output; 100 when not configured.
	 */
	private int numMaxLineDiffInHtmlVersion = 100;

	/**
	 * @return the expectedEndpointUsername
	 */
	public String getExpectedEndpointUsername() {
		return expectedEndpointUsername;
	}

	/**
	 * @param expectedEndpointUsername the expectedEndpointUsername to set
	 */
	public void setExpectedEndpointUsername(String expectedEndpointUsername) {
		this.expectedEndpointUsername = expectedEndpointUsername;
	}

	/**
	 * @return the expectedEndpointPassword
	 */
	public String getExpectedEndpointPassword() {
		return expectedEndpointPassword;
	}

	/**
	 * @param expectedEndpointPassword the expectedEndpointPassword to set
	 */
	public void setExpectedEndpointPassword(String expectedEndpointPassword) {
		this.expectedEndpointPassword = expectedEndpointPassword;
	}

	/**
	 * @return the expectedEndpointHost
	 */
	public String getExpectedEndpointHost() {
		return expectedEndpointHost;
	}

	/**
	 * @param expectedEndpointHost the expectedEndpointHost to set
	 */
	public void setExpectedEndpointHost(String expectedEndpointHost) {
		this.expectedEndpointHost = expectedEndpointHost;
	}

	/**
	 * @return the expectedEndpointApp
	 */
	public String getExpectedEndpointApp() {
		return expectedEndpointApp;
	}

	/**
	 * @param expectedEndpointApp the expectedEndpointApp to set
	 */
	public void setExpectedEndpointApp(String expectedEndpointApp) {
		this.expectedEndpointApp = expectedEndpointApp;
	}

	/**
	 * @return the expectedEndpointDevice
	 */
	public String getExpectedEndpointDevice() {
		return expectedEndpointDevice;
	}

	/**
	 * @param expectedEndpointDevice the expectedEndpointDevice to set
	 */
	public void setExpectedEndpointDevice(String expectedEndpointDevice) {
		this.expectedEndpointDevice = expectedEndpointDevice;
	}

	/**
	 * @return the actualEndpointUsername
	 */
	public String getActualEndpointUsername() {
		return actualEndpointUsername;
	}

	/**
	 * @param actualEndpointUsername the actualEndpointUsername to set
	 */
	public void setActualEndpointUsername(String actualEndpointUsername) {
		this.actualEndpointUsername = actualEndpointUsername;
	}

	/**
	 * @return the actualEndpointPassword
	 */
	public String getActualEndpointPassword() {
		return actualEndpointPassword;
	}

	/**
	 * @param actualEndpointPassword the actualEndpointPassword to set
	 */
	public void setActualEndpointPassword(String actualEndpointPassword) {
		this.actualEndpointPassword = actualEndpointPassword;
	}

	/**
	 * @return the actualEndpointHost
	 */
	public String getActualEndpointHost() {
		return actualEndpointHost;
	}

	/**
	 * @param actualEndpointHost the actualEndpointHost to set
	 */
	public void setActualEndpointHost(String actualEndpointHost) {
		this.actualEndpointHost = actualEndpointHost;
	}

	/**
	 * @return the actualEndpointApp
	 */
	public String getActualEndpointApp() {
		return actualEndpointApp;
	}

	/**
	 * @param actualEndpointApp the actualEndpointApp to set
	 */
	public void setActualEndpointApp(String actualEndpointApp) {
		this.actualEndpointApp = actualEndpointApp;
	}

	/**
	 * @return the actualEndpointDevice
	 */
	public String getActualEndpointDevice() {
		return actualEndpointDevice;
	}

	/**
	 * @param actualEndpointDevice the actualEndpointDevice to set
	 */
	public void setActualEndpointDevice(String actualEndpointDevice) {
		this.actualEndpointDevice = actualEndpointDevice;
	}

	public int getNumMaxLineDiffInHtmlVersion() {
		return numMaxLineDiffInHtmlVersion;
	}

	public void setNumMaxLineDiffInHtmlVersion(int numMaxLineDiffInHtmlVersion) {
		this.numMaxLineDiffInHtmlVersion = numMaxLineDiffInHtmlVersion;
	}

}
