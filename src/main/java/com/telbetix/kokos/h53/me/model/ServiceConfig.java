package com.telbetix.kokos.h53.me.model;

import java.io.File;

/**
 * The configuration of the ME once started: the DAM endpoint read from its YAML file, its home
 * folder and the temporary folder where the G53 module writes (so that the files are cleaned).
 */
public class ServiceConfig {

	/**
	 * Both folders are fixed at class load from the user.home and java.io.tmpdir properties set at
	 * that moment.
	 */
	public static final String HOME = new File(System.getProperty("user.home"), "etc/kokos/me-java-h53").getPath();
	public static final String TMP = new File(System.getProperty("java.io.tmpdir"), "H53Service").getPath();

	/**
	 * The endpoint stays null until initConfiguration is called.
	 */
	private static final ServiceConfig INSTANCE = new ServiceConfig();

	private String damSvcEndpoint;

	public static ServiceConfig getInstance() {
		return INSTANCE;
	}

	/**
	 * Calling again replaces the endpoint, but providers made earlier keep the old one.
	 */
	public void initConfiguration(MeServiceConfig config) {
		this.damSvcEndpoint = config.getDamSvcEndpoint();
	}

	public String getDamSvcEndpoint() {
		return damSvcEndpoint;
	}
}
