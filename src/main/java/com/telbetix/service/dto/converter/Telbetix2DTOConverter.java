/*
 * Gives subclasses shared helpers that map the message and action lists of a data structure to
 * client DTOs and back. Each helper builds a fresh ArrayList in input order and copies every
 * property one by one, so the result shares no element with its input. An empty list yields an
 * empty list, and a null element throws NullPointerException when its getters are called.
 */
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.TelbeTixActionDTO;
import com.telbetix.service.dto.TelbeTixMessageDTO;

import it.zenviro.loocup.connector.reader.Action;
import it.zenviro.loocup.connector.reader.TelbeTixMessage;

import java.util.ArrayList;
import java.util.List;

/**
 * Converts the parts every data structure shares, messages and actions, to their DTOs and back; a
 * null list stays null.
 */
public abstract class Telbetix2DTOConverter {

	/**
	 * Example: two messages in give two DTOs out in the same order, each with all six properties
	 * copied.
	 */
	protected List<TelbeTixMessageDTO> convertMessages(List<TelbeTixMessage> messages) {
		if (messages == null) {
			return null;
		}
		List<TelbeTixMessageDTO> dtos = new ArrayList<>();
		for (TelbeTixMessage message : messages) {
			TelbeTixMessageDTO dto = new TelbeTixMessageDTO();
			dto.setMessage(message.getMessage());
			dto.setFullMessage(message.getFullMessage());
			dto.setTipo(message.getTipo());
			dto.setLivello(message.getLivello());
			dto.setGravity(message.getGravity());
			dto.setMode(message.getMode());
			dtos.add(dto);
		}
		return dtos;
	}

	/**
	 * This is the inverse of convertMessages. The six fields match one to one, so converting there
	 * and back gives new objects with equal values.
	 */
	protected List<TelbeTixMessage> convertMessagesBack(List<TelbeTixMessageDTO> dtos) {
		if (dtos == null) {
			return null;
		}
		List<TelbeTixMessage> messages = new ArrayList<>();
		for (TelbeTixMessageDTO dto : dtos) {
			TelbeTixMessage message = new TelbeTixMessage();
			message.setMessage(dto.getMessage());
			message.setFullMessage(dto.getFullMessage());
			message.setTipo(dto.getTipo());
			message.setLivello(dto.getLivello());
			message.setGravity(dto.getGravity());
			message.setMode(dto.getMode());
			messages.add(message);
		}
		return messages;
	}

	protected List<TelbeTixActionDTO> convertAction(List<Action> actions) {
		if (actions == null) {
			return null;
		}
		List<TelbeTixActionDTO> dtos = new ArrayList<>();
		for (Action action : actions) {
			TelbeTixActionDTO dto = new TelbeTixActionDTO();
			dto.setType(action.getType());
			dto.setExec(action.getExec());
			dtos.add(dto);
		}
		return dtos;
	}

	/**
	 * Action has only type and exec, so both directions copy just those two.
	 */
	protected List<Action> convertActionsBack(List<TelbeTixActionDTO> dtos) {
		if (dtos == null) {
			return null;
		}
		List<Action> actions = new ArrayList<>();
		for (TelbeTixActionDTO dto : dtos) {
			Action action = new Action();
			action.setType(dto.getType());
			action.setExec(dto.getExec());
			actions.add(action);
		}
		return actions;
	}
}
