/*
 * Turns one legacy tree node description into a TelbetixDataNode. createNodeArgs and
 * createCellArgs split a node's attribute map into node-level and cell-level args, which convert
 * takes together with a map of per-field cell args used for Fld. convert builds the base cell
 * through LegacyTelbetixCellConverter, then applies node attributes in a fixed order where later
 * steps can overwrite the value and icon.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.util.Map;

public class LegacyTelbetixTreeNodeConverter {

	/**
	 * Constant names are used verbatim through name() as attribute map keys, so lookups are
	 * case-sensitive and renaming a constant changes which key is read.
	 */
	public enum NODE_ATTRIBUTE {
		Nome, Tipo, Parametro, Codice, Testo, Leaf, Exec, Fld, I, Style, BtnSet, ShowIcon, Mode, Grp, ShowText, Stato
	}

	/**
	 * convert reads only H, as the node value, and I, as the node icon, from a parsed BtnSet
	 * string.
	 */
	private enum BTN_SET_ATTRIBUTE {
		I, P, B, H
	}

	public static LegacyTelbetixTreeNodeConverterArgs createNodeArgs(final Map<String, String> attributes) {

		final LegacyTelbetixTreeNodeConverterArgs nodeArgs = new LegacyTelbetixTreeNodeConverterArgs();
		nodeArgs.setTipo(attributes.get(NODE_ATTRIBUTE.Tipo.name()));
		nodeArgs.setParametro(attributes.get(NODE_ATTRIBUTE.Parametro.name()));
		nodeArgs.setNome(attributes.get(NODE_ATTRIBUTE.Nome.name()));
		nodeArgs.setFld(attributes.get(NODE_ATTRIBUTE.Fld.name()));
		nodeArgs.setStato(attributes.get(NODE_ATTRIBUTE.Stato.name()));
		nodeArgs.setGrp(attributes.get(NODE_ATTRIBUTE.Grp.name()));
		nodeArgs.setMode(attributes.get(NODE_ATTRIBUTE.Mode.name()));
		nodeArgs.setBtnSet(attributes.get(NODE_ATTRIBUTE.BtnSet.name()));
		nodeArgs.setShowIcon(attributes.get(NODE_ATTRIBUTE.ShowIcon.name()));
		nodeArgs.setShowText(attributes.get(NODE_ATTRIBUTE.ShowText.name()));

		return nodeArgs;

	}

	public static LegacyTelbetixCellConverterArgs createCellArgs(final Map<String, String> attributes) {

		final LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
		// Tipo and Parametro are joined without a separator, e.g. Tipo CL and Parametro ABC give
		// CLABC; an absent attribute contributes an empty string.
		final String ogg = attributes.getOrDefault(NODE_ATTRIBUTE.Tipo.name(), "")
				+ attributes.getOrDefault(NODE_ATTRIBUTE.Parametro.name(), "");

		cellArgs.setOgg(ogg);
		cellArgs.setExec(attributes.get(NODE_ATTRIBUTE.Exec.name()));
		cellArgs.setIcon(attributes.getOrDefault(NODE_ATTRIBUTE.I.name(), attributes.get("i")));
		cellArgs.setLeaf(attributes.get(NODE_ATTRIBUTE.Leaf.name()));
		cellArgs.setReferenceStyleName(attributes.get(NODE_ATTRIBUTE.Style.name()));

		return cellArgs;
	}

	public static TelbetixDataNode convert(final String legacyValue, final String legacyOverrideValue,
			final LegacyTelbetixTreeNodeConverterArgs nodeArgs, final LegacyTelbetixCellConverterArgs cellArgs,
			final Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap) throws Exception {

		TelbetixDataCell cell = LegacyTelbetixCellConverter.convert(legacyValue, legacyOverrideValue, cellArgs);
		TelbetixDataNode node = new TelbetixDataNode(cell);
		node.setName(nodeArgs.getNome());

		// Override the obj
		// If Tipo and Parametro attribute are present we want tree node -> Obj
		if (nodeArgs.getTipo() != null && nodeArgs.getParametro() != null) {
			// The new obj keeps the K taken from the cell converter's obj and fills its other two
			// parts from Tipo and Parametro.
			node.setObj(new TelbetixDataObj(nodeArgs.getTipo(), nodeArgs.getParametro(), node.getObj().getK()));
		}

		// Check if Leaf attribute is present
		if (cellArgs.getLeaf() != null) {
			// Any Leaf value other than yes, Din included, sets forced leaf to false.
			node.setForcedLeaf(cellArgs.getLeaf().equalsIgnoreCase("yes"));

		}

		// Check for dynamic folder
		if (cellArgs.getLeaf() != null && cellArgs.getLeaf().equalsIgnoreCase("Din")) {
			// Runs before BtnSet, so an H entry there can still give a dynamic folder a value.
			node.setValue("");
		}

		// BtnSet may override the value (H) and the icon (I) of the node
		if (nodeArgs.getBtnSet() != null && !nodeArgs.getBtnSet().isBlank()) {
			Map<String, String> btnAttributes = RegexManager.parseKeyValueBetweenBrackets(nodeArgs.getBtnSet());
			node.setValue(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.H.name(), node.getValue()));
			node.setIcon(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.I.name(), node.getIcon()));
		}

		// Hide the icon when ShowIcon is "no"
		if (nodeArgs.getShowIcon() != null && nodeArgs.getShowIcon().equalsIgnoreCase("no")) {
			// Applied after BtnSet, so ShowIcon no clears even an icon that BtnSet supplied.
			node.setIcon("");
		}

		// Check if Fld attribute is present -> cells
		if (nodeArgs.getFld() != null && !nodeArgs.getFld().isBlank()) {
			TelbetixDataRow row = LegacyTelbetixRowConverter.convert(nodeArgs.getFld(), cellArgsMap);

			if (row != null) {
				// The row's cells replace the node's cells; a null row leaves the node's cells as
				// they were.
				node.setCells(row.getCells());
			}
		}

		return node;
	}
	
}
