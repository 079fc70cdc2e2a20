/*
 * Builds a one-page PDF cover with iText. The constructor reads titles, font sizes, split
 * percentages, image paths and a name/value grid from a setup XML element, resolving variables in
 * every text it reads; buildFile then draws the page. The page gets a background image stretched
 * under the content, then a single-column table stacked as a logo band, a title body and a footer
 * that pairs the fourth title with the property rows, written from the top of the margin box.
 * run() builds the file and hands it to the GUI event, so setGuiEvent must be called first. With a
 * null setup element the field defaults are used.
 */
package Telbetix.smeui.uiform.page;

import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uidoc.UIDocEditorPanel;
import Telbetix.smeui.uiform.UIGeneratorInterface;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uiform.doc.UIPdfDocGenerator;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.PdfFormEvent;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.Chunk;
import com.lowagie.text.Document;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.dom4j.Element;

public class UIDocCover implements UIGeneratorInterface {

	public static final boolean SHOW_BORDER = false;

	/**
	 * Templates resolved through UIVariableManager, both as field defaults and whenever the setup
	 * element gives an empty Img or Logo attribute.
	 */
	public static final String DEFAULT_SFO = "[IMG:VO;COD_SEL;SFO_000]";
	public static final String DEFAULT_LOG = "[IMG:VO;COD_SEL;LOG_000]";

	Element iCoverSetupEl = null;

