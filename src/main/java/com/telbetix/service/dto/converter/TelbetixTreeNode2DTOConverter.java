/*
 * Converts a TelbetixTreeNode and its whole subtree to a TelbetixTreeNodeDTO and back. For each
 * node it converts the content, then every child through a recursive call on the same method, then
 * the optional row and the common parts: messages, actions, setup and variables. Children keep
 * their order in both directions. Recursion depth follows tree depth, so a very deep tree can
 * exhaust the stack.
 */
package com.telbetix.service.dto.converter;

import com.telbetix.service.dto.VariablesDTO;
import com.telbetix.service.dto.table.TelbetixRowDTO;
import com.telbetix.service.dto.tree.TelbetixTreeNodeDTO;

import com.telbetix.kokos.utils.xml.setup.TelbetixVariables;
import it.zenviro.transformer.table.Row;
import it.zenviro.transformer.tree.TelbetixTreeNode;

import java.util.LinkedList;
import java.util.List;

public class TelbetixTreeNode2DTOConverter extends Telbetix2DTODataStructureConverter<TelbetixTreeNode, TelbetixTreeNodeDTO> {

	@Override
	public TelbetixTreeNodeDTO convert(TelbetixTreeNode telbetixTreeNode) {
		TelbetixTreeNodeDTO telbetixTreeNodeDTO = new TelbetixTreeNodeDTO();
		// Object
		TelbetixObject2DTOConverter telbetixObject2DTOConverter = new TelbetixObject2DTOConverter();
		// Null content is skipped, leaving the DTO content unset.
		if(null!=telbetixTreeNode.getContent()){
			telbetixTreeNodeDTO.setContent(telbetixObject2DTOConverter.convert(telbetixTreeNode.getContent()));
		}
		// Children
		List<TelbetixTreeNodeDTO> childrenDTO = new LinkedList<TelbetixTreeNodeDTO>();
		// getChildren must not be null; a leaf gives an empty children list in the DTO, never
		// null.
		for (TelbetixTreeNode child : telbetixTreeNode.getChildren()) {
			childrenDTO.add(convert(child));
		}
		telbetixTreeNodeDTO.setChildren(childrenDTO);
		// Row
		if (telbetixTreeNode.getRow() != null) {
			TelbetixRow2DTOConverter telbetixRow2DTOConverter = new TelbetixRow2DTOConverter();
			TelbetixRowDTO rowDTO = telbetixRow2DTOConverter.convert(telbetixTreeNode.getRow());
			telbetixTreeNodeDTO.setRow(rowDTO);
		}
		// COMMON
		telbetixTreeNodeDTO.setMessages(convertMessages(telbetixTreeNode.getMessages()));
		telbetixTreeNodeDTO.setActions(convertAction(telbetixTreeNode.getActions()));
		Setup2DTOConverter setupConverter = new Setup2DTOConverter();
		telbetixTreeNodeDTO.setSetup(setupConverter.convert(telbetixTreeNode.getSetup()));
		// As in the table converter, empty variables are left out so the DTO field stays null.
		if (telbetixTreeNode.getVariables() != null && !telbetixTreeNode.getVariables().isEmpty()) {
			VariablesDTO varDto = new VariablesDTO(telbetixTreeNode.getVariables());
			telbetixTreeNodeDTO.setVariables(varDto);
		}

		return telbetixTreeNodeDTO;
	}

	@Override
	public TelbetixTreeNode convertBack(TelbetixTreeNodeDTO telbetixTreeNodeDTO) {
		TelbetixTreeNode telbetixTreeNode = new TelbetixTreeNode();
		// Object
		TelbetixObject2DTOConverter telbetixObject2DTOConverter = new TelbetixObject2DTOConverter();
		if(null!=telbetixTreeNodeDTO.getContent()){
			telbetixTreeNode.setContent(telbetixObject2DTOConverter.convertBack(telbetixTreeNodeDTO.getContent()));
		}
		// Children
		for (TelbetixTreeNodeDTO child : telbetixTreeNodeDTO.getChildren()) {
			// Each child subtree is fully rebuilt before being attached with add, in the DTO's
			// order.
			telbetixTreeNode.add(convertBack(child));
		}
		// Row
		if (telbetixTreeNodeDTO.getRow() != null) {
			TelbetixRow2DTOConverter telbetixRow2DTOConverter = new TelbetixRow2DTOConverter();
			Row row = new Row(telbetixRow2DTOConverter.convertBack2(telbetixTreeNodeDTO.getRow()), true);
			telbetixTreeNode.setRow(row);
		}
		// COMMON
		telbetixTreeNode.setMessages(convertMessagesBack(telbetixTreeNodeDTO.getMessages()));
		telbetixTreeNode.setActions(convertActionsBack(telbetixTreeNodeDTO.getActions()));
		Setup2DTOConverter setupConverter = new Setup2DTOConverter();
		telbetixTreeNode.setSetup(setupConverter.convertBack(telbetixTreeNodeDTO.getSetup()));
		// An existing variables object on the node is reused, otherwise one is created; the DTO
		// getters supply empty lists in place of null ones.
		if (telbetixTreeNodeDTO.getVariables() != null && !telbetixTreeNodeDTO.getVariables().isEmpty()) {
			if (telbetixTreeNode.getVariables() == null) {
				telbetixTreeNode.setVariables(new TelbetixVariables());
			}
			telbetixTreeNode.getVariables().setSchExpressions(telbetixTreeNodeDTO.getVariables().getSchExpressions());
			telbetixTreeNode.getVariables().setSscExpressions(telbetixTreeNodeDTO.getVariables().getSscExpressions());
			telbetixTreeNode.getVariables().setComExpressions(telbetixTreeNodeDTO.getVariables().getComExpressions());
		}

		return telbetixTreeNode;
	}

}
