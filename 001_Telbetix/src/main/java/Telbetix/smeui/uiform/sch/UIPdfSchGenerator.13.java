package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import com.lowagie.text.Font;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.Rectangle;
import com.lowagie.text.pdf.BaseFont;
import com.lowagie.text.pdf.PdfTemplate;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import org.dom4j.Element;

/**
 * Builds PDF elements for one kind of styled document: R01–R06 body rows, T01–T03 and IT titles,
 * plain fields and commands, and grid data read from a Griglia/Righe XML tree.
 */
public class UIPdfSchGenerator extends UIDocGenerator {

  /**
   * Turns one marked body row into a phrase. The first character of aToDecode is dropped, the next
   * two pick the style (01..06), and the rest up to aCodeToClose, or up to "<br>" when that is
   * null, is the visible text.
   */
  protected UIStyledPhrase decodeRIG(String aToDecode, String aCodeToClose, String aStartingBlanks, boolean aOriginal) {
	  
    // Initialization of the internal variables
    int     vBRIndex;
    String  vRealText;
    String  vRest;
    // Needs at least three characters in total, or the substring(2) below fails: one marker
    // character plus the two-character style code.
    aToDecode  = aToDecode.substring(1);

    vBRIndex   = (aCodeToClose == null) ? aToDecode.indexOf("<br>") : aToDecode.indexOf(aCodeToClose);
    vRealText  = aToDecode;
    vRest      = "";
    if (vBRIndex > -1) {
      vRealText = aToDecode.substring(0, vBRIndex);
      // With "<br>" as the end the marker stays at the start of the rest, so the break is carried
      // forward. A caller-given close code is removed instead.
      vRest     = (aCodeToClose == null) ? aToDecode.substring(vBRIndex) : aToDecode.substring(vBRIndex + aCodeToClose.length());
    }
    UIStyledPhrase vRet = new UIStyledPhrase(vRealText);
    // The two style characters and at most one following blank are not shown, so "01 Title" shows
    // as "Title".
    String   vTextToShow = vRealText.substring(2);
    if (vTextToShow.startsWith(" ")) {
      vTextToShow = vTextToShow.substring(1);
    }
    // A row whose code is not 01..06 and does not start with a blank keeps the default font and
    // the whole text, code included, from the constructor above.
    Font vFontToUse = DEFAULT_FONT;
    Phrase vConfiguredRow = null;

    if (aToDecode.startsWith("01")) {
      // Per-document settings in iPhraseTableDefinition come before the built-in FONT_Rnn fonts.
      // Only their font and leading are used.
      vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R01");
      if (vConfiguredRow != null) {
        vFontToUse = vConfiguredRow.font();
      }
      else {
        vFontToUse = FONT_R01;
      }
      vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
    }
    else {
      if (aToDecode.startsWith("02")) {
        vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R02");
        if (vConfiguredRow != null) {
          vFontToUse = vConfiguredRow.font();
        }
        else {
          vFontToUse = FONT_R02;
        }
        vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
      }
      else {
        if (aToDecode.startsWith("03")) {
          vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R03");
          if (vConfiguredRow != null) {
            vFontToUse = vConfiguredRow.font();
          }
          else {
            vFontToUse = FONT_R03;
          }
          vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
        }
        else {
          if (aToDecode.startsWith("04")) {
            vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R04");
            if (vConfiguredRow != null) {
              vFontToUse = vConfiguredRow.font();
            }
            else {
              vFontToUse = FONT_R04;
            }
            vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
          }
          else {
            if (aToDecode.startsWith("05")) {
              vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R05");
              if (vConfiguredRow != null) {
                vFontToUse = vConfiguredRow.font();
              }
              else {
                vFontToUse = FONT_R05;
              }
              vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
            }
            else {
              if (aToDecode.startsWith("06")) {
                vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R06");
                if (vConfiguredRow != null) {
                  vFontToUse = vConfiguredRow.font();
                }
                else {
                  vFontToUse = FONT_R06;
                }
                vRet = new UIStyledPhrase(vTextToShow, vFontToUse);
              }
              else
              {
                // A row that starts with a blank has no style code. It shows everything after that
                // blank, in the default font.
                if (aToDecode.startsWith(" "))
                {
                  // Manage empty lines
                  vRet = new UIStyledPhrase(aToDecode.substring(1));
                }
              }
            }
          }
        }
      }
    }

    // Any leading blanks and the rest of the line always go after a newline, even when the rest is
    // empty, so each decoded row ends on its own line.
    boolean  vIsStartingBlanks = (!"".equalsIgnoreCase(aStartingBlanks));
    // Manage the add of the reminder of the line
    vRet.add(new UIStyledPhrase("\n" + (vIsStartingBlanks ? aStartingBlanks : "") + vRest));

    // The configured leading is used only when the setting defines one. Otherwise the phrase keeps
    // its own leading.
    if ((vConfiguredRow != null) && (vConfiguredRow.leadingDefined())) {
      vRet.setLeading(vConfiguredRow.leading());
    }

    return vRet;
  }

