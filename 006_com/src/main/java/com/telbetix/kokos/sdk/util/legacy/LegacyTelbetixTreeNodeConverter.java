/*
 * Builds TelbetixDataNode tree nodes from legacy node data and turns them back into
 * TelbetixTreeNode. Both forward paths convert the node's own value with
 * LegacyTelbetixCellConverter. They then attach the node's column cells by running
 * LegacyTelbetixRowConverter over the row data. convertBack rebuilds the content object from the
 * node, and rebuilds the row through the row converter's convertBack.
 */
package com.telbetix.kokos.sdk.util.legacy;

import com.telbetix.kokos.sdk.model.data.TelbetixColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataCell;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataObj;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixObject;
import com.telbetix.kokos.sdk.model.data.TelbetixTreeNode;

import java.util.List;
import java.util.Map;

public class LegacyTelbetixTreeNodeConverter {
	
	// | CONVERTERS |
	public static TelbetixDataNode convert(String legacyValue, String legacyOverrideValue, LegacyTelbetixTreeNodeConverterArgs nodeArgs, LegacyTelbetixCellConverterArgs cellArgs, Map<String, String> cellValues, Map<String, String> cellOverrideValues, Map<String, LegacyTelbetixCellConverterArgs> cellArgsMap) throws Exception {
		TelbetixDataCell cell = LegacyTelbetixCellConverter.convert(legacyValue, legacyOverrideValue, cellArgs);
		TelbetixDataNode node = new TelbetixDataNode(cell);
		
		node.setName(nodeArgs.getNome());
		
		// The object is replaced only when type and parameter are both present and both contain [.
		// The existing object's key is kept, so node.getObj() must be non-null here.
		if(nodeArgs.getTipo() != null && nodeArgs.getParametro() != null && nodeArgs.getTipo().contains("[") && nodeArgs.getParametro().contains("[")) {
			node.setObj(new TelbetixDataObj(nodeArgs.getTipo(), nodeArgs.getParametro(), node.getObj().getK()));
		}
		
		// leaf yes forces a leaf, and any other non-null value sets forcedLeaf to false. Din
		// additionally blanks the node value.
		if(cellArgs.getLeaf() != null) {
			node.setForcedLeaf(cellArgs.getLeaf().equalsIgnoreCase("yes"));
		}
		if(cellArgs.getLeaf() != null && cellArgs.getLeaf().equalsIgnoreCase("Din")) {
			node.setValue("");
		}
		// Row cells are attached only for a non-empty value map, which then needs args for each
		// key in cellArgsMap.
		if(cellValues != null && !cellValues.isEmpty()) {
			TelbetixDataRow row = LegacyTelbetixRowConverter.convert(cellValues, cellOverrideValues, cellArgsMap);
			node.setCells(row.getCells());
		}
		
		return node;
	}
	
	@Deprecated
	public static TelbetixDataNode convert(TelbetixTreeNode treeNode, List<TelbetixColumn> columnList) throws Exception {
		LegacyTelbetixCellConverterArgs args = new LegacyTelbetixCellConverterArgs();
		args.setExec(treeNode.getContent().getExec());
		// Type and parameter are joined into one ogg string without a separator.
		args.setOgg(treeNode.getContent().getType() + treeNode.getContent().getParameter());
		args.setIcon(treeNode.getContent().getI());
		
		TelbetixDataCell cell = LegacyTelbetixCellConverter.convert(treeNode.getContent().getCode(), treeNode.getContent().getText(), args);
		TelbetixDataNode node = new TelbetixDataNode(cell);
		// Column cells are attached only when the tree node has a row.
		if(treeNode.getRow() != null) {
			node.setCells(LegacyTelbetixRowConverter.convert(treeNode.getRow(), columnList).getCells());
		}
		
		return node;
	}
	
	public static TelbetixTreeNode convertBack(TelbetixDataNode node, List<TelbetixDataColumn> columnList) {
		TelbetixTreeNode n = new TelbetixTreeNode();
		
		TelbetixObject obj = new TelbetixObject();
		// Without an object on the node, type, parameter and code stay unset, while icon, text and
		// exec are copied regardless.
		if(node.getObj() != null) {
			obj.setType(node.getObj().getT());
			obj.setParameter(node.getObj().getP());
			obj.setCode(node.getObj().getK());
		}
		obj.setI(node.getIcon());
		obj.setText(node.getValue());
		obj.setExec(node.getFun());
		n.setContent(obj);
		
		// The node's cells are wrapped in a temporary row so the row converter can map them back
		// column by column.
		TelbetixDataRow row = new TelbetixDataRow();
		row.setCells(node.getCells());
		n.setRow(LegacyTelbetixRowConverter.convertBack(row, columnList));
		
		return n;
	}
}
