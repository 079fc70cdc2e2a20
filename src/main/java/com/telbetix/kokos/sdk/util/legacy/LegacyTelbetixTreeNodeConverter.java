/*
 * Turns a legacy tree node description into a TelbetixDataNode. createNodeArgs and createCellArgs
 * split the same attribute map into node arguments and cell arguments; the cell's object class is
 * Tipo plus Parametro. convert first builds the cell through LegacyTelbetixCellConverter and wraps
 * it in a node. It then overlays the object, function, icon, leaf flags, BtnSet overrides and
 * state, and, when Fld is set, the cells of a row built from cellArgsMap. The shorter convert
 * overloads pass a null language and message list; without a list, a missing grid throws instead
 * of adding a warning.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.model.lang.Language;
import com.telbetix.kokos.sdk.model.lang.SdkMessage;
import com.telbetix.kokos.sdk.util.RegexManager;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.util.List;
import java.util.Map;

public class LegacyTelbetixTreeNodeConverter {

	
	public static enum NODE_ATTRIBUTE {
		Nome, Tipo, Parametro, Codice, Testo, Leaf, Exec, Fld, I, Style, BtnSet, ShowIcon, Mode, Grp, ShowText, Stato, State, i
	}
	
	/**
	 * Keys inside a BtnSet value; here only H (decode) and I (icon) are applied.
	 */
	private static enum BTN_SET_ATTRIBUTE {
		I, P, B, H
	}

	
	public static LegacyTelbetixTreeNodeConverterArgs createNodeArgs(Map<String, String> attributes) {
        var nodeArgs = new LegacyTelbetixTreeNodeConverterArgs();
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
        nodeArgs.setExec(attributes.get(NODE_ATTRIBUTE.Exec.name()));
        nodeArgs.setIcon(attributes.getOrDefault(NODE_ATTRIBUTE.I.name(), attributes.get(NODE_ATTRIBUTE.i.name())));
        nodeArgs.setState(attributes.get(NODE_ATTRIBUTE.State.name()));
        nodeArgs.setLeaf(attributes.get(NODE_ATTRIBUTE.Leaf.name()));

        return nodeArgs;
    }

    public static LegacyTelbetixCellConverterArgs createCellArgs(Map<String, String> attributes) {
        LegacyTelbetixCellConverterArgs cellArgs = new LegacyTelbetixCellConverterArgs();
        // A missing Tipo or Parametro counts as empty, so ogg is never null; Tipo "CN" with
        // Parametro "COL" gives "CNCOL".
        String ogg = attributes.getOrDefault(NODE_ATTRIBUTE.Tipo.name(), "") + attributes.getOrDefault(NODE_ATTRIBUTE.Parametro.name(), "");
        cellArgs.setOgg(ogg);
        cellArgs.setReferenceStyleName(attributes.get(NODE_ATTRIBUTE.Style.name()));
        return cellArgs;
    }
    
    /**
     * With no language or message list, a missing grid for Fld raises an Exception.
     */
    public static TelbetixDataNode convert(String legacyValue, String legacyOverrideValue, LegacyTelbetixTreeNodeConverterArgs nodeArgs, LegacyTelbetixCellConverterArgs cellArgs, Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap) throws Exception {
		return convert(legacyValue, legacyOverrideValue, nodeArgs, cellArgs, cellArgsMap, null);
    }
    
    public static TelbetixDataNode convert(String legacyValue, String legacyOverrideValue, LegacyTelbetixTreeNodeConverterArgs nodeArgs, LegacyTelbetixCellConverterArgs cellArgs, Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap, Language language) throws Exception {
    	return convert(legacyValue, legacyOverrideValue, nodeArgs, cellArgs, cellArgsMap, language, null);
    }
    
    public static TelbetixDataNode convert(String legacyValue, String legacyOverrideValue, LegacyTelbetixTreeNodeConverterArgs nodeArgs, LegacyTelbetixCellConverterArgs cellArgs, Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap, Language language, List<TelbetixMessage> messages) throws Exception {
		// The node starts from the converted cell, so it inherits that cell's value, decode and
		// object.
		var cell = LegacyTelbetixCellConverter.convert(legacyValue, legacyOverrideValue, cellArgs);
		TelbetixDataNode node = new TelbetixDataNode(cell);
		node.setName(nodeArgs.getNome());
		
		String objClass = (nodeArgs.getTipo() != null ? nodeArgs.getTipo() : "") + (nodeArgs.getParametro() != null ? nodeArgs.getParametro() : "");
		String cellObjClass = node.getObj() != null ? (node.getObj().getT() != null ? node.getObj().getT() : "") + (node.getObj().getP() != null ? node.getObj().getP() : "") : "";
		// The node's own Tipo/Parametro replace the cell object when the cell has no class, or
		// when they contain "[".
		if (cellObjClass.isBlank() || objClass.contains("[")) {
			node.setObj(new TelbetixDataObj(nodeArgs.getTipo(), nodeArgs.getParametro()));
		}
			
		node.setFun(nodeArgs.getExec());
		node.setIcon(nodeArgs.getIcon());
		
		// "noselect" disables the node; it matches none of the later leaf values, so forced leaf
		// stays unset.
		if (nodeArgs.getLeaf() != null && nodeArgs.getLeaf().equalsIgnoreCase("noselect")) {
			node.setDisabled(true);
		}

		if (nodeArgs.getLeaf() != null) {
			if ("yes".equalsIgnoreCase(nodeArgs.getLeaf())) {
				node.setForcedLeaf(true);
			} else if ("no".equalsIgnoreCase(nodeArgs.getLeaf())) {
				node.setForcedLeaf(false);
			}

			// For "Din", the decode becomes the translated options label only when Tipo,
			// Parametro, value and decode are all non-null and blank; otherwise it is cleared.
			// Without a language the label is empty.
			if (nodeArgs.getLeaf().equalsIgnoreCase("Din")) {
				if (nodeArgs.getTipo() != null && nodeArgs.getTipo().isBlank() && nodeArgs.getParametro() != null && nodeArgs.getParametro().isBlank() && node.getValue() != null && node.getValue().isBlank() && node.getDecode() != null
						&& node.getDecode().isBlank()) {
					node.setDecode(language != null ? language.translate(SdkMessage.TREE_DIN_OPTIONS_LABEL) : "");
				} else {
					node.setDecode("");
				}
			}
		}

		if (nodeArgs.getBtnSet() != null && !nodeArgs.getBtnSet().isBlank()) {
			var btnAttributes = RegexManager.parseKeyValueBetweenBrackets(nodeArgs.getBtnSet());
			node.setDecode(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.H.name(), node.getDecode()));
			node.setIcon(btnAttributes.getOrDefault(BTN_SET_ATTRIBUTE.I.name(), node.getIcon()));
		}

		// Runs after BtnSet, so ShowIcon "no" clears even an icon that BtnSet supplied.
		if (nodeArgs.getShowIcon() != null && nodeArgs.getShowIcon().equalsIgnoreCase("no")) {
			node.setIcon("");
		}
		if (nodeArgs.getState() != null) {
			node.setState(nodeArgs.getState());
		}

		// Fld is converted into a row through cellArgsMap, and that row's cells replace the node's
		// cells. With no map, an error is thrown or appended as a warning, depending on whether
		// messages was given.
		if (nodeArgs.getFld() != null && !nodeArgs.getFld().isBlank()) {
			if (cellArgsMap != null && !cellArgsMap.isEmpty()) {
				var row = LegacyTelbetixRowConverter.convert(nodeArgs.getFld(), cellArgsMap);
				if (row != null) {
					node.setCells(row.getCells());
				}
			} else {
				// Falls back to a fixed text when no language is available for translation.
				String msg = language != null ? language.translate(SdkMessage.TREE_GRID_REQUIRED) : "Impossibile stampare griglialbero: griglia non trovata";
				if (messages == null) {
					throw new Exception(msg);
				} else {
					messages.add(TelbetixMessageBuilder.builder().message(msg).gravity(TelbetixMessage.TelbetixMessageGravity.WARNING).build());
				}
			}
		}

		return node;
    }
    
}