  /**
   * Same parsing and style rules as the phrase form above, but it builds a paragraph, so the text
   * is set as its own block.
   */
  protected Paragraph decodeRIG(String aToDecode, String aCodeToClose, String aStartingBlanks)
  {
	  // Initialization of the internal variables
	    int     vBRIndex;
	    String  vRealText;
	    String  vRest;
	    aToDecode  = aToDecode.substring(1);

	    vBRIndex   = (aCodeToClose == null) ? aToDecode.indexOf("<br>") : aToDecode.indexOf(aCodeToClose);
	    vRealText  = aToDecode;
	    vRest      = "";
	    if (vBRIndex > -1) {
	      vRealText = aToDecode.substring(0, vBRIndex);
	      vRest     = (aCodeToClose == null) ? aToDecode.substring(vBRIndex) : aToDecode.substring(vBRIndex + aCodeToClose.length());
	    }
	    UIStyledParagraph vRet = new UIStyledParagraph(vRealText);
	    String   vTextToShow = vRealText.substring(2);
	    if (vTextToShow.startsWith(" ")) {
	      vTextToShow = vTextToShow.substring(1);
	    }
	    Font vFontToUse = DEFAULT_FONT;
	    Phrase vConfiguredRow = null;

	    if (aToDecode.startsWith("01")) {
	      vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R01");
	      if (vConfiguredRow != null) {
	        vFontToUse = vConfiguredRow.font();
	      }
	      else {
	        vFontToUse = FONT_R01;
	      }
	      vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	    }
	    else {
	      if (aToDecode.startsWith("02")) {
	        vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R02");
	        if (vConfiguredRow != null) {
	          vFontToUse = vConfiguredRow.font();
	        }
	        else {
	          vFontToUse = FONT_R02;
	        }
	        vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	      }
	      else {
	        if (aToDecode.startsWith("03")) {
	          vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R03");
	          if (vConfiguredRow != null) {
	            vFontToUse = vConfiguredRow.font();
	          }
	          else {
	            vFontToUse = FONT_R03;
	          }
	          vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	        }
	        else {
	          if (aToDecode.startsWith("04")) {
	            vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R04");
	            if (vConfiguredRow != null) {
	              vFontToUse = vConfiguredRow.font();
	            }
	            else {
	              vFontToUse = FONT_R04;
	            }
	            vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	          }
	          else {
	            if (aToDecode.startsWith("05")) {
	              vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R05");
	              if (vConfiguredRow != null) {
	                vFontToUse = vConfiguredRow.font();
	              }
	              else {
	                vFontToUse = FONT_R05;
	              }
	              vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	            }
	            else {
	              if (aToDecode.startsWith("06")) {
	                vConfiguredRow = (Phrase) iPhraseTableDefinition.get("R06");
	                if (vConfiguredRow != null) {
	                  vFontToUse = vConfiguredRow.font();
	                }
	                else {
	                  vFontToUse = FONT_R06;
	                }
	                vRet = new UIStyledParagraph(vTextToShow, vFontToUse);
	              }
	              else
	              {
	                if (aToDecode.startsWith(" "))
	                {
	                  // Manage empty lines
	                  vRet = new UIStyledParagraph(aToDecode.substring(1));
	                }
	              }
	            }
	          }
	        }
	      }
	    }

	    boolean  vIsStartingBlanks = (!"".equalsIgnoreCase(aStartingBlanks));
	    // Manage the add of the reminder of the line
	    vRet.add(new UIStyledParagraph("\n" + (vIsStartingBlanks ? aStartingBlanks : "") + vRest));

	    if ((vConfiguredRow != null) && (vConfiguredRow.leadingDefined())) {
	      vRet.setLeading(vConfiguredRow.leading());
	    }

	    return vRet;
  }
  
