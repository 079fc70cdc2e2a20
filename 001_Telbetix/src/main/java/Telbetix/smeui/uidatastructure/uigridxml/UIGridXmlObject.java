package Telbetix.smeui.uidatastructure.uigridxml;

import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

/**
 * A grid: columns and rows of values. Its XML is UiSmeup/Griglia/Colonna[@Cod,@Txt,@Ogg,@Lun] and
 * UiSmeup/Righe/Riga[@Fld], the values of a row joined by "|".
 */
public class UIGridXmlObject {

	private final UIGridColumn[] iColumns;
	private final List<UIGridRow> iRows = new ArrayList<UIGridRow>();

	public UIGridXmlObject(UIGridColumn[] aColumns) {
		iColumns = aColumns;
	}

	public void addRow(UIGridRow aRow) {
		iRows.add(aRow);
	}

	public int getRowsCount() {
		return iRows.size();
	}

	public String getValueForCell(int aRow, int aColumn) {
		String[] vValues = iRows.get(aRow).getValues();
		return aColumn < vValues.length ? vValues[aColumn] : "";
	}

	/** The value of the column with code aColumnCode; null when there is no such column. */
	public String getValueForCell(int aRow, String aColumnCode) {
		for (int i = 0; i < iColumns.length; i++) {
			if (iColumns[i].getCod().equals(aColumnCode)) {
				return getValueForCell(aRow, i);
			}
		}
		return null;
	}

	public Document getXmlDocument() {
		Document vDoc = DocumentHelper.createDocument();
		Element vRoot = vDoc.addElement("UiSmeup");
		Element vGrid = vRoot.addElement("Griglia");
		for (UIGridColumn vCol : iColumns) {
			vGrid.addElement("Colonna").addAttribute("Cod", vCol.getCod()).addAttribute("Txt", vCol.getTxt())
					.addAttribute("Ogg", vCol.getOgg()).addAttribute("Lun", vCol.getLun());
		}
		Element vRows = vRoot.addElement("Righe");
		for (UIGridRow vRow : iRows) {
			vRows.addElement("Riga").addAttribute("Fld", String.join("|", vRow.getValues()));
		}
		return vDoc;
	}

	public String getXml() {
		return getXmlDocument().asXML();
	}
}
