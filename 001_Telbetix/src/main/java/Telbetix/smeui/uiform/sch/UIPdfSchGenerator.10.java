package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uidoc.UIDocEditorPanel;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import com.lowagie.text.Element;
import com.lowagie.text.Image;
import com.lowagie.text.PageSize;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.ColumnText;
import com.lowagie.text.pdf.PdfPTable;
import java.util.ArrayList;
import java.util.Arrays;

public class UIPdfSchGenerator extends UIDocGenerator {

  /**
   * Prints a table wider or taller than the page in slices, one slice per page. When aStep is
   * positive, a "Continua" label is written above each slice.
   */
  private void printTable(PdfPTable aTable, int aColsNumber, String[] aHideCol, int aStep) {
    PdfPTable vTable = aTable;

    float[] vHeightArr = new float[(int) vTable.size()];
    for (int i = 0; i < vHeightArr.length; i++) {
      vHeightArr[i] = vTable.getRowHeight(i);
    } // per
    // The height loop records in vHeightIndexList the row where each new vertical slice begins.
    // The vHeightPrinted > 0 guard lets a single row taller than the page still fill a slice on
    // its own; without it, the i-- below would repeat that row forever.
    float vPageHeight = iDocument.top(iDocument.topMargin()) - iDocument.bottom(iDocument.bottomMargin());
    float vHeightPrinted = 0f;
    int vHeightIndex = 0;
    ArrayList vHeightIndexList = new ArrayList();
    ArrayList vHeightPrintedList = new ArrayList();
    for (int i = 0; i < vHeightArr.length; i++) {
      if (vHeightPrinted > 0 && vHeightPrinted + vHeightArr[i] > vPageHeight) {
        // devo ripartire dall'indice-riga precedente
        // questa e' una nuova "fetta di pagina"
        i--;
        // Decrementing i makes the loop revisit the row that did not fit, now counted against an
        // empty slice.
        vHeightIndex = i;
        vHeightIndexList.add(new Integer(vHeightIndex));
        vHeightPrintedList.add(new Float(vHeightPrinted));
        // reset dell'altezza stampata
        vHeightPrinted = 0;
      }
      else {
        vHeightPrinted += vHeightArr[i];
        vHeightIndex = i;
      }
    }

    float vPageWidth = iDocument.right(iDocument.rightMargin()) - iDocument.left();
    float[] vWidthsArr = vTable.getAbsoluteWidths();
    float vWidthPrinted = 0f;
    int vWidthIndex = 0;
    ArrayList vWidthIndexList = new ArrayList();
    ArrayList vWidthPrintedList = new ArrayList();
    for (int i = 0; i < vWidthsArr.length; i++) {
      // vWidthIndexList holds the first column of each horizontal slice after the first one. The
      // column that overflows starts the next slice, so its width begins the new total.
      if (vWidthPrinted + vWidthsArr[i] > vPageWidth) {
        // questa e' una nuova "fetta di pagina" che parte dalla colonna corrente

        vWidthIndex = i;
        vWidthIndexList.add(new Integer(vWidthIndex));
        vWidthPrintedList.add(new Float(vWidthPrinted));
        // reset della larghezza stampata
        vWidthPrinted = vWidthsArr[i];
      }
      else {
        vWidthPrinted += vWidthsArr[i];
        vWidthIndex = i;
      }
    }
    int vRowStep = (int) vTable.size();
    // The row step scales the row count by the ratio of this page's height to A4. Example: 100
    // rows on an A4-height page give an average of 8.42, and 842 / 8.42 yields a step of 100. A
    // step of at least 1 keeps the outer loop advancing.
    float vRowAverageHeight = PageSize.A4.height() / vRowStep;
    vRowStep = Math.max(1, (int) Math.floor(iDocument.getPageSize().top() / vRowAverageHeight));
    int vColStep = 17;
    // The column step scales 17 by the ratio of the page width to A4's, so it stays 17 on A4.
    float vColAverageWidth = PageSize.A4.width() / vColStep;
    vColStep = (int) Math.floor(iDocument.getPageSize().width() / vColAverageWidth);

    int vRowsNumber = (int) vTable.size();
    int vFromRow = 0, vToRow = vRowStep;
    for (int i = 0; i < vRowsNumber; i += vRowStep) {
      int vFromCol = 0, vToCol = vColStep;
      vFromRow = i;
      vToRow = vFromRow + vRowStep;

      // pagine verticali
      if (vToRow >= vRowsNumber) {
        // stampo "tante colonne quanto richiedono"
        // fino alla fine del table
        for (int j = -1; j < vWidthIndexList.size(); j++) {
          vFromCol = (j < 0) ? 0 : ((Integer) vWidthIndexList.get(j)).intValue();
          vToCol = (j + 1 == vWidthIndexList.size()) ? -1 : ((Integer) vWidthIndexList.get(j + 1)).intValue();
        float vActualVerticalPosition = iActualWriterPosition - 20;
          if (aStep > 0) {
            new ColumnText(iDirectCb);
            ColumnText.showTextAligned
                (iDirectCb, Element.ALIGN_LEFT, new Phrase("Continua " + (aStep) + " - " + (j + 2)),
                 iDocument.left(),
                 vActualVerticalPosition, 0);
          }
          // The final block of rows is written up to the table end instead of vToRow.
          vTable.writeSelectedRows(vFromCol, vToCol, vFromRow, vRowsNumber,
                                   iDocument.left(),
                                   vActualVerticalPosition - 10, iDirectCb);
          try {
            // Every slice gets its own page. Failures from newPage or setHeaderRows are only
            // logged, and printing continues with the next slice.
            iDocument.newPage();
            vTable.setHeaderRows(vFromRow);
          }
          catch (Exception ex) {
            LogManager.error(ex);
          }

        } // per
      }
      else {
        // stampo "tante colonne quanto richiedono"
        for (int j = -1; j < vWidthIndexList.size(); j++) {
        // Slices are placed 20 points below the current writer position, with the table 10 points
        // under the label.
        float vActualVerticalPosition = iActualWriterPosition - 20;
          vFromCol = (j < 0) ? 0 : ((Integer) vWidthIndexList.get(j)).intValue();
          vToCol = (j + 1 == vWidthIndexList.size()) ? -1 : ((Integer) vWidthIndexList.get(j + 1)).intValue();
          if (aStep > 0) {
            new ColumnText(iDirectCb);
            ColumnText.showTextAligned
                (iDirectCb, Element.ALIGN_LEFT, new Phrase("Continua " + (j + 2)),
                 iDocument.left(),
                 vActualVerticalPosition, 0);
          }
          vTable.writeSelectedRows(vFromCol, vToCol, vFromRow, vToRow,
                                   iDocument.left(),
                                   vActualVerticalPosition - 10, iDirectCb);
          try {
            iDocument.newPage();
            vTable.setHeaderRows(vFromRow);
          }
          catch (Exception ex) {
            LogManager.error(ex);
          }

        } // per
      }
    } // per

    vTable.getRowHeight(0);
    float vTotalHeight = vTable.getTotalHeight();
    vTable.size();
    float vTotalWidth = vTable.getTotalWidth();
    float vDocPageWidth = iDocument.getPageSize().width();
    float vDocPageHeight = iDocument.getPageSize().height();
    float vRestHeight = vTotalHeight / vDocPageHeight;
    float vRestWidth = vTotalWidth / vDocPageWidth;
// vediamo il numero di pagine occupate dal table
    float vVerticalPageNum = vTotalHeight % vDocPageHeight;
    float vHorizontalPageNum = vTotalWidth % vDocPageWidth;
  }