  /**
   * Header rows always decode to null. Callers must handle a null element.
   */
  protected com.lowagie.text.Element decodeHEA(String aToDecode, String aCodeToClose, String aStartingBlanks) {
    com.lowagie.text.Element vRet = null;
    
    return vRet;
  }
  
  /**
   * Title counterpart of decodeRIG. The code is 01..03, or IT for the page title, and it always
   * ends at "<br>", which stays at the start of the rest.
   */
  protected Phrase decodeTIT(String aToDecode, String aStartingBlanks) {
    // Initialization of the internal variables
   int     vBRIndex;
   String  vRealTitle;
   String  vRest;
   aToDecode = aToDecode.substring(1);

   vBRIndex  = aToDecode.indexOf("<br>");
   vRealTitle = aToDecode;
   vRest     = "";
   if (vBRIndex > -1) {
     vRealTitle = aToDecode.substring(0, vBRIndex);
     vRest     = aToDecode.substring(vBRIndex);
   }
   UIStyledPhrase vRet  = new UIStyledPhrase(vRealTitle);
   String   vTitleToShow = vRealTitle.substring(2);
   if (vTitleToShow.startsWith(" ")) {
     vTitleToShow = vTitleToShow.substring(1);
   }
   Font     vFontToUse = DEFAULT_FONT;
   Phrase   vConfiguredTit = null;

   if (aToDecode.startsWith("01")) {
     vConfiguredTit = (Phrase) iPhraseTableDefinition.get("T01");
     if (vConfiguredTit != null) {
       vFontToUse = vConfiguredTit.font();
     }
     else {
       vFontToUse = FONT_T01;
     }
     vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
   }
   else {
     if (aToDecode.startsWith("02")) {
       vConfiguredTit = (Phrase) iPhraseTableDefinition.get("T02");
       if (vConfiguredTit != null) {
         vFontToUse = vConfiguredTit.font();
       }
       else {
         vFontToUse = FONT_T02;
       }
       vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
     }
     else {
       if (aToDecode.startsWith("03")) {
         vConfiguredTit = (Phrase) iPhraseTableDefinition.get("T03");
         if (vConfiguredTit != null) {
           vFontToUse = vConfiguredTit.font();
         }
         else {
           vFontToUse = FONT_T03;
         }
         vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
       }
       else {
         if (aToDecode.startsWith("IT")) {
           vConfiguredTit = (Phrase) iPhraseTableDefinition.get("TIT");
           if (vConfiguredTit != null) {
             vFontToUse = vConfiguredTit.font();
           }
           else {
             vFontToUse = FONT_TITLE_PAGE;
           }
           vRet = new UIStyledPhrase(vTitleToShow, vFontToUse);
         }
         else {
           // Unlike the row decoders, this removes a blank from the text after the code was
           // checked, not from aToDecode. The result is the same, since the first character of
           // vRealTitle is the blank.
           if (aToDecode.startsWith(" ")) {
             // Manage empty lines
             vRet = new UIStyledPhrase(vRealTitle.substring(1));
           }
         }
       }
     }
   }

   // Manage the add of the reminder of the line
   if (!"".equalsIgnoreCase(aStartingBlanks)) {
     vRet.add(new UIStyledPhrase(aStartingBlanks));
   }
   vRet.add(new UIStyledPhrase(vRest));

   if ((vConfiguredTit != null) && (vConfiguredTit.leadingDefined())) {
     vRet.setLeading(vConfiguredTit.leading());
   }

   return vRet;
 }

