/*
 * Reads the SDK version and revision from a classpath properties resource once, at class
 * initialization. A missing resource yields empty strings, while a read failure aborts class
 * initialization.
 */
package com.telbetix.kokos.sdk;

import java.io.InputStream;
import java.util.Properties;

public class Metadata {

	public static final String VERSION;
	public static final String REVISION;
	
	static {
		try(InputStream in = Metadata.class.getClassLoader().getResourceAsStream("META-INF/com.telbetix.kokos.sdk-version.properties");) {
			Properties props = new Properties();
			if (in != null) {
				props.load(in);
			}
			// Empty-string defaults also cover a resource that exists but lacks either key.
			VERSION = props.getProperty("Kokos-SDK-Project-Version", "");
			REVISION = props.getProperty("Kokos-SDK-Revision-Id", "");	
		} catch (Exception e) {
			throw new RuntimeException(e);
		} 
	}
	
}
