package Telbetix.smeui.uiform.sch;
import Telbetix.smec_s.utility.FileUtility;
import Telbetix.smec_s.utility.Html2ImageConverter;
import Telbetix.smec_s.utility.ImageUtilities;
import Telbetix.smec_s.utility.LogManager;
import Telbetix.smec_s.utility.StringUtility;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uidoc.viewer.UIHtmlDocGenerator;
import Telbetix.smeui.uiform.UIDocGenerator;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIExternalInvoker;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.UISocketServer;
import Telbetix.smeui.uimainmodule.events.EditViewEvent;
import Telbetix.smeui.uimainmodule.events.ExternalEvent;
import Telbetix.smeui.uimainmodule.events.FunctionToGuiEventDecoder;
import Telbetix.smeui.uimainmodule.events.GenericGuiEvent;
import Telbetix.smeui.uimainmodule.events.PdfFormEvent;
import Telbetix.smeui.uisetup.UISetupIntegrator;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import com.lowagie.text.BadElementException;
import com.lowagie.text.Image;
import java.awt.Toolkit;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Iterator;

import org.dom4j.Document;
import org.dom4j.Element;

public class UIPdfSchGenerator extends UIDocGenerator
{
  /**
   * This is the upper bound, in milliseconds, on how long retrieveChartImageFileFromSch waits for
   * a reply. It is static and not final, so it can be changed at runtime.
   */
  static long MAX_CHART_GEN_TIME = 15000; // 15 secondi

