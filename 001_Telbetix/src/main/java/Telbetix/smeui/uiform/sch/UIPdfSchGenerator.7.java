package Telbetix.smeui.uiform.sch;

import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.TelbetixIconUtility;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uiform.UIFormModule;
import Telbetix.smeui.uiform.UIStyledParagraph;
import Telbetix.smeui.uiform.UIStyledPhrase;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIExternalInvoker;
import Telbetix.smeui.uimainmodule.UISocketServer;
import Telbetix.smeui.uiutilities.TelbetixImageUtility;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Cell;
import com.lowagie.text.Chunk;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Section;
import com.lowagie.text.Table;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import java.awt.Color;
import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;
import org.dom4j.Element;
import org.ujac.chart.Chart;
import org.ujac.chart.ChartAttributes;
import org.ujac.chart.ChartFactory;
import org.ujac.chart.ChartItemPosition;
import org.ujac.chart.ChartModel;
import org.ujac.chart.DefaultChartModel;
import org.ujac.chart.JpegChartWriter;
import org.ujac.chart.TextChartItem;

public class UIPdfSchGenerator extends UIDocGenerator {

  // tempo massimo di risposta delle funzioni esterne
  static long MAX_CHART_GEN_TIME = 15000;


  protected PdfPTable[] buildPChartFromXml(Element aEl) {
    Image vImg=null;
    try {
      // When Dati wraps a UiTelbetix node, UiTelbetix is moved up to be a direct child of aEl and Dati
      // is dropped. This changes the caller's XML tree.
      if(aEl.element("Dati")!=null){
        Element vToChangeEl=aEl.element("Dati").element("UiTelbetix");
        if(vToChangeEl!=null){
          aEl.element("Dati").detach();
          Element vToSubstEl=(Element)vToChangeEl.detach();
          aEl.add(vToSubstEl);
        }
      }
      // recupero il chart come immagine
      vImg=retrieveChartImageFromSch(aEl);
      if(vImg==null) {   // Mancano dati
        // costruisco tabella pdf
        PdfPTable vRetTable = new PdfPTable(1);
        vRetTable.setWidthPercentage(100);
        vRetTable.getDefaultCell().setBorder(0);
        // timbro cella con il testo no dati
        PdfPCell vCell=new PdfPCell(new UIStyledPhrase("No chart"));
        vCell.setBorder(0);
        vRetTable.addCell(vCell);

        return new PdfPTable[]{vRetTable};
      }

      PdfPTable vRetTable = new PdfPTable(1);
      vRetTable.setWidthPercentage(100);
      vRetTable.getDefaultCell().setBorder(0);

      vImg.setAlignment(Image.MIDDLE);
      // The true flag makes the image fit the cell width.
      PdfPCell vCell=new PdfPCell(vImg,true);
      vCell.setBorder(0);

      vRetTable.addCell(vCell);

      return new PdfPTable[]{vRetTable};
    } catch (Exception ex) {
      LogManager.error(ex);
      // Callers must handle null; the no-data case instead returns a table with the text "No
      // chart".
      return null;
    }
  }


  /**
   * @param aEl Element
   * @return UIStyledParagraph[]
   */
  protected UIStyledParagraph[] buildTextFromXml(Element aEl) {
    String vTitolo = aEl.attributeValue("Title", "no tit");
    UIStyledParagraph vRetParag = new UIStyledParagraph(vTitolo,FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, iFilteredColor.getColor(Color.blue)));

    Element vDatiEl = aEl.element("Dati");
    if (vDatiEl == null) {
      return new UIStyledParagraph[] {new UIStyledParagraph("Manca nodo dati")};
    }
    Element vBaseEl = vDatiEl.element("Base"); // se ho un generico sottoform di un monoform
    if (vBaseEl == null) {
      vBaseEl = aEl.element("Dati").element("UiTelbetix"); // se ho un monoform
    }
    // If none of Base, UiTelbetix or UiForm exists, vBaseEl stays null and asXML fails with an
    // exception that is not caught here.
    if (vBaseEl == null) {
      vBaseEl = aEl.element("Dati").element("UiForm");
    }