  /**
   * Removes a three-character prefix. Input shorter than three characters throws.
   */
  protected String decodeFLD(String aToDecode) {
    aToDecode = aToDecode.substring(3);
    String vRet = aToDecode;
    return vRet;
  }

  protected String decodeCMD(String aToDecode) {
    aToDecode = aToDecode.substring(3);
    String vRet = aToDecode;
    return vRet;
  }

  /**
   * IF codes have a two-character prefix, one less than FLD and CMD.
   */
  protected String decodeIF(String aToDecode) {
    aToDecode = aToDecode.substring(2);
    String vRet = aToDecode;
    return vRet;
  }

  /**
   * Draws two rules across the page, 30 units below the top and 30 above the bottom, then puts the
   * logo above the top rule. For an A4 page (842 high) the rules sit at y=812 and y=30.
   */
  public PdfTemplate buildTemplate(PdfTemplate aTemplate) {
    // Initialization of the internal variables
    BaseFont     vBaseFont    = null;
    PdfTemplate  vDocTemplate = aTemplate;
    Rectangle    vPageRect    = iDocument.getPageSize();
    float        vHeight      = vPageRect.height();
    float        vWidth       = vPageRect.width();

    vDocTemplate.moveTo(0, vHeight - 30);
    vDocTemplate.lineTo(vWidth, vHeight - 30);
    vDocTemplate.moveTo(0, 30);
    vDocTemplate.lineTo(vWidth, 30);
    vDocTemplate.stroke();

    // A missing or unreadable image is only logged, so the template is still returned with its
    // rules.
    try {
      // Manage the image
      Image vImage   = Image.getInstance("C:/Telbetix_originale/WORK/smeasmall.jpg");
      // Fits the logo within 100x30, the height of the band above the top rule, and keeps its
      // aspect ratio.
      vImage.scaleToFit(100, 30);
      vImage.setAbsolutePosition(10, vHeight - 30);
      vDocTemplate.addImage(vImage);
    }
    catch (Exception ex) {
      LogManager.error(ex);
    }

    return vDocTemplate;
  }

  public Object[] elaborateXML(Element aEl) {
	  
	    // Calls the elaborateXML method, treating the resulting
	    // matrix as being normal (not transposed).
	return elaborateXML(aEl, false);
  }
  
  /**
   * aReverse treats the grid as transposed: Righe rows become columns.
   */
  public Object[] elaborateXML(Element aEl, boolean aReverse) {
	  
    return elaborateXML(aEl, countTotCols(aEl, aReverse), aReverse);
  }

  /**
   * When transposed, counts only the NR (numeric) columns. Otherwise it counts the Riga rows. A
   * null element, or a missing section, gives 0.
   */
  private int countTotCols(Element aEl, boolean aReverse) {
    
	  // This is the method used to define the columns
	  // Initialization of the return value
    int      vRetInt     = 0;

    // Initialization of the XML dom
    if (aEl != null) {
      Element vRoot     = aEl;
      Element vGriglia  = vRoot.element("Griglia");
      Element vRighe    = vRoot.element("Righe");
      if (aReverse && (vGriglia != null)) {
        // Cycle on the columns
        for (java.util.Iterator vColIter = vGriglia.elementIterator("Colonna"); vColIter.hasNext(); ) {
          Element vItem = (Element) vColIter.next();
          if ("NR".equalsIgnoreCase(vItem.attributeValue("Ogg"))) {
            vRetInt++;
          }
        }
      }
      else if (vRighe != null) {
        vRetInt = vRighe.elements("Riga").size();
      }
    }

    return vRetInt;
  }

