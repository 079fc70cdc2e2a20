/*
 * Converts a UIGridXmlObject grid into iText PdfPTable objects for PDF output, and also builds a
 * second small grid that records the style of each styled cell. The short toPdfPTable overloads
 * fill in fonts and colours and call the main toPdfPTable. That method reads the grid's completed
 * setup (columns, grouping, sort, filter, group state, alternating colours), sets column widths in
 * one of three modes, and then either hands a group tree to printPdfPTable/printSinglePdfPTable,
 * runs one nested conversion per group value, or builds a single table itself. Instance fields
 * written by toPdfPTable (iColumnToPrintArr, iColumnsLun, iIsExpandedTotally, iAltRowCol,
 * iIsFirstLeaf) are read by the print methods, so toPdfPTable must run first on the same instance.
 */
package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smedg.PDFGenerator;
import Telbetix.smedg.UIPDFGenerator;
import Telbetix.smeui.uidatastructure.uigridxml.GridOperationException;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlFilter;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlFilterGroupingFacility;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uidatastructure.uigridxml.grouping.GroupExplosionNode;
import Telbetix.smeui.uidatastructure.uigridxml.grouping.UIGridXmlObjectGroup;
import Telbetix.smeui.uidynamicimage.graphiccell.GraphicCellProducer;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uiform.UITextStyle;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uireportmodule.ReportUtility;
import Telbetix.smeui.uireportmodule.TableDriver;
import Telbetix.smeui.uisetup.UISetupIntegrator;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import Telbetix.smeui.uiutilities.barcodes.BarcodesGenerator;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Chunk;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Jpeg;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import org.dom4j.Document;

/**
 * Questa classe converte un oggetto XML in un oggetto PDFPTable.
 */
public class UIPdfGrid {

	/** The i column calc mode. */
	private String iColumnCalcMode = "";

	/** The i empty cell border. */
	int iEmptyCellBorder = 0;

	/** The i empty cell border width. */
	float iEmptyCellBorderWidth = 0;

	/** The i style calculation document. */
	Document iStyleCalculationDocument = null;

	/** The i column to print arr. */
	String[] iColumnToPrintArr = {};

	/** The i group by. */
	String[] iGroupBy = {};

	/** The i sort by. */
	String[] iSortBy = {};

	/** The i filter cond. */
	String[] iFilterCond = {};

	/** The i is expanded totally. */
	boolean iIsExpandedTotally = false;

	/** The i is first leaf. */
	boolean iIsFirstLeaf = true;

	/** The i alt row col. */
	Color[] iAltRowCol = { TelbetixFormatUtility.colorCodeToColorObj("R255G255B255"),
			TelbetixFormatUtility.colorCodeToColorObj("R221G221B221") };

	/** The i is alt row color active. */
	boolean iIsAltRowColorActive = false;

	/** The i columns lun. */
	int[] iColumnsLun = {};

	/** The i group explosion tree. */
	private GroupExplosionNode iGroupExplosionTree;

	/**
	 * Costruttore con la modalità di calcolo delle colonne.
	 *
	 * @param aColumnMode the calc mode
	 */
	public UIPdfGrid(String aColumnMode) {
		// The mode string picks how column widths are computed in toPdfPTable and
		// printSinglePdfPTable. "F" spreads iColumnsLun over the available width. Any other
		// non-empty value except "." sizes columns from column lengths. An empty value or "." uses
		// the weight matrix. The same mode is handed to each nested UIPdfGrid created for a group
		// value.
		iColumnCalcMode = aColumnMode;
	}

	/**
	 * Permette di ottenere il documento di definizione di stili.
	 *
	 * @param aUIGridXmlObject the U I grid xml object
	 * @param aCellBorderDefaultColor the cell border default color
	 * @param aColumnHeaderFg the column header fg
	 * @param aColumnHeaderBg the column header bg
	 * @param aCellDefaultBg the cell default bg
	 * @param aCellDefaultFg the cell default fg
	 * @param aCellDefaultObjFg the cell default obj fg
	 * @param aCellDefaultNRFg the cell default NR fg
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 *
	 * @return Il documento di definizione di stili
	 */
	public Document toStyleCalculationXML(UIGridXmlObject aUIGridXmlObject, Color aCellBorderDefaultColor, Color aColumnHeaderFg,
			Color aColumnHeaderBg, Color aCellDefaultBg, Color aCellDefaultFg, Color aCellDefaultObjFg, Color aCellDefaultNRFg,
			Font aHeaderFont, Font aBodyFont, float aAvailableWidth) {

		// The full conversion runs here only for its side effect. The returned tables are
		// discarded, and the document stored in iStyleCalculationDocument by toPdfPTable or
		// printSinglePdfPTable is returned instead. The null weight matrix makes the matrix be
		// computed from the grid when the mode is empty or ".". The empty group header adds no
		// sub-header row.
		toPdfPTable(aUIGridXmlObject, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg,
				aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, null, "");
		// On the grouped path each printSinglePdfPTable call overwrites this field, so it holds
		// the document of the last table printed. On the per-value query path the nested instances
		// keep their own documents, so this instance's field keeps whatever it held before the
		// call.
		return iStyleCalculationDocument;
	}

	/**
	 * Questo metodo converte un oggetto XML in un oggetto PDFPTable.
	 *
	 * @param aUIGridXmlObject the U I grid xml object
	 * @param aCellBorderDefaultColor the cell border default color
	 * @param aColumnHeaderFg the column header fg
	 * @param aColumnHeaderBg the column header bg
	 * @param aCellDefaultBg the cell default bg
	 * @param aCellDefaultFg the cell default fg
	 * @param aCellDefaultObjFg the cell default obj fg
	 * @param aCellDefaultNRFg the cell default NR fg
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 * @param aWeightMatrix the weight matrix
	 * @param aMatrixGroupHeader the matrix group header
	 *
	 * @return Array di PDFPTable
	 */
	public PdfPTable[] toPdfPTable(UIGridXmlObject aUIGridXmlObject, Color aCellBorderDefaultColor, Color aColumnHeaderFg,
			Color aColumnHeaderBg, Color aCellDefaultBg, Color aCellDefaultFg, Color aCellDefaultObjFg, Color aCellDefaultNRFg,
			Font aHeaderFont, Font aBodyFont, float aAvailableWidth, UIGridXmlObject aWeightMatrix, String aMatrixGroupHeader) {
		// Heading rows are allowed by default. Whether they appear still depends on the caption of
		// the first printed column, as checked in the main overload.
		return toPdfPTable(aUIGridXmlObject, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg,
				aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, aWeightMatrix,
				aMatrixGroupHeader, true);
	}

	/**
	 * Questo metodo converte un oggetto XML in un oggetto PDFPTable.
	 *
	 * @param aUIGridXmlObject the U I grid xml object
	 * @param aCellBorderDefaultColor the cell border default color
	 * @param aColumnHeaderFg the column header fg
	 * @param aColumnHeaderBg the column header bg
	 * @param aCellDefaultBg the cell default bg
	 * @param aCellDefaultFg the cell default fg
	 * @param aCellDefaultObjFg the cell default obj fg
	 * @param aCellDefaultNRFg the cell default NR fg
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 * @param aWeightMatrix the weight matrix
	 * @param aMatrixGroupHeader the matrix group header
	 * @param aShowHeader the show header
	 *
	 * @return Array di PDFPTable
	 */
	public PdfPTable[] toPdfPTable(UIGridXmlObject aUIGridXmlObject, Color aCellBorderDefaultColor, Color aColumnHeaderFg,
			Color aColumnHeaderBg, Color aCellDefaultBg, Color aCellDefaultFg, Color aCellDefaultObjFg, Color aCellDefaultNRFg,
			Font aHeaderFont, Font aBodyFont, float aAvailableWidth, UIGridXmlObject aWeightMatrix, String aMatrixGroupHeader,
			boolean aShowHeader) {

		// Start time for the duration logged just before the single-table return. The grouped and
		// per-value paths return earlier and do not log it.
		long vStartToPdfTable = System.currentTimeMillis();

		UIGridXmlObject vCalculationGrid = null;
		ArrayList vColumnList = new ArrayList();

		// The seven columns make up the style-calculation grid. Each styled cell that has text
		// adds one row to it: the cell text, the style name, the foreground colour code, a style
		// digit, the background colour code, an empty font field and an extend flag.
		vColumnList.add(new UIGridColumn("COL_VAL", LangManager.getMsgDef("MSG.0592", "Valore cella", new String[] {}),
				"Valore Cella", "30", "O", "", "", ""));
		vColumnList.add(new UIGridColumn("COL_COD", LangManager.getMsgDef("MSG.0593", "Codice Stile", new String[] {}),
				"Codice Stile", "30", "O", "", "", ""));
		vColumnList.add(new UIGridColumn("COL_COL", LangManager.getMsgDef("MSG.0594", "Colore testo", new String[] {}), "Colore",
				"30", "O", "J1COL", "", ""));
		vColumnList.add(new UIGridColumn("COL_STY", LangManager.getMsgDef("MSG.0595", "Stile font", new String[] {}), "Stile font",
				"30", "O", "", "", ""));
		vColumnList.add(new UIGridColumn("COL_SFO", LangManager.getMsgDef("MSG.0596", "Colore sfondo", new String[] {}),
				"Colore sfondo", "30", "O", "J1COL", "", ""));
		vColumnList.add(new UIGridColumn("COL_FNT", LangManager.getMsgDef("MSG.0597", "Font", new String[] {}), "Font", "30",
				"O", "J1FONT", "", ""));
		vColumnList.add(new UIGridColumn("COL_EXT", LangManager.getMsgDef("MSG.0598", "Estendi", new String[] {}), "Estendi",
				"30", "O", "", "", ""));

		// These column definitions are used only at the end, when vCalculationGrid is built from
		// the rows gathered during the cell loop.
		UIGridColumn[] vArr = (UIGridColumn[]) vColumnList.toArray(new UIGridColumn[0]);

		// The per-cell style state declared here is reset at each row. It is also reset at each
		// column unless an extending style has taken over the rest of the row.
		Color vBgColor = aCellDefaultBg;
		Color vFgColor = aCellDefaultFg;
		boolean vFgBold = false;
		boolean vFgItalic = false;
		boolean vFgUnderline = false;
		boolean vIsExtendedStyle = false;

		Color vBorderColor = aCellBorderDefaultColor;
		String vFontCode = null;

		// inizializza i font di default
		Font vHeaderFont = FontFactory.getFont(FontFactory.HELVETICA, 4, Font.BOLD, aColumnHeaderFg);
		// Helvetica 4 bold for headings and Helvetica 6 normal for the body are the defaults, and
		// caller fonts replace them. The caller's Font objects themselves are then used, so the
		// setColor calls below change the caller's fonts too.
		Font vBodyFont = FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, vFgColor);
		if (aHeaderFont != null)
			vHeaderFont = aHeaderFont;
		if (aBodyFont != null)
			vBodyFont = aBodyFont;
		// The heading colour is forced to aColumnHeaderFg only when a heading background is given.
		// Without one, the heading font keeps its own colour.
		if (aColumnHeaderBg != null)
			vHeaderFont.setColor(aColumnHeaderFg);
		if (vFgColor != null)
			vBodyFont.setColor(vFgColor);

		// The body font size is the unit for the width measurement of "W" below. That measurement
		// decides how many characters fit in aAvailableWidth.
		float vFontSize = vBodyFont.size();

		PdfPTable vTable = null;

		// The joined grid with the setup applied is used from here on. aUIGridXmlObject is read
		// again only for its XML document, to find the function that gives the context.
		UIGridXmlObject vGrid = aUIGridXmlObject.joinWithAdditionalColumnTables();
		// apply setup...
		vGrid = vGrid.applyMatSetup();

		// vSetup supplies every layout attribute read below. When it is null, the attribute reads
		// use the fallbacks written next to each one.
		org.dom4j.Element vSetup = vGrid.getMatSetup();

		// Devo propagare il setup del contesto

		String vFunction = UIXmlUtilities.getFunzioneFromLoocupXmlDocument(aUIGridXmlObject.getXmlDocument());
		// The context used to complete the setup is the function name plus the method name. When
		// both are empty, the context comes from a "Context" attribute on the setup's parent
		// element, or else on its grandparent.
		UIFunInputStructure vStruct = new UIFunctionDecoder(vFunction).getFunInput();