  /**
   * Builds an image from a function string and picks the route by the event type it decodes to. An
   * external event is rendered by the chart service, an edit view or PDF form is converted from
   * HTML to PNG, and any other event is rendered in IMG mode by the XML provider. Returns null
   * when the syntax is invalid, the XML does not parse, or any step fails.
   */
  public static Image retrieveImageFromFunction(Boolean aIsBlackAndWhite, String aSetup, String aLoocupFunction, String aComponent)
  {
    Image vRetImg = null;

    UIFunctionDecoder vDecoder = new UIFunctionDecoder(aLoocupFunction);
    UIFunInputStructure vStructure = null;
    // When the syntax is invalid vStructure stays null, and the method returns null without
    // calling the decoder's getFunInput.
    if(UIFunctionDecoder.isValidSyntaxFormat(aLoocupFunction))
      vStructure = vDecoder.getFunInput();

    if(vStructure != null)
    {
      String vFunctionComponent = vStructure.getProgramma();
      GenericGuiEvent vEvt = new FunctionToGuiEventDecoder(new Object()).getGuiEvent(vStructure);
      if(vEvt instanceof ExternalEvent)
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da evento esterno: "+vStructure.toString());

        String vXml = UIXmlProvider.readXml(vStructure);

        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        if(vDoc != null)
        {
          // The root is detached so that it can be added under the new vDatiEl wrapper further
          // down. An element that still has a parent cannot be re-added elsewhere in dom4j.
          Element vEl = (Element)vDoc.getRootElement().detach();
          Element vSetupProgramComponentEl = null;
          Element vSetupProgramEl = null;
          Element vSetupEl = null;
          String vContext = "";
          if(vEl != null)
          {
            vSetupEl = (Element)vEl.element("Setup");
            if(vSetupEl != null)
            {
              vSetupProgramEl = vSetupEl.element("Program");
              if(vSetupProgramEl != null)
              {
                vContext = vSetupProgramEl.attributeValue("Context", "");
                vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
              }
            }
          }

          // qui ci va il setup
          String vSetComponent = vFunctionComponent;
          // EXB looks up the MAT setup and EXA looks up the CHA setup. The node under Program
          // keeps the original EXA or EXB name, as shown below.
          if("EXB".equalsIgnoreCase(vFunctionComponent))
            vSetComponent = "MAT";
          else if("EXA".equalsIgnoreCase(vFunctionComponent))
            vSetComponent = "CHA";
  
          Element vNewSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), "SET."+vSetComponent, vContext, vSetupProgramComponentEl);

          Element vSetupToAttach = null;
          if(vNewSetup != null)
          {
            vSetupToAttach = vNewSetup.createCopy();
            vSetupToAttach.setName("Setup");
            if(vSetupEl == null)
              vSetupEl = vEl.addElement("Setup");
            if(vSetupProgramEl == null)
            {
              vSetupProgramEl = vSetupEl.addElement("Program");
            }

            // The old component setup is detached before the completed one is added, so Program
            // never holds both. A missing Setup or Program is created first so that the add has a
            // parent.
            if(vSetupProgramComponentEl != null)
              vSetupProgramComponentEl.detach();

            // For EXA and EXB the completed setup goes inside a new element named after the
            // component. For any other component it goes straight under Program.
            if("EXA".equalsIgnoreCase(vFunctionComponent) || "EXB".equalsIgnoreCase(vFunctionComponent))
              vSetupProgramEl.addElement(vFunctionComponent).add(vSetupToAttach.createCopy());
            else
              vSetupProgramEl.add(vSetupToAttach.createCopy());
          }

          // The wrapper element is named by aComponent, so aComponent must be a valid XML element
          // name or the build fails. The optional aSetup is added before the function's document,
          // which sets the child order that is sent to the chart service.
          Element vDatiEl = UIXmlUtilities.buildElementFromString("<"+aComponent+"/>");
          Element vSetup = aSetup != null ? UIXmlUtilities.buildElementFromString(aSetup) : null;
          if(vSetup != null)
          {
            vDatiEl.add(vSetup);
          }

          // A null aIsBlackAndWhite defaults to black and white.
          boolean vIsBlackAndWhite = true;
          if(aIsBlackAndWhite != null)
            vIsBlackAndWhite = aIsBlackAndWhite.booleanValue();

          vDatiEl.add(vEl);

          vRetImg = retrieveChartImageFromSch(vDatiEl.asXML(), vIsBlackAndWhite);
        }
      }
      else if(vEvt instanceof EditViewEvent)
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da funzione: "+vStructure.toString());

        // The graphic mode is cleared on both the decoded structure and the event's structure
        // before the XML is requested.
        vStructure.setModoGrafico(""); // devo togliergli il modo grafico iniziale
        vEvt.getFunInputStructure().setModoGrafico("");
        String vXml = UIHtmlDocGenerator.getDocXML(vStructure);

        boolean vIsGoodForJob = false;

        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        if (vDoc != null)
        {
          String vHtmlString = null;

          Element vContEl = vDoc.getRootElement().element("Contenuto");
          if (vContEl != null)
            vIsGoodForJob = true;
        }

        File vOutFile = null;
        if(vDoc != null)
        {
          String vHtmlString = null;
          Element vContEl = vDoc.getRootElement().element("Contenuto");
          if(vContEl != null)
          {
            vHtmlString = vContEl.getTextTrim();
            if (StringUtility.isNotEmptyString(vHtmlString))
            {
              try
              {
                // If temp file creation fails, vOutFile stays null but is still passed to
                // html2Img. The exists check below then stops Image.getInstance from running.
                vOutFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "IMG",
                    "html2img_"+System.currentTimeMillis(), ".png");
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
              }

              Html2ImageConverter.html2Img(vHtmlString, vOutFile, 1);
            }
          }
        }
        // Only an existing regular file is loaded. Without this check an empty or failed
        // conversion would make getInstance throw.
        if(vOutFile != null && vOutFile.exists() && !vOutFile.isDirectory())
        {
          try
          {
            vRetImg = Image.getInstance(vOutFile.getAbsolutePath());
          }
          catch (BadElementException ex)
          {
            LogManager.error(ex);
          }
          catch (MalformedURLException ex)
          {
            LogManager.error(ex);
          }
          catch (IOException ex)
          {
            LogManager.error(ex);
          }
        }
      }
      else if(vEvt instanceof PdfFormEvent)
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da funzione: "+vStructure.toString());

        vStructure.setModoGrafico(""); // devo togliergli il modo grafico iniziale
        vEvt.getFunInputStructure().setModoGrafico("");
        String vXml = UIXmlProvider.readXml(vStructure);

        boolean vIsGoodForJob = false;

        Document vCheckDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        if (vCheckDoc != null)
        {
          String vHtmlString = null;

          Element vContEl = vCheckDoc.getRootElement().element("Contenuto");
          if (vContEl != null)
            vIsGoodForJob = true;
        }
        
        
        // When the provider's XML has no Contenuto element, vXml is replaced by a fixed document
        // whose Contenuto holds an HTML error page. That page is then converted to the image, so
        // this path still yields an image instead of null.
        if(!vIsGoodForJob)
        {
          
          
        String vHead = "<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n" 
                                +"\n" 
                                    +"<UiForm Testo=\"  - \"> \n" 
                                        +"        <Service Titolo1=\"\" Titolo2=\"\" Funzione=\"F(FRM;B\u00a3SER_46;WRK.TXT) 1(;;) 2(;;) INPUT(&lt;HTML&gt;&lt;HEAD&gt;&lt;TITLE&gt;Esempio 1&lt;/TITLE&gt;&lt;/HEAD&gt;&lt;BODY&gt;&lt;b&gt;bold&lt;/b&gt;&lt;/BODY&gt;&lt;/HTML&gt;) G(IMG)\" Servizio=\"B\u00a3SER_46\" TSep=\".\" DSep=\",\" IdFun=\"0901174412060\" NumSes=\"872142\"/>\n" 
                                        +"        <Header> \n" 
                                                +"                <Livello Caratteristiche=\"   \"/> \n" 
                                                    +"        </Header>\n" 
                                                        +"\t\t<Setup> <Program Show=\"Yes\" Edit=\"Yes\"> <FRM Type=\"HTML\" NameFile=\"test.html\"/><UserSetups Disabled=\"Yes\"/></Program> </Setup>\n" 
                                                            +"        <Contenuto> <![CDATA["
        ; 
        
        String vTail="]]> </Contenuto>\n" 
            +"</UiForm>\n";
        
        vXml ="<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n" 
            +"\n" 
            +"<UiForm Testo=\"  - \"> \n" 
            +"        <Service Titolo1=\"\" Titolo2=\"\" Funzione=\"F(FRM;B\u00a3SER_46;WRK.TXT) 1(;;) 2(;;) INPUT(&lt;HTML&gt;&lt;HEAD&gt;&lt;TITLE&gt;Esempio 1&lt;/TITLE&gt;&lt;/HEAD&gt;&lt;BODY&gt;&lt;b&gt;bold&lt;/b&gt;&lt;/BODY&gt;&lt;/HTML&gt;) G(IMG)\" Servizio=\"B\u00a3SER_46\" TSep=\".\" DSep=\",\" IdFun=\"0901174412060\" NumSes=\"872142\"/>\n" 
            +"        <Header> \n" 
            +"                <Livello Caratteristiche=\"   \"/> \n" 
            +"        </Header>\n" 
            +"\t\t<Setup> <Program Show=\"Yes\" Edit=\"Yes\"> <FRM Type=\"HTML\" NameFile=\"test.html\"/><UserSetups Disabled=\"Yes\"/></Program> </Setup>\n" 
            +"        <Contenuto> <![CDATA[<HTML><BODY>Errore di conversione html2img</BODY></HTML>  ]]> </Contenuto>\n" 
            +"</UiForm>\n";
        
        vXml ="<?xml version=\"1.0\" encoding=\"WINDOWS-1252\"?>\n" 
            +"\n" 
            +"<UiForm Testo=\"  - \"> \n" 
            +"        <Service Titolo1=\"\" Titolo2=\"\" Funzione=\"F(FRM;B\u00a3SER_46;WRK.TXT) 1(;;) 2(;;) INPUT(&lt;HTML&gt;&lt;HEAD&gt;&lt;TITLE&gt;Esempio 1&lt;/TITLE&gt;&lt;/HEAD&gt;&lt;BODY&gt;&lt;b&gt;bold&lt;/b&gt;&lt;/BODY&gt;&lt;/HTML&gt;) G(IMG)\" Servizio=\"B\u00a3SER_46\" TSep=\".\" DSep=\",\" IdFun=\"0901174412060\" NumSes=\"872142\"/>\n" 
            +"        <Header> \n" 
            +"                <Livello Caratteristiche=\"   \"/> \n" 
            +"        </Header>\n" 
            +"\t\t<Setup> <Program Show=\"Yes\" Edit=\"Yes\"> <FRM Type=\"HTML\" NameFile=\"test.html\"/><UserSetups Disabled=\"Yes\"/></Program> </Setup>\n" 
            +"        <Contenuto> <![CDATA[<HTML><BODY>Errore di conversione html2img</BODY></HTML>  ]]> </Contenuto>\n" 
            +"</UiForm>\n";
            
        }
        
        
        
        // vXml here is either the provider's reply or the fixed fallback document from above.
        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);

        File vOutFile = null;
        if(vDoc != null)
        {
          String vHtmlString = null;

          Element vContEl = vDoc.getRootElement().element("Contenuto");
          if(vContEl != null)
          {
            vHtmlString = vContEl.getTextTrim();
            if (StringUtility.isNotEmptyString(vHtmlString))
            {
              try
              {
                vOutFile = FileUtility.createTempFile(MainGuiFrame.getServerSessionID(), "IMG",
                    "html2img_"+System.currentTimeMillis(), ".png");
              }
              catch (IOException ex)
              {
                ex.printStackTrace();
              }

              Html2ImageConverter.html2Img(vHtmlString, vOutFile, 1);
            }
          }
        }
        if(vOutFile != null && vOutFile.exists() && !vOutFile.isDirectory())
        {
          try
          {
            vRetImg = Image.getInstance(vOutFile.getAbsolutePath());
          }
          catch (BadElementException ex)
          {
            LogManager.error(ex);
          }
          catch (MalformedURLException ex)
          {
            LogManager.error(ex);
          }
          catch (IOException ex)
          {
            LogManager.error(ex);
          }
        }
      }
      else // considero che sia un evento ui
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Richiesta immagine da evento interno: "+vStructure.toString());

        String vResp = null;
        String vXml = UIXmlProvider.readXml(vStructure);

        Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vXml);
        // Only this branch returns early on a parse failure. The others fall through to return
        // null at the end.
        if(vDoc == null)
          return vRetImg;
        // funzione
        Element vService = vDoc.getRootElement().element("Service");
        if(vService != null)
        {
          String vF = vService.attributeValue("Funzione");
          UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);
          UIFunInputStructure vFunInputStructure = vFunDec.getFunInput();
          // The Funzione attribute in the document is rewritten with graphic mode IMG, so the
          // provider's later call renders an image.
          vFunInputStructure.setModoGrafico("IMG");
          vService.addAttribute("Funzione", vFunInputStructure.toString());
        }

        Element vEl = vDoc.getRootElement();
        Element vSetupProgramComponentEl = null;
        Element vSetupProgramEl = null;
        Element vSetupEl = null;
        // FRE is the SPC type used when the SPC node has no Type attribute.
        String vTypeSPC = "FRE"; // tipo di default
        String vContext = "";
        if(vEl != null)
        {
          vSetupEl = (Element)vEl.element("Setup");
          if(vSetupEl != null)
          {
            vSetupProgramEl = vSetupEl.element("Program");
            if(vSetupProgramEl != null)
            {
              vContext = vSetupProgramEl.attributeValue("Context", "");
              vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
              // For SPC the component setup is the first inner Setup whose Type matches the SPC
              // Type, compared case-insensitively. If none matches it becomes null, and the
              // completed setup is built from defaults.
              if("SPC".equalsIgnoreCase(vFunctionComponent) && vSetupProgramComponentEl != null)
              {
                vTypeSPC = vSetupProgramComponentEl.attributeValue("Type", "FRE");
                // The elements are copied into a list before iterating, so the live element list
                // is not read through a direct iterator.
                ArrayList vList = new ArrayList(vSetupProgramComponentEl.elements("Setup"));
                Element vInnerSetup = null;
                for (Iterator iterator = vList.iterator(); iterator.hasNext();)
                {
                  Element vSingleSetup = (Element)iterator.next();
                  if(vTypeSPC.equalsIgnoreCase(vSingleSetup.attributeValue("Type")))
                  {
                    vInnerSetup = vSingleSetup;
                    break;
                  }
                }
                vSetupProgramComponentEl = vInnerSetup;
              }
            }
          }
        }

        String vSetupNodeName = "SET."+vFunctionComponent;
        // SPC setups are looked up as SPC.<TYPE>, for example Type fre gives SPC.FRE. Any other
        // component uses SET.<component>.
        if("SPC".equalsIgnoreCase(vFunctionComponent))
          vSetupNodeName = "SPC."+vTypeSPC.toUpperCase();
        
        Element vNewSetup = UISetupIntegrator.getCompletedSetup(MainGuiFrame.getFocusedGuiFrame(), vSetupNodeName, vContext, vSetupProgramComponentEl);

        Element vSetupToAttach = null;
        if(vNewSetup != null)
        {
          vSetupToAttach = vNewSetup.createCopy();
          vSetupToAttach.setName("Setup");
          if(vSetupEl == null)
            vSetupEl = vEl.addElement("Setup");
          if(vSetupProgramEl == null)
          {
            vSetupProgramEl = vSetupEl.addElement("Program");
          }

          if(vSetupProgramComponentEl != null)
            vSetupProgramComponentEl.detach();

          // For SPC only the inner Setup was detached, so the completed setup is added back under
          // the existing SPC node. If that node is missing, nothing is added.
          if("SPC".equalsIgnoreCase(vFunctionComponent))
          {
            vSetupProgramComponentEl = vSetupProgramEl.element(vFunctionComponent);
            if(vSetupProgramComponentEl != null)
              vSetupProgramComponentEl.add(vSetupToAttach.createCopy());
          }
          else
            vSetupProgramEl.add(vSetupToAttach.createCopy());
        }


        if(!"IMG".equalsIgnoreCase(vStructure.getModoGrafico()))
          vStructure.setModoGrafico("IMG");

        if(MainApplication.DEBUG)
        {
          LogManager.logSYSOUT("Genero l'immagine con:");
          LogManager.logSYSOUT(vDoc.asXML());
        }
        // The provider's reply is expected to carry the image path in the Codice attribute of
        // Oggetto. If that attribute is missing, the method returns null.
        String vXmlResp = UIXmlProvider.readXml(vStructure, vDoc);

        Document vXmlDocResult = UIXmlUtilities.buildDocumentFromXmlString(vXmlResp);
        if (vXmlDocResult != null)
        {
          Element vRoot = vXmlDocResult.getRootElement();
          if (vRoot != null)
          {
            Element vOgg = vRoot.element("Oggetto");
            if (vOgg != null)
            {
              String vPath = vOgg.attributeValue("Codice");
              if (vPath != null)
                vResp = vPath;
            }
          }
        }

        if(vResp != null)
        {
          if(MainApplication.DEBUG)
            LogManager.logSYSOUT("Immagine tornata da evento interno: "+vResp);

          try
          {
            // vResp is taken as a file path or URL. A malformed value ends up logged through the
            // MalformedURLException branch.
            vRetImg = Image.getInstance(vResp);
          }
          catch (BadElementException ex)
          {
            LogManager.error(ex);
          }
          catch (MalformedURLException ex)
          {
            LogManager.error(ex);
          }
          catch (IOException ex)
          {
            LogManager.error(ex);
          }
        }
      }
    }

    return vRetImg;
  }  
  
  /**
   * Richiede l'immagine a Smetray e ne aspetta la risposta.
   * @param aElementAsString
   * @param aIsBlackAndWhite
   * @return 
   */
  public static Image retrieveChartImageFromSch(String aElementAsString, Boolean aIsBlackAndWhite)
  {
    // This throws NullPointerException when aIsBlackAndWhite is null. The other overload,
    // retrieveImageFromFunction, defaults null to true before it calls this.
    return retrieveChartImageFromSch(aElementAsString, aIsBlackAndWhite.booleanValue());
  }

  public static Image retrieveChartImageFromSch(String aElementAsString, boolean aIsBlackAndWhite)
  {
    Image vRetImg = null;

    java.awt.Image vResp = null;

    File vRetrievedFile = retrieveChartImageFileFromSch(aElementAsString, aIsBlackAndWhite);
    // With no file (timeout or error) the method returns null, so callers must handle a missing
    // chart.
    if(vRetrievedFile == null)
      return vRetImg;
    java.awt.Image vTempImg = Toolkit.getDefaultToolkit().getImage(vRetrievedFile.getAbsolutePath());

    // The grey image is computed but never used. Both branches build the returned Image from the
    // original file, so the colour and black and white paths return the same result.
    if(aIsBlackAndWhite)
    {
      java.awt.Image vBWImg = ImageUtilities.getGreyImage(vTempImg);
      vResp = vBWImg;

      try {
        vRetImg = Image.getInstance(vRetrievedFile.getAbsolutePath());
      } catch (BadElementException ex) {
        LogManager.error(ex);
      } catch (MalformedURLException ex) {
        LogManager.error(ex);
      } catch (IOException ex) {
        LogManager.error(ex);
      }
    }
    else
    {
      try {
        vRetImg = Image.getInstance(vRetrievedFile.getAbsolutePath());
      } catch (BadElementException ex) {
        LogManager.error(ex);
      } catch (MalformedURLException ex) {
        LogManager.error(ex);
      } catch (IOException ex) {
        LogManager.error(ex);
      }
    }

    return vRetImg;
  }

  public static File retrieveChartImageFileFromSch(String aElementAsString, boolean aIsBlackAndWhite)
  {
    Element vElement = UIXmlUtilities.buildElementFromString(aElementAsString);

    // A fresh invoker is created on every call, aimed at MainGuiFrame.SMETRAY_PORT. The call
    // blocks the current thread for up to MAX_CHART_GEN_TIME while it polls.
    UIExternalInvoker vExternalInvoker = new UIExternalInvoker(MainGuiFrame.SMETRAY_PORT, null);

    String vResult = null;
    File vRetImg = null;
    try {
      MainGuiFrame vFramePrinc = MainGuiFrame.getFramePrincipale();
      
      // tolgo gli UserSetups dalla richiesta
      if(vElement.element("UserSetups") != null)
        vElement.element("UserSetups").detach();
      
      // The request is the function prefix and the element XML joined by '|'. UserSetups has
      // already been detached above, so user setups are never sent with the request.
      String vXmlAsString = "F(INT;DFPRN;IMG)|"+vElement.asXML();
      if (MainApplication.DEBUG)
        LogManager.logSYSOUT("richiesto a Smetray: " + vXmlAsString);
  
      vResult = vExternalInvoker.serviceRequestManager(vFramePrinc, "SRV", vXmlAsString);
      
      if (MainApplication.DEBUG)
        LogManager.logSYSOUT("Token della risposta attesa: " + vResult);
  
      // vResult contiene il token di risposta da cercare in vSocket
      boolean vMade = false;
      String vResp = null;
      long vStart = System.currentTimeMillis();
      long vTest = System.currentTimeMillis();
      // Polls the socket server for the reply tied to the token, about every 100 ms, for at most
      // MAX_CHART_GEN_TIME (15000 ms, so roughly 150 tries). If no reply arrives in time, vResp
      // stays null and the method returns null without removing anything.
      while (!vMade && vTest - vStart < MAX_CHART_GEN_TIME) 
      {
        // qui prendo il path dell'immagine
        vResp = UISocketServer.getInstance().getExternalResponse(vResult);
        vMade = vResp != null;
        Thread.yield();
        Thread.sleep(100);
        vTest = System.currentTimeMillis();
      }

      if (vResp != null) 
      {
        if(MainApplication.DEBUG)
          LogManager.logSYSOUT("Generata immagine da funzione: "+vResp);

        // The reply is removed only after it has been read, so each token is used once. If this
        // call is skipped, the server keeps the entry after the image has been taken.
        UISocketServer.getInstance().removeExternalResponse(vResult);
        vRetImg = new File(vResp);
      }
    } catch (Exception exc) {
      LogManager.logSYSOUT("Errore esecuzione vExternalInvoker.functionRequestManager()");
      LogManager.error(exc);
      vResult = null;
    }
    return vRetImg;
  }
}