  public Object[] elaborateXML(Element aEl, int aTotCols) {
    return elaborateXML(aEl, aTotCols, false);
  }
  
  public Object[] elaborateXML(Element aEl, int aTotCols, boolean aReverse)
  {
	  
	  // This is the method used to manage the population of the cells.
	  
	aTotCols++;

	  if (aReverse) {
	    // Initialization of the internal variables
	    ArrayList   vDatiList = new ArrayList();

	    // Initialization of the XML dom
	    Element  vRootElement       = aEl;
	    Element  vGrigliaElement    = vRootElement.element("Griglia");
	    Element  vRigheElement      = vRootElement.element("Righe");
	    Element  vLisOggElement     = vRootElement.element("LisOgg");
	    Hashtable  vLisOggTableDes  = new Hashtable();
	    Hashtable  vLisOggTableCod  = new Hashtable();
	    Iterator iter               = null;

	    // Initialization of the fields name
	    ArrayList   vColsName       = new ArrayList();

	    // Reads the column definitions
	    iter = vGrigliaElement.elementIterator("Colonna");
	    String vFirstRow     = "";
	    Element item         = null;
	    int     vColIndex    = 0;
	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      String vCod = item.attributeValue("Txt", "");
	      String vTyp = item.attributeValue("Ogg", "");
	      String[] vCodArr = new String[2];
	      vCodArr[0]  = vCod;
	      vCodArr[1]  = vTyp;
	      vColsName.add(vCodArr);
	      if ("NR".equalsIgnoreCase(vTyp)) {
	        if (iter.hasNext()) {
	          vFirstRow += vCod + ",";
	        } else {
	          vFirstRow += vCod;
	        }
	      }
	      vColIndex++;
	    }

	    // Gets the matrix dimension
	    if (vRigheElement == null) {
	      // A grid with no Righe gives null, so callers must check before reading the pair.
	      return null;
	    }

	    List      vRigheList   = vRigheElement.elements("Riga");
	    String[] vDatas       = new String[aTotCols];
	    for (int i=0; i < vDatas.length; i++) {
	      vDatas[i]   = "";
	    }
	    vDatiList.add(vFirstRow);

	    // Cycle on the rows which in this case are the columns
	    iter       = vRigheElement.elementIterator("Riga");
	    int     vRowIndex = 0;
	    StringTokenizer vTok = null;
	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      String vField    = item.attributeValue("Fld");
	      // Done twice because, with non-overlapping replacement, "|||" becomes "| ||" after one
	      // pass. StringTokenizer skips empty tokens, so each empty field must hold a blank to
	      // keep its place in the column order.
	      vField      = StringUtility.change(vField, "||", "| |");
	      vField      = StringUtility.change(vField, "||", "| |");
	      // Changes the decimal format: "1.234,5" becomes "1234.5". Thousand dots are removed
	      // before the comma becomes the decimal point.
	      vField      = StringUtility.change(vField, ".", "");
	      vField      = StringUtility.change(vField, ",", ".");
	      vTok       = new StringTokenizer(vField, "|");
	      // Cycle on the fields
	      String vTempValue   = "";
	      String vNewRow     = "";
	      int     vLoadedColsIndex = 0;
	      // Stops at the first limit reached: no more tokens, all aTotCols slots filled, or no
	      // more column definitions.
	      for (int vColsIndex = 0; (vTok.hasMoreTokens()) && (vLoadedColsIndex < aTotCols) && (vColsIndex < vColsName.size()); vColsIndex++) {
	        String vFounded = null;
	        vTempValue = vTok.nextToken();
	        String vColName    = ((String[]) vColsName.get(vColsIndex))[0];
	        String vColType    = ((String[]) vColsName.get(vColsIndex))[1];
	        vFounded = vTempValue.trim();
	        // Empty numeric cells count as 0, so every series has one value per row.
	        if ("".equalsIgnoreCase(vFounded)) {
	          vFounded = "0";
	        }
	        if ("NR".equalsIgnoreCase(vColType)) {
	          // vDatas[k] collects the k-th NR column over all rows as "v1,v2,...,"; each value is
	          // followed by a comma.
	          vDatas[vLoadedColsIndex] += vFounded + ",";
	          vLoadedColsIndex++;
	        }
	        else {
	          if (vColsIndex == 0) {
	            vDatas[vDatas.length - 1] += vFounded + ",";
	          }
	        }
	      }
	      vRowIndex++;
	    }