  /**
   * restituisce l'indice (relativo ad aStartIndex) del primo tag di apertura
   * o chiusura rilevante per il tag indicato
   * @param aText il testo in input in cui cercare
   * @param aStartIndex l'indice da cui iniziare la ricerca
   * @param aTag il tag di cui cercare la fine
   * @return l'indice finale del tag, -1 se non trovato
   */
  public static int getEndIndex(String aText, int aStartIndex, String aTag) {
    // The closer is built from aTag as given, while the branches match aTag ignoring case; the
    // indexOf searches are case-sensitive, so only tags in the exact case of the text are found.
    String vTagCloser = aTag + ".END";
    int vRet = -1;
    if (aTag == null) {
      vRet = -1;
    }
    else if ("::T01".equalsIgnoreCase(aTag)) {
      int vTitIndex = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTitIndex, vTit01CloseIndex};
      // Sorting puts the -1 values of markers not found first, so the loop below takes the first
      // non-negative entry, which is the nearest marker. Because "::T01.END" begins with "::T01",
      // an opening index is never after its own closing index. Example: for "xx::PAR.END" from 0
      // with "::PAR", both PAR indexes are 2, so 2 is returned.
      Arrays.sort(vIntArr);
      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::T02".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex, vTit02Index, vTit02CloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::T03".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::R01".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);
      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf("::PAR.END");

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::R02".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf("::R01.END");

      int vRig02Index = aText.substring(aStartIndex).indexOf("::R02");
      int vRig02CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);
      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf("::PAR.END");

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vRig02Index, vRig02CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::R03".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf("::R01.END");

