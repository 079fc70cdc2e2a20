package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileOpener;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smedg.utility.TableFromFunctionResponse;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridColumn;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridRow;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uiparg30.UIG30Utility;
import Telbetix.smeui.uisetup.SetupUtility;
import Telbetix.smeui.uisetup.UIDialogSetupEngine;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;
import com.lowagie.text.Chapter;
import com.lowagie.text.DocumentException;
import com.lowagie.text.Font;
import com.lowagie.text.PageSize;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfWriter;

import java.awt.Color;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.Element;

/**
 * Classe per la generazione di documenti PDF (conforme con lo standard definito
 * per la scheda)
 */
public class UIPdfSchGenerator extends UIDocGenerator
{

	/**
	 * Walks one layout "Sez" element and emits its content. A null aParagraphOrSection means top
	 * level, so a new Chapter is opened and the chapter counter advances; otherwise output goes
	 * under the given section. Data for the section is looked up in aDataEl by the layout "Name",
	 * so a layout section with no matching data node leaves vDataEl null.
	 */
	public void recursiveLayoutParsing(Element aSezEl, boolean aIsTitleSetted, Section aParagraphOrSection, Element aDataEl) throws DocumentException
	{
		// Font e interlinea dei titoli dalle definizioni di paragrafo, se presenti
		Phrase vParTCha = (Phrase) iPhraseTableDefinition.get("TCHA");
		// A leading of -1 tells UIStyledParagraph to keep its default spacing; it is replaced only
		// when a "TCHA" phrase definition exists.
		float vParTChaLeading = -1; // inizialmente attivo quello di default
		Font vChapterTitleFont = UIDocGenerator.FONT_CHAPTER_TITLE;
		if (vParTCha != null)
		{
			vParTChaLeading = vParTCha.leading();
			vChapterTitleFont = vParTCha.font();
		}

		Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
		float vParTSecLeading = -1; // inizialmente attivo quello di default
		Font vSectionTitleFont = UIDocGenerator.FONT_SECTION_TITLE;
		if (vParTSec != null)
		{
			vParTSecLeading = vParTSec.leading();
			vSectionTitleFont = vParTSec.font();
		}

		Element vSezEl = aSezEl;
		ArrayList vChildSezList = new ArrayList(vSezEl.elements("Sez"));

		Chapter vMainChapter = null;
		String vNameSezInLayout = vSezEl.attributeValue("Name");
		// The name is spliced into the XPath unescaped, so a name containing a single quote makes
		// the expression invalid.
		Element vDataEl = (Element) aDataEl.selectSingleNode("Sez[@Name='" + vNameSezInLayout + "']");

		// An empty string, never null, comes out of here, so the later "vTitSez == null" branches
		// that fall back to the layout name do not run in this method unless vTitSez is
		// reassigned.
		String vTitSez = vDataEl != null ? vDataEl.attributeValue("TitSez", "") : "";

		if (MainApplication.DEBUG)
			LogManager.logSYSOUT("Nome sezione= " + vNameSezInLayout);
		if (MainApplication.DEBUG)
			LogManager.logSYSOUT("Titolo sezione= " + vTitSez);
		String vLayout = vSezEl.attributeValue("PrtLay", "");

		// "Side" layout renders the whole section as one vertical-flow PdfPTable instead of one
		// entry per "Sub" element.
		if ("Side".equalsIgnoreCase(vLayout))
		{
			UIPdfSchVerticalFlowPTable vVertTable = new UIPdfSchVerticalFlowPTable(vSezEl, aDataEl, this, 0);
			String vSectionTextString = "";
			// Supporto scheda senza titoli
			if ("*NONE".equalsIgnoreCase(vSectionTextString))
			{
				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("tit= *NONE --> lo sbianco");
				vSectionTextString = "";
			}
			String vStringTitle = null;
			if (vTitSez == null)
				vStringTitle = vSezEl.attributeValue("Name", "");
			else
				vStringTitle = vTitSez;
			// Supporto scheda senza titoli
			if ("*NONE".equalsIgnoreCase(vStringTitle))
			{
				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("Name= *NONE --> lo sbianco");
				vStringTitle = "";
			}
			boolean vHasSub = false;
			UIStyledParagraph vTitle = null;
			vTitle = new UIStyledParagraph(vStringTitle, vChapterTitleFont, vParTChaLeading);

			// At top level a chapter is added, then a blank paragraph as spacing, then the table;
			// the order fixes where the table lands in the document.
			if (aParagraphOrSection == null)
			{
				vMainChapter = new Chapter(vTitle, ++this.iChapterDocumentCounter);
				if (isSectionNumberVisible())
					vMainChapter.setNumberDepth(20);
				else
					vMainChapter.setNumberDepth(0);
				iDocument.add(vMainChapter);
				iDocument.add(new Paragraph(" "));
				iDocument.add(vVertTable.getTable()); // in case of flow is PTable
			} else
			{
				// Reuses the last element already added to the parent when it is a Section,
				// retitling it instead of nesting a new one; an empty parent makes vLast - 1 equal
				// -1 here.
				int vLast = aParagraphOrSection.size();
				Object vLastAddedToSection = aParagraphOrSection.get(vLast - 1);
				Section vSection = null;
				if (vLastAddedToSection instanceof Section)
				{
					vSection = (Section) vLastAddedToSection;
					vSection.setTitle(vTitle);
				} else
					vSection = aParagraphOrSection.addSection(vTitle);
				iDocument.add(vSection);
				iDocument.add(vVertTable.getTable()); // in case of flow is PTable
			}

		} else if (vChildSezList.size() < 1)
		{
			if (MainApplication.DEBUG)
				LogManager.logSYSOUT("Questa sezione non ha sezioni figlie");
			ArrayList vSubList = new ArrayList(vDataEl.elements("Sub"));
			int vSectionCounter = 1;

			for (int j = 0; j < vSubList.size(); j++)
			{
				Element vSubEl = (Element) vSubList.get(j);
				String vSectionTextString = vSubEl.attributeValue("Tit", "No Sez. Tit4");

				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("Sottosezione " + j + ", tit= " + vSectionTextString);
				// Supporto scheda senza titoli
				if ("*NONE".equalsIgnoreCase(vSectionTextString))
				{
					if (MainApplication.DEBUG)
						LogManager.logSYSOUT("tit= *NONE --> lo sbianco");
					vSectionTextString = "";
				}
				UIStyledParagraph vSectionText = null;

				String vStringTitle = null;
				if (vTitSez == null)
					vStringTitle = "";
				else
					vStringTitle = vTitSez;
				// Supporto scheda senza titoli
				if ("*NONE".equalsIgnoreCase(vStringTitle))
				{
					if (MainApplication.DEBUG)
						LogManager.logSYSOUT("Name= *NONE --> lo sbianco");
					vStringTitle = "";
				}

				vSectionText = new UIStyledParagraph(vSectionTextString, vSectionTitleFont, vParTSecLeading);

				boolean vHasSub = false;
				UIStyledParagraph vTitle = vSectionText;

				// Only the first Sub at top level opens a chapter; once a Sub is accepted,
				// aParagraphOrSection is switched to that chapter so the remaining Subs go under
				// it instead of each opening another chapter.
				if (aParagraphOrSection == null)
				{
					// vTitle was just assigned a non-null paragraph, so this condition always
					// holds.
					if (vTitle != null)
						vTitle = new UIStyledParagraph(vStringTitle, vChapterTitleFont, vParTChaLeading);

					vMainChapter = new Chapter(vTitle, ++this.iChapterDocumentCounter);
					if (isSectionNumberVisible())
						vMainChapter.setNumberDepth(20);
					else
						vMainChapter.setNumberDepth(0);

					iDocument.add(vMainChapter);

					// vSectionCounter advances only when the Sub was actually added, keeping the
					// numbering without gaps for skipped Subs.
					if (elaborateXmlSectionElement(vSubEl, vMainChapter, vSectionCounter, vSectionText))
					{ // it means that section has been added to parent sections
						aParagraphOrSection = vMainChapter;
						vSectionCounter++;
					}

				} else
				{
					if (vTitle != null)
						vTitle = new UIStyledParagraph(vStringTitle, vSectionTitleFont, vParTSecLeading);
					Section vSubSection = aParagraphOrSection;
					if (isSectionNumberVisible())
						vSubSection.setNumberDepth(20);
					else
						vSubSection.setNumberDepth(0);

					if (elaborateXmlSectionElement(vSubEl, vSubSection, vSectionCounter, vSectionText))
					{// it means that section has been added to parent sections
						vSectionCounter++;
					}
				}

			}

		} // END *CHILD_COUNT < 1
		else
		{
			if (MainApplication.DEBUG)
				LogManager.logSYSOUT("Questa sezione ha figlie.");
			// Section with children at top level: one chapter is opened and each child is parsed
			// recursively into it, in document order.
			if (aParagraphOrSection == null) // Managing Chapters (they have no parents)
			{
				String vChapterTitle = null;
				if (vTitSez == null)
					vChapterTitle = vSezEl.attributeValue("Name", "");
				else
					vChapterTitle = vTitSez;
				if (MainApplication.DEBUG)
					LogManager.logSYSOUT("Name= " + vChapterTitle);
				// Supporto scheda senza titoli
				if ("*NONE".equalsIgnoreCase(vChapterTitle))
				{
					if (MainApplication.DEBUG)
						LogManager.logSYSOUT("name= *NONE --> lo sbianco");
					vChapterTitle = "";
				}
				UIStyledParagraph vChapTitle = null;
				this.iChapterDocumentCounter++;
				vChapTitle = new UIStyledParagraph(vChapterTitle, vChapterTitleFont, vParTChaLeading);

				vMainChapter = new Chapter(vChapTitle, this.iChapterDocumentCounter);
				if (isSectionNumberVisible())
					vMainChapter.setNumberDepth(20);
				else
					vMainChapter.setNumberDepth(0);
				iDocument.add(vMainChapter);

				for (int i = 0; i < vChildSezList.size(); i++)
				{
					Element vChild = (Element) vChildSezList.get(i);
					recursiveLayoutParsing(vChild, aIsTitleSetted, vMainChapter, aDataEl);
				}

			} else
			// MANAGING SUBSECTIONS
			{
				// For nested sections the title is re-read from the layout element, not from the
				// data element.
				vTitSez = vSezEl.attributeValue("TitSez");

				Section vSubSection = aParagraphOrSection;
				if (isSectionNumberVisible())
					vSubSection.setNumberDepth(20);
				else
					vSubSection.setNumberDepth(0);

				for (int i = 0; i < vChildSezList.size(); i++)
				{
					Element vChild = (Element) vChildSezList.get(i);
					recursiveLayoutParsing(vChild, aIsTitleSetted, vSubSection, aDataEl);
				}

			}

		}

	}