	/**
	 * Created when the object is built, with the session id and a millisecond timestamp in its
	 * name; run() replaces it with buildFile's result, which is null when writing failed.
	 */
	File iOutputFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "COV", "cover_" + System.currentTimeMillis() + ".pdf");

	String iLogoPath = "\\\\fileserver.example\\DFS_ROOT\\shared\\Docs\\Images\\LOGO.jpg";
	String iTitolo1  = "";
	String iTitolo2  = "";
	String iTitolo3  = "";
	String iTitolo4  = "";
	String iImgPath  = UIVariableManager.resolveVariables(DEFAULT_SFO, true);
	String iLogoImgPath = UIVariableManager.resolveVariables(DEFAULT_LOG, true);
	String iUser     = "";
	String iVersion  = "";
	/**
	 * Captured once at construction time, in the JVM's default locale format.
	 */
	String iTime     = Calendar.getInstance().getTime().toLocaleString();
	UIGridXmlObject iDataGrid = null;

	/**
	 * Bands in percent of the height inside the margins: the logo gets iLogoSplit, the body
	 * iHorizontalSplit, and the properties the remainder, 100 - 5 - 50 = 45 with the defaults.
	 */
	int iLogoSplit = 5;
	int iVerticalSplit   = 60;
	int iHorizontalSplit = 50;
	int iF01Dim = 10;
	int iF02Dim = 10;
	int iF03Dim = 10;
	int iF04Dim = 10;
	int iFPROPDim = 10;

	Rectangle iSize = null;

	boolean iOpenProduced = false;

	GenericGuiEvent iEvent = null;

	/**
	 * Each numeric attribute that is missing or not an integer falls back to a fixed value, so a
	 * bad setup never throws here; each text attribute is passed through UIVariableManager before
	 * it is stored.
	 */
	public UIDocCover(Element aCoverSetupEl, Rectangle aSize) {
		super();
		iSize = aSize;
		iCoverSetupEl = aCoverSetupEl;
		if (iCoverSetupEl != null) {
			String  vTit1Attr = iCoverSetupEl.attributeValue("T01","");
			String  vTit2Attr = iCoverSetupEl.attributeValue("T02","");
			String  vTit3Attr = iCoverSetupEl.attributeValue("T03","");
			String  vTit4Attr = iCoverSetupEl.attributeValue("T04","");
			String vFont1Attr = iCoverSetupEl.attributeValue("F01","");
			String vFont2Attr = iCoverSetupEl.attributeValue("F02","");
			String vFont3Attr = iCoverSetupEl.attributeValue("F03","");
			String vFont4Attr = iCoverSetupEl.attributeValue("F04","");
			String vFontPropAttr = iCoverSetupEl.attributeValue("FPR","");
			String vVerticalSplitAttr = iCoverSetupEl.attributeValue("VSplit","60");
			String vHorizontalSpliAttr = iCoverSetupEl.attributeValue("HSplit","50");
			// A missing attribute arrives as "", which fails to parse and lands in the catch, so
			// absent and malformed sizes behave the same.
			try {
				iF01Dim = Integer.parseInt(vFont1Attr);
			} catch (NumberFormatException ex) {
				iF01Dim = 10;
			}
			try {
				iF02Dim = Integer.parseInt(vFont2Attr);
			} catch (NumberFormatException ex) {
				iF02Dim = 10;
			}
			try {
				iF03Dim = Integer.parseInt(vFont3Attr);
			} catch (NumberFormatException ex) {
				iF03Dim = 10;
			}
			try {
				iF04Dim = Integer.parseInt(vFont4Attr);
			} catch (NumberFormatException ex) {
				iF04Dim = 10;
			}
			try {
				iFPROPDim = Integer.parseInt(vFontPropAttr);
			} catch (NumberFormatException ex) {
				iFPROPDim = 10;
			}
			try {
				iVerticalSplit = Integer.parseInt(vVerticalSplitAttr);
			} catch (NumberFormatException ex) {
				iVerticalSplit = 60;
			}
			try {
				iHorizontalSplit = Integer.parseInt(vHorizontalSpliAttr);
			} catch (NumberFormatException ex) {
				iHorizontalSplit = 60;
			}
			iTitolo1 = UIVariableManager.resolveVariables(vTit1Attr, true);
			iTitolo2 = UIVariableManager.resolveVariables(vTit2Attr, true);
			iTitolo3 = UIVariableManager.resolveVariables(vTit3Attr, true);
			iTitolo4 = UIVariableManager.resolveVariables(vTit4Attr, true);
			// The fourth title may come from the element's CDATA instead of T04, but only when T04
			// resolves to nothing and a Contenuto child is present.
			if ((iTitolo4 == null || "".equalsIgnoreCase(iTitolo4)) && iCoverSetupEl.element("Contenuto") != null) {
				iTitolo4 = UIXmlUtilities.getCDataFromElement(iCoverSetupEl);
			}
			if (iTitolo4 == null) iTitolo4 = "";
			String vTempSfoImg = iCoverSetupEl.attributeValue("Img");
			if (StringUtility.isEmptyString(vTempSfoImg)) vTempSfoImg = DEFAULT_SFO;
			iImgPath = UIVariableManager.resolveVariables(vTempSfoImg, true);
			String vTempLogoImg = iCoverSetupEl.attributeValue("Logo");
			if (StringUtility.isEmptyString(vTempLogoImg)) vTempLogoImg = DEFAULT_LOG;
			iLogoImgPath = UIVariableManager.resolveVariables(vTempLogoImg, true);

			Element vRighe = iCoverSetupEl.element("Righe");
			if (vRighe != null) {
				iDataGrid = new UIGridXmlObject(new UIGridColumn[] {
					new UIGridColumn("Nome", LangManager.getMsgDef("LAB.0046", "Nome", new String[] {}), "", "30", "R", "**", "", ""),
					new UIGridColumn("Valore"  , LangManager.getMsgDef("MSG.0754","valore",new String[] {}), "", "30", "R", "**", "", "")
				});
				// Each Riga becomes one grid row; insertProperties later reads column 0 as the
				// name and column 1 as the value.
				ArrayList vList = new ArrayList(vRighe.elements("Riga"));
				for (int i = 0;i < vList.size();i++) {
					String vValue = ((Element) vList.get(i)).attributeValue("Fld", "");
					// The pipe is escaped because split takes a regex; for example
					// Fld="Author|Smith" gives name Author and value Smith, each part resolved
					// separately.
					String[] vValues = vValue.split("\\|");
					for (int j = 0;j < vValues.length;j++) {
						vValues[j] = UIVariableManager.resolveVariables(vValues[j], true);
					}
					iDataGrid.addRow(new UIGridRow("","","",vValues));
				}
			}
		}
	}

	/**
	 * @see Telbetix.smeui.uiform.UIGeneratorInterface#buildFile()
	 */
	public File buildFile() {
		return buildFile(iSize);
	}

	/**
	 * Returns the written file, or null if the writer or table layout threw; a failing background
	 * image is only logged and does not make the result null.
	 */
	protected File buildFile(Rectangle aSize) {
		if (iCoverSetupEl != null) {
			String vLogText = "Richiesta copertina con configurazione "+iCoverSetupEl.asXML();
			LogManager.logSYSOUT(vLogText);
			LogManager.log("COV",2,vLogText);
		}
		iSize = aSize;
		File vRet = null;
		// Page size comes from the argument, which also overwrites iSize so later calls reuse it.
		Document iDocument = new Document(iSize);
		try {
			PdfWriter vWriter = PdfWriter.getInstance(iDocument, new FileOutputStream(getOutputFile()));
			iDocument.open();

			try {
				Image vCoverImage = null;
				// The image is scaled to the full page, ignoring margins and aspect ratio, and
				// placed on the under-content layer so the table drawn later sits on top.
				if (iImgPath != null && !"".equalsIgnoreCase(iImgPath.trim())) {
					vCoverImage = Image.getInstance(iImgPath);
					vCoverImage.scaleAbsolute(iDocument.getPageSize().width(), iDocument.getPageSize().height());
					vCoverImage.setAbsolutePosition(0, 0);
					vWriter.getDirectContentUnder().addImage(vCoverImage,true);
				}
			} catch (Exception e) {
				LogManager.error("Unable to add image to the cover", e);
			}

			// For A4 landscape (842 x 595) with 36-point margins this is 595 - 72 = 523, split
			// into 26.15 for the logo, 261.5 for the body and 235.35 for the properties.
			float vAvailableHeight = iDocument.getPageSize().height() - iDocument.topMargin() - iDocument.bottomMargin();

			PdfPTable vTable = new PdfPTable(1);
			vTable.getDefaultCell().setBorder(0);
			// The table is placed with writeSelectedRows rather than added to the document, so it
			// needs an explicit total width; here 842 - 72 = 770 for A4 landscape.
			vTable.setTotalWidth(iDocument.getPageSize().width() - iDocument.leftMargin() - iDocument.rightMargin());
			/* Logo */
			vTable = insertCoverLogo(vTable, iLogoImgPath, vAvailableHeight / 100 * iLogoSplit);
			/* Corpo */
			vTable = insertCoverBody(vTable, iTitolo1, iTitolo2, iTitolo3, null, vAvailableHeight / 100 * iHorizontalSplit);
			/* Proprieta */
			vTable = insertProperties(vTable, iDataGrid, vAvailableHeight / 100 * (100 - iLogoSplit - iHorizontalSplit));

			// Rows 0 to -1 mean all rows; the y coordinate equals page height minus top margin, so
			// the table hangs from the top edge of the margin box.
			vTable.writeSelectedRows(0, -1, iDocument.leftMargin(), vAvailableHeight + iDocument.bottomMargin(), vWriter.getDirectContent());
			vRet = getOutputFile();
		} catch (DocumentException | IOException de) {
			LogManager.error(de.getMessage());
		}

		// Closed outside the try so the document is closed on both the success and the failure
		// path.
		iDocument.close();

		return vRet;
	}

	/**
	 * Adds one row holding a fixed-height cell with a two-column inner table, 80% empty and 20%
	 * logo; if the image cannot be loaded only the empty cell is added.
	 */
	private PdfPTable insertCoverLogo(PdfPTable aTable, String aPath, float aAvailableHeight) {
		PdfPTable vTable = aTable;
		if (vTable != null) {
			PdfPTable vInnerTable = new PdfPTable(2);
			vInnerTable.getDefaultCell().setBorderColor(Color.blue);
			vInnerTable.getDefaultCell().setBorder(0);
			vInnerTable.getDefaultCell().setHorizontalAlignment(2);
			vInnerTable.getDefaultCell().setVerticalAlignment(1);
			try {
				vInnerTable.setWidths(new float[] { 0.8f, 0.2f });
			} catch (DocumentException ex1) {
				LogManager.error(ex1);
			}

			vTable.getDefaultCell().setBorder(0);

			Image vImg = null;
			try {
				if (aPath != null && !"".equalsIgnoreCase(aPath.trim()))
					vImg = Image.getInstance(aPath);
			} catch (Exception ex) {
				LogManager.error(ex);
			}

			vInnerTable.addCell("");
			if (vImg != null)
				vInnerTable.addCell(vImg);

			// The fixed height pins the logo band to its share of the page whatever the image
			// size.
			PdfPCell vInnerCell = new PdfPCell(vInnerTable);
			float vInnerCellHeight = aAvailableHeight;
			vInnerCell.setFixedHeight(vInnerCellHeight);
			vInnerCell.setBorder(0);
			vInnerCell.setBorderColor(Color.green);

			vTable.addCell(vInnerCell);
		}
		return vTable;
	}

	/**
	 * The third argument is used as a notes line under the two titles; the image argument is not
	 * read in the method body.
	 */
	private PdfPTable insertCoverBody(PdfPTable aTable, String aTitle1, String aTitle2, String aNotes, String aMainImage, float aAvailableHeight) {
		PdfPTable vTable = aTable;
		if (vTable != null) {
			float vTableWidth = vTable.getTotalWidth();
			PdfPTable vInnerTable = new PdfPTable(1);
			vInnerTable.getDefaultCell().setBorder(0);
			vInnerTable.getDefaultCell().setHorizontalAlignment(1);
			PdfPCell vDummyCell = new PdfPCell();
			vDummyCell.setBorder(0);
			// The four bands use 80, 50, 30 and 70 units of 230, which together make half the body
			// height; for a 261.5 body the spacer is 130.75 / 230 * 80 = 45.48.
			float vDummyHeight = (aAvailableHeight / 2.0f) / 230 * 80;
			vDummyCell.setFixedHeight(vDummyHeight);
			vInnerTable.addCell(vDummyCell);
			if (aTitle1 != null) {
				float vTit1Height = (aAvailableHeight / 2.0f) / 230 * 50;
				Paragraph vT1Paragraph = new Paragraph();
				// Font size is the band height minus 10, capped at 40; for a 28.42 band that is
				// 18.42.
				float vTxtDim = Math.min(40,vTit1Height - 10);
				Font vT1Font = FontFactory.getFont("Arial", "Cp1252", true, vTxtDim, Font.NORMAL, Color.decode("#" + "000000"));
				Chunk vT1Chunk = new Chunk(aTitle1, vT1Font);
				float vT1ChunkWidth = vT1Chunk.getWidthPoint();
				// When the title is at least as wide as the table, the font is shrunk so the text
				// fits.
				if (vTableWidth <= vT1ChunkWidth) {
					if (vT1ChunkWidth > 1.5 * vTableWidth) {
						// Text much wider than the table: size it to fit over several lines
						double vCalculatedLineNumber = Math.ceil(vT1ChunkWidth/(vTableWidth-5));
						// Example: a 1600-point chunk in a 770 table gives ceil(1600 / 765) = 3
						// lines and a size of (28.42 - 3) / 3 = 8.47.
						vTxtDim = new Double((vTit1Height-vCalculatedLineNumber)/vCalculatedLineNumber).floatValue();
					} else {
						// Example: a 900-point chunk at size 18.42 becomes 18.42 * 765 / 900 =
						// 15.66, enough for one line.
						vTxtDim = vTxtDim * ((vTableWidth-5) / vT1ChunkWidth);
					}
					vT1Font = FontFactory.getFont("Arial", "Cp1252", true, vTxtDim, Font.NORMAL, Color.decode("#" + "000000"));
					vT1Chunk = new Chunk(aTitle1,vT1Font);
				}
				Phrase vT1Phrase = new Phrase(0,vT1Chunk);
				vT1Paragraph.add(vT1Phrase);
				PdfPCell vTit1Cell = new PdfPCell(vT1Paragraph);
				vTit1Cell.setFixedHeight(vTit1Height);
				vTit1Cell.setVerticalAlignment(7);
				vTit1Cell.setBorder(0);
				vTit1Cell.setHorizontalAlignment(1);
				vInnerTable.addCell(vTit1Cell);
			}
			if (aTitle2 != null) {
				// At least 20 points tall; with the 261.5 body the computed 17.05 is raised to 20,
				// giving a font size of min(30, 10) = 10.
				float vTit2Height = Math.max((aAvailableHeight / 2.0f) / 230 * 30,20);
				Paragraph vT2Paragraph = new Paragraph();
				float vTxtDim = Math.min(30,vTit2Height - 10);
				Font iT2Font1 = FontFactory.getFont("Arial", "Cp1252", true, vTxtDim, Font.NORMAL, Color.decode("#" + "000000"));
				Chunk vT2Chunk = new Chunk(aTitle2, iT2Font1);
				float vT2ChunkWidth = vT2Chunk.getWidthPoint();
				if (vTableWidth <= vT2ChunkWidth) {
					// Unlike the first title there is no 1.5x case: lines are ceil(width / table
					// width) and the size is (height - 1) / lines.
					double vCalculatedLineNumber = Math.ceil(vT2ChunkWidth/vTableWidth);
					vTxtDim = new Double((vTit2Height-1) / vCalculatedLineNumber).floatValue();
					iT2Font1 = FontFactory.getFont("Arial", "Cp1252", true, vTxtDim, Font.NORMAL, Color.decode("#" + "000000"));
					vT2Chunk = new Chunk(aTitle2,iT2Font1);
				}
				Phrase vT2Phrase = new Phrase(0,vT2Chunk);
				vT2Paragraph.add(vT2Phrase);
				PdfPCell vTit2Cell = new PdfPCell(vT2Paragraph);
				vTit2Cell.setFixedHeight(vTit2Height);
				vTit2Cell.setVerticalAlignment(7);
				vTit2Cell.setBorder(0);
				vTit2Cell.setHorizontalAlignment(1);
				vInnerTable.addCell(vTit2Cell);
			}
			if (aNotes != null) {
				float vNotesHeight = Math.max((aAvailableHeight / 2.0f) / 230 * 70,20);
				Paragraph vNotesParagraph = new Paragraph();
				// Notes font is the band height minus 15, capped at 15; a 39.8 band gives 15.
				vNotesParagraph.add(new Phrase(aNotes, FontFactory.getFont("Arial", "Cp1252", true, Math.min(15.0f, vNotesHeight-15), Font.NORMAL, Color.decode("#" + "000000"))));
				PdfPCell vNotesCell = new PdfPCell(vNotesParagraph);
				vNotesCell.setFixedHeight(vNotesHeight);
				vNotesCell.setVerticalAlignment(7);
				vNotesCell.setBorder(0);
				vNotesCell.setHorizontalAlignment(1);
				vInnerTable.addCell(vNotesCell);
			}

			PdfPCell vInnerCell = new PdfPCell(vInnerTable);
			vInnerCell.setFixedHeight(aAvailableHeight);
			vInnerCell.setBorder(0);

			vTable.addCell(vInnerCell);
		}
		return vTable;
	}

	/**
	 * Stacks user, version and date lines, right-aligned at 12 points, with fixed heights of 20,
	 * 20 and 30, inside a cell of the given height; a null argument skips its line.
	 */
	private PdfPTable insertCoverFooter(PdfPTable aTable, String aUser, String aVers, String aData, float aAvailableHeight) {
		PdfPTable vTable = aTable;
		if (vTable != null) {
			PdfPTable vInnerTable = new PdfPTable(1);
			vInnerTable.getDefaultCell().setBorder(0);

			if (aUser != null) {
				Phrase vPhrase = new Phrase(0,aUser,FontFactory.getFont("Arial", "Cp1252", true, 12.0f, Font.NORMAL, Color.decode("#" + "000000")));
				PdfPCell vUserCell = new PdfPCell(vPhrase);
				vUserCell.setBorder(0);
				vUserCell.setVerticalAlignment(7);
				vUserCell.setHorizontalAlignment(2);
				vUserCell.setFixedHeight(20);
				vInnerTable.addCell(vUserCell);
			}
			if (aVers != null) {
				Phrase vPhrase = new Phrase(0,aVers,FontFactory.getFont("Arial", "Cp1252", true, 12.0f, Font.NORMAL, Color.decode("#" + "000000")));
				PdfPCell vVersCell = new PdfPCell(vPhrase);
				vVersCell.setBorder(0);
				vVersCell.setVerticalAlignment(7);
				vVersCell.setHorizontalAlignment(2);
				vVersCell.setFixedHeight(20);
				vInnerTable.addCell(vVersCell);
			}
			if (aData != null) {
				Phrase vPhrase = new Phrase(0,aData,FontFactory.getFont("Arial", "Cp1252", true, 12.0f, Font.NORMAL, Color.decode("#" + "000000")));
				PdfPCell vDataCell = new PdfPCell(vPhrase);
				vDataCell.setBorder(0);
				vDataCell.setVerticalAlignment(7);
				vDataCell.setHorizontalAlignment(2);
				vDataCell.setFixedHeight(30);
				vInnerTable.addCell(vDataCell);
			}
			PdfPCell vInnerCell = new PdfPCell(vInnerTable);
			vInnerCell.setFixedHeight(aAvailableHeight);
			vInnerCell.setBorder(0);

			vTable.addCell(vInnerCell);
		}
		return vTable;
	}

	/**
	 * Builds a three-column footer row: the styled fourth title on the left (50%), an empty gap
	 * (10%) and a nested table of name/value rows on the right (40%).
	 */
	private PdfPTable insertProperties(PdfPTable aTable, UIGridXmlObject aPropGrid, float aAvailableHeight) {
		boolean vBordCell = false;
		PdfPTable vTable = aTable;
		if (vTable != null) {
			float vPropFontDim = 10.0f;
			PdfPTable vPropertiesTable = new PdfPTable(1);
			if (vBordCell) {
				vPropertiesTable.getDefaultCell().setBorderColor(Color.yellow);
			} else {
				vPropertiesTable.getDefaultCell().setBorder(0);
			}
			if (aPropGrid != null) {
				for (int i = 0; i < aPropGrid.getRowsCount();i++) {
					String vPropName = aPropGrid.getValueForCell(i, 0);
					String vPropValue = aPropGrid.getValueForCell(i, 1);
					PdfPTable vProRowTable = new PdfPTable(2);
					try {
						vProRowTable.setWidths(new float[] { 0.4f, 0.6f });
					} catch (DocumentException ex) {
						LogManager.error(ex);
					}
					// Each property cell is fixed at the font size plus 4 points, so a long value
					// cannot grow the row.
					vProRowTable.getDefaultCell().setFixedHeight(vPropFontDim + 4.0f);
					if (vBordCell) {
						vProRowTable.getDefaultCell().setBorderColor(Color.red);
						vProRowTable.getDefaultCell().setBorderWidth(4.0f);
					} else {
						vProRowTable.getDefaultCell().setBorder(0);
					}

					vProRowTable.addCell(new Phrase(0,vPropName, FontFactory.getFont("Arial", "Cp1252", true, vPropFontDim, Font.NORMAL, Color.decode("#" + "000000"))));
					vProRowTable.addCell(new Phrase(0,vPropValue, FontFactory.getFont("Arial", "Cp1252", true, vPropFontDim, Font.NORMAL, Color.decode("#" + "000000"))));

					// The outer table's default cell height is set from this row table before it
					// is added, so each nested row keeps the height reported for it.
					float vPropHeight = vProRowTable.getTotalHeight();
					vPropertiesTable.getDefaultCell().setFixedHeight(vPropHeight);
					vPropertiesTable.addCell(vProRowTable);
				}
			}

			PdfPTable vFooterTable = new PdfPTable(3);
			try {
				vFooterTable.setWidths(new float[] { 0.5f, 0.1f, 0.4f });
			} catch (DocumentException ex) {
				LogManager.error(ex);
			}
			vFooterTable.getDefaultCell().setBorder(0);
			vFooterTable.getDefaultCell().setFixedHeight(vFooterTable.getTotalHeight());

			// The fourth title is passed through the editor panel's display conversion and then
			// turned into a styled phrase by the PDF generator.
			String vTitolo4 = iTitolo4;
			if (iTitolo4 != null) {
				vTitolo4 = UIDocEditorPanel.getTextToShow(iTitolo4, 0);
			}

			UIStyledPhrase vPhrase = UIPdfDocGenerator.getPhrase(vTitolo4, FontFactory.getFont("Arial", "Cp1252", true, vPropFontDim, Font.NORMAL, Color.decode("#" + "000000")));
			vFooterTable.addCell(vPhrase);
			vFooterTable.addCell("");
			vFooterTable.addCell(vPropertiesTable);

			vTable.addCell(vFooterTable);

		}
		return vTable;
	}

	/**
	 * @see Telbetix.smeui.uiform.UIGeneratorInterface#isOpenProduced()
	 */
	public boolean isOpenProduced() {
		return iOpenProduced;
	}

	/**
	 * @see Telbetix.smeui.uiform.UIGeneratorInterface#manageSetup(Telbetix.smeui.uimainmodule.MainGuiFrame, org.dom4j.Document)
	 */
	public Element manageSetup(MainGuiFrame aMainGuiFrame, org.dom4j.Document aDocument) {
		// Do nothing.
		return null;
	}

	/**
	 * @see Telbetix.smeui.uiform.UIGeneratorInterface#run()
	 */
	public void run() {
		// The cast requires that setGuiEvent was called with a PdfFormEvent; when buildFile
		// returns null nothing is added and the output file reference becomes null.
		iOutputFile = buildFile();
		if (iOutputFile != null) ((PdfFormEvent) iEvent).addGeneratedFile(iOutputFile);
	}

	/**
	 * @see Telbetix.smeui.uiform.UIGeneratorInterface#setGuiEvent(Telbetix.smeui.uimainmodule.events.GenericGuiEvent)
	 */
	public void setGuiEvent(GenericGuiEvent aEvent) {
		iEvent = aEvent;
	}

	/**
	 * Stand-alone run with no setup element on landscape A4, opening the result only if the file
	 * exists.
	 */
	public static void main(String[] args) {
		UIDocCover vCover = new UIDocCover(null, PageSize.A4.rotate());
		vCover.buildFile();
		File vOutFile = vCover.getOutputFile();
		if (vOutFile != null && FileUtility.fileExists(vOutFile)) {
			FileOpener.openFile(vOutFile);
		}
	}

	/**
	 * @return the outputFile
	 */
	public File getOutputFile() {
		return iOutputFile;
	}

	/**
	 * @see Telbetix.smeui.uiform.UIGeneratorInterface#setOpenProduced(boolean)
	 */
	public void setOpenProduced(boolean aFlag) {
		iOpenProduced = aFlag;
	}

	/**
	 * @see Telbetix.smeui.uiform.UIGeneratorInterface#isNewSetup()
	 */
	public boolean isNewSetup() {
		// Always false, so callers never treat this generator as needing a new setup.
		return false;
	}

}
