/*
 * Reverse proxy rewriting matching request URIs with the replacement; the constructor calls
 * doStart immediately.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.ufr;

import org.eclipse.jetty.proxy.ProxyHandler;

public class UFRMediaHandler extends  ProxyHandler.Reverse {

	public UFRMediaHandler(String uriPattern, String uriReplacement) throws Exception {
		super(uriPattern, uriReplacement);
		doStart();
	}
	
}