    String vExtractedText = UIXmlUtilities.getContenutoFromDocument(UIXmlUtilities.buildDocumentFromXmlString(vBaseEl.asXML()));

    if (vExtractedText != null && vExtractedText.indexOf("_&_") > -1) {
      // "_&_" in the extracted text stands for a literal '&'.
      vExtractedText = vExtractedText.replaceAll("_&_", "&");
    } else if (vExtractedText == null) {
      return new UIStyledParagraph[] {new UIStyledParagraph("Manca nodo Contenuto")};
    }

    String vTextToPrint ="";

    try {
      UIStyledParagraph[] vListParReturn=convertTag(vExtractedText);
      return  vListParReturn;
    } catch (Exception ex) {
      LogManager.error(ex);
      // vTextToPrint is never null here, so this check never returns. The fallback that follows
      // runs only when convertTag throws.
      if (vTextToPrint==null){
        return new UIStyledParagraph[]{ new UIStyledParagraph(new UIStyledPhrase("Txt inesistente"))};
      }

      Element vTxtEl = vBaseEl.element("Contenuto");
      if (vTxtEl == null) {
        return new UIStyledParagraph[] {new UIStyledParagraph("Manca nodo Contenuto")};
      }
      if (vTxtEl.element("PAR")!=null) {
        Iterator vParIter = vTxtEl.elementIterator("PAR");
        while (vParIter.hasNext()) {
          Element vParEl = (Element)vParIter.next();

          String vStyle = vParEl.attributeValue("Style", "");
          String vLineFeed = vParEl.attributeValue("linefeed", "x");
          // Paragraphs end with a newline by default; any linefeed value other than "x" joins them
          // with a space instead.
          String vLineFeedString="x".equalsIgnoreCase(vLineFeed)?"\n": " ";
          String vText = vParEl.attributeValue("Text", "") + vLineFeedString;
          UIStyledPhrase vUIPdfPhrase = null;
          if ("[T01]".equalsIgnoreCase(vStyle)) {  //titolo
            vUIPdfPhrase = new UIStyledPhrase(vText,FontFactory.getFont(FontFactory.HELVETICA, 16 ,Font.BOLD, iFilteredColor.getColor(Color.red)));
          } else if ("[T02]".equalsIgnoreCase(vStyle)) { //sottotitolo
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.COURIER, 14, Font.BOLDITALIC, iFilteredColor.getColor(Color.blue)));
          } else if ("[T03]".equalsIgnoreCase(vStyle)) {  //Nota
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.ITALIC, iFilteredColor.getColor(Color.black)));
          } else if ("[T04]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.TIMES_ROMAN, 12, Font.BOLD, iFilteredColor.getColor(Color.black)));
          } else if ("[R01]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.NORMAL, iFilteredColor.getColor(Color.black)));
          } else if ("[R02]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.BOLD, iFilteredColor.getColor(Color.blue)));
          } else if ("[R03]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, iFilteredColor.getColor(Color.red)));
          } else if ("[R04]".equalsIgnoreCase(vStyle)) {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, iFilteredColor.getColor(Color.black)));
          } else {
            vUIPdfPhrase = new UIStyledPhrase(vText, FontFactory.getFont(FontFactory.ZAPFDINGBATS, 10, Font.NORMAL, iFilteredColor.getColor(Color.black)));
          }
          vRetParag.add(vUIPdfPhrase );


        }

      }else{
        vRetParag=new  UIStyledParagraph (new UIStyledPhrase(vTextToPrint, FontFactory.getFont(FontFactory.HELVETICA, 10, Font.ITALIC, iFilteredColor.getColor(Color.black))));

      }

      return new UIStyledParagraph[]{vRetParag};

    }
  }





  // costruisce loop dinamico
  protected PdfPTable[] buildPTreeFromXml(Element aEl,Section aSectionToAdd) throws BadElementException{
    // Controllo tipo di elemento di loop
    if("Loop".equalsIgnoreCase(aEl.getParent().attributeValue("PrtDin",""))){
      boolean vNewPageOnLoop=false;
      String vNewpageOnLoopAttr=aEl.getParent().attributeValue("PrtNewPage", "none");
      // A new page per iteration is used only for PrtNewPage="inside"; any other value, or none,
      // turns it off.
      vNewPageOnLoop ="inside".equalsIgnoreCase(vNewpageOnLoopAttr);

      processLoopSection(aEl,aSectionToAdd,vNewPageOnLoop);

      return null;
    }else{
      return null;
    }

  }




  /**
   * @param aEl Element
   * @return Table[]
   */
  protected Table[] buildTreeFromXml(Element aEl) throws BadElementException {
    // crea una tabella esterna a 2 colonne
    Table vRetTable = new Table(2);
    vRetTable.setWidth(100);

    Element vXmlObjPadre = null;
    Element vXmlObjDati = null;
    if (aEl != null) {
      vXmlObjDati = aEl.element("Dati");
    }
    vXmlObjPadre = null;
    if (vXmlObjDati != null) {
      // se ho un generico sottoform di un monoform
      vXmlObjPadre = vXmlObjDati.element("Base");
    }
    if (vXmlObjPadre == null && vXmlObjDati != null) {
      // se ho un monoform
      vXmlObjPadre = vXmlObjDati.element("UiTelbetix");
    }
    // With no Dati wrapper the Oggetto children are read from aEl itself.
    if (vXmlObjPadre == null) {
      // se ho dati direttamente sull'elemento
      vXmlObjPadre = aEl;
    }

    if (vXmlObjPadre != null) { // x ciascun oggetto
      // si aggiungono oggetti
      Iterator i = vXmlObjPadre.elementIterator("Oggetto");
      while (i.hasNext()) {

        // Per ogni oggetto
        Element vXmlObj = (Element)i.next();
        // The returned value is not used; the call has no effect.
        vXmlObj.attributeValue("Nome", "");
        String vTipo = vXmlObj.attributeValue("Tipo", "");
        String vParametro = vXmlObj.attributeValue("Parametro", "");
        String vCodice = vXmlObj.attributeValue("Codice", "");
        String vDescrizione = vXmlObj.attributeValue("Testo", "");

        TelbetixImageUtility.initImagePath();
        String vImgPath = TelbetixIconUtility.getIconUrl(vTipo, vParametro, vCodice,"");

        Color vBgColor = iFilteredColor.getColor(Color.white);
        Color vFgColor = iFilteredColor.getColor(Color.black);

        // Both NR and typed objects get the object background; NR differs only in its blue text.
        if ("NR".equalsIgnoreCase(vTipo)) {
          vBgColor = BG_TELBETIX_OGG_COLOR;
          vFgColor = iFilteredColor.getColor(Color.blue);
        } else if (!"".equalsIgnoreCase(vTipo)) { //oggetto con tipo
          vBgColor =  BG_TELBETIX_OGG_COLOR;
          vFgColor = iFilteredColor.getColor(Color.black);
        } else { //oggetto tipo vuoto
          vBgColor = iFilteredColor.getColor(Color.white);
          vFgColor = iFilteredColor.getColor(Color.black);
        }

        UIStyledPhrase vCellValue = null;


        try {
          // If the icon cannot be loaded the label is still shown, without its image.
          Image vObjImg = Image.getInstance(vImgPath);
          vCellValue = new UIStyledPhrase(new Chunk(vObjImg, 0, -5));
        }
        catch (Exception ex) {
          LogManager.error(ex);
          vCellValue = new UIStyledPhrase("");
        }
        // suffisso della label, che deriva dal testo
        vCellValue.add(new UIStyledPhrase(" " + vDescrizione, FontFactory.getFont(FontFactory.HELVETICA, 6, Font.NORMAL, vFgColor)));

        Cell vCell = new Cell(vCellValue);
        vCell.setBackgroundColor(vBgColor);
        vCell.setBorder(0);

        vRetTable.setBorder(0);
        vRetTable.addCell(vCell, 0, 0);

        // Recurses into each Oggetto to build its children as a nested table in the second column.
        // The recursion ends at objects that have no Oggetto children, which yield an empty table.
        vRetTable.addCell(new Cell(buildTreeFromXml(vXmlObj)[0]), 1, 0);
      }

    }

    return new Table[] {vRetTable};
  }

  /**
   * @param aEl Element
   * @return Table[]
   */
  protected Table[] buildTableFromXml(Element aEl) throws BadElementException {
    return UIDocGenerator.buildTableFromXml(aEl,iFilteredColor.getColor(Color.black),iFilteredColor.getColor(Color.blue),iFilteredColor.getColor(Color.lightGray),iFilteredColor.getColor(Color.white),iFilteredColor.getColor(Color.black),iFilteredColor.getColor(Color.blue),iFilteredColor.getColor(Color.black));
  }

  public static File retrieveObjectImageFileFromSch(Oggetto aOggetto, boolean aIsBlackAndWhite) {
    File vRetImg = null;
    // Chiedo ad Smetray di eseguire la funzione
    UIExternalInvoker vExternalInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT, null);
    String vResult = null;

    try {
      MainGuiFrame vFramePrinc= MainGuiFrame.getFramePrincipale();
      // Request format is "IMG:" followed by type, parameter and code separated by ';'.
      String vXmlAsString = "IMG:" + aOggetto.getTipo() + ";" + aOggetto.getParametro() + ";"
          + aOggetto.getCodice();
      if (MainApplication.DEBUG) {
        LogManager.logSYSOUT("richiesto a Smetray: " + vXmlAsString);
      }
      // questo non aspetta risposta !!!
      vResult =vExternalInvoker.serviceRequestManager(vFramePrinc,"SRV" , vXmlAsString);

      if (MainApplication.DEBUG) {
        LogManager.logSYSOUT("Token della risposta attesa: " + vResult);
      }
      boolean vMade = false;
      String vResp = null;
      long vStart = System.currentTimeMillis();
      long vTest = System.currentTimeMillis();

      long vTmax = MAX_CHART_GEN_TIME;
      // attendo la risposta fino al tempo massimo
      while (!vMade && (vTest - vStart) < vTmax) {
        vResp = UISocketServer.getInstance().getExternalResponse(vResult);

        if (vResp != null) {
          vMade = true;
        }
        Thread.yield();
        Thread.sleep(100L);
        vTest = System.currentTimeMillis();
      }
      if (vResp != null) {
        if (MainApplication.DEBUG) {
          LogManager.logSYSOUT("Generata immagine da funzione: " + vResp);
        }

        // The response is removed once read so it does not stay held under this token.
        UISocketServer.getInstance().removeExternalResponse(vResult);
        // The response text is used directly as the path of the generated image file.
        vRetImg = new File(vResp);
      }

    }
    catch (Exception exc) {
      LogManager.logSYSOUT("Errore esecuzione vExternalInvoker.functionRequestManager()");
      LogManager.error(exc);
      vResult = null;
    }


      return vRetImg;
  }
  protected Image buildChartImageFromXml(Element aEl) {
    if(MainApplication.DEBUG){
      LogManager.logSYSOUT("OOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOOO");
      LogManager.logSYSOUT("Costruisco il CHART da "+aEl.asXML());
    }





    int vWidth=300;
    int vHeight=400;
    float quality=3.75f;
    // The file name is the current time in milliseconds, so two charts built in the same
    // millisecond write to the same file.
    String vImgOutputFile=UIFormModule.BASE_TMP_DIR+ System.currentTimeMillis() + ".jpg";
    String title = "Test";
    ChartModel cm = new DefaultChartModel();
    java.awt.Font vDefaultFont= new java.awt.Font("Helvetica", java.awt.Font.BOLD | java.awt.Font.ITALIC, 20);
    TextChartItem vTitleChartItem=new TextChartItem(new ChartItemPosition((short) 2,(short) 4), title,vDefaultFont);
    cm.setTitle(vTitleChartItem);
    // Preparo dati Serie
    List chartData = new ArrayList();
    Element vDataEl = aEl.element("Dati");
    Element vSetupEl = aEl.element("Setup");


    // Without a Setup node the type defaults to VBAR, but a Setup without a Typ attribute gives
    // LINE.
    String vTipoChart=vSetupEl!=null?vSetupEl.attributeValue("Typ", "LINE"):"VBAR";
    String vInvChart=vSetupEl!=null?vSetupEl.attributeValue("Inv", "N"):"N";
    String vAspettoChart=vSetupEl!=null?vSetupEl.attributeValue("Asp", "3D"):"3D";

    String vFunz= vDataEl.attributeValue("Funzione");
    // The series come from the external function only when Dati has no children and names one;
    // otherwise they are read from Dati/UiTelbetix, and a missing UiTelbetix fails on the next line.
    if (aEl.element("Dati").elements().size() < 1 && vFunz!=null) {
      // Eseguo la funzione
      //Recupero l'XML
      vDataEl=retrieveXml(vFunz);

    }
    else {
      vDataEl = aEl.element("Dati").element("UiTelbetix");
    }

    Element vGriglia=vDataEl.element("Griglia");
    Element vRighe=vDataEl.element("Righe");
    List vColumnList=vGriglia.elements("Colonna");

    ArrayList vColNameArr = new ArrayList();

    vRighe.elementIterator("Riga");
    ArrayList vDescription=new ArrayList();
    // Both bounds start at 0, so the value axis always includes zero even when every value is
    // positive or every value is negative.
    double vMax=0;
    double vMin=0;
    // Elaboro i dati




    List vRowList=vRighe.elements("Riga");
    StringTokenizer[] vRowsArr=new StringTokenizer[vRowList.size()];
    for(int i=0;i<vRowsArr.length;i++){
      // spezzo i dati
      vRowsArr[i]= new StringTokenizer(StringUtility.replacePattern(StringUtility.replacePattern(((Element) vRowList.get(i)).attributeValue("Fld", ""), "||", "| |"), "||", "| |"), "|");
      if(MainApplication.DEBUG){
        LogManager.logSYSOUT("Riga dati= "+((Element) vRowList.get(i)).attributeValue("Fld", ""));
      }
    }


    for(int j=0;j<vColumnList.size();j++){
      double[] vDataDouble=new double[vRowsArr.length];
      for(int i=0;i<vRowsArr.length;i++){
        // A row with fewer fields than there are columns yields "0" for the missing ones instead
        // of failing.
        String vValue=vRowsArr[i].hasMoreTokens()?vRowsArr[i].nextToken():"0";

        // Column 0 supplies the x-axis labels, one per row; only columns from 1 on become data
        // series.
        if(j==0){
          // prendo il nome colonna
          vColNameArr.add(vValue);
        }else{
          // carico il valore
          // converto in double
          if(vValue.trim().equalsIgnoreCase("")){
            vValue="0,00";
          }
          // Modalità per gestire formato input come dato
          vValue=StringUtility.change(vValue,".","");
          vValue=StringUtility.change(vValue,",",".");
          try{
            vDataDouble[i]=Double.parseDouble(vValue);
            if(MainApplication.DEBUG){
              LogManager.logSYSOUT("Colonna "+j+" riga "+i+"= "+vDataDouble[i]);
            }
            if(vMax<vDataDouble[i]){
              vMax=vDataDouble[i];
            }
            if(vMin>vDataDouble[i]){
              vMin=vDataDouble[i];
            }

          }catch(java.lang.NumberFormatException ex){
            // An unparseable cell gets the column index j as its value, not zero, and does not
            // move vMax or vMin.
            vDataDouble[i]=j;
          }

        }
      }

      //ora ho i dati
      if(j!=0){
        // One double[] per data column, each holding one value per row; the series count is the
        // column count minus one.
        chartData.add(vDataDouble );
      }
    }

    // aggiungo la descrizione delle colonne
    for(int i=1;i<vColumnList.size();i++){
      // Starts at 1 so that the legend labels line up with the series added above, which skip
      // column 0.
      vDescription.add(((Element)vColumnList.get(i)).attributeValue("Txt", ""));
    }

    cm.setMaxValue(vMax);
    cm.setMinValue(vMin);
    cm.setChartData(chartData);
    ChartAttributes attrs = new ChartAttributes();

    List colors = new ArrayList();
    colors.add(iFilteredColor.getColor(Color.blue));
    colors.add(iFilteredColor.getColor(Color.green));
    colors.add(iFilteredColor.getColor(Color.red));
    colors.add(iFilteredColor.getColor(Color.orange));
    colors.add(iFilteredColor.getColor(Color.yellow));
    colors.add(iFilteredColor.getColor(Color.magenta));
    colors.add(iFilteredColor.getColor(Color.cyan));
    attrs.setList("segment-colors", colors);

    // setto i nomi della legenda (x le serie)
    List vSegmentLabels=new ArrayList();
    attrs.setList("segment-labels", vDescription);
    // setto i nomi delle ascisse
    attrs.setList("area-labels", vColNameArr);
    // SFONDO BIANCO
    attrs.setColor("background-color", iFilteredColor.getColor(Color.white));
    attrs.setString("description-pattern", "%s (%v Parts, %p%%)");
    attrs.setFloat("border-width", 1.0F);
    attrs.setFloat("description-line-width", 2.0F);
    attrs.setFloat("line-width", 0.7F);
    attrs.setBoolean("view-legend", true);
    attrs.setBoolean("fill-area", true);
    attrs.setString("segment-mark-style", "border");



    Image vImg=null;
    try {
      String vChartType="pie-3d";

      if("HBAR".equalsIgnoreCase(vTipoChart)){
        vChartType="bar";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else{
          vChartType+="-2d";
        }

      }else if("VBAR".equalsIgnoreCase(vTipoChart)){
        // VBAR always ends up as "stacked-bar-2d": every aspect branch appends "-2d". LINE below
        // behaves the same way.
        vChartType="stacked-bar";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else{
          vChartType+="-2d";
        }
      }else if("PIE".equalsIgnoreCase(vTipoChart)){
        vChartType="pie";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else{
          vChartType+="-3d";
        }
      }else if("LINE".equalsIgnoreCase(vTipoChart)){
        vChartType="line";

        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-2d";
        }else{
          vChartType+="-2d";
        }

      }else if("DNT".equalsIgnoreCase(vTipoChart)){
        vChartType="donut";

        // DNT always gives "donut-3d", whatever the aspect.
        if("2D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else if("3D".equalsIgnoreCase(vAspettoChart)){
          vChartType+="-3d";
        }else{
          vChartType+="-3d";
        }

      } else {
        vChartType="pie-3d";
      }

      // With two or more rows the chart is always drawn as "line-2d", whatever type the Setup asks
      // for; the chosen type is used only for a single row or none.
      Chart vChart = vRowsArr.length<2?ChartFactory.createChart(vChartType, cm, attrs):ChartFactory.createChart("line-2d", cm, attrs);
      JpegChartWriter writer = new JpegChartWriter(quality);

      // In flat documents the image width follows the usable page width instead of the fixed 300.
      if(FLAT_DOC){
        vWidth=(int)(iDocument.right()-iDocument.leftMargin());
      }
      File vChartImageFile = FileUtility.getFile(vImgOutputFile);
      vChartImageFile.deleteOnExit();

      writer.output(vChart, vChartImageFile, vWidth,vHeight);
      vImg=com.lowagie.text.Image.getInstance(vImgOutputFile);

      // Scaling to the pixel width renders the image at one point per pixel in the PDF.
      vImg.scaleAbsoluteWidth(Float.parseFloat(Integer.toString(vWidth)));

      vImg.setAlignment(Image.MIDDLE);

      return vImg;
    }
    catch (Exception ex) {
      LogManager.error(ex);
      return null;
    }
  }

  protected Table[] buildChartFromXml(Element aEl) {

    // recupero il chart come immagine
    Image vImg=retrieveChartImageFromSch(aEl);
    // Unlike the PdfPTable variant, a missing chart yields null here rather than a placeholder
    // table.
    if(vImg==null) {   // Mancano dati
      return null;
    }

    try {
      Table vRetTable = new Table(1);
      vRetTable.setWidth(100);
      vRetTable.addCell(new Cell(vImg));

      return new Table[]{vRetTable};
    }
    catch (BadElementException ex) {
      LogManager.error(ex);
      return null;
    }
  }
}
