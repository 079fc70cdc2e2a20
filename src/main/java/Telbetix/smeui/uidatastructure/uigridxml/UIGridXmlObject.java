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

	/** The grid of an XML document: its Griglia/Colonna columns and Righe/Riga rows. */
	public UIGridXmlObject(Document aDoc) {
		// The // path matches Colonna under any Griglia at any depth, in document order; that
		// order sets the column indexes.
		List vCols = aDoc.selectNodes("//Griglia/Colonna");
		iColumns = new UIGridColumn[vCols.size()];
		for (int i = 0; i < iColumns.length; i++) {
			Element vCol = (Element) vCols.get(i);
			// Missing attributes become "", so parsed columns never have a null code; the type
			// parameter is always "".
			iColumns[i] = new UIGridColumn(vCol.attributeValue("Cod", ""), vCol.attributeValue("Txt", ""), vCol.attributeValue("Ogg", ""),
					vCol.attributeValue("Lun", ""), vCol.attributeValue("Aln", ""), "", vCol.attributeValue("IO", ""), vCol.attributeValue("Dec", ""));
		}
		for (Object vRow : aDoc.selectNodes("//Righe/Riga")) {
			// The -1 limit keeps trailing empty cells: "a||" gives "a", "" and ""; an empty or
			// missing Fld gives one "" cell.
			iRows.add(new UIGridRow("", "", "", ((Element) vRow).attributeValue("Fld", "").split("\\|", -1)));
		}
	}

	public void addRow(UIGridRow aRow) {
		iRows.add(aRow);
	}

	public int getRowsCount() {
		return iRows.size();
	}

	/** The value of a cell; null when the row or the column does not exist. */
	public String getValueForCell(int aRow, int aColumn) {
		if (aRow < 0 || aRow >= iRows.size()) {
			return null;
		}
		String[] vValues = iRows.get(aRow).getValues();
		return aColumn >= 0 && aColumn < vValues.length ? vValues[aColumn] : null;
	}

	/** The value of the column with code aColumnCode; null when there is no such column. */
	public String getValueForCell(int aRow, String aColumnCode) {
		for (int i = 0; i < iColumns.length; i++) {
			// The first column with a matching code wins when codes repeat.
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
			// Only Cod, Txt, Ogg and Lun are written; alignment, IO and decimals are not in the
			// output.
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
