package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixFormatUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIPdfPCell;
import Telbetix.smeui.uiform.UIStyledPhrase;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Section;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;
import com.lowagie.text.pdf.PdfTemplate;

import java.awt.Color;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.StringTokenizer;
import org.dom4j.Element;

public class UIPdfSchGenerator extends UIDocGenerator
{
  /**
   * Builds the PDF table for a grid element. It returns one table, or null when the table was
   * split and added to the document page by page, or when there is no "Dati" or "Griglia" element.
   */
  protected PdfPTable[] buildPTableFromXml(Element aEl, Section aSection, boolean aSplittedTable)
  {
    org.dom4j.Element vSub = aEl;

    Element vSetupEl = (Element) vSub.element("Setup");
    ArrayList vColumnsToShow = null;
    boolean vWordWrap = false;
    if (vSetupEl != null)
    {
      // Word wrap of the header cells is on only when PDFWWrap is "Yes", in any case. Absent means
      // "No".
      vWordWrap = ((Element) vSetupEl).attributeValue("PDFWWrap", "No").equalsIgnoreCase("Yes");
      String vColumns = ((Element) vSetupEl).attributeValue("Columns", "");
      if (!"".equalsIgnoreCase(vColumns))
      {
        // Columns is a "|"-separated list of column codes. When it is present, it decides which
        // columns are visible, whatever their IO flag says.
        String[] vColsArr = StringUtility.words(vColumns, "|");
        vColumnsToShow = new ArrayList(Arrays.asList(vColsArr));
      }
    }
    String vSplittedTable = null;
    String vTableCellFontType = "Helvetica";

    if (vSetupEl != null)
    {
      // When a Setup element exists, the colours and font size are reset to fixed values: black on
      // white, Helvetica 8. Any values set before are overwritten.
      iFgMatColor = "R000G000B000";
      iBgMatColor = "R255G255B255";
      vTableCellFontType = "Helvetica";
      iFontMatSize = "8";
      iFgMatColor = TelbetixFormatUtility.codeColorNewFromOld(iFgMatColor); 
      iBgMatColor = TelbetixFormatUtility.codeColorNewFromOld(iBgMatColor); 
      vSplittedTable = ((Element)vSetupEl).attributeValue("PDFSplit");
    }
    
    float vFontSize = 8f;
    try
    {
      // A font size that does not parse falls back to 8.
      vFontSize = Float.parseFloat(iFontMatSize);
    }
    catch (NumberFormatException ex)
    {
      vFontSize = 8f;
    }
    
    //imposto il base font in base alla stringa ricevuta da telbetix

    if(vTableCellFontType.indexOf("-") > -1)
    {
      // Only the part before the first "-" is kept as the font name.
      vTableCellFontType = vTableCellFontType.substring(0, vTableCellFontType.indexOf("-"));
    }
    
    // The Setup attribute PDFSplit wins when present: "Yes" splits, any other value does not. The
    // caller's flag only counts when the attribute is absent.
    boolean vIsSplittedTable = "Yes".equalsIgnoreCase(vSplittedTable) || vSplittedTable == null && aSplittedTable;
    if (vIsSplittedTable)
    {
      try
      {
        // A new page is started only when the writer has already moved below the top margin. Then
        // the section is added before the row fragments follow it.
        if (iActualWriterPosition < iDocument.top(iDocument.topMargin()))
        {
          iDocument.newPage();
        }
        iDocument.add(aSection);
      }
      catch (Exception ex)
      {
        LogManager.error(ex);
      } 
    }
    
    // trovo il BaseFont di default
    Font vCellFont = getBaseFontFromFactory(vTableCellFontType, iFileEncoding, vFontSize);
    BaseFont vBaseCellFont = vCellFont.getBaseFont();
    vSub.attributeValue("Tit", "No tit.");
    
    Element vDataEl = (Element) aEl.element("Dati");
    if (vDataEl == null)
    {
      return null;
    }
    String vFunz = vDataEl.attributeValue("Funzione");

    // A Dati element with no children but with a Funzione gets its content from retrieveXml.
    // Otherwise an inline UiTelbetix child is used, and failing that a Base child.
    if (((Element) aEl.element("Dati")).elements().size() < 1 && vFunz != null)
    {
      vDataEl = retrieveXml(vFunz);
    }
    else
    {
      vDataEl = (Element) ((Element) aEl.element("Dati")).element("UiTelbetix");
      if (vDataEl == null)
      {
        vDataEl = (Element) ((Element) aEl.element("Dati")).element("Base");
      }
    }

    Element vTableEl = vDataEl;

    Element vGrigliaEl = (Element) vTableEl.element("Griglia");
    Element vRigheEl = (Element) vTableEl.element("Righe");
    if (vGrigliaEl == null)
    {
      return null;
    }
    ArrayList vColList = new ArrayList(vGrigliaEl.elements("Colonna"));
    ArrayList vRowList = new ArrayList(vRigheEl.elements("Riga"));

    int vColsNumber = vColList.size();
    String[] vTipCol = new String[vColsNumber];
    String[] vHideCol = new String[vColsNumber];
    String[] vTextCol = new String[vColsNumber];
    float[] vTextColLenght = new float[vColsNumber];
    int vVisibleCols = 0;

    for (int i = 0; i < vColsNumber; ++i)
    {
      Element vCol = (Element) vColList.get(i);
      vHideCol[i] = vCol.attributeValue("IO", "");
      // A non-empty Columns list hides every column whose Cod is not in it. A listed column is
      // forced visible even if IO is "H".
      if (vColumnsToShow != null && vColumnsToShow.size() > 0 &&
        !vColumnsToShow.contains(vCol.attributeValue("Cod")))
      {
        // se la colonna non è tra quelle da mostrare la nascondo
        vHideCol[i] = "H";
      }
      else if (vColumnsToShow != null && 
        vColumnsToShow.contains(vCol.attributeValue("Cod")))
      {
        vHideCol[i] = "";
      }
      vTipCol[i] = vCol.attributeValue("Ogg", "");
      vTextCol[i] = vCol.attributeValue("Txt", "");
      float vPrevValue = vTextColLenght[i];
      // The header width is measured at font size + 2, plus 16 points of padding. The row loop can
      // only widen it later.
      float vToCompareValue = vBaseCellFont.getWidthPoint(vTextCol[i], vFontSize+2) + 16;
      vTextColLenght[i] = evaluateMax(vPrevValue, vToCompareValue);
      if (!vHideCol[i].equalsIgnoreCase("H"))
      {
        ++vVisibleCols;
      }
    }
    // Rows per page are estimated from the font size. For size 8: ceil(40 * 1.25) = 50 rows, and
    // 842 / 50 = 16.84 points per row on A4. The step is then recomputed for the real page height.
    int vRowStep = (int) Math.ceil(40 * (10/vFontSize));
    float vRowAverageHeight = PageSize.A4.height() / vRowStep;
    vRowStep  = (int)Math.floor(iDocument.getPageSize().height()/vRowAverageHeight);
    // Rows that fit in the space already used on the current page. This is the size of the first
    // fragment.
    int vFirtsPageRow = (int)Math.floor(iActualWriterPosition/vRowAverageHeight );    
    int vStep = 0;

    if (vIsSplittedTable)
    {
      // The first fragment covers rows 0 to vFirtsPageRow. Each later fragment covers vRowStep
      // rows, and vStep numbers the fragments in order.
      buildSplittedPTableFromXml(vColList, vRowList, 0, vFirtsPageRow, vVisibleCols, 
        vColsNumber, vTextCol, vHideCol, vTextColLenght, vTipCol, aSection, vStep++, vCellFont);
        
      for (int y = vFirtsPageRow; y < vRowList.size(); y += vRowStep)
      {
        buildSplittedPTableFromXml(vColList, vRowList, y, vRowStep + y, vVisibleCols, 
          vColsNumber, vTextCol, vHideCol, vTextColLenght, vTipCol, aSection, vStep++, vCellFont);
      }
      return null;
    }
    else
    {
        PdfPTable vRetTable = buildCompletePTableFromXml(vColList, vRowList, vVisibleCols, vRowList.size(), 
          vTextCol, vHideCol, vTextColLenght, vTipCol, aSection, vStep++, vCellFont, vWordWrap);
      return new PdfPTable[]{vRetTable};
    }
  }
  
