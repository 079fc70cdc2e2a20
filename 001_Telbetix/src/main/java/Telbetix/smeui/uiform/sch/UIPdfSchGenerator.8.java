package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.SystemUtils;
import Telbetix.smedg.UIPDFGenerator;
import Telbetix.smedg.utility.TableFromFunctionResponse;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIPdfPCell;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uiform.doc.UIPdfDocGenerator;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uireportmodule.ReportUtility;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.BadElementException;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.StringTokenizer;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIPdfSchGenerator extends UIDocGenerator {
	/*
	 * Funzione Utilità per generare PdfPTable da xml
	 * (da una funzione oppure dal path di un file XML locale)
	 */
	public static TableFromFunctionResponse buildPdfPTableFromXmlString(String aElAsString
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, Boolean aFunctionMode
			, Float aAvailableWidth
			, String aColumnCalcCode)
	{
		TableFromFunctionResponse vRet = new TableFromFunctionResponse();
		String vElString = StringUtility.cleanUnsupportedBlank(aElAsString);
		LogManager.logSYSOUT("Richiesta generazione tabella PDF di funzione: "+vElString);
		byte[] vBuff = vElString.getBytes();
		
		StringUtility.hexToBytes(vElString);
		StringUtility.bytesToHex(vBuff);
		
		UIFunInputStructure vStruct = UIFunctionDecoder.getFunInputStructure(vElString);
		if (UIFunctionDecoder.isValidSyntaxFormat(vElString) && vStruct != null && vStruct.isValidStruct()) {
			LogManager.logSYSOUT("Richiesta generazione tabella PDF di funzione: "+vElString);
			if (MainApplication.DEBUG) LogManager.logSYSOUT("Funzione da elaborare: "+vStruct.toString());
			// FRM and HTM functions get the NOTRANS(1) parameter appended before the request is
			// sent.
			if (vStruct.toString().startsWith("F(FRM") || vStruct.toString().startsWith("F(HTM") ) {
				vStruct.setParametro(vStruct.getParametro().concat(" NOTRANS(1)"));
			}
			String vRead = new UIXmlService(vStruct).requestXML(MainGuiFrame.getClientSessionID(), MainGuiFrame.getServerSessionID());
			LogManager.logSYSOUT("Restituito potenziale xml: "+vRead);
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vRead);
			// If the reply does not parse, the method returns a single-column empty table and this
			// wrapped string is not used.
			vElString = "<Base><Dati>"+vRead+"</Dati></Base>";
			if (vDoc != null) {
				vElString = "<Base><Dati>"+vDoc.getRootElement().asXML()+"</Dati></Base>";
			} else {
				// A reply that is not valid XML gives a one-column empty table rather than null.
				vRet.setTableArr(new PdfPTable[]{new PdfPTable(1)});
				return vRet;
			}
		} else if (StringUtility.isNotEmptyString(vElString) && FileUtility.fileExists(vElString) && !FileUtility.getFile(vElString).isDirectory()) {
			String vFilePath = FileUtility.validateStringAsCompletePath(vElString);
			LogManager.logSYSOUT("Richiesta generazione tabella PDF da file XML: "+vElString);
			Document vDoc = UIXmlUtilities.buildDocumentFromXmlFile(vFilePath);
			String vRead = "";
			if (vDoc != null) {
				vRead = vDoc.getRootElement().asXML();
			}
			vElString = "<Base><Dati>"+vRead+"</Dati></Base>";
			if (vDoc != null) {
				// A file whose root is already Base is used as is; any other root is wrapped in
				// Base/Dati so the later code always finds a Dati element.
				if (!vDoc.getRootElement().getName().equalsIgnoreCase("Base")) {
					vElString = "<Base><Dati>"+vDoc.getRootElement().asXML()+"</Dati></Base>";
				} else {
					vElString = vDoc.getRootElement().asXML();
				}
			} else {
				vRet.setTableArr(new PdfPTable[]{new PdfPTable(1)});
				return vRet;
			}
		}
		// aAvailableWidth is unboxed here, so a null width throws NullPointerException.
		vRet = buildPdfPTableFromXmlString(vElString, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth.floatValue(), aColumnCalcCode);
		return vRet;
	}
	
	/*
	 * Funzione Utilità per generare PdfPTable da xml
	 * (l'xml ricevuto viene anche salvato in un file temporaneo)
	 */
	public static TableFromFunctionResponse buildPdfPTableFromXmlString(String aElAsString
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, float aAvailableWidth
			, String aColumnCalcCode)
	{

		Element vEl = null;
		if (UIXmlUtilities.isValidElementFromString(aElAsString)) {
			vEl = UIXmlUtilities.buildElementFromString(aElAsString);
		}
		// A copy of the element is written to a temporary .s01 file under G53/environment/user for
		// both the filled and the empty Dati case; a failure to create the file is only logged.
		if (vEl != null && vEl.element("Dati") != null && vEl.element("Dati").elements().size() > 0) {
			File vTempFile = null;
			try {
				vTempFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "G53"+File.separator+MainGuiFrame.getDescAmbiente()+File.separator+MainGuiFrame.getUser(), ""+System.currentTimeMillis(), ".s01");
			} catch (IOException ex) {
				LogManager.error(ex);
			}
			if (vTempFile != null) {
				UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vEl.asXML()), vTempFile);
			}
		} else if (vEl != null){
			File vTempFile = null;
			try {
				vTempFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "G53"+File.separator+MainGuiFrame.getDescAmbiente()+File.separator+MainGuiFrame.getUser(), ""+System.currentTimeMillis(), ".s01");
			} catch (IOException ex) {
				LogManager.error(ex);
			}
			if (vTempFile != null) {
				UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vEl.asXML()), vTempFile);
			}
		}
		if (vEl != null) {
			try {
				return buildPdfPTableFromXml(vEl, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, aColumnCalcCode);
			} catch (BadElementException ex) {
				LogManager.error(ex);
				// Null is returned both for XML that does not parse and for a grid that iText
				// rejects, so callers must check for it.
				return null;
			}
		}
		return null;
	}
	/*
	 * Costruzione tabella PDF da xml: se l'xml contiene un UiForm viene generata
	 * una tabella di testo, altrimenti una griglia
	 */
	protected static TableFromFunctionResponse buildPdfPTableFromXml(Element aEl
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, float aAvailableWidth
			, String aColumnCalcCode) throws BadElementException 
	{
		TableFromFunctionResponse vRet = new TableFromFunctionResponse();
		Element vSub = aEl;
		vSub.attributeValue("Tit", "No tit.");
		Element vDataEl = aEl.element("Dati");
		String vFunz = vDataEl != null ? vDataEl.attributeValue("Funzione") : UIXmlUtilities.getFunzioneFromLoocupXmlDocument(
						UIXmlUtilities.buildDocumentFromXmlString(aEl.asXML()));
		boolean vIsDoc = false;
		// An empty Dati that names a function is filled by running that function; otherwise the
		// content is searched for UiTelbetix, UITelbetix, UiForm and Base, in that order.
		if (aEl != null && aEl.element("Dati") != null && aEl.element("Dati").elements().size() < 1 && vFunz != null) {
			vDataEl = retrieveXml(vFunz);
		} else {
			Element vTempEl = UIXmlUtilities.buildDocumentFromXmlString(aEl.asXML()).getRootElement();
			vDataEl = (Element)vTempEl.selectSingleNode("//UiTelbetix");
			if (vDataEl == null) {
				vDataEl = (Element)vTempEl.selectSingleNode("//UITelbetix");
			}
			if (vDataEl == null) {
				vDataEl = (Element)vTempEl.selectSingleNode("//UiForm");
				// Only a UiForm match is rendered as text; every other match goes to the grid
				// builder.
				if (vDataEl != null) vIsDoc = true;
			}
			if (vDataEl == null) {
				vDataEl = (Element)vTempEl.selectSingleNode("//Base");
			}
		}
		String vServiceTitle = "";
		PdfPTable[] vTable = null;
		if (vIsDoc) {
			Element vTextContentEl = vDataEl.element("Contenuto");
			vTable = new PdfPTable[]{buildTextPdfPTable(vTextContentEl)};
		} else if (vDataEl != null) {
			// The "//" path searches the whole document, not just vDataEl, so the title can come
			// from any Setup element.
			Element vSetup = (Element) vDataEl.selectSingleNode("//Setup");
			if (vSetup != null) {
				Element vProgram = vSetup.element("Program");
				if (vProgram != null) {
					vServiceTitle = vProgram.attributeValue("Title");
				}
			}
			vTable = buildGridPdfPTable(vDataEl, aCellBorderDefaultColor, aColumnHeaderFg, aColumnHeaderBg, aCellDefaultBg, aCellDefaultFg, aCellDefaultObjFg, aCellDefaultNRFg, aHeaderFont, aBodyFont, aAvailableWidth, aColumnCalcCode);
		} else {
			vTable = new PdfPTable[]{new PdfPTable(1)};
		}
		vRet.setTitle(vServiceTitle);
		vRet.setTableArr(vTable);
		return vRet;
	}
	
	private static PdfPTable buildTextPdfPTable(Element aTextContentEl) {
		PdfPTable vRetTable = new PdfPTable(1);
		if (aTextContentEl != null) {
			String vContentSource = UIXmlUtilities.getCDataFromElement(aTextContentEl);
			// The text table always has one column; a missing Contenuto gives an empty table with
			// no cells.
			vContentSource = UIDocGenerator.getTextToShow(vContentSource, 3);
			UIStyledParagraph vPhrase = UIPdfDocGenerator.getParagraph(vContentSource, FontFactory.getFont("Arial",
					BaseFont.CP1252, BaseFont.EMBEDDED, 8, Font.NORMAL, Color.decode("#000000")
					)
					);
			vRetTable.addCell(new PdfPCell(vPhrase));
		}
		return vRetTable;
	}
	
	private static PdfPTable[] buildGridPdfPTable(Element aElement
			, Color aCellBorderDefaultColor
			, Color aColumnHeaderFg
			, Color aColumnHeaderBg
			, Color aCellDefaultBg
			, Color aCellDefaultFg
			, Color aCellDefaultObjFg
			, Color aCellDefaultNRFg
			, Font aHeaderFont
			, Font aBodyFont
			, float aAvailableWidth
			, String aColumnCalcCode) throws BadElementException 
	{
		Color vBgColor = aCellDefaultBg;
		Color vFgColor = aCellDefaultFg;
		Font vHeaderFont = FontFactory.getFont(FontFactory.HELVETICA, 4, Font.BOLD, aColumnHeaderFg);
		BaseFont vInternationalFont = null;
		try {
			if (ReportUtility.INTERNATIONAL_MODE) {
				File arialUniFile = new File(SystemUtils.getWinFontsDir()+"\\arialuni.ttf");
				if (!arialUniFile.exists()) {
					arialUniFile = new File(UIPDFGenerator.LINUX_FONTS_PATH+"/arialuni.ttf");
				}
				if (arialUniFile.exists()) {
					vInternationalFont = BaseFont.createFont(arialUniFile.getPath(), ReportUtility.getFontEncoding(), false);
				} else {
					LogManager.info(LogManager.LOGGER.G53, "Font Arialuni.ttf not found, using default");
				}
			}
		} catch (DocumentException ex) {
            ex.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
		Font vBodyFont = vInternationalFont != null ? new Font(vInternationalFont, 6f, Font.NORMAL, vFgColor) : 
			FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, vFgColor);
		// risolvo possibili input di font diversi da quelli utilizzati
		if (aHeaderFont != null) vHeaderFont = aHeaderFont;
		if (aBodyFont != null) vBodyFont = aBodyFont;
		// The header colour is set only when a header background is given, and then to
		// aColumnHeaderFg, which may be null.
		if (aColumnHeaderBg != null) vHeaderFont.setColor(aColumnHeaderFg);
		if (vFgColor != null) vBodyFont.setColor(vFgColor);
		
		PdfPTable[] vTableArr = null;
		String vDataAsString = aElement.asXML();
		UIGridXmlObject vGrid = null;
		if (vDataAsString != null) {
			Document vGridDoc = UIXmlUtilities.buildDocumentFromXmlString(vDataAsString);
			vGrid = new UIGridXmlObject(vGridDoc);
		}
		if (vGrid != null) {
			// This branch always runs because vGrid is built whenever the element serialises, so
			// the manual table below is reached only if that is null.
			vTableArr = new UIPdfGrid(aColumnCalcCode).toPdfPTable(vGrid
							, aCellBorderDefaultColor
							, aColumnHeaderFg
							, aColumnHeaderBg
							, aCellDefaultBg
							, aCellDefaultFg
							, aCellDefaultObjFg
							, aCellDefaultNRFg
							, vHeaderFont
							, vBodyFont
							, aAvailableWidth
							, null
							, ""
			);
		} else {
			Element vGrigliaEl = aElement.element("Griglia");
			Element vRigheEl = aElement.element("Righe");
			// The manual path requires Griglia and Righe children; if either is missing it throws
			// NullPointerException.
			ArrayList vColList = new ArrayList(vGrigliaEl.elements("Colonna"));
	
			String[] vTipCol = new String[vColList.size()];
			PdfPTable vTable = new PdfPTable(vColList.size());
			vTable.getDefaultCell().setBorderColor(aCellBorderDefaultColor);
			vTable.setWidthPercentage(99f);
	
			for (int i = 0; i < vColList.size(); i++) {
				Element vCol = (Element) vColList.get(i);
	
				String vName = vCol.attributeValue("Txt", "");
				vTipCol[i] = vCol.attributeValue("Ogg", "");
	
				UIStyledPhrase vColHead = new UIStyledPhrase(vName, vHeaderFont);
				PdfPCell vColHeadCell = new PdfPCell(vColHead);
				vColHeadCell.setBackgroundColor(aColumnHeaderBg);
	
				vTable.addCell(vColHeadCell);
			}
	
			ArrayList vRowList = new ArrayList(vRigheEl.elements("Riga"));
	
			for (int i = 0; i < vRowList.size(); i++) {
				Element vRow = (Element) vRowList.get(i);
				String vField = vRow.attributeValue("Fld", "");
				// Doubling "||" twice is needed because one pass leaves runs like "|||" partly
				// unsplit; StringTokenizer drops empty tokens, so each empty field must become a
				// blank to keep later values in their own column.
				vField = StringUtility.replacePattern(vField, "||", "| |");
				vField = StringUtility.replacePattern(vField, "||", "| |");
	
				StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
				String vFieldValue = "";
				for (int j = 0; j < vColList.size(); j++) {
					vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
					String vFieldType = vTipCol[j];
	
					PdfPCell vCell = new PdfPCell(new UIStyledPhrase(" "));
					UIStyledPhrase vCellValue = new UIStyledPhrase(vFieldValue, vBodyFont);
					int vAlign = 0;
	
					// vBgColor and vFgColor are not reset per cell, so after the first typed
					// column the plain columns keep the object colours.
					if ("NR".equalsIgnoreCase(vFieldType)) {
						vBgColor = BG_TELBETIX_OGG_COLOR;
						vFgColor = aCellDefaultNRFg;
						vAlign = 2;// a destra
					} else if (!"".equalsIgnoreCase(vFieldType)) {
						vBgColor = BG_TELBETIX_OGG_COLOR;
						vFgColor = aCellDefaultObjFg;
						vAlign = 1;// centrato
					}
	
					vTable.getDefaultCell().setBackgroundColor(vBgColor);
					vTable.getDefaultCell().setHorizontalAlignment(vAlign);
					vTable.getDefaultCell().setBorder(
							PdfPCell.LEFT | PdfPCell.RIGHT | PdfPCell.TOP
									| PdfPCell.BOTTOM);
	
					// The cell takes its style from vCellValue, not from the default cell; the
					// default-cell settings above do not reach it.
					vCell = new PdfPCell(vCellValue);
					vCellValue.font().setColor(vFgColor);
	
					vTable.addCell(vCell);
				}
			}
			vTableArr = new PdfPTable[] { vTable };
		}
		return vTableArr;
	}
	
	protected PdfPTable[] buildPTableFromXml(String aElAsString, Boolean aIsSplittedTable) {
		Element vEl = UIXmlUtilities.buildElementFromString(aElAsString);
		boolean vIsSplittedTable = (aIsSplittedTable != null) ? aIsSplittedTable.booleanValue() : true;
		return buildPTableFromXml(vEl, null, vIsSplittedTable);
	}
	
	protected PdfPTable[] buildPTableFromXml(Element aEl) {
		return buildPTableFromXml(aEl, null, iIsSplittedTable);
	}
	
	protected void buildSplittedPTableFromXml(ArrayList aColList, ArrayList aRowList, int aFromRow, int aToRow
			, int aVisibleCols, int aColsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght
			, String[] aTipCol, Section aSection, Font aCellFont) {
		buildSplittedPTableFromXml(aColList, aRowList, aFromRow, aToRow, aVisibleCols, aColsNumber, aTextCol, aHideCol,
				aTextColLenght, aTipCol, aSection, -1, aCellFont);
	}
	
	/*
	 * Costruisce la tabella con le righe da aFromRow ad aToRow (colonne nascoste escluse),
	 * calcola le larghezze delle colonne in base al contenuto e la stampa
	 */
	protected void buildSplittedPTableFromXml(ArrayList aColList, ArrayList aRowList, int aFromRow, int aToRow
			, int aVisibleCols, int aColsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght
			, String[] aTipCol, Section aSection, int aStep, Font aCellFont) {
		float vFontSize = 8f;
		try {
			// A font size that does not parse falls back to 8.
			vFontSize = Float.parseFloat(iFontMatSize);
		} catch (NumberFormatException ex) {
			vFontSize = 8f;
		}
		Color vDftFgColor = iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iFgMatColor));
		Color vDftBgColor = iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iBgMatColor));
		Font vCellFont = aCellFont;
		// aCellFont must not be null and must carry a base font, since it is used to measure every
		// value.
		BaseFont vBaseCellFont = vCellFont.getBaseFont();
		ArrayList vColList = aColList;
		ArrayList vRowList = aRowList;
		int vVisibleCols = aVisibleCols;
		int vColsNumber = aColsNumber;
		String[] vTextCol = aTextCol;
		String[] vHideCol = aHideCol;
		String[] vTipCol = aTipCol;
		float[] vTextColLenght = aTextColLenght;
		PdfPTable vTable = new PdfPTable(vVisibleCols);
		vTable.getDefaultCell().setNoWrap(false);
		printPTableHeader(vColsNumber, vTextCol, vTipCol, vHideCol, vTable, false, isBlackAndWhite(), Color.lightGray,
				Color.blue, iDirectCb.createTemplate(20f, 20f));
		vRowList.size();
		for (int i = aFromRow; i < aToRow; i++) {
			Color vFgColor = vDftFgColor;
			Color vBgColor = vDftBgColor;
			// aToRow may exceed the row count; the loop stops at the last row instead of failing.
			if (i >= vRowList.size()) {
				break;
			}
			Element vRow = (Element) vRowList.get(i);
			String vField = vRow.attributeValue("Fld", "");
			// Doubling "||" twice is needed because one pass leaves runs like "|||" partly
			// unsplit; StringTokenizer drops empty tokens, so without the blank later values would
			// shift one column left.
			vField = StringUtility.replacePattern(vField, "||", "| |");
			vField = StringUtility.replacePattern(vField, "||", "| |");
	
			StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
			for (int j = 0; j < vColsNumber; j++) {
				// vHideCol, vTipCol and vTextColLenght must each hold at least aColsNumber
				// entries.
				if (!vHideCol[j].equalsIgnoreCase("H")) {
					new UIPdfPCell(new UIStyledPhrase(""));
					UIStyledPhrase vCellValue = new UIStyledPhrase("");
					String vFieldValue = "";
					vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
					String vFieldType = vTipCol[j];
					// la larghezza della colonna segue il valore più lungo
					float vFieldLength = vBaseCellFont.getWidthPoint(vFieldValue, 10f);
					vTextColLenght[j] = evaluateMax(vTextColLenght[j], vFieldLength);
	
					if (vFieldType.toUpperCase().startsWith("NR")) {
						vBgColor = vDftBgColor;
						vFgColor = vDftFgColor;
						vTable.getDefaultCell().setHorizontalAlignment(2);
					} else if (!"".equalsIgnoreCase(vFieldType)) {
						vBgColor = vDftBgColor;
						vFgColor = vDftFgColor;
						vTable.getDefaultCell().setHorizontalAlignment(0);
					} else {
						vBgColor = vDftBgColor;
						vFgColor = vDftFgColor;
						vTable.getDefaultCell().setHorizontalAlignment(0);
					}
	
					vCellValue.add(new UIStyledPhrase(vFieldValue, vCellFont));
					vTable.getDefaultCell().setBackgroundColor(vBgColor);
					vCellValue.font().setColor(vFgColor);
					vTable.addCell(vCellValue);
				} else {
					// il valore della colonna nascosta viene solo consumato
					String vHiddenValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
				}
			}
			// con una sezione la tabella si interrompe ogni vFragmentsize righe
			int vFragmentsize = 3000;
			// With a section the loop stops after row indexes 2999, 5999 and so on, so a call
			// covers at most 3000 rows starting on a multiple of 3000; without a section all rows
			// up to aToRow are added.
			if (i % vFragmentsize == vFragmentsize - 1 && aSection != null) {
				break;
			}
		}
		// The first row, filled by printPTableHeader, repeats as the header when the table breaks
		// across pages.
		vTable.setHeaderRows(1);
		vTable.setWidthPercentage(100f);
		int vTotTableWidth = 0;
		for (int i = 0; i < vTextColLenght.length; i++) {
			if (!vHideCol[i].equalsIgnoreCase("H")) {
				// The running total is truncated to int after every column, so fractional widths
				// are lost one by one and the total can fall below the float sum used for the
				// percentages.
				vTotTableWidth = (int) (vTotTableWidth + vTextColLenght[i]);
			}
		}
		float[] vWidths = new float[vVisibleCols];
		int j = 0;
		for (int i = 0; i < vHideCol.length; i++) {
			if (!vHideCol[i].equalsIgnoreCase("H")) {
				// Each visible column gets its share of the summed widths as a percentage, e.g.
				// measured widths 30, 50 and 20 give 30, 50 and 20 percent. If every visible value
				// measures zero the total is 0 and the division yields NaN.
				vWidths[j] = 100f * vTextColLenght[i] / vTotTableWidth;
				j++;
			}
		}
		try {
			vTable.setWidths(vWidths);
			vTable.setTotalWidth(vTotTableWidth);
		} catch (Exception ex) {
			LogManager.error(ex);
		}
		printTable(vTable, vColsNumber, vHideCol, aStep);
	}
}