	    // Result is {column definitions as [Txt, Ogg] arrays, data strings}.
	    Object[] vRet = new Object[2];
	    vRet[0]   = vColsName;
	    vRet[1]   = vDatas;

	    return vRet;
	  } else {
	    // Initialization of the internal variables
	    ArrayList   vDatiList = new ArrayList();

	    // Initialization of the XML dom
	    Element  vRootElement       = aEl;
	    Element  vGrigliaElement    = vRootElement.element("Griglia");
	    Element  vRigheElement      = vRootElement.element("Righe");
	    Element  vLisOggElement     = vRootElement.element("LisOgg");
	    Hashtable  vLisOggTableDes  = new Hashtable();
	    Hashtable  vLisOggTableCod  = new Hashtable();
	    Iterator iter               = null;

	    // Initialization of the fields name
	    ArrayList   vColsName       = new ArrayList();

	    // Reads the column definitions
	    iter = vGrigliaElement.elementIterator("Colonna");
	    String vFirstRow     = "";
	    Element item         = null;

	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      // In normal mode columns are named by Cod; transposed mode uses Txt.
	      String vCod = item.attributeValue("Cod", "");
	      String vTyp = item.attributeValue("Ogg", "");
	      String[] vCodArr = new String[2];
	      vCodArr[0]  = vCod;
	      vCodArr[1]  = vTyp;
	      vColsName.add(vCodArr);
	      if ("NR".equalsIgnoreCase(vTyp)) {
	        if (iter.hasNext()) {
	          vFirstRow += vCod + ",";
	        } else {
	          vFirstRow += vCod;
	        }
	      }
	    }

	    // Gets the matrix dimension
	    if (vRigheElement == null) {
	      return null;
	    }

	    List      vRigheList   = vRigheElement.elements("Riga");
	    String[] vDatas       = new String[vRigheList.size()];
	    for (int i=0; i < vDatas.length; i++) {
	      vDatas[i]   = "";
	    }
	    vDatiList.add(vFirstRow);

	    // Cycle on the rows
	    iter       = vRigheElement.elementIterator("Riga");
	    int     vRowIndex = 0;
	    StringTokenizer vTok = null;
	    while (iter.hasNext()) {
	      item      = (Element) iter.next();
	      String vField    = item.attributeValue("Fld");
	      vField      = StringUtility.change(vField, "||", "| |");
	      vField      = StringUtility.change(vField, "||", "| |");
	      vField      = StringUtility.change(vField, ".", "");
	      vField      = StringUtility.change(vField, ",", ".");
	      // Separators become commas here, so the StringTokenizer on "|" below sees a single
	      // token.
	      vField      = StringUtility.change(vField, "|", ",");
	      vTok       = new StringTokenizer(vField, "|");

	      String[] vCodArr = new String[2];
	      int vCommaIndex = vField.indexOf(",");
	      // vCodArr[0] keeps the comma: for "A,1,2" it is ",1,2". The data slot gets "1,2", the
	      // part after the first field.
	      vCodArr[0]  = vField.substring(vCommaIndex);
	      vCodArr[1]  = "";
	      // These per-row entries are added to the same list after the column definitions, so the
	      // list holds columns first and then one entry per row.
	      vColsName.add(vCodArr);
	      vField = vField.substring(vCommaIndex + 1);
	      vDatas[vRowIndex] = vField;

	      vRowIndex++;
	    }

	    Object[] vRet = new Object[2];
	    vRet[0]   = vColsName;
	    vRet[1]   = vDatas;

	    return vRet;
	  }
  }
}