		String vContext = vStruct.getFunzione() + vStruct.getMetodo();
		if (StringUtility.isEmptyString(vContext)) {
			if (vSetup != null && vSetup.getParent() != null && vSetup.getParent().attributeValue("Context") != null) {
				vContext = vSetup.getParent().attributeValue("Context");
			} else if (vSetup != null && vSetup.getParent() != null && vSetup.getParent().getParent() != null
					&& vSetup.getParent().getParent().attributeValue("Context") != null) {
				vContext = vSetup.getParent().getParent().attributeValue("Context");
			}
		}
		// getCompletedSetup merges in the setup stored for this context under "EXB". Its result
		// replaces vSetup for every attribute read below.
		vSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), "EXB", vContext, vSetup);

		// The visible columns fix the table's column count and the order of heading, data and
		// total cells. Every row must add exactly one cell per column, because cells wrap to a new
		// row after vColList.size() cells.
		UIGridColumn[] vColsArr = vGrid.getVisibleColumns();

		ArrayList vColList = new ArrayList();
		for (int i = 0; i < vColsArr.length; i++) {
			UIGridColumn vCol = vColsArr[i];
			vColList.add(vCol);
		}
		// calcola le lunghezze delle colonne
		iColumnsLun = vGrid.getColumnsLun(vGrid.getColumnsCodeFromColumns(vColsArr));

		String[] vTipCol = new String[vColList.size()];
		vTable = new PdfPTable(vColList.size());

		// With no setup, RowHeight, Columns, GroupState, ColsWidth, AltRowCol and NegTotColor are
		// null, grouping and filter are empty, sorting follows the empty grouping, and Expanded
		// counts as "No".
		String vRowHeight = (vSetup != null ? vSetup.attributeValue("RowHeight") : null);
		String vGroupBy = (vSetup != null ? vSetup.attributeValue("DftGroup") : "");
		String vSortBy  = (vSetup != null ? vSetup.attributeValue("DftSort") : vGroupBy);
		String vFilter = (vSetup != null ? vSetup.attributeValue("Filter") : "");
		String vColsToShow = (vSetup != null ? vSetup.attributeValue("Columns") : null);
		String vGroupState = (vSetup != null ? vSetup.attributeValue("GroupState") : null);
		String vColumnsWidth = (vSetup != null ? vSetup.attributeValue("ColsWidth") : null);
		String vExpanded = (vSetup != null ? vSetup.attributeValue("Expanded", "No") : "No");
		String vAltRowColValue = (vSetup != null ? vSetup.attributeValue("AltRowCol") : null);
		String vNegativeTotalColorString = (vSetup != null ? vSetup.attributeValue("NegTotColor") : null);

		// An AltRowCol value with exactly two "|" parts sets both colours and turns alternation
		// on. For example, "X|Y" gives iAltRowCol {X, Y}. A value with "|" but another number of
		// parts changes nothing. A value without "|" only switches alternation through
		// isPositiveAttribute and keeps the current colours.
		if (vAltRowColValue != null && vAltRowColValue.indexOf("|") > -1) {
			String[] vSplittedRowColorValue = vAltRowColValue.split("\\|");
			if (vSplittedRowColorValue.length == 2) {
				iAltRowCol[0] = TelbetixFormatUtility.colorCodeToColorObj(vSplittedRowColorValue[0]);
				iAltRowCol[1] = TelbetixFormatUtility.colorCodeToColorObj(vSplittedRowColorValue[1]);
				iIsAltRowColorActive = true;
			}
		} else {
			iIsAltRowColorActive = UIXmlUtilities.isPositiveAttribute(vAltRowColValue);
		}

		// Full expansion needs Expanded="Yes" (any case) and no saved GroupState. When a saved
		// state exists it takes priority, and only the paths it opens are expanded.
		iIsExpandedTotally = "Yes".equalsIgnoreCase(vExpanded) && StringUtility.isEmptyString(vGroupState);

		//	 Individua le colonne da stampare
		if (vColsToShow == null) {

			// Without a Columns attribute, every visible column name is printed, joined with "|"
			// so the split below treats both cases the same way.
			vColsToShow = StringUtility.arrayToString(vGrid.getVisibleColumnsName(), "|");
		}
		// The Columns list is split on "|". Codes that getColumnByCode cannot find are dropped,
		// and the type tests ignore case. For example, "A|B|C", where B has a J4 type not in the
		// allowed set, gives iColumnToPrintArr {A, C}.
		if (vColsToShow != null && !"".equalsIgnoreCase(vColsToShow)) {
			String[] vColumnToPrint = vColsToShow.split("\\|");
			for (int i = 0; i < vColumnToPrint.length; i++) {
				String vColCod = vColumnToPrint[i];
				if (vColCod != null)
					vColumnToPrint[i] = vColCod;
			}
			/**
			 * Esclude le colonne J4 (tranne J4BRC, J4BAR, J4IMG) e le colonne VOCOD_VER, VOCOD_SOS, VOCOD_AGG.
			 */
			ArrayList<String> vColToPrintList = new ArrayList<String>();
			iColumnToPrintArr = new String[vColumnToPrint.length];
			for (int i = 0; i < vColumnToPrint.length; i++) {
				String vColCod = (vColumnToPrint[i]);
				UIGridColumn vColumn = vGrid.getColumnByCode(vColCod);
				if (vColumn != null) {
					String vOgg = vColumn.getOgg();
					if (vOgg.toUpperCase().startsWith("J4") == false || "J4BRC".equalsIgnoreCase(vOgg.toUpperCase())
							|| "J4BAR".equalsIgnoreCase(vOgg.toUpperCase()) || "J4IMG".equalsIgnoreCase(vOgg.toUpperCase())) {

						if (!vOgg.toUpperCase().equalsIgnoreCase("VOCOD_VER") && !vOgg.toUpperCase().equalsIgnoreCase("VOCOD_SOS")
								&& !vOgg.toUpperCase().equalsIgnoreCase("VOCOD_AGG"))
							vColToPrintList.add(vColCod);
					}
				}
			}
			// printSinglePdfPTable chooses its columns from this array. The single table built by
			// this method itself still uses all visible columns in vColList.
			iColumnToPrintArr = (String[]) vColToPrintList.toArray(new String[vColToPrintList.size()]);
		}

		// DftGroup items are separated by "|". A trailing ",H" is stripped and the rest trimmed,
		// and items naming unknown columns are dropped. For example, "CLI,H|ZZZ" gives {"CLI"}
		// when ZZZ does not exist. The raw vGroupBy string, not iGroupBy, is what the grouping
		// facility receives.
		if (vGroupBy != null && !"".equalsIgnoreCase(vGroupBy)) {

			String[] vGroupByArr = vGroupBy.split("\\|");
			ArrayList<String> vGroupList = new ArrayList<String>();

			iGroupBy = new String[vGroupByArr.length];
			for (int i = 0; i < vGroupByArr.length; i++) {

				String vGroupItem = vGroupByArr[i];

				String vCod = vGroupItem.endsWith(",H") ? vGroupItem.substring(0, vGroupItem.length() - ",H".length()).trim()
						: vGroupItem;
				if (vGrid.existColumnByCode(vCod)) {
					String vCleanGroup = vCod;
					vGroupList.add(vCleanGroup);
				}
			}
			iGroupBy = (String[]) vGroupList.toArray(new String[vGroupList.size()]);
		}

		// vSortBy is null when a setup exists but has no DftSort. The grouping order then becomes
		// the sort order.
		if (vSortBy == null && vGroupBy != null) {

			vSortBy = vGroupBy;
		}
		// Each sort item is kept as written, with no suffix stripped, only if existColumnByCode
		// accepts it. A repeated item keeps its first position only. iSortBy feeds the ORDER BY of
		// the per-value query path.
		if (vSortBy != null && !"".equalsIgnoreCase(vSortBy)) {

			ArrayList<String> vSortList = new ArrayList<String>();
			String[] vSortByArr = vSortBy.split("\\|");

			iSortBy = new String[vSortByArr.length];
			for (int i = 0; i < vSortByArr.length; i++) {

				String vSortItem = vSortByArr[i];

				String vCleanSort = vSortItem;
				if (vGrid.existColumnByCode(vCleanSort) && !vSortList.contains(vCleanSort)) {
					vSortList.add(vCleanSort);
				}
			}

			iSortBy = (String[]) vSortList.toArray(new String[vSortList.size()]);
		}

		// Each "|" item of the filter is stored verbatim in iFilterCond. Filtering itself uses the
		// raw vFilter string, both in getFilteredGroupedXmlObject and in getFilters below.
		if (vFilter != null && !"".equalsIgnoreCase(vFilter)) {

			String[] vFilterArr = vFilter.split("\\|");
			iFilterCond = new String[vFilterArr.length];

			for (int i = 0; i < vFilterArr.length; i++) {

				String vFilterItem = vFilterArr[i];

				String vCleanFilter = vFilterItem;
				iFilterCond[i] = vCleanFilter;
			}
		}

		// A saved GroupState is parsed into the explosion tree. With no state and no grouping the
		// tree is cleared. With grouping but no state, a tree left by an earlier call on this
		// instance is kept.
		if (!StringUtility.isEmptyString(vGroupState)) {

			iGroupExplosionTree = GroupExplosionNode.parseString(vGroupState);
		} else if (StringUtility.isEmptyString(vGroupBy)) {

			iGroupExplosionTree = null;
		}

		// Cells added as PdfPCell objects do not take the default cell's settings. That is why
		// every explicit cell below repeats this null-border check.
		if (vBorderColor == null) {
			vTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		}

		vTable.getDefaultCell().setBorderColor(vBorderColor);

		BaseFont vBaseFont = null;
		try {

			// The base font is used only for measuring. It comes from the caller's body font, or
			// is created as Helvetica CP1252 here. Errors are only logged.
			if (aBodyFont != null) {

				vBaseFont = aBodyFont.getBaseFont();
			} else {

				vBaseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
			}
		} catch (DocumentException ex) {

			LogManager.error(ex);
		} catch (IOException ex) {

			LogManager.error(ex);
		}

		// The width of "W" at the body size is the per-character unit. For example, Helvetica at
		// size 6 gives about 5.66 points, so 500 points of space gives vNumChar 88 after the int
		// truncation.
		float vSingleCharWidth = vBaseFont.getWidthPoint("W", vFontSize);
		int vNumChar = (int) (aAvailableWidth / vSingleCharWidth);

		LogManager.logSYSOUT("Spazio a disposizione " + aAvailableWidth + ", dimensione font " + vFontSize + ", larghezza W "
				+ vSingleCharWidth + ", numero caratteri " + vNumChar);

		float vTotPerc = 100;
		int vMaxChar = 0;

		boolean vTotals = true;

		UIGridXmlObject vWeightMatrix = null;
		// In "F" mode the table takes exactly aAvailableWidth, and setWidths treats iColumnsLun as
		// relative proportions. For example, lengths {10, 30} give a 25%/75% split.
		if (StringUtility.isNotEmptyString(iColumnCalcMode) && "F".equalsIgnoreCase(iColumnCalcMode)) {
			vTable.setTotalWidth(aAvailableWidth);
			try {
				vTable.setWidths(iColumnsLun);
			} catch (DocumentException ex) {

				LogManager.error(ex);
			}
		} else {
			// For other non-empty modes, the total width is the sum of the column lengths times
			// the "W" width. For example, lengths {10, 20} with W at 5.66 give a table of about
			// 170 points, split 1:2.
			if (StringUtility.isNotEmptyString(iColumnCalcMode) && !(".".equalsIgnoreCase(iColumnCalcMode))) {
				float vTot = 0;
				float[] vWeight = new float[iColumnsLun.length];
				for (int vI = 0; vI < iColumnsLun.length; vI++) {
					int vL = iColumnsLun[vI];
					vTot += vL;
				}
				for (int vI = 0; vI < iColumnsLun.length; vI++) {
					int vL = iColumnsLun[vI];
					vWeight[vI] = (iColumnsLun[vI] / vTot);
				}
				vTable.setTotalWidth((vTot * vSingleCharWidth));
				try {
					vTable.setWidths(iColumnsLun);
				} catch (DocumentException ex) {
					LogManager.error(ex);
				}
			} else {
				// For an empty or "." mode, widths come from a weight matrix: the one supplied, or
				// one computed by toXmlPrintData with vNumChar as the available characters. Column
				// N10 holds the weights, and J10 is used when N10 is missing.
				vWeightMatrix = (aWeightMatrix == null ? toXmlPrintData(vGrid, vBodyFont, vNumChar, vFontSize) : aWeightMatrix);
				String vWeightColCod = "N10";
				if (vWeightMatrix.existColumnByCode(vWeightColCod) == false) {
					LogManager.logSYSOUT("Non trovata colonna " + vWeightColCod + ", uso la J10");
					vWeightColCod = "J10";
				}

				String vFontSizeColCod = "F01";
				// When the matrix has an F01 column, the value in its last row replaces vFontSize.
				// A value that does not parse is ignored and the measured size stays.
				if (vWeightMatrix.existColumnByCode(vFontSizeColCod)) {
					String vOverrideFontSizeValue = vWeightMatrix.getValueForCell(vWeightMatrix.getRowsCount() - 1,
							vFontSizeColCod);
					if (vOverrideFontSizeValue != null) {
						try {
							LogManager.logSYSOUT("Override da ricalcolo AS400 della dimensione font: " + vFontSize);
							vFontSize = Float.parseFloat(vOverrideFontSizeValue);
						} catch (NumberFormatException e) {
							// ignore
						}
					}
				}

				// The weight column holds one value per column followed by a final total. All
				// values except the last become relative widths, and the last is the percentage of
				// aAvailableWidth the table takes. For example, {30, 50, 80} gives widths 30:50
				// and a table at 80% width.
				Object[] vWeightValues = vWeightMatrix.getFormattedColumnValues(vWeightColCod);
				LogManager.logSYSOUT("Ottenuto da merge colonna N10= " + Arrays.toString(vWeightValues));
				float[] vFloatWidth = new float[(vTotals ? vWeightValues.length - 1 : vWeightValues.length)];

				float vTempTotPerc = 0;
				for (int vI = 0; vI < vFloatWidth.length; vI++) {
					try {
						vFloatWidth[vI] = (((Double) vWeightValues[vI]).floatValue());
						vTempTotPerc += vFloatWidth[vI];
					} catch (NumberFormatException exc) {
						LogManager.error(exc);
					}
				}
				if (vTotals)
					vTotPerc = ((Double) vWeightValues[vWeightValues.length - 1]).floatValue();
				else
					vTotPerc = vTempTotPerc;

				try {
					vMaxChar = new Double(vWeightMatrix.getColumnSum("J09")).intValue();
				} catch (GridOperationException exc) {
					LogManager.error(exc);
				}
				// For example, aAvailableWidth 500 with a total of 80 sets the table to 400
				// points, split by the weights above.
				vTable.setTotalWidth(aAvailableWidth * (vTotPerc / 100f));
				try {
					vTable.setWidths(vFloatWidth);
				} catch (DocumentException ex) {
					LogManager.logSYSOUT(ex.toString());
					LogManager.error(ex);
				}
			}
		}

		// Filtering, grouping and sorting are done by the facility, using the raw setup strings
		// and the explosion tree. A non-null group selects the tree path below. A null result
		// falls through to the per-value query path.
		UIGridXmlObjectGroup vGridGroup = UIGridXmlFilterGroupingFacility.getFilteredGroupedXmlObject(vGrid, vFilter, vGroupBy,
				vSortBy, vGroupState, iGroupExplosionTree);

		String[] vFilterArr = new String[] {};
		if (vFilter != null) {
			vFilterArr = vFilter.split(";");
		}

		// Elabora i filtri presenti.
		List<UIGridXmlFilter> vFilters = UIGridXmlFilterGroupingFacility.getFilters(vFilter, vGrid);
		String vWhereClause = "";
		if (vFilters != null && vFilters.isEmpty() == false) {

			for (int i = 0; i < vFilters.size(); i++) {

				vWhereClause = vWhereClause.concat(" ").concat(UIGridXmlFilterGroupingFacility.filterToWhere(vFilters.get(i)));
				if (i < vFilters.size() - 1) {

					vWhereClause = vWhereClause.concat(" AND ");
				}
			}
		}

		if (vGridGroup != null) {

			PdfPTable[] vRet = new PdfPTable[0];

			// The filtered table is the whole filtered grid, not one group. It is used only to
			// print the grand totals.
			UIGridXmlObject vGridRebuilt = vGridGroup.getFilteredTable();

			// prepara il totale di tabella
			PdfPTable vTotalTable = null;
			// colore dei negativi da setup o nero....
			Color vNegativeTotalsColor = TelbetixFormatUtility.colorCodeToColorObj(vNegativeTotalColorString);
			// The NegTotColor colour code from the setup colours negative totals. When the
			// conversion gives null, black is used.
			if (vNegativeTotalsColor == null)
				vNegativeTotalsColor = Color.black;

			// A grand-total table is built only when the root group is not a leaf and the filtered
			// grid has column operations. It is built as a full table with headings and
			// sub-headers, then trimmed below to its last row.
			if (!vGridGroup.isLeaf() && vGridRebuilt != null && vGridRebuilt.hasColumnsOperations()) {

				vGridGroup.getGroupingColumn();
				vGridGroup.getGroupingValue();

				// In the total table, data rows are printed only when some group path is opened or
				// expansion is total. Otherwise only headings and the totals row are added.
				boolean vGroupExplosionCondition = (vGridGroup.hasOpenedGroupStatePath() || iIsExpandedTotally);

				vTotalTable = printSinglePdfPTable(vGridRebuilt, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg,
						aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont,
						aAvailableWidth, "10", aWeightMatrix, new String[] { aMatrixGroupHeader }, aShowHeader,
						vWhereClause, vGroupExplosionCondition, vNegativeTotalsColor);
			}

			// stampo omne
			ArrayList<PdfPTable> vRetList = printPdfPTable(vGridGroup, aCellBorderDefaultColor, aColumnHeaderFg,
					aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont,
					aBodyFont, aAvailableWidth, vRowHeight, vWeightMatrix, new String[] { "" }, true, new ArrayList<PdfPTable>(),
					0, vWhereClause, vNegativeTotalsColor);

			// A null list, which happens when the root has no inner groups, makes the method
			// return an empty array.
			if (vRetList != null) { // recupero elementi della lista
				if (vTotalTable != null) {
					// lascia nella tabella dei totali solo l'ultima riga
					while (vTotalTable.getRows().size() > 1)
						vTotalTable.deleteRow(0);
					vTotalTable.setHeaderRows(0);

					// recupero larghezza da lista
					PdfPTable vLastTable = vRetList.get(vRetList.size() - 1);
					float[] vWidthsArr = vLastTable.getAbsoluteWidths();
					try {
						vTotalTable.setTotalWidth(vWidthsArr);
					} catch (DocumentException ex) {
						ex.printStackTrace();
					}
					vRetList.add(vTotalTable);
				}

				vRet = (PdfPTable[]) vRetList.toArray(new PdfPTable[vRetList.size()]);
			}
			return vRet;
		} else {

			// Per-value query path: for each grouping column, the distinct values are read with
			// SQL run over the grid as table TABELLA. Then one filtered sub-grid per value is
			// converted by a fresh UIPdfGrid and its first table is collected.
			Hashtable<String, ArrayList<String>> vGroupTable = new Hashtable<String, ArrayList<String>>();
			ArrayList<PdfPTable> vRetArr = new ArrayList<PdfPTable>();

			// dati in hashtable, per ogni gruppo ci sono tutti i valori distinti
			for (int vI = 0; vI < iGroupBy.length; vI++) {
				String vGroup = iGroupBy[vI];
				vGroupTable.put(vGroup, new ArrayList<String>());
				ResultSet vDistinctRs = null;
				try {
					// executeSQL runs the query against vGrid exposed as TABELLA. Each distinct
					// value, including null, is appended to the list for that column. The
					// ResultSet is closed in the finally block even when reading fails.
					vDistinctRs = UIGridXmlObject.executeSQL(vGrid, "select DISTINCT " + vGroup + " from TABELLA", "DB",
							"TABELLA");
					while (vDistinctRs.next()) {
						String vDistinctValue = vDistinctRs.getString(1);
						vGroupTable.get(vGroup).add(vDistinctValue);
					}
				} catch (SQLException ex) {
					LogManager.error(ex);
				} finally {
					if (vDistinctRs != null) {
						try {
							vDistinctRs.close();
						} catch (SQLException e) {
							LogManager.error("Error closing ResultSet", e);
						}
					}
				}
			}

			// Hashtable keys come out in hash order, not in DftGroup order. If there are no keys,
			// the loop below never runs, and the method falls through to build one ungrouped
			// table.
			String vQuery = "select * from TABELLA";
			Enumeration<String> vKeys = vGroupTable.keys();
			if (vKeys != null && vKeys.hasMoreElements()) {
				vQuery = vQuery + " where ";
			}
			int vLoop = 0;
			while (vKeys.hasMoreElements()) {
				String vFirstKey = vKeys.nextElement();
				ArrayList<String> vValues = vGroupTable.get(vFirstKey);

				Iterator<String> vIterator = vValues.iterator();
				while (vIterator.hasNext()) {
					String vSingleValue = vIterator.next();
					if (vSingleValue == null)
						vSingleValue = "";
					// Each value gets its own query, with single quotes doubled and null turned
					// into "". For example, the value O'B on column CLI gives "select * from
					// TABELLA where CLI = 'O''B'".
					vQuery = vQuery + vFirstKey + " = '" + vSingleValue.replace("'", "''") + "'";

					if (vQuery.endsWith(" AND "))
						vQuery = vQuery.substring(0, vQuery.length() - " AND ".length());

					// The ORDER BY clause is built from iSortBy: a ",D" suffix (any case) becomes
					// DESC with the suffix removed, and anything else becomes ASC. {"A", "B,D"}
					// gives "ORDER BY A ASC,  B DESC" once the trailing comma is cut.
					String vSort = "";
					for (int vI = 0; vI < iSortBy.length; vI++) {
						String vSingleSortCond = iSortBy[vI];
						if (StringUtility.isNotEmptyString(vSingleSortCond)) {
							vSingleSortCond = vSingleSortCond.trim();
							if (vSingleSortCond.trim().toUpperCase().endsWith(",D")) {
								vSort += " " + vSingleSortCond.substring(0, vSingleSortCond.length() - 2) + " DESC, ";
							} else {
								vSort += " " + vSingleSortCond + " ASC, ";
							}
						}
					}
					vSort = vSort.trim();
					if (vSort.length() > 0) {
						vSort = "ORDER BY " + vSort;
						vSort = vSort.trim();
						if (vSort.endsWith(",")) {
							vSort = vSort.substring(0, vSort.length() - 1);
						}
						vQuery = vQuery + " " + vSort;
					}

					// The filtered grid is also written to a file. Its path is logged next to the
					// query text.
					UIGridXmlObject vFilteredGrid = UIGridXmlObject.executeQuery(vGrid, vQuery, "DB", "TABELLA");
					File vFile = vFilteredGrid.toFile();
					// The label "caption: value" becomes the nested call's group header, printed
					// as a full-width sub-header row. Only the first sub-table (vLoop 0) gets
					// column headings.
					String vGroupLabel = vFilteredGrid.getColumnByCode(vFirstKey).getTxt() + ": " + vSingleValue;
					boolean vShowHeader = (vLoop < 1);
					// The nested instance reads its own setup from the filtered grid, so its
					// layout follows that grid. Only the first table of its result is kept.
					PdfPTable[] vGroupedTable = new UIPdfGrid(this.iColumnCalcMode).toPdfPTable(vFilteredGrid,
							aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg,
							aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, vWeightMatrix,
							vGroupLabel, vShowHeader);
					PdfPTable vDataTable = vGroupedTable[0];
					vRetArr.add(vDataTable);

					LogManager.logSYSOUT(vQuery + " su " + vFile.getAbsolutePath());
					// The query is reset after each value, so values are filtered one at a time
					// and never combined across grouping columns.
					vQuery = "select * from TABELLA where ";
					vLoop++;
				}
				if (vKeys.hasMoreElements() == false) {
					// The method returns once the values of the last key are done. With two keys,
					// the list holds the tables of both keys one after the other.
					return (PdfPTable[]) vRetArr.toArray(new PdfPTable[vRetArr.size()]);
				}
			}
		}

		boolean vIsVisibleHeader = true;
		ArrayList<Boolean> vFlags = new ArrayList<Boolean>();

		// Heading visibility depends on the first column. If its caption is empty, no heading row
		// is printed. If it is non-empty, the scan finds it at once and the row is printed.
		// vFlags.get(0) expects at least one column; an empty list throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < vColList.size(); i++) {
			UIGridColumn vCol = (UIGridColumn) vColList.get(i);
			String vName = vCol.getTxt().trim();
			vIsVisibleHeader = StringUtility.isNotEmptyString(vName);
			vFlags.add(new Boolean(vIsVisibleHeader));
		}

		if (vFlags != null && vFlags.get(0) != null) {

			if (vFlags.get(0).booleanValue()) {

				boolean vIsHidden = true;

				Iterator<Boolean> vIterator = vFlags.iterator();
				while (vIterator.hasNext()) {

					Boolean vBoolean = vIterator.next();
					if (vBoolean.booleanValue()) {
						vIsHidden = false;
						break;
					}
				}

				vIsVisibleHeader = !vIsHidden;
			} else {

				vIsVisibleHeader = false;
			}
		}

		vIsVisibleHeader = vIsVisibleHeader && aShowHeader;

		// Absolute widths come from the widths set above. A zero width marks a column that gets an
		// empty cell instead of content. With iEmptyCellBorder and iEmptyCellBorderWidth both at
		// 0, those cells have no border.
		float[] vWidth = vTable.getAbsoluteWidths();

		if (vIsVisibleHeader) {

			for (int i = 0; i < vColList.size(); i++) {
				UIGridColumn vCol = (UIGridColumn) vColList.get(i);
				String vName = vCol.getTxt().trim();

				// A "|" in a caption becomes a line break, and a trailing "|" is dropped. For
				// example, "Tot|Anno|" prints as "Tot" over "Anno".
				if (vName.indexOf("|") > -1) {
					vName = vName.replace('|', '\n');
					if (vName.endsWith("\n"))
						vName = vName.substring(0, vName.length() - 1);
				}

				if (vWidth.length >= i && vWidth[i] != 0) {

					PdfPCell vColHeadCell = new PdfPCell();
					vTipCol[i] = vCol.getOgg();
					// vFontToUse is the same object as vHeaderFont, so this colour change affects
					// every later use of the heading font.
					Font vFontToUse = vHeaderFont;
					vFontToUse.setColor(aColumnHeaderFg);

					UIStyledPhrase vColHead = new UIStyledPhrase(vName, vFontToUse);
					vColHeadCell = new PdfPCell(vColHead);

					if (vBorderColor == null) {
						vColHeadCell.setBorder(Rectangle.NO_BORDER);
					}

					vColHeadCell.setBorderColor(vBorderColor);
					vColHeadCell.setBackgroundColor(aColumnHeaderBg);

					vColHead.font().setColor(vHeaderFont.color());

					// verifica se dopo la cella corrente
					// Ci sono solo celle vuote.
					boolean vAllZeroLength = false;
					// A heading cell turns red when every column after it has zero width. Widths
					// {40, 0, 0} make column 0 red, {40, 0, 30} make nothing red, and the last
					// column never enters the loop.
					for (int vJ = i + 1; vJ < vWidth.length; vJ++) {
						boolean vCond = vWidth[vJ] == 0;
						if (!vCond) {
							vAllZeroLength = false;
							break;
						}
						vAllZeroLength = true;
					}

					if (vAllZeroLength) {
						vColHeadCell.setBackgroundColor(Color.red);
					}

					vTable.addCell(vColHeadCell);
				} else {

					PdfPCell vEmptyCell = new PdfPCell();
					vEmptyCell.setBorder(iEmptyCellBorder);
					vEmptyCell.setBorderWidth(iEmptyCellBorderWidth);
					vTable.addCell(vEmptyCell);
				}
			}
		}

		// A non-empty group header adds a row spanning every column. Header rows are counted from
		// the top of the table, so adding one marks the first rows as the repeating header.
		if (StringUtility.isNotEmptyString(aMatrixGroupHeader)) {

			PdfPCell vSubHeaderCell = new PdfPCell(new Phrase(aMatrixGroupHeader, vHeaderFont));
			vSubHeaderCell.setBackgroundColor(aColumnHeaderBg);
			vSubHeaderCell.setBorder(Rectangle.NO_BORDER);
			vSubHeaderCell.setColspan(vColList.size());

			vTable.addCell(vSubHeaderCell);
			vTable.setHeaderRows(vTable.getHeaderRows() + 1);
		}

		// The row index i of this list is also the index passed to getFormattedValue,
		// getValueForCell and getStyleForCell. The list must keep the grid's order.
		ArrayList<UIGridRow> vRowList = new ArrayList<UIGridRow>();
		UIGridRow[] vRows = vGrid.getRows();
		if (vRows != null) {
			for (int i = 0; i < vRows.length; i++) {
				UIGridRow vGridRow = vRows[i];
				vRowList.add(vGridRow);
			}
		}

		UITextStyle vExtendedStyle = null;
		ArrayList<UIGridRow> vRowsToAdd = new ArrayList<UIGridRow>();

		for (int i = 0; i < vRowList.size(); i++) {

			// Once a cell's style has isExtend set, that style is reused for the rest of the row
			// instead of being looked up per cell. For example, an extending style found at column
			// 2 also applies to columns 3 to n. Everything resets when the next row starts.
			vIsExtendedStyle = false;
			vExtendedStyle = null;
			vBgColor = aCellDefaultBg;
			vFgColor = aCellDefaultFg;
			vFgBold = false;
			vFgItalic = false;
			vFgUnderline = false;

			for (int j = 0; j < vColList.size(); j++) {

				if (!(vIsExtendedStyle)) {
					vBgColor = aCellDefaultBg;
					vFgColor = aCellDefaultFg;
					vFgBold = false;
					vFgItalic = false;
					vFgUnderline = false;
					vFontCode = "B";
				}

				UIGridColumn vCol = (UIGridColumn) vColList.get(j);
				Object vFieldValue = UIGridXmlObject.getFormattedValue(vGrid, i, vCol.getCod(), vGrid.getThousandSeparator(),
						vGrid.getDecimalSeparator());
				String vFieldType = vCol.getOgg();

				// A type containing "[COD]" takes its real type from the value of column COD in
				// the same row. For example, type "[TIP]" with TIP = "NR" aligns as NR. If that
				// cell is null, the bracketed text stays as the type.
				if (StringUtility.isNotEmptyString(vFieldType) && vFieldType.indexOf("[") >= 0 && vFieldType.indexOf("]") > 0) {
					int vOpenBrace = vFieldType.indexOf("[");
					int vCloseBrace = vFieldType.indexOf("]");

					String vColCod = vFieldType.substring(vOpenBrace + 1, vCloseBrace);

					String vFieldOggValue = vGrid.getValueForCell(i, vColCod);
					if (vFieldOggValue != null) {
						vFieldType = vFieldOggValue;
					}
				}

				PdfPCell vCell = new PdfPCell(new UIStyledPhrase(" "));

				// Null values and Double zero print as blank. Doubles at or above
				// TableDriver.INFINITY_NUMBER print "---". Other values pass through unchanged.
				if (vFieldValue == null) {
					vFieldValue = "";
				} else {
					if (vFieldValue instanceof Double) {
						if (((Double) vFieldValue).doubleValue() == 0.0) {
							vFieldValue = "";
						} else {
							// Pezza per nascondere il valore di Infinity
							if (((Double) vFieldValue) >= Double.parseDouble(TableDriver.INFINITY_NUMBER)) {
								vFieldValue = "---";
							}
						}
					} else if (vFieldValue instanceof Date) {

						String vTip = vCol.getOgg().substring(0, 2);
						String vPar = vCol.getOgg().substring(2);

						if (vCol.isInstantColumn()) {

							vFieldValue = TelbetixFormatUtility.dateToHourCode((Date) vFieldValue, vTip, vPar);
						} else {

							if (vCol.isInstantColumn()) {

								vFieldValue = TelbetixFormatUtility.dateToHourCode((Date) vFieldValue, vTip, vPar);
							} else {

								Calendar cal = Calendar.getInstance();
								cal.setTime((Date) vFieldValue);
								vFieldValue = TelbetixFormatUtility.dateToCodeWithBars(cal, vTip, vPar);
							}
						}
					}
				}

				// The resolved type sets the alignment. NR is right-aligned. V2SI/NO is centred,
				// with "1" shown as "V" and anything else blank. J4IMG, J4BRC and J4BAR are
				// centred at the top, and any other type is left-aligned. The colours are settled
				// afterwards by the style step.
				int vHorizontalAlign = Element.ALIGN_LEFT;
				int vVerticalAlign = Element.ALIGN_BASELINE;
				if ("NR".equalsIgnoreCase(vFieldType)) {
					vFgColor = aCellDefaultNRFg;
					vHorizontalAlign = Element.ALIGN_RIGHT;
				} else if ("V2SI/NO".equalsIgnoreCase(vFieldType)) {
					vBgColor = aCellDefaultBg;
					vFgColor = aCellDefaultFg;
					vHorizontalAlign = Element.ALIGN_CENTER;

					vFieldValue = "1".equalsIgnoreCase(vFieldValue.toString()) ? "V" : "";

					UIStyledPhrase vResult = new UIStyledPhrase(vFieldValue.toString(), vBodyFont);
					PdfPCell vImgCell = new PdfPCell(vResult);
					vImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
				} else if ("J4IMG".equalsIgnoreCase(vFieldType)) {
					vHorizontalAlign = Element.ALIGN_CENTER;
					vVerticalAlign = Element.ALIGN_TOP;
				} else if ("J4BRC".equalsIgnoreCase(vFieldType)) {
					vHorizontalAlign = Element.ALIGN_CENTER;
					vVerticalAlign = Element.ALIGN_TOP;
				} else if ("J4BAR".equalsIgnoreCase(vFieldType)) {
					vHorizontalAlign = Element.ALIGN_CENTER;
					vVerticalAlign = Element.ALIGN_TOP;
				} else if (!("".equalsIgnoreCase(vFieldType))) {
					vFgColor = aCellDefaultObjFg;
					vHorizontalAlign = Element.ALIGN_LEFT;
				} else {
					vBgColor = aCellDefaultBg;
					vFgColor = aCellDefaultFg;
					vHorizontalAlign = Element.ALIGN_LEFT;
				}

				// Each cell's style comes from getStyleForCell unless an extending style is
				// active. With no style, the body font's own bold, italic and underline flags and
				// the default colours apply.
				UITextStyle vStyle = null;
				if (vIsExtendedStyle) {
					vStyle = vExtendedStyle;
				} else {
					vStyle = UIGridXmlObject.getStyleForCell(vGrid, i, vCol.getCod());
				}

				if (vStyle == null) {
					vFgBold = vBodyFont.isBold();
					vFgItalic = vBodyFont.isItalic();
					vFgUnderline = vBodyFont.isUnderlined();
					vFgColor = aCellDefaultFg;
					vBgColor = aCellDefaultBg;
				} else {
					if (vIsExtendedStyle == false) {
						// Only the first extending style in a row is stored. Later styles in that
						// row are never looked up, because vStyle is taken from vExtendedStyle.
						vIsExtendedStyle = vStyle.isExtend();
					}

					if (vIsExtendedStyle) {
						vExtendedStyle = vStyle;
					}
					vFgColor = vStyle.getForegroundColor();
					vBgColor = vStyle.getBackgroundColor();
					vFgBold = vStyle.isBold();
					vFgItalic = vStyle.isItalic();
					vFgUnderline = vStyle.isUnderline();
					vFontCode = vStyle.getFontName();

					if (vFgColor != null && MainApplication.DEBUG)
						LogManager.logSYSOUT("Trovata impostazione G: colore testo " + vFgColor.getRed() + vFgColor.getGreen()
								+ vFgColor.getBlue());
					if (vBgColor != null && MainApplication.DEBUG)
						LogManager.logSYSOUT("Trovata impostazione G: colore sfondo " + vBgColor.getRed() + vBgColor.getGreen()
								+ vBgColor.getBlue());
					if (vFgBold && MainApplication.DEBUG)
						LogManager.logSYSOUT("Trovata impostazione G: grassetto");
					if (vFgItalic && MainApplication.DEBUG)
						LogManager.logSYSOUT("Trovata impostazione G: italic");
					if (vFgUnderline && MainApplication.DEBUG)
						LogManager.logSYSOUT("Trovata impostazione G: underline");
				}

				// The body font is copied so that per-cell colour and style changes do not touch
				// the shared font. When PDFGenerator.getFont returns a font for vFontCode, a copy
				// of that font is used instead. Non-extended cells start from code "B".
				Font vFontToUse = new Font(vBodyFont);
				Font vFontFromName = null;
				if (vFontCode != null) {
					vFontFromName = PDFGenerator.getFont(vFontCode, vBodyFont.size(), Font.NORMAL, vFgColor);
				}
				if (vFontFromName != null)
					vFontToUse = new Font(vFontFromName);

				vFontToUse.setColor(vFgColor);

				int vFgStyle = -1;

				if (vFgBold) {
					vFontToUse.setStyle("bold");
				}
				if (vFgItalic) {
					vFontToUse.setStyle("italic");
				}
				if (vFgUnderline) {
					vFontToUse.setStyle("underline");
				}

				if (vFgStyle != -1) {
					vFontToUse.setStyle(vFgStyle);
				}

				// These default-cell settings affect only cells the table creates itself, such as
				// blank cells that fill a row. Explicit cells get their own settings below.
				vTable.getDefaultCell().setBackgroundColor(vBgColor);
				vTable.getDefaultCell().setHorizontalAlignment(vHorizontalAlign);
				vTable.getDefaultCell().setVerticalAlignment(vVerticalAlign);
				vTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);

				String vFieldValueAsStr = null;
				// J4IMG cells with a File value load the image and scale it to RowHeight minus 4,
				// or to the font size plus 4 without RowHeight, keeping proportions. RowHeight
				// "20" with a 64×32 image gives 16 points high and 32 wide. A RowHeight of 4 or
				// less, or a load error, leaves the blank cell.
				if ("J4IMG".equalsIgnoreCase(vCol.getOgg()) && vFieldValue != null && vFieldValue instanceof File) {

					Image vImageValue = null;
					try {
						vImageValue = com.lowagie.text.Image.getInstance(((File) vFieldValue).getCanonicalPath());
						float vAvailH = vBodyFont.size() + 4;

						if (StringUtility.isNotEmptyString(vRowHeight)) {
							try {
								vAvailH = Float.parseFloat(vRowHeight) - 4;
							} catch (NumberFormatException vEx) {
								LogManager.error(vEx);
							}
						}

						if (vAvailH > 0) {

							float vImgH = vImageValue.height();
							float vRate = vAvailH / vImgH;
							vImageValue.scaleAbsoluteHeight(vAvailH);
							vImageValue.scaleAbsoluteWidth((vImageValue.width() * vRate));
							float vPerc = (vBodyFont.size() + 4f) / vImageValue.height();

							// The image is wrapped in a Chunk with zero offsets and changeLeading
							// true, so the line height follows the scaled image.
							UIStyledPhrase vPh = new UIStyledPhrase(new Chunk(vImageValue, 0, 0, true));
							vCell = new PdfPCell();
							vHorizontalAlign = Element.ALIGN_CENTER;
							vCell.addElement(vPh);
						}
					} catch (BadElementException ex) {
						LogManager.error(ex);
					} catch (MalformedURLException ex) {
						LogManager.error(ex);
					} catch (IOException ex) {
						LogManager.error(ex);
					}
				} else if ("J4BRC".equalsIgnoreCase(vCol.getOgg()) && vFieldValue != null) {

					com.lowagie.text.Image vImageValue = null;

					try {
						// A J4BRC value "TYPE;VALUE" is split at the first ";". For example,
						// "Q;ABC" gives type Q and value ABC. Without ";" the type is "J" and the
						// whole text is the value. The image is scaled to the font size plus 4.
						String vSingleToken = vFieldValue.toString();

						String vSingleType = "J";
						String vSingleValue = vSingleToken;
						if (vSingleToken != null && vSingleToken.indexOf(";") > -1) {

							vSingleValue = vSingleToken.substring(vSingleToken.indexOf(";") + 1);
							vSingleType = vSingleToken.substring(0, vSingleToken.indexOf(";"));
						}

						vImageValue = BarcodesGenerator.getImageOfBarcode(vSingleType, vSingleValue, -1, false);
					} catch (BadElementException ex) {
						LogManager.error(ex);
					}

					float vAvailH = vBodyFont.size() + 4;
					if (vImageValue != null && vAvailH > 0) {

						float vImgH = vImageValue.height();
						float vRate = vAvailH / vImgH;
						vImageValue.scaleAbsoluteHeight(vAvailH);
						vImageValue.scaleAbsoluteWidth((vImageValue.width() * vRate));
						float vPerc = (vBodyFont.size() + 4f) / vImageValue.height();

						UIStyledPhrase vPh = new UIStyledPhrase(new Chunk(vImageValue, 0, 0, true));
						vCell = new PdfPCell();
						vHorizontalAlign = Element.ALIGN_CENTER;
						vCell.addElement(vPh);
					}
				} else if ("J4BAR".equalsIgnoreCase(vCol.getOgg()) && vFieldValue != null) {

					// J4BAR cells are drawn by GraphicCellProducer into a new temp JPEG in the
					// session's IMG folder. The drawing is as wide as the column's absolute width
					// and as tall as the font size plus 4, and the file is then loaded as a Jpeg.
					float vAvailH = vBodyFont.size() + 4;

					BufferedImage vImg = null;

					// creo file di immagine da passare come parametro
					File vImgFile = FileUtility.createTempFile(UIVariableManager.getVarValue("*SESSION_ID"), "IMG",
							"J4BAR".concat("" + System.currentTimeMillis()).concat(".jpg"));

					com.lowagie.text.Image vImageValue = null;

					try {
						float vCellWidth = vTable.getAbsoluteWidths()[j];

						vImg = new GraphicCellProducer().produce((int) vCellWidth, (int) vAvailH, vFieldValue.toString(),
								vImgFile.getAbsolutePath());
						vImageValue = new Jpeg(vImgFile.toURI().toURL());
					} catch (BadElementException ex) {
						LogManager.error(ex);
					} catch (IOException ex) {
						LogManager.error(ex);
					}
					vHorizontalAlign = Element.ALIGN_CENTER;
					vCell = new PdfPCell();
					vCell.addElement(vImageValue);

				} else {
					// Numeric columns are formatted with exactly getNumDec fraction digits. Values
					// that are not numbers, such as the "" from a zero or the "---" above, make
					// format throw IllegalArgumentException and print as their plain text.
					if (vCol.isNumericColumn()) {

						DecimalFormat vFormat = new DecimalFormat();
						vFormat.getDecimalFormatSymbols().setDecimalSeparator(vGrid.getDecimalSeparator().charAt(0));
						vFormat.getDecimalFormatSymbols().setGroupingSeparator(vGrid.getThousandSeparator().charAt(0));

						vFormat.setMinimumFractionDigits(vCol.getNumDec());
						vFormat.setMaximumFractionDigits(vCol.getNumDec());
						try {
							vFieldValueAsStr = vFormat.format(vFieldValue);
						} catch (IllegalArgumentException exc) { // passo alternativo
							vFieldValueAsStr = vFieldValue.toString();
						}
					} else {

						// Instant columns turn their code string back into a Date with
						// hourCodeToDate. The date is then reformatted with the pattern from
						// ReportUtility.getPattern, which receives the default locale's decimal
						// and grouping separators.
						if (vCol.isInstantColumn()) {

							Date vDate = TelbetixFormatUtility.hourCodeToDate(vCol.getTipoTelbetix(), vCol.getParametroTelbetix(),
									(String) vFieldValue);
							vFieldValue = new SimpleDateFormat(ReportUtility.getPattern(vCol, Character.toString(
									new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator()), Character.toString(
									new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator()))).format(vDate);
						} else {

							if (vCol.isInstantColumn()) {

								Date vDate = TelbetixFormatUtility.hourCodeToDate(vCol.getTipoTelbetix(), vCol.getParametroTelbetix(),
										(String) vFieldValue);
								vFieldValue = new SimpleDateFormat(ReportUtility.getPattern(vCol, Character.toString(
										new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator()), Character
										.toString(new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator())))
										.format(vDate);
							}
						}

						vFieldValueAsStr = vFieldValue.toString();
					}

					// Text cells use the per-cell font. The phrase's font colour is set again so
					// the cell prints in the colour chosen by the style step.
					UIStyledPhrase vCellValue = new UIStyledPhrase(vFieldValueAsStr, vFontToUse);
					vCell = new PdfPCell(vCellValue);
					vCellValue.font().setColor(vFgColor);
				}

				if (vBorderColor == null) {
					vCell.setBorder(Rectangle.NO_BORDER);
				}

				vCell.setBorderColor(vBorderColor);
				vCell.setBackgroundColor(vBgColor);
				vCell.setHorizontalAlignment(vHorizontalAlign);
				vCell.setVerticalAlignment(vVerticalAlign);

				// The alternating colour is chosen from the count of completed rows, so every cell
				// of a row gets the same index. With one heading row done, the first data row uses
				// (1+1)%2 = 0, that is iAltRowCol[0]. Without headings it uses iAltRowCol[1].
				if (vWidth.length >= j && vWidth[j] != 0) {
					if (iIsAltRowColorActive)
						vCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
					vTable.addCell(vCell);
				} else {

					PdfPCell vEmptyCell = new PdfPCell();
					vEmptyCell.setBorder(iEmptyCellBorder);
					vEmptyCell.setBorderWidth(iEmptyCellBorderWidth);
					if (iIsAltRowColorActive)
						vCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
					vTable.addCell(vEmptyCell);
				}
				// Styled cells that have text add a row to the calculation grid. The style digit
				// is 1 for bold, 2 for italic, 3 for underline and 0 for none, taking the first
				// match in that order. Colours become codes or "". The last field is "" for an
				// extending style and "1" otherwise. Image cells add nothing.
				if (vStyle != null) {
					String vStyleAsString = "0";
					if (vStyle.isBold()) {

						vStyleAsString = "1";
					} else if (vStyle.isItalic()) {

						vStyleAsString = "2";
					} else if (vStyle.isUnderline()) {

						vStyleAsString = "3";
					}

					String vFg = (vStyle.getForegroundColor() != null ? TelbetixFormatUtility
							.colorObjToColorCode(vStyle.getForegroundColor()) : "");
					String vBg = (vStyle.getBackgroundColor() != null ? TelbetixFormatUtility.colorObjToColorCode(vStyle
							.getBackgroundColor()) : "");

					if (vFieldValueAsStr != null)
						vRowsToAdd.add(new UIGridRow("", "", "", new String[] { vFieldValueAsStr, vStyle.getName(), vFg,
								vStyleAsString, vBg, "", vStyle.isExtend() ? "" : "1" }));
				}
			}
		}

		// The calculation grid is always built fresh here. Its XML is kept in
		// iStyleCalculationDocument and written to a temp file under G53 named after *NOWMILLIS.
		if (vCalculationGrid == null) {
			vCalculationGrid = new UIGridXmlObject(vArr);
		}

		vCalculationGrid.addRows(vRowsToAdd.toArray(new UIGridRow[vRowsToAdd.size()]));

		File vTemp = FileUtility.getLoocupTempFile(MainGuiFrame.getServerSessionID(), "G53", "test_"
				+ UIVariableManager.getVarValue("*NOWMILLIS") + ".xml");
		iStyleCalculationDocument = UIXmlUtilities.buildDocumentFromXmlString(vCalculationGrid.getXml());

		UIXmlUtilities.buildXmlFileFromDocument(iStyleCalculationDocument, vTemp);

		// verifica se ci sono operazioni da calcolare per le colonne
		if (vGrid.hasColumnsOperations()) {
			if (vGrid.getRowsCount() > 0) {
				PdfPCell vOperationCell = null;
				UIStyledPhrase vOperationCellValue = null;
				Font vFontToUse = vHeaderFont;
				double vOpResult = 0;
				for (int vI = 0; vI < vColList.size(); vI++) {
					if (((UIGridColumn) vColList.get(vI)).hasDftTotal()) {
						try {
							vOpResult = vGrid.getColumnOperationResult(((UIGridColumn) vColList.get(vI)).getCod());
							DecimalFormat vFormat = new DecimalFormat();
							vFormat.getDecimalFormatSymbols().setDecimalSeparator(vGrid.getDecimalSeparator().charAt(0));
							vFormat.getDecimalFormatSymbols().setGroupingSeparator(vGrid.getThousandSeparator().charAt(0));

							vFormat.setMinimumFractionDigits(((UIGridColumn) vColList.get(vI)).getNumDec());
							String vOpStr = vFormat.format(vOpResult);
							vFontToUse.setStyle(Font.BOLD);
							vFontToUse.setColor(aColumnHeaderFg);

							vOperationCellValue = new UIStyledPhrase(vOpStr, vFontToUse);
							vOperationCell = new PdfPCell(vOperationCellValue);
							vOperationCell.setHorizontalAlignment(Element.ALIGN_RIGHT);

							vOperationCellValue.font().setColor(vFontToUse.color());

						} catch (GridOperationException vExc) {
							vOperationCell = new PdfPCell(new UIStyledPhrase(" ", vFontToUse));

						}
					} else {
						vFontToUse.setColor(aColumnHeaderFg);
						vOperationCellValue = new UIStyledPhrase(" ", vFontToUse);
						vOperationCell = new PdfPCell(vOperationCellValue);
						vOperationCellValue.font().setColor(vHeaderFont.color());

					}
					// A white border colour leaves only a top border, and a null colour removes
					// all borders. The 1.5-point top width draws the line above the totals.
					if (Color.WHITE.equals(vBorderColor)) {
						vOperationCell.setBorder(Rectangle.TOP);
					} else if (vBorderColor == null) {
						vOperationCell.setBorder(Rectangle.NO_BORDER);
					}

					vOperationCell.setBorderColor(vBorderColor);
					vOperationCell.setBorderWidthTop((float) 1.5);

					vOperationCell.setBackgroundColor(aColumnHeaderBg);

					if (vWidth.length >= vI && vWidth[vI] != 0) {
						// RowHeight fixes the totals row height. A non-numeric RowHeight makes
						// Float.parseFloat throw NumberFormatException out of the method.
						if (StringUtility.isNotEmptyString(vRowHeight)) {
							vOperationCell.setFixedHeight(Float.parseFloat(vRowHeight));
						}
						if (iIsAltRowColorActive)
							vOperationCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
						vTable.addCell(vOperationCell);
					} else {
						PdfPCell vEmptyCell = new PdfPCell();
						vEmptyCell.setBorder(iEmptyCellBorder);
						vEmptyCell.setBorderWidth(iEmptyCellBorderWidth);
						if (StringUtility.isNotEmptyString(vRowHeight)) {
							vEmptyCell.setFixedHeight(Float.parseFloat(vRowHeight));
						}
						if (iIsAltRowColorActive)
							vEmptyCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
						vTable.addCell(vEmptyCell);

					}
				}
			}
		}
		long vEndToPdfTable = System.currentTimeMillis();
		// The logged duration covers only the path that builds the single table.
		LogManager.logSYSOUT("Costruzione PDFPTable: " + (vEndToPdfTable - vStartToPdfTable) + " ms.");
		return new PdfPTable[] { vTable };
	}

	/**
	 * Delega alla versione che riceve solo il colore dei totali negativi.
	 *
	 * @param aGridGroup the grid group
	 * @param aCellBorderDefaultColor the cell border default color
	 * @param aColumnHeaderFg the column header fg
	 * @param aColumnHeaderBg the column header bg
	 * @param aCellDefaultBg the cell default bg
	 * @param aCellDefaultFg the cell default fg
	 * @param aCellDefaultObjFg the cell default obj fg
	 * @param aCellDefaultNRFg the cell default NR fg
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 * @param aRowHeight the row height
	 * @param aWeightMatrix the weight matrix
	 * @param aMatrixGroupHeader the matrix group header
	 * @param aShowHeader the show header
	 * @param aResult the result
	 * @param aLevel the level
	 * @param aWhereClause the where clause
	 * @param aNegativeTotalColorString the negative total color string
	 * @param aNegativeTotalsColor the negative totals color
	 *
	 * @return the array list
	 */
	private ArrayList<PdfPTable> printPdfPTable(UIGridXmlObjectGroup aGridGroup, Color aCellBorderDefaultColor,
			Color aColumnHeaderFg, Color aColumnHeaderBg, Color aCellDefaultBg, Color aCellDefaultFg, Color aCellDefaultObjFg,
			Color aCellDefaultNRFg, Font aHeaderFont, Font aBodyFont, float aAvailableWidth, String aRowHeight,
			UIGridXmlObject aWeightMatrix, String[] aMatrixGroupHeader, boolean aShowHeader, ArrayList<PdfPTable> aResult,
			int aLevel, String aWhereClause, String aNegativeTotalColorString, Color aNegativeTotalsColor) {
		// Every argument except aNegativeTotalColorString is passed on to the public overload.
		// Only the Color object decides how negative totals are coloured.
		return printPdfPTable(aGridGroup, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg,
				aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, aRowHeight,
				aWeightMatrix, aMatrixGroupHeader, aShowHeader, aResult, aLevel, aWhereClause, aNegativeTotalsColor);
	}

	/**
	 * Questo metodo stampa solo un PDFPTable.
	 *
	 * @param aUIGridXmlObject the U I grid xml object
	 * @param aCellBorderDefaultColor the cell border default color
	 * @param aColumnHeaderFg the column header fg
	 * @param aColumnHeaderBg the column header bg
	 * @param aCellDefaultBg the cell default bg
	 * @param aCellDefaultFg the cell default fg
	 * @param aCellDefaultObjFg the cell default obj fg
	 * @param aCellDefaultNRFg the cell default NR fg
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 * @param aRowHeight the row height
	 * @param aWeightMatrix the weight matrix
	 * @param aMatrixGroupHeader the matrix group header
	 * @param aShowHeader the show header
	 * @param aFilterDesc the filter desc
	 * @param aGroupExplosionCondition the group explosion condition
	 *
	 * @return Oggetto PDFPTable
	 */
	public PdfPTable printSinglePdfPTable(UIGridXmlObject aUIGridXmlObject, Color aCellBorderDefaultColor, Color aColumnHeaderFg,
			Color aColumnHeaderBg, Color aCellDefaultBg, Color aCellDefaultFg, Color aCellDefaultObjFg, Color aCellDefaultNRFg,
			Font aHeaderFont, Font aBodyFont, float aAvailableWidth, String aRowHeight, UIGridXmlObject aWeightMatrix,
			String[] aMatrixGroupHeader, boolean aShowHeader, String aFilterDesc, boolean aGroupExplosionCondition) {

		// Negative totals default to black in this overload.
		return printSinglePdfPTable(aUIGridXmlObject, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg,
				aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, aRowHeight,
				aWeightMatrix, aMatrixGroupHeader, aShowHeader, aFilterDesc, aGroupExplosionCondition, Color.black);
	}

	/**
	 * Questo metodo stampa solo un PDFPTable.
	 *
	 * @param aUIGridXmlObject the U I grid xml object
	 * @param aCellBorderDefaultColor the cell border default color
	 * @param aColumnHeaderFg the column header fg
	 * @param aColumnHeaderBg the column header bg
	 * @param aCellDefaultBg the cell default bg
	 * @param aCellDefaultFg the cell default fg
	 * @param aCellDefaultObjFg the cell default obj fg
	 * @param aCellDefaultNRFg the cell default NR fg
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 * @param aRowHeight the row height
	 * @param aWeightMatrix the weight matrix
	 * @param aMatrixGroupHeader the matrix group header
	 * @param aShowHeader the show header
	 * @param aFilterDesc the filter desc
	 * @param aGroupExplosionCondition the group explosion condition
	 * @param aNegativeTotalsColor the negative totals color
	 *
	 * @return Oggetto PDFPTable
	 */
	public PdfPTable printSinglePdfPTable(UIGridXmlObject aUIGridXmlObject, Color aCellBorderDefaultColor, Color aColumnHeaderFg,
			Color aColumnHeaderBg, Color aCellDefaultBg, Color aCellDefaultFg, Color aCellDefaultObjFg, Color aCellDefaultNRFg,
			Font aHeaderFont, Font aBodyFont, float aAvailableWidth, String aRowHeight, UIGridXmlObject aWeightMatrix,
			String[] aMatrixGroupHeader, boolean aShowHeader, String aFilterDesc, boolean aGroupExplosionCondition,
			Color aNegativeTotalsColor) {

		// One table is built for one grid, using column choices and widths left by toPdfPTable.
		// The grid is first written to a temp .S01 file in a folder per environment and user under
		// G53.
		UIGridXmlObject vCalculationGrid = null;
		UIGridXmlObject vGrid = aUIGridXmlObject;
		File vPostParsingFile = FileUtility.getLoocupTempFile(MainGuiFrame.getServerSessionID(), "G53" + File.separator
				+ MainGuiFrame.getDescAmbiente() + File.separator + MainGuiFrame.getUser(), "grouped_leaf_"
				+ System.currentTimeMillis() + ".S01");
		vGrid.toFile(vPostParsingFile.getAbsolutePath());

		ArrayList vColumnList = new ArrayList();

		// The same seven style-calculation columns as in toPdfPTable. Each styled cell with text
		// adds one row to this grid.
		vColumnList.add(new UIGridColumn("COL_VAL", LangManager.getMsgDef("MSG.0592", "Valore cella", new String[] {}),
				"Valore Cella", "30", "O", "", "", ""));
		vColumnList.add(new UIGridColumn("COL_COD", LangManager.getMsgDef("MSG.0593", "Codice Stile", new String[] {}),
				"Codice Stile", "30", "O", "", "", ""));
		vColumnList.add(new UIGridColumn("COL_COL", LangManager.getMsgDef("MSG.0594", "Colore testo", new String[] {}), "Colore",
				"30", "O", "J1COL", "", ""));
		vColumnList.add(new UIGridColumn("COL_STY", LangManager.getMsgDef("MSG.0595", "Stile font", new String[] {}), "Stile font",
				"30", "O", "", "", ""));
		vColumnList.add(new UIGridColumn("COL_SFO", LangManager.getMsgDef("MSG.0596", "Colore sfondo", new String[] {}),
				"Colore sfondo", "30", "O", "J1COL", "", ""));
		vColumnList.add(new UIGridColumn("COL_FNT", LangManager.getMsgDef("MSG.0597", "Font", new String[] {}), "Font", "30",
				"O", "J1FONT", "", ""));
		vColumnList.add(new UIGridColumn("COL_EXT", LangManager.getMsgDef("MSG.0598", "Estendi", new String[] {}), "Estendi",
				"30", "O", "", "", ""));

		UIGridColumn[] vArr = (UIGridColumn[]) vColumnList.toArray(new UIGridColumn[0]);

		Color vBgColor = aCellDefaultBg;
		Color vFgColor = aCellDefaultFg;
		boolean vFgBold = false;
		boolean vFgItalic = false;
		boolean vFgUnderline = false;

		boolean vIsExtendedStyle = false;
		Color vBorderColor = aCellBorderDefaultColor;
		String vFontCode = null;

		// inizializza i font di default
		Font vHeaderFont = FontFactory.getFont(FontFactory.HELVETICA, 4, Font.BOLD, aColumnHeaderFg);
		BaseFont vInternationalFont = null;
		// In international mode the body font is Arial Unicode, looked up first in the Windows
		// fonts folder and then at UIPDFGenerator.LINUX_FONTS_PATH, and encoded with
		// ReportUtility.getFontEncoding. If the file is missing the default is used, and errors
		// are only printed.
		if (ReportUtility.INTERNATIONAL_MODE) {
			try {
				File arialUniFile = new File(SystemUtils.getWinFontsDir() + "\\arialuni.ttf");
				if (!arialUniFile.exists())
					arialUniFile = new File(UIPDFGenerator.LINUX_FONTS_PATH + "/arialuni.ttf");
				if (arialUniFile.exists())
					vInternationalFont = BaseFont.createFont(arialUniFile.getPath(), ReportUtility.getFontEncoding(), false);
				else
					LogManager.info(LogManager.LOGGER.G53, "Font Arialuni.ttf not found, using default");
			} catch (DocumentException ex) {
				ex.printStackTrace();
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}

		Font vBodyFont = null;
		// The body font is chosen in this order: the international font at size 6, then the
		// caller's font, then Helvetica 6.
		if (vInternationalFont != null) {
			vBodyFont = new Font(vInternationalFont, 6, Font.NORMAL, vFgColor);
		} else if (aBodyFont != null) {
			vBodyFont = aBodyFont;
		} else {
			vBodyFont = FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, vFgColor);
		}

		if (aHeaderFont != null)
			vHeaderFont = aHeaderFont;

		if (aColumnHeaderBg != null)
			vHeaderFont.setColor(aColumnHeaderFg);

		if (vFgColor != null)
			vBodyFont.setColor(vFgColor);

		float vFontSize = vBodyFont.size();

		PdfPTable vTable = null;
		// Columns come from iColumnToPrintArr as set by the last toPdfPTable call on this
		// instance. That array already has unknown columns and the excluded J4 and VOCOD types
		// removed.
		UIGridColumn[] vColsArr = vGrid.getColumns(iColumnToPrintArr, true);

		ArrayList<UIGridColumn> vColList = new ArrayList<UIGridColumn>();
		for (int i = 0; i < vColsArr.length; i++) {
			UIGridColumn vCol = vColsArr[i];
			vColList.add(vCol);
		}

		String[] vTipCol = new String[vColList.size()];
		vTable = new PdfPTable(vColList.size());

		if (vBorderColor == null) {
			vTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);
		}

		vTable.getDefaultCell().setBorderColor(vBorderColor);

		BaseFont vBaseFont = null;
		try {

			if (vBodyFont != null) {

				vBaseFont = vBodyFont.getBaseFont();
			} else {

				vBaseFont = BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED);
			}
		} catch (DocumentException ex) {

			LogManager.error(ex);
		} catch (IOException ex) {

			LogManager.error(ex);
		}

		float vSingleCharWidth = vBaseFont.getWidthPoint("W", vFontSize);
		int vNumChar = (int) (aAvailableWidth / vSingleCharWidth);

		LogManager.logSYSOUT("Spazio a disposizione " + aAvailableWidth + ", dimensione font " + vFontSize + ", larghezza W "
				+ vSingleCharWidth + ", numero caratteri " + vNumChar);

		float vTotPerc = 100;
		int vMaxChar = 0;

		boolean vTotals = true;

		UIGridXmlObject vWeightMatrix = null;
		// In "F" mode this method reuses iColumnsLun from toPdfPTable, which has one entry per
		// visible column. It does not recompute lengths for the columns printed here.
		if (StringUtility.isNotEmptyString(iColumnCalcMode) && "F".equalsIgnoreCase(iColumnCalcMode)) {

			vTable.setTotalWidth(aAvailableWidth);
			try {

				vTable.setWidths(iColumnsLun);
			} catch (DocumentException ex) {

				LogManager.error(ex);
			}
		} else {

			// For other non-empty modes, the lengths of the printed columns become relative widths
			// over the full aAvailableWidth. Heading and body fonts are both set to size 8, which
			// changes shared Font objects, including the caller's.
			if (StringUtility.isNotEmptyString(iColumnCalcMode) && !".".equalsIgnoreCase(iColumnCalcMode)) {

				String[] vColArr = iColumnToPrintArr;
				int[] vMaxLuns = vGrid.getColumnsLun(vColArr);
				int[] vLuns = new int[vMaxLuns.length];
				for (int vI = 0; vI < vMaxLuns.length; vI++) {
					Integer vInteger = vMaxLuns[vI];
					if (vInteger != null) {
						vLuns[vI] = vInteger;
					}
				}

				Integer vFontDim = new Integer(8);

				Hashtable<String, Integer> vFontTableDim = new Hashtable<String, Integer>();

				vFontTableDim.put("B", vFontDim);

				vHeaderFont.setSize(vFontTableDim.get("B").intValue());
				vBodyFont.setSize(vFontTableDim.get("B").intValue());

				vTable.setTotalWidth(aAvailableWidth);

				try {
					vTable.setWidths(vLuns);
				} catch (DocumentException ex) {

					LogManager.error(ex);
				}
			} else {

				// For an empty or "." mode, the weight-matrix logic matches toPdfPTable: N10 or
				// J10 weights, the last value as the width percentage, and an optional F01
				// override of the font size.
				vWeightMatrix = (aWeightMatrix == null ? toXmlPrintData(vGrid, vBodyFont, vNumChar, vFontSize) : aWeightMatrix);
				String vWeightColCod = "N10";
				if (vWeightMatrix.existColumnByCode(vWeightColCod) == false) {

					LogManager.logSYSOUT("Non trovata colonna " + vWeightColCod + ", uso la J10");
					vWeightColCod = "J10";
				}

				String vFontSizeColCod = "F01";
				if (vWeightMatrix.existColumnByCode(vFontSizeColCod)) {

					String vOverrideFontSizeValue = vWeightMatrix
							.getValueForCell(vWeightMatrix.getRowsCount() - 1, vFontSizeColCod);
					if (vOverrideFontSizeValue != null) {
						try {
							LogManager.logSYSOUT("Override da ricalcolo AS400 della dimensione font: " + vFontSize);
							vFontSize = Float.parseFloat(vOverrideFontSizeValue);
						} catch (NumberFormatException e) {
							// ignore
						}
					}
				}

				Object[] vWeightValues = vWeightMatrix.getFormattedColumnValues(vWeightColCod);
				LogManager.logSYSOUT("Ottenuto da merge colonna N10= " + Arrays.toString(vWeightValues));
				float[] vFloatWidth = new float[(vTotals ? vWeightValues.length - 1 : vWeightValues.length)];

				float vTempTotPerc = 0;
				for (int vI = 0; vI < vFloatWidth.length; vI++) {

					try {

						vFloatWidth[vI] = (((Double) vWeightValues[vI]).floatValue());
						vTempTotPerc += vFloatWidth[vI];
					} catch (NumberFormatException exc) {
						LogManager.error(exc);
					}
				}
				if (vTotals)
					vTotPerc = ((Double) vWeightValues[vWeightValues.length - 1]).floatValue();
				else
					vTotPerc = vTempTotPerc;

				try {

					vMaxChar = (new Double(vWeightMatrix.getColumnSum("J09"))).intValue();
				} catch (GridOperationException exc) {
					LogManager.error(exc);
				}
				vTable.setTotalWidth(aAvailableWidth * (vTotPerc / 100f));

				try {

					vTable.setWidths(vFloatWidth);
				} catch (DocumentException ex) {

					LogManager.logSYSOUT(ex.toString());
					LogManager.error(ex);
				}
			}
		}

		boolean vIsVisibleHeader = true;
		ArrayList<Boolean> vFlags = new ArrayList<Boolean>();

		// Same rule as in toPdfPTable: the heading row is printed only when the first column's
		// caption is non-empty and aShowHeader is true.
		for (int i = 0; i < vColList.size(); i++) {
			UIGridColumn vCol = (UIGridColumn) vColList.get(i);
			String vName = vCol.getTxt().trim();
			vIsVisibleHeader = StringUtility.isNotEmptyString(vName);
			vFlags.add(new Boolean(vIsVisibleHeader));
		}

		if (vFlags != null && vFlags.get(0) != null) {

			if (vFlags.get(0).booleanValue()) {

				boolean vIsHidden = true;

				Iterator<Boolean> vIterator = vFlags.iterator();
				while (vIterator.hasNext()) {

					Boolean vBoolean = vIterator.next();
					if (vBoolean.booleanValue()) {
						vIsHidden = false;
						break;
					}
				}

				vIsVisibleHeader = !vIsHidden;
			} else {

				vIsVisibleHeader = false;
			}
		}

		vIsVisibleHeader = vIsVisibleHeader && aShowHeader;

		float[] vWidth = vTable.getAbsoluteWidths();
		ArrayList<PdfPCell> vHeaderCellList = new ArrayList<PdfPCell>();

		if (vIsVisibleHeader) {

			for (int i = 0; i < vColList.size(); i++) {
				UIGridColumn vCol = (UIGridColumn) vColList.get(i);
				String vName = vCol.getTxt().trim();

				if (vName.indexOf("|") > -1) {
					vName = vName.replace('|', '\n');
					if (vName.endsWith("\n"))
						vName = vName.substring(0, vName.length() - 1);
				}

				if (vWidth.length >= i && vWidth[i] != 0) {

					PdfPCell vColHeadCell = new PdfPCell();
					vTipCol[i] = vCol.getOgg();
					Font vFontToUse = vHeaderFont;
					vFontToUse.setColor(aColumnHeaderFg);

					UIStyledPhrase vColHead = new UIStyledPhrase(vName, vFontToUse);
					vColHeadCell = new PdfPCell(vColHead);

					if (vBorderColor == null) {
						vColHeadCell.setBorder(Rectangle.NO_BORDER);
					}
					// Numeric columns get right-aligned headings so they line up with their
					// right-aligned values.
					if (vCol.isNumericColumn()) {
						vColHeadCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
					}

					vColHeadCell.setBorderColor(vBorderColor);
					vColHeadCell.setBackgroundColor(aColumnHeaderBg);

					vColHead.font().setColor(vHeaderFont.color());

					// verifica se dopo la cella corrente
					// Ci sono solo celle vuote.
					boolean vAllZeroLength = false;
					for (int vJ = i + 1; vJ < vWidth.length; vJ++) {
						boolean vCond = vWidth[vJ] == 0;
						if (!vCond) {
							vAllZeroLength = false;
							break;
						}
						vAllZeroLength = true;
					}

					if (vAllZeroLength) {
						vColHeadCell.setBackgroundColor(Color.red);
					}

					vHeaderCellList.add(vColHeadCell);
				} else {
					PdfPCell vEmptyCell = new PdfPCell();
					vEmptyCell.setBorder(iEmptyCellBorder);
					vEmptyCell.setBorderWidth(iEmptyCellBorderWidth);
					vHeaderCellList.add(vEmptyCell);
				}
			}
		}

		// The heading cells are collected first and added as one row. That row is then marked as
		// the only header row, so it repeats on each page.
		if (vHeaderCellList != null && vHeaderCellList.size() > 0) {

			Iterator<PdfPCell> vHeaderCellIter = vHeaderCellList.iterator();
			while (vHeaderCellIter.hasNext()) {

				PdfPCell vHeaderCell = vHeaderCellIter.next();
				vTable.addCell(vHeaderCell);
			}
			vTable.setHeaderRows(1);
		}

		// The filter description row appears only when headings are allowed, and it counts as an
		// extra header row. Each non-empty group-header entry adds one more spanning header row.
		// For example, two entries after a heading row make three header rows.
		if (aShowHeader && StringUtility.isNotEmptyString(aFilterDesc)) {

			PdfPCell vSubHeaderCell = new PdfPCell(new Phrase(aFilterDesc, vHeaderFont));
			vSubHeaderCell.setBackgroundColor(aColumnHeaderBg);
			vSubHeaderCell.setBorder(Rectangle.NO_BORDER);
			vSubHeaderCell.setColspan(vColList.size());

			vTable.addCell(vSubHeaderCell);
			int vNewHeadersRow = vTable.getHeaderRows() + 1;
			vTable.setHeaderRows(vNewHeadersRow);
		}

		if (aMatrixGroupHeader != null) {

			for (int j = 0; j < aMatrixGroupHeader.length; j++) {

				if (StringUtility.isNotEmptyString(aMatrixGroupHeader[j])) {
					PdfPCell vSubHeaderCell = new PdfPCell(new Phrase(aMatrixGroupHeader[j], vHeaderFont));
					vSubHeaderCell.setBackgroundColor(aColumnHeaderBg);
					vSubHeaderCell.setBorder(Rectangle.NO_BORDER);
					vSubHeaderCell.setColspan(vColList.size());

					vTable.addCell(vSubHeaderCell);
					int vNewHeadersRow = vTable.getHeaderRows() + 1;
					vTable.setHeaderRows(vNewHeadersRow);
				}
			}
		}

		ArrayList<UIGridRow> vRowList = new ArrayList<UIGridRow>();
		UIGridRow[] vRows = vGrid.getRows();
		if (vRows != null) {
			for (int i = 0; i < vRows.length; i++) {
				UIGridRow vGridRow = vRows[i];
				vRowList.add(vGridRow);
			}
		}

		UITextStyle vExtendedStyle = null;
		ArrayList<UIGridRow> vRowsToAdd = new ArrayList<UIGridRow>();

		// Data rows are printed only when the group is opened or fully expanded. A collapsed group
		// prints only its headings, sub-headers and totals row.
		if (aGroupExplosionCondition) {

			for (int i = 0; i < vRowList.size(); i++) {

				vIsExtendedStyle = false;
				vExtendedStyle = null;
				vBgColor = aCellDefaultBg;
				vFgColor = aCellDefaultFg;
				vFgBold = false;
				vFgItalic = false;
				vFgUnderline = false;

				for (int j = 0; j < vColList.size(); j++) {

					if (!(vIsExtendedStyle)) {
						vBgColor = aCellDefaultBg;
						vFgColor = aCellDefaultFg;
						vFgBold = false;
						vFgItalic = false;
						vFgUnderline = false;
						vFontCode = "B";
					}

					UIGridColumn vCol = (UIGridColumn) vColList.get(j);
					Object vFieldValue = UIGridXmlObject.getFormattedValue(vGrid, i, vCol.getCod(), vGrid.getThousandSeparator(),
							vGrid.getDecimalSeparator());
					String vFieldType = vCol.getOgg();

					if (StringUtility.isNotEmptyString(vFieldType) && vFieldType.indexOf("[") >= 0 && vFieldType.indexOf("]") > 0) {
						int vOpenBrace = vFieldType.indexOf("[");
						int vCloseBrace = vFieldType.indexOf("]");

						String vColCod = vFieldType.substring(vOpenBrace + 1, vCloseBrace);

						String vFieldOggValue = vGrid.getValueForCell(i, vColCod);
						if (vFieldOggValue != null) {
							vFieldType = vFieldOggValue;
						}
					}

					PdfPCell vCell = new PdfPCell(new UIStyledPhrase(" "));

					if (vFieldValue == null) {
						vFieldValue = "";
					} else {
						if (vFieldValue instanceof Double) {
							if (((Double) vFieldValue).doubleValue() == 0.0) {
								vFieldValue = "";
							} else {
								// Pezza per nascondere il valore di Infinity
								if (((Double) vFieldValue) >= Double.parseDouble(TableDriver.INFINITY_NUMBER)) {
									vFieldValue = "---";
								}
							}
						} else if (vFieldValue instanceof Date) {

							String vTip = vCol.getOgg().substring(0, 2);
							String vPar = vCol.getOgg().substring(2);

							if (vCol.isInstantColumn()) {

								vFieldValue = TelbetixFormatUtility.dateToHourCode((Date) vFieldValue, vTip, vPar);
							} else {

								if (vCol.isInstantColumn()) {

									vFieldValue = TelbetixFormatUtility.dateToHourCode((Date) vFieldValue, vTip, vPar);
								} else {

									Calendar cal = Calendar.getInstance();
									cal.setTime((Date) vFieldValue);
									vFieldValue = TelbetixFormatUtility.dateToCodeWithBars(cal, vTip, vPar);
								}
							}
						}
					}

					int vHorizontalAlign = Element.ALIGN_LEFT;
					int vVerticalAlign = Element.ALIGN_BASELINE;
					// Here right alignment and the NR colour come from isNumericColumn, not from
					// the resolved type being NR.
					if (vCol.isNumericColumn()) {
						vFgColor = aCellDefaultNRFg;
						vHorizontalAlign = Element.ALIGN_RIGHT;
					} else if ("V2SI/NO".equalsIgnoreCase(vFieldType)) {
						vBgColor = aCellDefaultBg;
						vFgColor = aCellDefaultFg;
						vHorizontalAlign = Element.ALIGN_CENTER;

						vFieldValue = "1".equalsIgnoreCase(vFieldValue.toString()) ? "V" : "";

						UIStyledPhrase vResult = new UIStyledPhrase(vFieldValue.toString(), vBodyFont);
						PdfPCell vImgCell = new PdfPCell(vResult);
						vImgCell.setHorizontalAlignment(Element.ALIGN_CENTER);
					} else if ("J4IMG".equalsIgnoreCase(vFieldType)) {
						vHorizontalAlign = Element.ALIGN_CENTER;
						vVerticalAlign = Element.ALIGN_TOP;
					} else if ("J4BRC".equalsIgnoreCase(vFieldType)) {
						vHorizontalAlign = Element.ALIGN_CENTER;
						vVerticalAlign = Element.ALIGN_TOP;
					} else if ("J4BAR".equalsIgnoreCase(vFieldType)) {
						vHorizontalAlign = Element.ALIGN_CENTER;
						vVerticalAlign = Element.ALIGN_TOP;
					} else if (!("".equalsIgnoreCase(vFieldType))) {
						vFgColor = aCellDefaultObjFg;
						vHorizontalAlign = Element.ALIGN_LEFT;
					} else {
						vBgColor = aCellDefaultBg;
						vFgColor = aCellDefaultFg;
						vHorizontalAlign = Element.ALIGN_LEFT;
					}

					UITextStyle vStyle = null;
					if (vIsExtendedStyle) {
						vStyle = vExtendedStyle;
					} else {
						vStyle = UIGridXmlObject.getStyleForCell(vGrid, i, vCol.getCod());
					}

					if (vStyle == null) {
						vFgBold = vBodyFont.isBold();
						vFgItalic = vBodyFont.isItalic();
						vFgUnderline = vBodyFont.isUnderlined();
						vFgColor = aCellDefaultFg;
						vBgColor = aCellDefaultBg;
					} else {
						if (vIsExtendedStyle == false) {
							vIsExtendedStyle = vStyle.isExtend();
						}

						if (vIsExtendedStyle) {
							vExtendedStyle = vStyle;
						}
						vFgColor = vStyle.getForegroundColor();
						vBgColor = vStyle.getBackgroundColor();
						vFgBold = vStyle.isBold();
						vFgItalic = vStyle.isItalic();
						vFgUnderline = vStyle.isUnderline();
						vFontCode = vStyle.getFontName();

						if (vFgColor != null && MainApplication.DEBUG)
							LogManager.logSYSOUT("Trovata impostazione G: colore testo " + vFgColor.getRed() + vFgColor.getGreen()
									+ vFgColor.getBlue());
						if (vBgColor != null && MainApplication.DEBUG)
							LogManager.logSYSOUT("Trovata impostazione G: colore sfondo " + vBgColor.getRed() + vBgColor.getGreen()
									+ vBgColor.getBlue());
						if (vFgBold && MainApplication.DEBUG)
							LogManager.logSYSOUT("Trovata impostazione G: grassetto");
						if (vFgItalic && MainApplication.DEBUG)
							LogManager.logSYSOUT("Trovata impostazione G: italic");
						if (vFgUnderline && MainApplication.DEBUG)
							LogManager.logSYSOUT("Trovata impostazione G: underline");
					}

					// A font code is used only when it is non-empty. Style flags are added as
					// iText style values. Starting from NORMAL (0), bold plus italic gives 1 + 2 =
					// 3.
					Font vFontToUse = new Font(vBodyFont);
					Font vFontFromName = null;
					if (StringUtility.isNotEmptyString(vFontCode)) {
						vFontFromName = PDFGenerator.getFont(vFontCode, vBodyFont.size(), java.awt.Font.PLAIN, vFgColor);
					}
					if (vFontFromName != null)
						vFontToUse = new Font(vFontFromName);

					vFontToUse.setColor(vFgColor);

					int vFgStyle = -1;

					if (vFgBold) {
						vFontToUse.setStyle(vFontToUse.style() + Font.BOLD);
					}
					if (vFgItalic) {
						vFontToUse.setStyle(vFontToUse.style() + Font.ITALIC);
					}
					if (vFgUnderline) {
						vFontToUse.setStyle(vFontToUse.style() + Font.UNDERLINE);
					}

					vTable.getDefaultCell().setBackgroundColor(vBgColor);
					vTable.getDefaultCell().setHorizontalAlignment(vHorizontalAlign);
					vTable.getDefaultCell().setVerticalAlignment(vVerticalAlign);
					vTable.getDefaultCell().setBorder(Rectangle.NO_BORDER);

					String vFieldValueAsStr = null;
					// J4IMG values that are directories produce an empty cell. Files are loaded
					// and scaled to aRowHeight minus 4, or to the font size plus 4, and the image
					// is added to the existing cell.
					if ("J4IMG".equalsIgnoreCase(vCol.getOgg()) && vFieldValue != null && vFieldValue instanceof File) {

						com.lowagie.text.Image vImageValue = null;
						if (((File) vFieldValue).isDirectory() == false) {

							try {
								vImageValue = com.lowagie.text.Image.getInstance(((File) vFieldValue).getCanonicalPath());
								float vAvailH = vBodyFont.size() + 4;

								if (StringUtility.isNotEmptyString(aRowHeight)) {
									try {
										vAvailH = Float.parseFloat(aRowHeight) - 4;
									} catch (NumberFormatException vEx) {
										LogManager.error(vEx);
									}
								}

								if (vAvailH > 0) {

									float vImgH = vImageValue.height();
									float vRate = vAvailH / vImgH;
									vImageValue.scaleAbsoluteHeight(vAvailH);
									vImageValue.scaleAbsoluteWidth((vImageValue.width() * vRate));

									vHorizontalAlign = Element.ALIGN_CENTER;
									vCell.addElement(vImageValue);
								}
							} catch (BadElementException ex) {
								LogManager.error(ex);
							} catch (MalformedURLException ex) {
								LogManager.error(ex);
							} catch (IOException ex) {
								LogManager.error(ex);
							}
						} else {
							float vAvailH = vBodyFont.size() + 4;
							if (StringUtility.isNotEmptyString(aRowHeight)) {
								try {
									vAvailH = Float.parseFloat(aRowHeight) - 4;
								} catch (NumberFormatException vEx) {
									LogManager.error(vEx);
								}
							}

							if (vAvailH > 0) {

								vCell = new PdfPCell();
								vHorizontalAlign = Element.ALIGN_CENTER;
							}
						}
					} else if ("J4BRC".equalsIgnoreCase(vCol.getOgg()) && vFieldValue != null
							&& StringUtility.isNotEmptyString(vFieldValue.toString().trim())) {

						com.lowagie.text.Image vImageValue = null;

						String vSingleType = "J";
						try {
							String vSingleToken = vFieldValue.toString();

							String vSingleValue = vSingleToken;
							if (vSingleToken != null && vSingleToken.indexOf(";") > -1) {

								vSingleValue = vSingleToken.substring(vSingleToken.indexOf(";") + 1);
								vSingleType = vSingleToken.substring(0, vSingleToken.indexOf(";"));
							}

							vImageValue = BarcodesGenerator.getImageOfBarcode(vSingleType, vSingleValue, -1, false);
						} catch (BadElementException ex) {
							LogManager.error(ex);
						}

						float vAvailH = vBodyFont.size() + 4;
						if (StringUtility.isNotEmptyString(aRowHeight)) {
							try {
								vAvailH = Float.parseFloat(aRowHeight) - 4;
							} catch (NumberFormatException vEx) {
								LogManager.error(vEx);
							}
						}

						if (vImageValue != null && vAvailH > 0) {

							float vImgH = vImageValue.height();
							float vRate = vAvailH / vImgH;
							vImageValue.scaleAbsoluteHeight(vAvailH);
							// J4BRC height follows aRowHeight minus 4 when given. Type Q keeps its
							// proportions, while other types are stretched to the column's
							// absolute width. RowHeight 24 with a 100×40 Q image gives 20 high and
							// 50 wide.
							if ("Q".equalsIgnoreCase(vSingleType) == false && vWidth.length >= j && vWidth[j] != 0) {
								vImageValue.scaleAbsoluteWidth((vWidth[j]));
							} else {
								vImageValue.scaleAbsoluteWidth((vImageValue.width() * vRate));
							}
							float vPerc = (vBodyFont.size() + 4f) / vImageValue.height();

							UIStyledPhrase vPh = new UIStyledPhrase(new Chunk(vImageValue, 0, 0, true));
							vCell = new PdfPCell();
							vHorizontalAlign = Element.ALIGN_CENTER;
							vCell.addElement(vPh);
						}
					} else if ("J4BAR".equalsIgnoreCase(vCol.getOgg()) && vFieldValue != null
							&& StringUtility.isNotEmptyString(vFieldValue.toString().trim())) {

						float vAvailH = vBodyFont.size() + 4;

						BufferedImage vImg = null;

						// creo file di immagine da passare come parametro
						File vImgFile = FileUtility.createTempFile(UIVariableManager.getVarValue("*SESSION_ID"), "IMG",
								"J4BAR".concat("" + System.currentTimeMillis()).concat(".jpg"));

						com.lowagie.text.Image vImageValue = null;

						try {
							float vCellWidth = vTable.getAbsoluteWidths()[j];

							vImg = new GraphicCellProducer().produce((int) vCellWidth, (int) vAvailH, vFieldValue.toString(),
									vImgFile.getAbsolutePath());
							vImageValue = new Jpeg(vImgFile.toURI().toURL());
							// The J4BAR image is fitted inside the column width and the font size
							// plus 4, then placed as the cell's image, bottom-aligned and centred.
							vImageValue.scaleToFit(vCellWidth, vAvailH);
						} catch (BadElementException ex) {
							LogManager.error(ex);
						} catch (IOException ex) {
							LogManager.error(ex);
						}
						vHorizontalAlign = Element.ALIGN_CENTER;
						vVerticalAlign = Element.ALIGN_BOTTOM;
						vCell = new PdfPCell(vImageValue);
					} else {
						if (vCol.isNumericColumn()) {
							// The separators come from TelbetixFormatUtility.requestLocale when it
							// returns a locale, and otherwise from the grid's separator strings.
							// NR columns get a suffix by parameter: P adds "%", VE "€", VL "£", VV
							// "$". For example, 12.5 with 2 decimals and a ',' decimal separator
							// prints "12,50%".
							DecimalFormatSymbols dfs = null;
							if (TelbetixFormatUtility.requestLocale.get() != null)
								dfs = new DecimalFormatSymbols(TelbetixFormatUtility.requestLocale.get());
							else {
								dfs = new DecimalFormatSymbols();
								dfs.setDecimalSeparator(vGrid.getDecimalSeparator().charAt(0));
								dfs.setGroupingSeparator(vGrid.getThousandSeparator().charAt(0));
							}
							DecimalFormat vFormat = new DecimalFormat();
							vFormat.setDecimalFormatSymbols(dfs);

							vFormat.setMinimumFractionDigits(vCol.getNumDec());
							vFormat.setMaximumFractionDigits(vCol.getNumDec());
							try {
								vFieldValueAsStr = vFormat.format(vFieldValue);
								if ("NR".equalsIgnoreCase(vCol.getTipoTelbetix()) && "P".equalsIgnoreCase(vCol.getParametroTelbetix())) {
									vFieldValueAsStr = vFieldValueAsStr.concat("%");
								} else if ("NR".equalsIgnoreCase(vCol.getTipoTelbetix())
										&& "VE".equalsIgnoreCase(vCol.getParametroTelbetix())) {
									vFieldValueAsStr = vFieldValueAsStr.concat("€");
								} else if ("NR".equalsIgnoreCase(vCol.getTipoTelbetix())
										&& "VL".equalsIgnoreCase(vCol.getParametroTelbetix())) {
									vFieldValueAsStr = vFieldValueAsStr.concat("£");
								} else if ("NR".equalsIgnoreCase(vCol.getTipoTelbetix())
										&& "VV".equalsIgnoreCase(vCol.getParametroTelbetix())) {
									vFieldValueAsStr = vFieldValueAsStr.concat("$");
								}
							} catch (IllegalArgumentException exc) { // passo alternativo
								vFieldValueAsStr = vFieldValue.toString();
							}
						} else {

							if (vCol.isInstantColumn()) {

								Date vDate = TelbetixFormatUtility.hourCodeToDate(vCol.getTipoTelbetix(), vCol.getParametroTelbetix(),
										(String) vFieldValue);
								vFieldValue = new SimpleDateFormat(ReportUtility.getPattern(vCol, Character.toString(
										new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator()), Character.toString(
										new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator()))).format(vDate);
								vFieldValueAsStr = vFieldValue.toString();
							} else {

								if (vCol.isInstantColumn()) {

									Date vDate = TelbetixFormatUtility.hourCodeToDate(vCol.getTipoTelbetix(), vCol.getParametroTelbetix(),
											(String) vFieldValue);
									vFieldValue = new SimpleDateFormat(ReportUtility.getPattern(vCol, Character.toString(
											new DecimalFormat().getDecimalFormatSymbols().getDecimalSeparator()), Character
											.toString(new DecimalFormat().getDecimalFormatSymbols().getGroupingSeparator())))
											.format(vDate);
									vFieldValueAsStr = vFieldValue.toString();
								} else {
									vFieldValueAsStr = vFieldValue.toString();
								}
							}
						}

						UIStyledPhrase vCellValue = new UIStyledPhrase(vFieldValueAsStr, vFontToUse);
						vCell = new PdfPCell(vCellValue);
						vCellValue.font().setColor(vFgColor);
					}

					if (vBorderColor == null) {
						vCell.setBorder(Rectangle.NO_BORDER);
					}

					vCell.setBorderColor(vBorderColor);
					vCell.setBackgroundColor(vBgColor);
					vCell.setHorizontalAlignment(vHorizontalAlign);
					vCell.setVerticalAlignment(vVerticalAlign);

					// aRowHeight fixes the height of content cells. A non-numeric value makes
					// Float.parseFloat throw NumberFormatException out of the method.
					if (vWidth.length >= j && vWidth[j] != 0) {
						if (StringUtility.isNotEmptyString(aRowHeight)) {
							vCell.setFixedHeight(Float.parseFloat(aRowHeight));
						}
						if (iIsAltRowColorActive)
							vCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
						vTable.addCell(vCell);
					} else {

						PdfPCell vEmptyCell = new PdfPCell();
						vEmptyCell.setBorder(iEmptyCellBorder);
						vEmptyCell.setBorderWidth(iEmptyCellBorderWidth);
						if (StringUtility.isNotEmptyString(aRowHeight)) {
							vCell.setFixedHeight(Float.parseFloat(aRowHeight));
						}
						if (iIsAltRowColorActive)
							vCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
						vTable.addCell(vEmptyCell);
					}
					if (vStyle != null) {
						String vStyleAsString = "0";
						if (vStyle.isBold()) {

							vStyleAsString = "1";
						} else if (vStyle.isItalic()) {

							vStyleAsString = "2";
						} else if (vStyle.isUnderline()) {

							vStyleAsString = "3";
						}

						String vFg = (vStyle.getForegroundColor() != null ? TelbetixFormatUtility
								.colorObjToColorCode(vStyle.getForegroundColor()) : "");
						String vBg = (vStyle.getBackgroundColor() != null ? TelbetixFormatUtility.colorObjToColorCode(vStyle
								.getBackgroundColor()) : "");

						if (vFieldValueAsStr != null)
							vRowsToAdd.add(new UIGridRow("", "", "", new String[] { vFieldValueAsStr, vStyle.getName(), vFg,
									vStyleAsString, vBg, "", vStyle.isExtend() ? "" : "1" }));
					}
				}
			}
		}

		if (vCalculationGrid == null) {
			vCalculationGrid = new UIGridXmlObject(vArr);
		}

		vCalculationGrid.addRows(vRowsToAdd.toArray(new UIGridRow[vRowsToAdd.size()]));

		File vTemp = FileUtility.getLoocupTempFile(MainGuiFrame.getServerSessionID(), "G53", "test_"
				+ UIVariableManager.getVarValue("*NOWMILLIS") + ".xml");
		iStyleCalculationDocument = UIXmlUtilities.buildDocumentFromXmlString(vCalculationGrid.getXml());

		UIXmlUtilities.buildXmlFileFromDocument(iStyleCalculationDocument, vTemp);

		// verifica se ci sono operazioni da calcolare per le colonne
		if (vGrid.hasColumnsOperations()) {
			if (vGrid.getRowsCount() > 0) {
				PdfPCell vOperationCell = null;
				UIStyledPhrase vOperationCellValue = null;
				Font vFontToUse = vHeaderFont;
				double vOpResult = 0;
				for (int vI = 0; vI < vColList.size(); vI++) {
					if (((UIGridColumn) vColList.get(vI)).hasDftTotal()) {
						try {
							vOpResult = vGrid.getColumnOperationResult(((UIGridColumn) vColList.get(vI)).getCod());
							DecimalFormat vFormat = new DecimalFormat();
							DecimalFormatSymbols dfs = null;
							if (TelbetixFormatUtility.requestLocale.get() != null)
								dfs = new DecimalFormatSymbols(TelbetixFormatUtility.requestLocale.get());
							else {
								dfs = new DecimalFormatSymbols();
								dfs.setDecimalSeparator(vGrid.getDecimalSeparator().charAt(0));
								dfs.setGroupingSeparator(vGrid.getThousandSeparator().charAt(0));
							}
							vFormat.setDecimalFormatSymbols(dfs);
							vFormat.setMinimumFractionDigits(((UIGridColumn) vColList.get(vI)).getNumDec());
							if ("NR".equalsIgnoreCase(vColList.get(vI).getTipoTelbetix())
									&& "P".equalsIgnoreCase(vColList.get(vI).getParametroTelbetix())) {
								vFormat.setMinimumFractionDigits(2);
								vFormat.setMaximumFractionDigits(2);
							}
							String vOpStr = vFormat.format(vOpResult);
							if ("NR".equalsIgnoreCase(vColList.get(vI).getTipoTelbetix())
									&& "P".equalsIgnoreCase(vColList.get(vI).getParametroTelbetix())) {
								vOpStr = vOpStr.concat("%");
							} else if ("NR".equalsIgnoreCase(vColList.get(vI).getTipoTelbetix())
									&& "VE".equalsIgnoreCase(vColList.get(vI).getParametroTelbetix())) {
								vOpStr = vOpStr.concat("€");
							} else if ("NR".equalsIgnoreCase(vColList.get(vI).getTipoTelbetix())
									&& "VL".equalsIgnoreCase(vColList.get(vI).getParametroTelbetix())) {
								vOpStr = vOpStr.concat("£");
							} else if ("NR".equalsIgnoreCase(vColList.get(vI).getTipoTelbetix())
									&& "VV".equalsIgnoreCase(vColList.get(vI).getParametroTelbetix())) {
								vOpStr = vOpStr.concat("$");
							}
							Color vColor = aColumnHeaderFg;
							if ("NR".equalsIgnoreCase(vColList.get(vI).getTipoTelbetix()) && (vOpResult < 0)) {
								vColor = aNegativeTotalsColor;
							}
							vFontToUse.setColor(vColor);
							vOperationCellValue = new UIStyledPhrase(vOpStr, vFontToUse);
							vOperationCell = new PdfPCell(vOperationCellValue);
							vOperationCell.setHorizontalAlignment(Element.ALIGN_RIGHT);
							vOperationCellValue.font().setColor(vFontToUse.color());

						} catch (GridOperationException vExc) {
							vOperationCell = new PdfPCell(new UIStyledPhrase(" ", vFontToUse));

						}
					} else {
						vFontToUse.setColor(aColumnHeaderFg);
						vOperationCellValue = new UIStyledPhrase(" ", vFontToUse);
						vOperationCell = new PdfPCell(vOperationCellValue);
						vOperationCellValue.font().setColor(vHeaderFont.color());

					}
					if (Color.WHITE.equals(vBorderColor)) {
						vOperationCell.setBorder(Rectangle.TOP);
					} else if (vBorderColor == null) {
						vOperationCell.setBorder(Rectangle.NO_BORDER);
					}

					vOperationCell.setBorderColor(vBorderColor);
					vOperationCell.setBorderWidthTop((float) 1.5);

					vOperationCell.setBackgroundColor(aColumnHeaderBg);

					if (vWidth.length >= vI && vWidth[vI] != 0) {
						if (iIsAltRowColorActive)
							vOperationCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
						vTable.addCell(vOperationCell);

					} else {

						PdfPCell vEmptyCell = new PdfPCell();
						vEmptyCell.setBorder(iEmptyCellBorder);
						vEmptyCell.setBorderWidth(iEmptyCellBorderWidth);
						if (iIsAltRowColorActive)
							vEmptyCell.setBackgroundColor(iAltRowCol[(vTable.getRows().size() + 1) % 2]);
						vTable.addCell(vEmptyCell);

					}
				}
			}
		}

		return vTable;
	}

	/**
	 * Questo metodo stampa un PDFPTable.
	 *
	 * @param aUIGridXmlObjectGroup the U I grid xml object group
	 * @param aCellBorderDefaultColor the cell border default color
	 * @param aColumnHeaderFg the column header fg
	 * @param aColumnHeaderBg the column header bg
	 * @param aCellDefaultBg the cell default bg
	 * @param aCellDefaultFg the cell default fg
	 * @param aCellDefaultObjFg the cell default obj fg
	 * @param aCellDefaultNRFg the cell default NR fg
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 * @param aRowHeight the row height
	 * @param aWeightMatrix the weight matrix
	 * @param aMatrixGroupHeader the matrix group header
	 * @param aShowHeader the show header
	 * @param aResult the result
	 * @param aLevel the level
	 * @param aFilterDesc the filter desc
	 * @param aNegativeTotalsColor the negative totals color
	 *
	 * @return the array list
	 */
	public ArrayList<PdfPTable> printPdfPTable(UIGridXmlObjectGroup aUIGridXmlObjectGroup, Color aCellBorderDefaultColor,
			Color aColumnHeaderFg, Color aColumnHeaderBg, Color aCellDefaultBg, Color aCellDefaultFg, Color aCellDefaultObjFg,
			Color aCellDefaultNRFg, Font aHeaderFont, Font aBodyFont, float aAvailableWidth, String aRowHeight,
			UIGridXmlObject aWeightMatrix, String[] aMatrixGroupHeader, boolean aShowHeader, ArrayList<PdfPTable> aResult,
			int aLevel, String aFilterDesc, Color aNegativeTotalsColor) {

		// Walks a group tree depth-first and appends one table per printed group to aResult, the
		// list shared across the whole recursion.
		UIGridXmlObject vCalculationGrid = null;
		ArrayList<PdfPTable> vResultList = null;

		UIGridXmlObject vCompleteGrid = aUIGridXmlObjectGroup.getFilteredTable();

		if (vCompleteGrid != null && vCompleteGrid.hasColumnsOperations()) {
		}

		// A group is printed as one table when it is a leaf, or when no opened path lies under it
		// and expansion is not total. In the second case the explosion flag is false, so only
		// headings and totals are printed.
		if (aUIGridXmlObjectGroup.isLeaf() || (aUIGridXmlObjectGroup.hasOpenedGroupStatePath() == false && !iIsExpandedTotally)) {

			boolean vShowHeader = aShowHeader;
			// Only the first table printed by this instance is forced to show headings.
			// iIsFirstLeaf is never set back to true in this class, so later tables follow
			// aShowHeader, which is false inside the recursion.
			if (iIsFirstLeaf) {

				vShowHeader = true;
				iIsFirstLeaf = false;
			}

			UIGridXmlObject vGrid = aUIGridXmlObjectGroup.getInnerTable();
			PdfPTable vTable = null;

			String vGroupingColumn = aUIGridXmlObjectGroup.getGroupingColumn();
			String vGroupingValue = aUIGridXmlObjectGroup.getGroupingValue();

			boolean vGroupExplosionCondition = (aUIGridXmlObjectGroup.hasOpenedGroupStatePath() || iIsExpandedTotally);

			PdfPTable vSingleTable = printSinglePdfPTable(vGrid, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg,
					aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth,
					aRowHeight, aWeightMatrix, aMatrixGroupHeader, vShowHeader, aFilterDesc, vGroupExplosionCondition,
					aNegativeTotalsColor);
			if (vSingleTable != null) {
				vTable = vSingleTable;
			}

			// The table is appended to the shared list, and that same list is returned so the
			// caller receives every table in print order.
			ArrayList<PdfPTable> vRetList = (ArrayList<PdfPTable>) aResult;
			vRetList.add(vTable);

			return vRetList;
		} else {

			// Each child gets its own header list. The first child inherits the parent's headers,
			// while later children carry only their own "caption: value". A parent with {"A: 1"}
			// and children B=x and B=y gives {"A: 1", "B: x"} and then {"B: y"}.
			aLevel++;
			int vLoop = 0;

			Iterator<UIGridXmlObjectGroup> iter = aUIGridXmlObjectGroup.getInnerGroups().iterator();
			while (iter.hasNext()) {

				UIGridXmlObjectGroup vGroupedTableObject = iter.next();

				ArrayList<String> vGroupDesc = new ArrayList<String>(Arrays.asList(aMatrixGroupHeader));
				if (vLoop != 0)
					vGroupDesc = new ArrayList<String>();

				UIGridXmlObject vGrid = vGroupedTableObject.getInnerTable();
				String vColumnCod = vGroupedTableObject.getGroupingColumn();

				UIGridColumn vCol = vGrid.getColumnByCode(vColumnCod);
				String vColDes = vCol.getTxt();

				String vValue = vGroupedTableObject.getGroupingValue();
				vGroupDesc.add(vColDes + ": " + vValue);
				vLoop++;

				vResultList = printPdfPTable(vGroupedTableObject, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg,
						aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont,
						aAvailableWidth, aRowHeight, aWeightMatrix, (String[]) vGroupDesc.toArray(new String[vGroupDesc.size()]),
						false, aResult, aLevel, aFilterDesc, aNegativeTotalsColor);
			}

			// The returned list is the shared aResult when at least one inner group was printed.
			// It is null when the group has no inner groups.
			return vResultList;
		}
	}

	/**
	 * Questo metodo converte un oggetto XML in un oggetto PDFPTable.
	 *
	 * @param aUIGridXmlObject the U I grid xml object
	 * @param aAvailableWidth the available width
	 *
	 * @return Array di PDFPTable
	 */
	public PdfPTable[] toPdfPTable(UIGridXmlObject aUIGridXmlObject, float aAvailableWidth) {
		// Both fonts are embedded Helvetica CP1252 at size 8: normal black for the body and bold
		// blue for headings. If creation fails, the fonts stay null and the main overload falls
		// back to its own defaults.
		Font vBodyFont = null;
		Font vHeadFont = null;
		try {
			vBodyFont = new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED), 8, Font.NORMAL,
					Color.black);
			vHeadFont = new Font(BaseFont.createFont(BaseFont.HELVETICA, BaseFont.CP1252, BaseFont.EMBEDDED), 8, Font.BOLD,
					Color.blue);
		} catch (DocumentException ex) {
			LogManager.error(ex);
		} catch (IOException ex) {
			LogManager.error(ex);
		}
		return toPdfPTable(aUIGridXmlObject, vHeadFont, vBodyFont, aAvailableWidth);
	}

	/**
	 * Questo metodo converte un oggetto XML in un oggetto PDFPTable.
	 *
	 * @param aUIGridXmlObject the U I grid xml object
	 * @param aHeaderFont the header font
	 * @param aBodyFont the body font
	 * @param aAvailableWidth the available width
	 *
	 * @return Array di PDFPTable
	 */
	public PdfPTable[] toPdfPTable(UIGridXmlObject aUIGridXmlObject, Font aHeaderFont, Font aBodyFont, float aAvailableWidth) {
		// Fixed colours are passed in this order: black border, red heading text, light gray
		// heading background, white cell background, black text, black object text and blue NR
		// text. There is no weight matrix and no group header.
		return toPdfPTable(aUIGridXmlObject, Color.black, Color.red, Color.lightGray, Color.white, Color.black, Color.black,
				Color.blue, aHeaderFont, aBodyFont, aAvailableWidth, null, "");
	}

	/**
	 * Questo metodo definisce la larghezza di ogni colonna di una tabella.
	 *
	 * @param aGrid the grid
	 * @param aReferenceFont the reference font
	 * @param aAvailableChar the available char
	 * @param aFontDim the font dim
	 *
	 * @return La matrice dei pesi delle colonne
	 */
	public static UIGridXmlObject toXmlPrintData(UIGridXmlObject aGrid, Font aReferenceFont, float aAvailableChar, float aFontDim) {

		// The weight matrix comes from calculateWeightMatrix over the visible columns, with
		// aAvailableChar and the font size. The constants 25, 25 and true are passed as they
		// stand, and aReferenceFont is not used.
		return (aGrid.calculateWeightMatrix(aGrid.getVisibleColumns(), aAvailableChar, 25, 25, true, aFontDim));
	}
}
