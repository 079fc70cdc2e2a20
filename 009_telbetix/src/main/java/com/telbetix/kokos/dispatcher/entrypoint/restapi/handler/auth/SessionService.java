/*
 * Converts the key/value variables that SessionDAO reads for one session id into an ScpCloSetup,
 * adding one ScpCloVariable per map entry with the key as its cod and the map value as its value.
 */
package com.telbetix.kokos.dispatcher.entrypoint.restapi.handler.auth;

import com.telbetix.kokos.scpclo.model.ScpCloSetup;
import com.telbetix.kokos.scpclo.model.ScpCloVariable;
import com.telbetix.kokos.sdk.dao.SessionDAO;

import java.util.Map;

public class SessionService {

	private final SessionDAO sessionDAO;

	public SessionService(String sessionId) {
		this.sessionDAO = new SessionDAO(sessionId);
	}

	public ScpCloSetup getVariables() {
		Map<String, String> variables = sessionDAO.readVariables();
		ScpCloSetup scpCloSetup = new ScpCloSetup();
		for (Map.Entry<String, String> entry : variables.entrySet()) {
			ScpCloVariable var = new ScpCloVariable();
			var.setCod(entry.getKey());
			var.setValue(entry.getValue());
			scpCloSetup.getVariables().add(var);
		}
		return scpCloSetup;
	}
}
