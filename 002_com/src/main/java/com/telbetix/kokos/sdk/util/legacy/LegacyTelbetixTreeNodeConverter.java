/*
 * Turns legacy tree-node attribute maps into TelbetixDataNode objects. createNodeArgs and
 * createCellArgs split one attribute map into node-level and cell-level arguments. convert builds
 * the cell through LegacyTelbetixCellConverter, wraps it in a node and overlays the node settings
 * in a fixed order. The Fld string is expanded into the node's cells by
 * LegacyTelbetixRowConverter.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class LegacyTelbetixTreeNodeConverter {

	/**
	 * The constant names are the exact, case-sensitive keys looked up in the attribute map.
	 */
	public static enum NODE_ATTRIBUTE {
		Nome, Tipo, Parametro, Codice, Testo, Leaf, Exec, Fld, I, Style, BtnSet, ShowIcon, Mode, Grp, ShowText, Stato,
		State;
	}

	private static enum BTN_SET_ATTRIBUTE {
		I, P, B, H;
	}

	public static LegacyTelbetixTreeNodeConverterArgs createNodeArgs(Map<String, String> attributesMap) {

		LegacyTelbetixTreeNodeConverterArgs nodeArgs = new LegacyTelbetixTreeNodeConverterArgs();

		nodeArgs.setTipo(attributesMap.get(NODE_ATTRIBUTE.Tipo.name()));
		nodeArgs.setParametro(attributesMap.get(NODE_ATTRIBUTE.Parametro.name()));
		nodeArgs.setNome(attributesMap.get(NODE_ATTRIBUTE.Nome.name()));
		nodeArgs.setFld(attributesMap.get(NODE_ATTRIBUTE.Fld.name()));
		nodeArgs.setStato(attributesMap.get(NODE_ATTRIBUTE.Stato.name()));
		nodeArgs.setGrp(attributesMap.get(NODE_ATTRIBUTE.Grp.name()));
		nodeArgs.setMode(attributesMap.get(NODE_ATTRIBUTE.Mode.name()));
		nodeArgs.setBtnSet(attributesMap.get(NODE_ATTRIBUTE.BtnSet.name()));
		nodeArgs.setShowIcon(attributesMap.get(NODE_ATTRIBUTE.ShowIcon.name()));
		nodeArgs.setShowText(attributesMap.get(NODE_ATTRIBUTE.ShowText.name()));

		return nodeArgs;

	}

	public static LegacyTelbetixCellConverterArgs createCellArgs(Map<String, String> attributesMap) {

		LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();

		// Missing parts become empty strings, so Ogg is never null here: Tipo "[A]" with Parametro
		// "[B]" gives "[A][B]", and when neither key is present the result is "".
		String ogg = attributesMap.getOrDefault(NODE_ATTRIBUTE.Tipo.name(), "")
				+ attributesMap.getOrDefault(NODE_ATTRIBUTE.Parametro.name(), "");

		cellArgs.setOgg(ogg);
		cellArgs.setExec(attributesMap.get(NODE_ATTRIBUTE.Exec.name()));
		cellArgs.setIcon(attributesMap.getOrDefault(NODE_ATTRIBUTE.I.name(), attributesMap.get("i")));
		cellArgs.setLeaf(attributesMap.get(NODE_ATTRIBUTE.Leaf.name()));
		cellArgs.setReferenceStyleName(attributesMap.get(NODE_ATTRIBUTE.Style.name()));
		cellArgs.setState(attributesMap.get(NODE_ATTRIBUTE.State.name()));

		return cellArgs;

	}

	public static TelbetixDataNode convert(String nome, String testo, LegacyTelbetixTreeNodeConverterArgs nodeArgs,
			LegacyTelbetixCellConverterArgs cellArgs, Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap)
			throws Exception {

		TelbetixDataCell telbetixCell = LegacyTelbetixCellConverter.convert(nome, testo, cellArgs);
		TelbetixDataNode telbetixDataNode = new TelbetixDataNode(telbetixCell);

		// NODE NAME
		telbetixDataNode.setName(nodeArgs.getNome());

		// NODE OBJ T
		if (nodeArgs.getTipo() != null && nodeArgs.getTipo().startsWith("[") && nodeArgs.getTipo().endsWith("]")) {
			// Only a bracketed Tipo such as "[X]" replaces the obj type set by the cell converter;
			// any other value leaves it as converted.
			telbetixDataNode.getObj().setT(nodeArgs.getTipo());
		}

		// NODE OBJ P
		if (nodeArgs.getParametro() != null && nodeArgs.getParametro().startsWith("[")
				&& nodeArgs.getParametro().endsWith("]")) {
			telbetixDataNode.getObj().setP(nodeArgs.getParametro());
		}

		// NODE FORCED LEAF
		if ("yes".equalsIgnoreCase(cellArgs.getLeaf())) {

			telbetixDataNode.setForcedLeaf(true);

			// NODE IS NOT FORCED LEAF
		} else if ("no".equalsIgnoreCase(cellArgs.getLeaf())) {

			telbetixDataNode.setForcedLeaf(false);

		}

		// NODE VALUE in BtnSet is assigned after
		if (cellArgs.getLeaf() != null && cellArgs.getLeaf().equalsIgnoreCase("Din")) {
			// With Leaf "Din" the value starts empty and is replaced only if BtnSet carries an H
			// pair.
			telbetixDataNode.setValue("");
		}

		// apply H,I
		if (nodeArgs.getBtnSet() != null && !nodeArgs.getBtnSet().isBlank()) {

			Map<String, String> btnAttributes = RegexManager.parseKeyValueBetweenBrackets(nodeArgs.getBtnSet());

			// getOrDefault keeps the current value, and the current icon below, when the pair is
			// absent.
			telbetixDataNode.setValue(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.H.name(), telbetixDataNode.getValue()));

			telbetixDataNode.setIcon(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.I.name(), telbetixDataNode.getIcon()));

		}

		// NODE showIcon
		if (nodeArgs.getShowIcon() != null && nodeArgs.getShowIcon().equalsIgnoreCase("no")) {
			telbetixDataNode.setIcon("");
		}

		// NODE FLDS
		if (nodeArgs.getFld() != null && !nodeArgs.getFld().isBlank()) {

			// The Fld string is split on "|" and matched to cellArgsMap in key order. With a null
			// or empty map the row converter returns null, and the node's cells stay as built.
			TelbetixDataRow telbetixDataRow = LegacyTelbetixRowConverter.convert(nodeArgs.getFld(), cellArgsMap);

			if (telbetixDataRow != null) {
				telbetixDataNode.setCells(telbetixDataRow.getCells());
			}

		}

		return telbetixDataNode;

	}

	/**
	 * The form the doped programs call, with the user's language; this copy's labels need no
	 * translation.
	 */
	public static TelbetixDataNode convert(String nome, String testo, LegacyTelbetixTreeNodeConverterArgs nodeArgs,
			LegacyTelbetixCellConverterArgs cellArgs, Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap, Language language)
			throws Exception {
		// The language argument is not passed on, so the result is the same as from the
		// five-argument form.
		return convert(nome, testo, nodeArgs, cellArgs, cellArgsMap);
	}

}