	/**
	 * Expands the document, dumps a copy to a session temp file for inspection, then parses every
	 * top-level layout "Sez". A failed temp file only skips the dump.
	 */
	public void elaborateXmlDocument(Element aElement, boolean aIsTitleSetted, Section aParagraphOrSection) throws DocumentException
	{
		// ----EFFETTUARE QUI LA RECURSIVE ELEMENT EXPLOSION DEL DOC STRING----------
		aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);
		File vTemp = null;
		try
		{
			vTemp = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "DOC", "forpdf_sch_final", ".xml");
		} catch (IOException ex)
		{
			LogManager.error(ex);
		}

		if (vTemp != null)
		{

			UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), vTemp);
		}
		// -----------------------------------------------------------------------
		Font vChapterTitleFont = UIDocGenerator.FONT_CHAPTER_TITLE;
		// These fonts are the shared static instances, so setting their color changes it for every
		// later user of those constants.
		vChapterTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iChapterTitleFgColor));
		Font vSectionTitleFont = UIDocGenerator.FONT_SECTION_TITLE;
		vSectionTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iSectionTitleFgColor));
		// -----------------------------------------------------------

		Chapter vMainChapter = null;

		Element vLayoutEl = aElement.element("Layout");

		ArrayList vLayoutSezList = new ArrayList();
		if (vLayoutEl != null)
			vLayoutSezList = new ArrayList(vLayoutEl.elements("Sez"));

		for (int i = 0; i < vLayoutSezList.size(); i++)
		{
			Element vSez = (Element) vLayoutSezList.get(i);
			recursiveLayoutParsing(vSez, aIsTitleSetted, aParagraphOrSection, aElement);
		}

	}

	/**
	 * Variant that renders every top-level layout section as a vertical-flow table with 10 points
	 * of space before it. Unlike the other overload it assumes a "Layout" element exists and reads
	 * data from iRootEl, not aElement.
	 */
	public void elaborateXmlDocument(Element aElement, boolean aIsTitleSetted, Section aParagraphOrSection, boolean aNewOne) throws DocumentException
	{
		// ----EFFETTUARE QUI LA RECURSIVE ELEMENT EXPLOSION DEL DOC STRING----------
		aElement = recursiveElementExplosion(aElement, 0, iMaxLevel);
		File vTemp = null;
		try
		{
			vTemp = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "DOC", "forpdf_sch_final", ".xml");
		} catch (IOException ex)
		{
			LogManager.error(ex);
		}

		if (vTemp != null)
		{

			UIXmlUtilities.buildXmlFileFromDocument(UIXmlUtilities.buildDocumentFromXmlString(aElement.asXML()), vTemp);
		}
		// -----------------------------------------------------------------------
		Phrase vParTCha = (Phrase) iPhraseTableDefinition.get("TCHA");
		Font vChapterTitleFont = vParTCha != null ? vParTCha.font() : UIDocGenerator.FONT_CHAPTER_TITLE;
		vChapterTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iChapterTitleFgColor));

		Phrase vParTSec = (Phrase) iPhraseTableDefinition.get("TSEC");
		Font vSectionTitleFont = vParTSec != null ? vParTSec.font() : UIDocGenerator.FONT_SECTION_TITLE;
		vSectionTitleFont.setColor(TelbetixFormatUtility.colorCodeToColorObj(this.iSectionTitleFgColor));
		Chapter vMainChapter = null;

		Element vLayoutEl = aElement.element("Layout");

		ArrayList vLayoutSezList = new ArrayList(vLayoutEl.elements("Sez"));

		if (vLayoutSezList.size() > 0)
		{
			Element vValElement = ((Element) vLayoutSezList.get(0));
			String vChapterTitle = vValElement.attributeValue("Name", "");
			for (int i = 0; i < vLayoutSezList.size(); i++)
			{
				Element vSez = (Element) vLayoutSezList.get(i);
				UIPdfSchVerticalFlowPTable vTable = new UIPdfSchVerticalFlowPTable(vSez, iRootEl, this, 1);
				PdfPTable vTableToAdd = vTable.getTable();
				if (vTableToAdd != null)
				{
					vTableToAdd.setSpacingBefore(10F);
					iDocument.add(vTableToAdd); // in case of flow is PTable
					// Row splitting is set after the table was added to the document.
					vTableToAdd.setSplitRows(true);
				}
			}

		}

	}

	protected boolean isSplittedTable()
	{
		return iIsSplittedTable;
	}

	/**
	 * Manual test entry point: builds the same XML grid with three table builders into one PDF and
	 * opens it. args[2], when present, gives the input XML; with no arguments the user is asked
	 * for landscape.
	 */
	public static void main(String[] args)
	{
		File vOutputFile = null;
		try
		{
			vOutputFile = File.createTempFile("" + System.currentTimeMillis(), ".pdf");
		} catch (IOException ex1)
		{
			LogManager.error(ex1);
		}

		try
		{
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e)
		{
			LogManager.error(e);
		}
		String vXmlTest = args.length > 2 ? args[2] : "C:/Documents and Settings/tester/Desktop/testtabelle.xml";
		String vOrient = "V";
		if (args.length < 1)
			vOrient = 0 == JOptionPane.showConfirmDialog(null, "Vuoi in landscape?", "Test selector", JOptionPane.YES_NO_OPTION) ? "H" : "V";
		Rectangle vRect = PageSize.A4;
		// Landscape is A4 rotated, swapping width and height.
		if ("H".equalsIgnoreCase(vOrient))
			vRect = vRect.rotate();
		com.lowagie.text.Document vDocument = new com.lowagie.text.Document(vRect);
		// The document is opened before a writer is attached and opened again afterwards.
		vDocument.open();
		PdfWriter vWriter = null;
		try
		{
			vWriter = PdfWriter.getInstance(vDocument, new FileOutputStream(vOutputFile));
		} catch (FileNotFoundException ex1)
		{
			LogManager.error(ex1);
		} catch (DocumentException ex1)
		{
			LogManager.error(ex1);
		}
		vDocument.open();
		Document vXmlDoc = UIXmlUtilities.buildDocumentFromXmlFile(vXmlTest);
		UIGridXmlObject vGrid = new UIGridXmlObject(UIXmlUtilities.buildDocumentFromXmlString(vXmlDoc.getRootElement().element("Dati").element("UiTelbetix").asXML()));
		UIGridColumn[] vColsArr = vGrid.getVisibleColumns();

		String[] vColsName = new String[vColsArr.length];
		for (int i = 0; i < vColsName.length; i++)
			vColsName[i] = vColsArr[i].getTxt();

		UIGridRow[] vRows = vGrid.getRows();

		ArrayList vColsList = new ArrayList(Arrays.asList(vColsArr));
		ArrayList vRowsList = new ArrayList(Arrays.asList(vRows));

		double[] vWidths = vGrid.getColumnsWidth();
		float[] vFloatWidth = new float[vWidths.length];
		for (int i = 0; i < vFloatWidth.length; i++)
			vFloatWidth[i] = (float) vWidths[i];

		try
		{

			// Usable page height: page height minus top and bottom margins.
			float vAvailableHeight = (vDocument.getPageSize().height() - vDocument.topMargin() - vDocument.bottomMargin());
			Font vCellFont = new Font(BaseFont.createFont("Helvetica", "Cp1252", true), Float.parseFloat("8"), Font.NORMAL, Color.black);
			Font vHeadFont = new Font(BaseFont.createFont("Helvetica", "Cp1252", true), Float.parseFloat("8"), Font.BOLD, Color.blue);
            PdfPTable vTable1 = buildCompletePTableFromXml(new ArrayList(vXmlDoc.selectNodes("//Colonna")),
                    new ArrayList(vXmlDoc.selectNodes("//Riga")), vColsArr.length, vRows.length, vColsName,
                    vColsName, vFloatWidth, vColsName, null,
                    -1, vCellFont, true, "8", Color.black, Color.white,
                    Color.orange, Color.red, vDocument.getPageSize().width() - vDocument.getPageSize().left(),
                    false, null);

			Document vDoc = UIXmlUtilities.buildDocumentFromXmlString("<Dati/>");
			vDoc.setRootElement(vXmlDoc.getRootElement().createCopy());
			TableFromFunctionResponse vResponse = buildPdfPTableFromXml(vDoc.getRootElement(), Color.black, Color.red, Color.lightGray, Color.white, Color.black, Color.black, Color.black, vHeadFont, vCellFont, 500, "");
			PdfPTable[] vTableArr2 = vResponse.getTableArr();
			Table[] vTableArr3 = UIDocGenerator.buildTableFromXml(vXmlDoc.getRootElement(), Color.black, Color.red, Color.lightGray, Color.white, Color.black, Color.black, Color.blue);
			vDocument.add(new Phrase("PdfPTable da buildCompletePTableFromXml supportata solo in PDF"));
			vDocument.add(vTable1);
			vDocument.newPage();
			vDocument.add(new Phrase("PdfPTable[] da buildPdfPTableFromXml supportata solo in PDF"));
			// Each table goes on its own page; a runtime failure on one table is logged and the
			// rest still print.
			for (int i = 0; i < vTableArr2.length; i++)
			{
				try
				{
					vDocument.add(vTableArr2[i]);
				} catch (RuntimeException ex)
				{
					LogManager.error(ex);
				}
				vDocument.newPage();
			}
			vDocument.add(new Phrase("Table[] da buildTableFromXml supportata sia in HTML che in PDF"));
			for (int i = 0; i < vTableArr3.length; i++)
			{
                vDocument.add(vTableArr3[i]);
                vDocument.newPage();
			}

		} // END TRY
		catch (NumberFormatException ex)
		{
			LogManager.error(ex);
		} catch (DocumentException ex)
		{
			LogManager.error(ex);
		} catch (IOException ex)
		{
			LogManager.error(ex);
		}
		vDocument.close();
		FileOpener.openFile(vOutputFile);
	}

	protected Paragraph decodeDEC(String aToDecode, boolean aExplodeLevel, String aStartingBlanks, Section aParentSection, int aMaxLevel)
	{
		return null;
	}

	/**
	 * Opens the setup dialog and returns its result. With aAskForReportType, the FRM setup is
	 * edited with its nine sections; otherwise the HTM setup is used.
	 */
	public String askForReportSetupElement(MainGuiFrame aMainGuiFrame, Document aSuggDoc, boolean aIsEditable, boolean aAskForReportType)
	{
		Document vSuggDoc = null;
		if (aSuggDoc != null)
			vSuggDoc = aSuggDoc;

		if (MainApplication.DEBUG && vSuggDoc != null)
			LogManager.log(iLogCode, "Suggerisco " + vSuggDoc.asXML());

		UIDialogSetupEngine vDlg = null;
		if (aAskForReportType)
		{
			String[] vSezArr = new String[9];
			vSezArr[0] = "S.FRM.DOC";
			vSezArr[1] = "S.FRM.FMT";
			vSezArr[2] = "S.FRM.COV";
			vSezArr[3] = "S.FRM.IDX";
			vSezArr[4] = "S.FRM.HEA";
			vSezArr[5] = "S.FRM.FOO";
			vSezArr[6] = "S.FRM.MOD";
			vSezArr[7] = "S.FRM.LAY";
			vSezArr[8] = "S.FRM.STY";

			String vExistenceTest = UIDialogSetupEngine.execAction((new UIFunctionDecoder("F(INT;JA_00_01;ACT.GET)1(RE;U-;FRM.SET)P(RIS(1))")).getFunInput());

			// a setup already exists: no suggestion is passed
			if (!UIG30Utility.isEmptyCfg(UIXmlUtilities.buildDocumentFromXmlString(vExistenceTest)))
			{
				vSuggDoc = null;
			}

			// MODSET is W when editable, R for read only.
			String vParam = "RIS(1) XMLRS(3) MODSET(" + (aIsEditable ? "W)" : "R)");
            UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", vParam, new Oggetto("RE", "U-", "FRM.SET", "Setup FRM"),
                    null, null, null, null, vSuggDoc != null ? vSuggDoc.asXML() : null,
                    new Oggetto("RE", "L-", "EDT_SCH", "Configuratore FRM"), vSezArr);

			vDlg = new UIDialogSetupEngine(aMainGuiFrame, MainGuiFrame.getFocusedGuiFrame(), vFun);
		} else
		{
			String vParam = "RIS(1) XMLRS(0) MODSET(" + (aIsEditable ? "W)" : "R)");
            UIFunInputStructure vFun = SetupUtility.paramsToFun("GES.EDT", vParam, new Oggetto("RE", "U-", "HTM.SET", "Setup HTM"),
                    null, null, null, null, vSuggDoc != null ? vSuggDoc.asXML() : null,
                    new Oggetto("RE", "L-", "SER_HTM", "Configuratore HTM"), null);

			vDlg = new UIDialogSetupEngine(aMainGuiFrame, MainGuiFrame.getFocusedGuiFrame(), vFun);
		}
		String vResult = vDlg.getResult();

		return vResult;

	}

	public boolean isNewSetup()
	{
		return true;
	}

	protected String getGenCod()
	{
		return "Pdf";
	}

}