      int vRig02Index = aText.substring(aStartIndex).indexOf("::R02");
      int vRig02CloseIndex = aText.substring(aStartIndex).indexOf("::R02.END");

      int vRig03Index = aText.substring(aStartIndex).indexOf("::R03");
      int vRig03CloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);
      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf("::PAR.END");

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vRig02Index, vRig02CloseIndex,
          vRig03Index, vRig03CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }
    }
    else if ("::PAR".equalsIgnoreCase(aTag)) {
      int vTit01Index = aText.substring(aStartIndex).indexOf("::T01");
      int vTit01CloseIndex = aText.substring(aStartIndex).indexOf("::T01.END");

      int vTit02Index = aText.substring(aStartIndex).indexOf("::T02");
      int vTit02CloseIndex = aText.substring(aStartIndex).indexOf("::T02.END");

      int vTit03Index = aText.substring(aStartIndex).indexOf("::T03");
      int vTit03CloseIndex = aText.substring(aStartIndex).indexOf("::T03.END");

      int vRig01Index = aText.substring(aStartIndex).indexOf("::R01");
      int vRig01CloseIndex = aText.substring(aStartIndex).indexOf("::R01.END");

      int vRig02Index = aText.substring(aStartIndex).indexOf("::R02");
      int vRig02CloseIndex = aText.substring(aStartIndex).indexOf("::R02.END");

      int vRig03Index = aText.substring(aStartIndex).indexOf("::R03");
      int vRig03CloseIndex = aText.substring(aStartIndex).indexOf("::R03.END");

      int vParIndex = aText.substring(aStartIndex).indexOf("::PAR");
      int vParCloseIndex = aText.substring(aStartIndex).indexOf(vTagCloser);

      int[] vIntArr = new int[] {vTit01Index, vTit01CloseIndex,
          vTit02Index, vTit02CloseIndex,
          vTit03Index, vTit03CloseIndex,
          vRig01Index, vRig01CloseIndex,
          vRig02Index, vRig02CloseIndex,
          vRig03Index, vRig03CloseIndex,
          vParIndex, vParCloseIndex};
      Arrays.sort(vIntArr);

      int vCloseTokenIndex = -1;
      for (int i = 0; i < vIntArr.length; i++) {
        if (vIntArr[i] > -1) {
          vCloseTokenIndex = vIntArr[i];
          break;
        }
      }
      if (vCloseTokenIndex > -1) {
        vRet = vCloseTokenIndex;
      }

    }
    else {
      vRet = -1;
    }

    return vRet;
  }

  /**
   * Strips every trailing "\n" and "<br>", in any mix, by recursing until neither ends the text;
   * null gives "". Example: "a<br>\n<br>" becomes "a".
   */
  public static String cleanEmptyClosingLine(String aText) {
    String vRet = "";
    if (aText != null) {
      if (aText.endsWith("\n"))
        vRet = cleanEmptyClosingLine(new String(aText.substring(0, aText.length() - "\n".length())));
      else if (aText.endsWith("<br>"))
        vRet = cleanEmptyClosingLine(new String(aText.substring(0, aText.length() - "<br>".length())));
      else
        vRet = aText;
    }
    return vRet;
  }

  /**
   * converte il testo con i tag applicativi in paragrafi formattati
   * @param aContent il testo da convertire
   * @return i paragrafi ottenuti
   */
  public UIStyledParagraph[] convertTag(String aContent) {

    ArrayList vRetList = new ArrayList();
    UIStyledParagraph vRetPar = new UIStyledParagraph();

    String vContent = aContent;

    // Null content yields one paragraph holding a fixed message rather than an empty array.
    if (vContent == null) {
      vRetPar.add(new UIStyledPhrase("Nessun testo da visualizzare"));
      return new UIStyledParagraph[] {vRetPar};
    }
    vContent = UIDocEditorPanel.getTextToShow(vContent, 0);

    // The split drops the "::" prefix, so each later token starts directly with its code ("T01",
    // "PAR", ...). Token 0 is the text before the first tag, or the whole text if there are no
    // tags.
    String[] vParsedTags = vContent.split("::");
    // se c'e' testo libero prima della split, devo stampare ...
    // la stampo prima, come testo libero
    vRetPar.add(new UIStyledPhrase(vParsedTags[0], DEFAULT_FONT));

    String vStartingBlanks = "";

    if (vParsedTags.length > 1) {

      // With tags present, the leading free text becomes its own paragraph only if it is not
      // blank; the paragraph built just above is then replaced and not returned.
      if (!"".equalsIgnoreCase(vParsedTags[0].trim()))
        vRetList.add(new UIStyledParagraph(vParsedTags[0]));

      for (int i = 1; i < vParsedTags.length; i++) {

        vRetPar = new UIStyledParagraph();
        String vToken = vParsedTags[i];

        // controllo preventivamente che non sia un ".END"
        if (vToken.indexOf(".END") > -1) {
          int vBlankIndex = vToken.indexOf(" ");
          int vCRIndex = vToken.indexOf("\n");
          Math.min(vBlankIndex, vCRIndex);
          vToken = new String(vToken.substring(vToken.indexOf(".END") + ".END".length())).trim();

          if (vToken.trim().equalsIgnoreCase(""))
            continue;
        }

        //aggiunta al volo del tag di chiusura per il blocco(potrebbe non esserci)
        String vCodeToClose = null;
          // Codes are three characters long. When the next token starts with this code plus
          // ".END", the closer is appended here so that the cut below can end the block at it.
          if (vToken.length() > 2) {
            String vRestOfTagCode = vToken.substring(0, 3);
            String vClosingCode = vRestOfTagCode + ".END";
            if (i + 1 < vParsedTags.length && vParsedTags[i + 1].startsWith(vClosingCode)) {
              vToken = vToken.concat(vClosingCode);
              vCodeToClose = vClosingCode;
            }
          }

          // Trailing spaces of the previous token become the indent for this one, unless it ends
          // with a newline. The value is not reset, so it carries over to later tokens until new
          // spaces replace it.
          if (i - 1 >= 0) { // si tratta di un token che ha un precedente nell'elenco splittato

            String vPrec = vParsedTags[i - 1];
            String vTrimmedPrec = StringUtility.rightTrim(vPrec);
            String vFinalSpace = vPrec.substring(vTrimmedPrec.length());
            if (vFinalSpace != null &&
                !"".equalsIgnoreCase(vFinalSpace) &&
                !vPrec.endsWith("\n")) {
              vStartingBlanks = new String(vFinalSpace);
            }
          }

        // provo a dividere il token: tronco il tag in base all'indice del tag di chiusura
        // o, se assente, del carattere \n
        int vBRIndex = (vCodeToClose != null) ? vToken.indexOf(vCodeToClose) : vToken.indexOf("\n");
        String vCloserToken = vToken;
        String vRestOfCloserToken = "";
        if (vBRIndex > -1) {
          vCloserToken = vToken.substring(0, vBRIndex);
          vRestOfCloserToken = (vCodeToClose != null) ? new String(vToken.substring(vBRIndex + vCodeToClose.length())) :
              new String(vToken.substring(vBRIndex));

        }

        vToken = vCloserToken;

        // ::TIT
        // ::RIG
        // ::PAR
        if (vToken.startsWith("T0") || vToken.startsWith("TI")) {

          // A "TIT" code is rewritten to "T01" (first occurrence only) so it is decoded as a
          // level-one title.
          if (vToken.startsWith("TIT")) {
            vToken = StringUtility.replace(vToken, "TIT", "T01", 1);
          }
          vRetPar.setLeading(FONT_TITLE_PAGE.size());
          vRetPar.add(decodeTIT(vToken, vStartingBlanks));

        } // TIT
        else if (vToken.startsWith("R0")) {
          vRetPar.add(decodeRIG(vToken, vCloserToken, vStartingBlanks));
        } // RIG
        else if (vToken.startsWith("PAR")) {
          vRetPar.add(decodePAR(vToken, vRestOfCloserToken, vStartingBlanks));
          // decodePAR consumes the rest of the token, so it must not be appended again below.
          vRestOfCloserToken = null;

        } // PAR
        else if (vToken.startsWith("IMG")) {

          Image vImg = null;
          try {
            vImg = decodeIMG(vToken, null, vStartingBlanks);
            if (vImg != null)
              vRetPar.add(vImg);
          } catch (NumberFormatException e) {
            // A numeric field in an IMG tag that cannot be parsed falls back to the handled
            // variant instead of aborting the whole conversion.
            vRetPar.add(decodeIMGWithManagedExc(vToken, null, vStartingBlanks));

          }
        } else if (vToken.startsWith("INT")) {
          vRetPar.add(decodeINT(vToken));

        } else if (vToken.startsWith("DEC")) {
          UIStyledParagraph[] vArr = decodeDEC(vToken, vStartingBlanks);
          for (int j = 0; j < vArr.length; j++) {
            vRetPar.add(vArr[j]);
          }

        } else if (vToken.startsWith("FIN")) {
          // il tag FIN non produce testo
        } else {// se non riconosco il token lo stampo in chiaro
          // An unrecognised token is printed as text, without the "::" that the split removed.
          String vTextToAdd = vToken;
          vRetPar.add(new UIStyledParagraph(vTextToAdd, DEFAULT_FONT));
        }

        if (vRestOfCloserToken != null)
          vRetPar.add(new UIStyledPhrase(vRestOfCloserToken, DEFAULT_FONT));

        if (vRetPar != null) {
          vRetList.add(vRetPar);
        }


      } // per
    } else { // parsedTags ha lunghezza 1: nessun tag, aggiungo il testo libero
      // With no tags, the returned paragraph is the one already holding token 0.
      vRetList.add(vRetPar);
    }

    Object[] vObbArr = vRetList.toArray();
    UIStyledParagraph[] vRetElArr = new UIStyledParagraph[vObbArr.length];

    for (int i = 0; i < vRetElArr.length; i++) {
      UIStyledParagraph vParagraph = (UIStyledParagraph) vObbArr[i];
      vRetElArr[i] = vParagraph;
    }

    return vRetElArr;

  }

  /**
   * metodo per leggere il tag "DEC"
   * @param aToDecode String
   * @return i paragrafi decodificati
   */
  protected UIStyledParagraph[] decodeDEC(String aToDecode) {
    return decodeDEC(aToDecode, false, "");
  }

  /**
   * metodo per leggere il tag "DEC"
   * @param aToDecode String
   * @param aStartingBlanks gli spazi iniziali
   * @return i paragrafi decodificati
   */
  protected UIStyledParagraph[] decodeDEC(String aToDecode, String aStartingBlanks) {
    return decodeDEC(aToDecode, false, aStartingBlanks);
  }


}