  protected PdfPTable buildCompletePTableFromXml(ArrayList aColList, ArrayList aRowList, int aVisibleCols, 
    int aRowsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght, String[] aTipCol, 
    Section aSection, int aStep, Font aCellFont, boolean aWordWrap)
  {
    return buildCompletePTableFromXml(aColList, aRowList, aVisibleCols, aRowsNumber, aTextCol, aHideCol,
      aTextColLenght, aTipCol, aSection, aStep, aCellFont, aWordWrap, iFontMatSize, 
      iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iFgMatColor)), 
      iFilteredColor.getColor(TelbetixFormatUtility.colorCodeToColorObj(iBgMatColor)), 
      iFilteredColor.getColor(Color.white), 
      iFilteredColor.getColor(Color.red),
      iDocument.getPageSize().width(),
      isBlackAndWhite(),
      iDirectCb.createTemplate(20, 20));
  }

  
  /**
   * This is static so the table can be built without a generator instance. All colours, widths and
   * the header template come in as arguments.
   */
  public static PdfPTable buildCompletePTableFromXml(ArrayList aColList, ArrayList aRowList, int aVisibleCols, 
    int aRowsNumber, String[] aTextCol, String[] aHideCol, float[] aTextColLenght, String[] aTipCol, 
    Section aSection, int aStep, Font aCellFont, boolean aWordWrap, String aFontMatSize, 
    Color aDftFgColor, Color aDftBgColor, Color aFirstColBgColor, Color aFirstColFgColor, 
    float aMaxTableWidth, boolean aIsBlackAndWhite, PdfTemplate aPdfTemplateForHeader) 
  {
    float vFontSize = 8;
    try
    {
      vFontSize = Float.parseFloat(aFontMatSize);
    }
    catch (NumberFormatException ex)
    {
      vFontSize = 8f;
    }
    Color vDftFgColor = aDftFgColor;
    Color vDftBgColor = aDftBgColor;
    Font vCellFont = aCellFont;
    BaseFont vBaseCellFont = vCellFont.getBaseFont();
    ArrayList vColList = aColList;
    ArrayList vRowList = aRowList;
    int vVisibleCols = aVisibleCols;
    int vRowsNumber = aRowsNumber;
    String[] vTextCol = aTextCol;
    String[] vHideCol = aHideCol;
    String[] vTipCol = aTipCol;
    float[] vTextColLenght = aTextColLenght;
    PdfPTable vTable;
    int vI;
    
    //creo la tabella
    vTable = new PdfPTable(vVisibleCols);  
    // This percentage is replaced by 100 once the rows are added.
    vTable.setWidthPercentage(0.99f);
    //forzo l'a capo delle colonne 
    vTable.getDefaultCell().setNoWrap(false);
      // The header takes the first row, and setHeaderRows(1) later makes it repeat on each page.
      printPTableHeader(vColList.size(), vTextCol, vTipCol, vHideCol, vTable, aWordWrap, aIsBlackAndWhite, Color.lightGray, Color.blue, aPdfTemplateForHeader);
    
    //ciclo per i valori
    vRowList.size();
    // With no rows, one empty cell is added per entry in the column list, so the table still has a
    // body row.
    if (vRowList.size() == 0 )
    {
      for(int i = 0; i < vColList.size(); ++i)
      {
        vTable.addCell("");
      }
    }
    
    for (vI = 0; vI < vRowList.size(); ++vI)
    {
      // colori x celle
      Color vFgColor = vDftFgColor;
      Color vBgColor = vDftBgColor;
      // This can never be reached while the loop condition holds. It stops the loop only if the
      // row list shrinks meanwhile.
      if(vI >= vRowList.size())
      {
        break;
      }
      Element vSub = (Element) vRowList.get(vI);
        
      String vField = vSub.attributeValue("Fld", "");
      // StringTokenizer skips empty tokens, so an empty field between two "|" would shift the
      // later values into the wrong columns. A single pass turns "|||" into "| ||". The second
      // pass is needed to get "| | |".
      vField = StringUtility.replacePattern(vField,"||", "| |");
      vField = StringUtility.replacePattern(vField,"||", "| |");        
      StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
      for (int j = 0; j < vColList.size(); ++j)
      {
        if (!vHideCol[j].equalsIgnoreCase("H"))
        {
          new UIPdfPCell(new UIStyledPhrase(""));
          UIStyledPhrase vCellValue = new UIStyledPhrase("");
          String vFieldValue = "";
          vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
          String vFieldType = vTipCol[j];
          // Value widths are measured at 10 points regardless of the cell font size. This only
          // affects column proportions.
          float vFieldLength = vBaseCellFont.getWidthPoint(vFieldValue, 10.0f);
          vTextColLenght[j] = evaluateMax(vTextColLenght[j], vFieldLength);
          if (vFieldType.toUpperCase().startsWith("NR"))
          {
            // The default cell is shared by all cells, so the alignment is set again for every
            // cell. Numeric types (Ogg starting with NR) use 2, right aligned. Every other type
            // uses 0, left aligned.
            vTable.getDefaultCell().setHorizontalAlignment(2);
          }
          else if (!"".equalsIgnoreCase(vFieldType))
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          else 
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          vCellValue.add(new UIStyledPhrase(vFieldValue, vCellFont));
          vTable.getDefaultCell().setBackgroundColor(vBgColor);
          vCellValue.font().setColor(vFgColor);
          vTable.addCell(vCellValue);
        }
        else
        {
          // A hidden column still consumes its token, so the next visible column reads its own
          // value.
          String vValue = vTokenizer.hasMoreTokens()? vTokenizer.nextToken() : "";
        }
      }
      // con una sezione di destinazione la tabella si ferma a 3000 righe
      int vFragmentsize = 3000;
      // With a target section, the loop stops after 3000 rows: when vI reaches 2999, the remainder
      // test matches. Without a section, all rows are added.
      if( (vI % vFragmentsize == vFragmentsize - 1) && aSection != null)
      {
        break;
      }
    }
      
    vTable.setHeaderRows(1);
    vTable.setWidthPercentage(100.0f);
    //imposto larghezza totale della tabella
    int vTotTableWidth = 0;
    for(int i = 0; i < vTextColLenght.length; i++)
    {
      // The sum is kept in an int, so each addition drops the fraction.
      if(!vHideCol[i].equalsIgnoreCase("H"))
        vTotTableWidth += vTextColLenght[i];
    }

    float[] vWidths = new float[vVisibleCols];
    int j = 0;
    for(int i = 0; i < vHideCol.length; i++)
    {
      if(!vHideCol[i].equalsIgnoreCase("H"))
      {
          // Widths are percentages of the total. For example, visible lengths 60 and 40 give 60
          // and 40.
          vWidths[j] = (100f * (float)vTextColLenght[i] / (float)vTotTableWidth);
          ++j;
      }
    }
    try
    {
      // The total width is capped at the given maximum, which is the page width in the instance
      // overload.
      vTable.setTotalWidth(vTotTableWidth > aMaxTableWidth? aMaxTableWidth : vTotTableWidth);
    }
    catch(Exception e)
    {
      LogManager.error(e);
    }
    return vTable;
  }
        
  /**
   * This is the older variant, with a fixed Helvetica 8 in black on white. It ignores Setup and
   * the Columns filter, adds the table to the document itself, and always returns null.
   */
  protected PdfPTable[] buildPTableFromXml(Element aEl, Section aSection, int aOld, boolean aWordWrap)
  {
    Font vCellFont = FontFactory.getFont("Helvetica", 8, Font.NORMAL, iFilteredColor.getColor(Color.black));
    BaseFont vBaseCellFont = vCellFont.getBaseFont();
    
    org.dom4j.Element vSub = aEl;
    
    vSub.attributeValue("Tit", "No tit.");
    Element vDataEl = (Element) aEl.element("Dati");
    // Unlike the other overload, there is no null check on Dati, Griglia or Righe here.
    String vFunz = vDataEl.attributeValue("Funzione");
    if (((Element) aEl.element("Dati")).elements().size() < 1 && vFunz != null)
    {
      vDataEl = retrieveXml(vFunz);
    }
    else
    {
      vDataEl = (Element) ((Element) aEl.element("Dati")).element("UiTelbetix");
      if (vDataEl == null)
      {
        vDataEl = (Element) ((Element) aEl.element("Dati")).element("Base");
      }
    }
    
    Element vTableEl = vDataEl;
    
    Element vGrigliaEl = (Element) vTableEl.element("Griglia");
    Element vRigheEl = (Element) vTableEl.element("Righe");
    ArrayList vColList = new ArrayList(vGrigliaEl.elements("Colonna"));
    ArrayList vRowList = new ArrayList(vRigheEl.elements("Riga"));
    
    //controlli colonne
    
    int vColsNumber = vColList.size();
    String[] vTipCol = new String[vColsNumber];
    String[] vHideCol = new String[vColsNumber];
    String[] vTextCol = new String[vColsNumber];
    float[] vTextColLenght = new float[vColsNumber];
    int vVisibleCols = 0;
    for (int i = 0; i < vColsNumber; ++i)
    {
      Element vCol = (Element) vColList.get(i);
      vHideCol[i] = vCol.attributeValue("IO", "");
      vTipCol[i] = vCol.attributeValue("Ogg", "");
      vTextCol[i] = vCol.attributeValue("Txt", "");
      // In this variant, the header width is measured at 10 points plus 16 of padding.
      vTextColLenght[i] = evaluateMax(vTextColLenght[i], vBaseCellFont.getWidthPoint(vTextCol[i], 10) + 16);
      if (!vHideCol[i].equalsIgnoreCase("H"))
        ++vVisibleCols;
    }

    //creo la tabella
    PdfPTable vTable = new PdfPTable(vVisibleCols);   
    //forzo l'a capo delle colonne 
    vTable.getDefaultCell().setNoWrap(false);
    
    printPTableHeader(vColsNumber, vTextCol, vTipCol, vHideCol, vTable, aWordWrap, isBlackAndWhite(), Color.lightGray, Color.blue, iDirectCb.createTemplate(20, 20));
    
    //ciclo per i valori
    int vI;

    int vMaxRow = vRowList.size();
    for (vI = 0; vI < vMaxRow ; ++vI)
    {
      Color vFgColor;
      Color vBgColor;
      Element vSub = (Element) vRowList.get(vI);
        
      String vField = vSub.attributeValue("Fld", "");
      vField = StringUtility.replacePattern(vField,"||", "| |");
      vField = StringUtility.replacePattern(vField,"||", "| |");        
      StringTokenizer vTokenizer = new StringTokenizer(vField, "|");
      for (int j = 0; j < vColsNumber; ++j)
      {
        if (!vHideCol[j].equalsIgnoreCase("H"))
        {
          // colori x celle
          vBgColor = iFilteredColor.getColor(Color.white);
          vFgColor = iFilteredColor.getColor(Color.black);
          
          new PdfPCell(new UIStyledPhrase(""));
          UIStyledPhrase vCellValue = new UIStyledPhrase("");
          String vFieldValue = "";
          vFieldValue = (vTokenizer.hasMoreTokens()) ? vTokenizer.nextToken() : "";
          String vFieldType = vTipCol[j];
          float vFieldLength = vBaseCellFont.getWidthPoint(vFieldValue, 10f);
          vTextColLenght[j] = evaluateMax(vTextColLenght[j], vFieldLength);
          vCellValue = new UIStyledPhrase(vFieldValue, vCellFont);
          // Only the exact type "NR" is right aligned here, not types that merely start with it.
          if ("NR".equalsIgnoreCase(vFieldType))
          {
            vTable.getDefaultCell().setHorizontalAlignment(2);
          }
          else if(!"".equalsIgnoreCase(vFieldType))
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          else 
          {
            vTable.getDefaultCell().setHorizontalAlignment(0);
          }
          vTable.getDefaultCell().setBackgroundColor(vBgColor);
          vCellValue.font().setColor(vFgColor);
          vTable.addCell(vCellValue);
        }
        else
        {
          String vValue = vTokenizer.hasMoreTokens()? vTokenizer.nextToken() : "";
        }
      }
      // con una sezione di destinazione la tabella si ferma a 3000 righe
      int vFragmentsize = 3000;
      if( (vI % vFragmentsize == vFragmentsize - 1) && aSection != null)
      {
        break;
      }
      
    }
      
    vTable.setHeaderRows(1);
    vTable.setWidthPercentage(100.0f);
    //imposto larghezza totale della tabella
    int vTotTableWidth = 0;
    for(int i = 0; i < vTextColLenght.length; i++)
    {
      if(!vHideCol[i].equalsIgnoreCase("H"))
        vTotTableWidth += vTextColLenght[i];
    }

    float[] vWidths = new float[vVisibleCols];
    int j = 0;
    for(int i = 0; i < vHideCol.length; i++)
    {
      if(!vHideCol[i].equalsIgnoreCase("H"))
      {
          vWidths[j] = (100f * (float)vTextColLenght[i] / (float)vTotTableWidth);
          ++j;
      }
    }
    try
    {
        // The relative widths are applied here, and the total width is not capped by the page
        // width.
        vTable.setWidths(vWidths);
        
      vTable.setTotalWidth(vTotTableWidth);
    }
    catch(Exception e)
    {
      LogManager.error(e);
    }
    
    printTable(vTable, vColsNumber, vHideCol);
    return null;
  }
  
  /**
   * Restituisce il maggiore dei due valori
   *
   * @param aFirstValue float
   * @param aSecondValue float
   * @return float
   */
  public static float evaluateMax(float aFirstValue, float aSecondValue)
  {
    float vRet = Math.max(aFirstValue, aSecondValue);
    return vRet;
  }
  private static void printPTableHeader(int aColsNumber, String[] aTextCol, 
    String[] aTypeCol, String[] aHideCol, PdfPTable aTable, boolean aWordWrap, 
    boolean aIsBlackAndWhite, Color aHeaderBg, Color aHeaderFg, 
    PdfTemplate aPdfTemplate)
  {
    // Header cells take this alignment from the table's default cell.
    aTable.getDefaultCell().setHorizontalAlignment(6);
      // stampa del tit. delle colonne
     for (int i = 0; i < aColsNumber; ++i)
      {
        String vName = aTextCol[i];
        String vFieldType = aTypeCol[i];
        Image vObjImg = null;
        if (!aHideCol[i].equalsIgnoreCase("H"))
        {
          UIStyledPhrase vColHead = null;
          // Headers always use bold Times 8 in the header foreground colour, whatever the cell
          // font is.
          Font vColFont = FontFactory.getFont("Times", 8, Font.BOLD, aHeaderFg);
          BaseFont vBaseColFont = vColFont.getBaseFont();
          boolean vVertHeader = false;
          Chunk vHeadChunk = null;
          // vVertHeader is always false here, so the vertical-text branch never runs.
          if(vVertHeader)
          {
            vHeadChunk = getVerticalText(vName, vColFont, 8, aHeaderFg, aHeaderBg, aPdfTemplate);
          }
          else
          {
            String vParsedName = vName;
            // A title containing "|" is printed on several lines, one per token, with each token
            // trimmed. The double replace keeps empty segments as blank lines.
            if (vName.indexOf("|") > -1 )
            {
              vName = StringUtility.replace(vName, "||", "| |");
              vName = StringUtility.replace(vName, "||", "| |");
              // il titolo diviso da "|" va su più righe
              vParsedName = "";
              StringTokenizer vTokenizer = new StringTokenizer(vName, "|");
              while (vTokenizer.hasMoreTokens())
              {
                String vToken = vTokenizer.nextToken();
                vParsedName += vToken.trim();
                if (vTokenizer.hasMoreTokens())
                {
                  vParsedName += "\n";
                }
              }
            }
            vHeadChunk = new Chunk(vParsedName, vColFont);
          }
          vColHead = new UIStyledPhrase(vHeadChunk);

          UIPdfPCell vColHeadCell = new UIPdfPCell(vColHead);
          vColHeadCell.setBackgroundColor(aHeaderBg);
          boolean vWordWrap = aWordWrap;
          vColHeadCell.setNoWrap(!vWordWrap);
          vColHeadCell.setBorder(0);
          PdfPTable vNested = null;
          // vObjImg is always null here, so each header is a single-column nested table.
          if (vObjImg != null)
          {
            if(vVertHeader)
            {
              vNested = new PdfPTable(1);
            }
            else 
            {
              vNested = new PdfPTable(2);
              //calcolo la larghezza della cella dell'icona e del tit 
              try
              {
                // The icon takes a fixed 16 points, and the title takes its width at 10 points.
                // For example, a title 48 points wide gives the split 0.25 / 0.75.
                float vColTextLength = vBaseColFont.getWidthPoint(vName, 10f);
                float vIconLength = 16f;
                float vTotHeadLength = vColTextLength + vIconLength;
                vNested.setWidths(new float[] {vIconLength / vTotHeadLength, vColTextLength / vTotHeadLength});
              }
              catch(Exception ex)
              {
                LogManager.error(ex);
              }
            }
            UIPdfPCell vObjCell = new UIPdfPCell(vObjImg, false);
            vObjCell.setHorizontalAlignment(1);
            vObjCell.setBorder(0);
            vObjCell.setBackgroundColor(aHeaderBg);
            vNested.addCell(vObjCell);  
          }
          else 
          {
            vNested = new PdfPTable(1);
          }
          vNested.setHorizontalAlignment(1);
          vNested.getDefaultCell().setHorizontalAlignment(1);
          vNested.getDefaultCell().setBorder(0);
          vNested.getDefaultCell().setBackgroundColor(aHeaderBg);
          // The header cell is wrapped in a borderless nested table so the header background and
          // centring fill the outer cell.
          vNested.addCell(vColHeadCell);
          aTable.addCell(vNested);
        }
      }
  }
  
  private void printTable(PdfPTable aTable, int aColsNumber, String[] aHideCol)
  {
    // -1 is passed on as the last argument of the four-argument printTable.
    printTable(aTable, aColsNumber, aHideCol, -1);
  }
}
