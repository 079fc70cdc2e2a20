/*
 * Static helpers that check and describe typed codes, each named by a two-letter type, a parameter
 * and a code. isValidObject and decodeObject choose a rule from a long chain of type tests (dates,
 * numbers, colours, fonts, paths, URLs, rules, wizards and more). When no rule applies they fall
 * back to a server call: a DecodeBO program call or an XML service, picked by the decode method
 * stored in the session transaction. Both share a per-transaction hash cache from SessionManager,
 * used when OBJ_CACHE_ACTIVATE is set or the type is V2, with existence and description results
 * under different keys. The remaining methods cover type predicates, search-marker scanning, date,
 * hour and number conversion wrappers, server-side variable tokens and small string and file-name
 * helpers.
 */
package Telbetix.smec_s.utility;

import Telbetix.smec_s.businnesObj.attributi.Attributo;
import Telbetix.smec_s.businnesObj.attributi.GestoreCompletoAttributi;
import Telbetix.smec_s.businnesObj.datogg.DecodeBO;
import Telbetix.smec_s.businnesObj.oggetti.GestoreOggetti;
import Telbetix.smec_s.businnesObj.oggetti.Oggetto;
import Telbetix.smec_s.businnesObj.parametri.Parametro;
import Telbetix.smec_s.businnesObj.tipi.Tipo;
import Telbetix.smec_s.datiBase.OggettoTelbeTix;
import Telbetix.smec_s.net.AbstractNetServer;
import Telbetix.smec_s.net.NetDataFieldException;
import Telbetix.smec_s.utility.lang.LangManager;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlProvider;
import Telbetix.smeui.uicommon.uixmlservice.UIXmlService;
import Telbetix.smeui.uidatastructure.uigridxml.UIGridXmlObject;
import Telbetix.smeui.uimainmodule.EncodingManager;
import Telbetix.smeui.uimainmodule.MainApplication;
import Telbetix.smeui.uimainmodule.MainGuiFrame;
import Telbetix.smeui.uimainmodule.UIFunInputStructure;
import Telbetix.smeui.uimainmodule.session.SessionManager;
import Telbetix.smeui.uimainmodule.variables.UIVariable;
import Telbetix.smeui.uimainmodule.variables.UIVariableManager;
import Telbetix.smeui.uiparg30.UIG30Utility;
import Telbetix.smeui.uiparg30.UISectionSelector;
import Telbetix.smeui.uiresource.connector.ResourceURI;
import Telbetix.smeui.uiresource.utility.UIResourceUtility;
import Telbetix.smeui.uiunittest.UnitTestManager;
import Telbetix.smeui.uiutilities.UIFunctionDecoder;
import Telbetix.smeui.uiutilities.UIXmlUtilities;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.math.BigDecimal;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.NumberFormat;
import java.text.ParseException;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JFrame;
import javax.swing.UIManager;

import org.dom4j.Document;
import org.dom4j.Element;

import stec.sfc.Win32.OdbcDataSource;
import stec.sfc.Win32.OdbcManager;
import stec.sfc.Win32.Win32Exception;

/**
 * Holds no instance state; every member is static, so mutable statics such as OBJ_CACHE_ACTIVATE
 * and fontFamilyNames are shared by all callers in the process.
 */
public class TelbetixUtility {

  /**
   * Read once when the class loads, so turning on technical logging later does not enable the
   * trace lines in decodeObject and isValidObject.
   */
  private static boolean DEBUG = LogManager.isLogTechEnabled();

  /**
   * The index of a character in this string is the digit it stands for, 0 to 9; isValidObject
   * looks up a numeric code's last character here with indexOf.
   */
  public static final String NEGATIVE_NUMBER_TELBETIX_CODE = "\u00e8JKLMNOPQR";

  /**
   * Code points that replaceInvalidChar keeps unchanged even though isValidCodePoint rejects them;
   * every other rejected code point is mapped or replaced.
   */
  public static final int[] CHARLIST =
      new int[] {0xEC, 0xA3, 0xE8, 0xF2, 0xE0, 0xF9, 0xE9, 0xE7, 0xB0, 0xA7, 0x20AC};


  /**
   * When false only type V2 uses the object cache; when true every type does. It is a plain
   * static, so a change affects every caller in the process.
   */
  public static boolean OBJ_CACHE_ACTIVATE = false;

  /**
   * Same text that isLoocupVarAllObject compares the parameter against, ignoring case.
   */
  public static final String PARAM_VAR = "VAR";

  public static final String PARAM_VAR_DIR = "VAR_DIR";


  /**
   * Joins the parts with hyphens, e.g. ("CN", "CLI", "000001") gives "CN-CLI-000001".
   */
  private static String getCacheKey(String aTipo, String aParametro, String aCodice) {
    return aTipo + "-" + aParametro + "-" + aCodice;
  }

  /**
   * Reads the object cache of the current SessionManager transaction, so entries live as long as
   * that transaction's map; null means no entry.
   */
  private static TelbeTixObjectCheck getObjectCacheData(String aKey) {
    return (TelbeTixObjectCheck) SessionManager.getInstance().getTransaction().getObjectHashCache()
        .get(aKey);
  }

  /**
   * A hit only for an entry whose description is non-null; an empty description still counts as a
   * hit.
   */
  private static boolean existObjectDescriptionInCache(String aKey) {
    TelbeTixObjectCheck vData = getObjectCacheData(aKey);
    if (vData == null)
      return false;
    return vData.getDec() != null;
  }

  /**
   * Null both when there is no entry and when the entry only records existence.
   */
  private static String getObjectDescriptionInCache(String aKey) {
    TelbeTixObjectCheck vData = getObjectCacheData(aKey);
    if (vData == null)
      return null;
    return vData.getDec();
  }

  /**
   * Reuses the entry already stored under the key, if any, and overwrites both its description and
   * its validity; otherwise a new entry is built. The put stores the entry either way.
   */
  private static void addObjectCacheData(String aKey, String aDescription, boolean aExist) {
    TelbeTixObjectCheck vObj = getObjectCacheData(aKey);
    if (vObj == null) {
      vObj = new TelbeTixObjectCheck();
      vObj.setDec(aDescription);
      vObj.setValidObject(aExist);
    } else {
      vObj.setDec(aDescription);
      vObj.setValidObject(aExist);
    }
    SessionManager.getInstance().getTransaction().getObjectHashCache().put(aKey, vObj);
  }

  /**
   * Stores the flag with a null description, so the entry never counts as a description hit. A
   * later cache hit in isValidObject returns only the flag, with no description or code.
   */
  private static void addObjectCacheExistence(String aKey, boolean aExist) {
    addObjectCacheData(aKey, null, aExist);
  }

  /**
   * Also marks the entry valid, so a described code is recorded as existing.
   */
  private static void addObjectCacheDecode(String aKey, String aDescription) {
    addObjectCacheData(aKey, aDescription, true);
  }

  /**
   * A Tipo is returned as it is. A Parametro or an Oggetto yields a new Tipo built from its type
   * code with an empty description. Anything else, null included, gives null.
   */
  public static Tipo getTipoObj(OggettoTelbeTix aObj) {
    if ((Object) aObj instanceof Tipo) {
      return (Tipo) (Object) aObj;
    } else if ((Object) aObj instanceof Parametro) {
      String aCodiceTipo = ((Parametro) (Object) aObj).getTipo();
      return new Tipo(aCodiceTipo, "");
    } else if (aObj instanceof Oggetto) {
      String aCodiceTipo = ((Oggetto) aObj).getTipo();
      return new Tipo(aCodiceTipo, "");
    }
    return null;
  }

  /**
   * Each call builds a new GestoreOggetti and loads every object just to count them; a null list
   * counts as 0.
   */
  public static int countObjects(String aConnectionKey, String aTipo, String aParametro) {
    GestoreOggetti vGestObj = new GestoreOggetti(aConnectionKey, aTipo, aParametro);
    Vector vObjs = vGestObj.readAll("", "", 0, 0);
    if (vObjs == null) {
      return 0;
    }
    return vObjs.size();
  }

  /**
   * Returns the reader's Vector directly, so the result may be null.
   */
  public static Vector readAllObjects(String aConnectionKey, String aTipo, String aParametro) {
    GestoreOggetti vGestObj = new GestoreOggetti(aConnectionKey, aTipo, aParametro);
    return vGestObj.readAll("", "", 0, 0);
  }

  /**
   * Loads the whole list and keeps only its first element; a null or empty list gives null.
   */
  public static Oggetto getFirstObject(String aConnectionKey, String aTipo, String aParametro) {
    GestoreOggetti vGestObj = new GestoreOggetti(aConnectionKey, aTipo, aParametro);
    Vector vObjs = vGestObj.readAll("", "", 0, 0);
    if (vObjs == null || vObjs.isEmpty()) {
      return null;
    }
    return (Oggetto) vObjs.elementAt(0);
  }

  /**
   * A Tipo has no parameter, so it gives null. An Oggetto yields a new Parametro from its type and
   * parameter codes with an empty description.
   */
  public static Parametro getParametroObj(OggettoTelbeTix aObj) {
    if ((Object) aObj instanceof Tipo) {
      return null;
    } else if ((Object) aObj instanceof Parametro) {
      return (Parametro) (Object) aObj;
    } else if (aObj instanceof Oggetto) {
      String aCodiceTipo = ((Oggetto) aObj).getTipo();
      String aCodiceParametro = ((Oggetto) aObj).getParametro();
      return new Parametro(aCodiceTipo, aCodiceParametro, "");
    }
    return null;
  }

  /**
   * Turns a code into a description. The local branches below are tried first, and only when none
   * matches does vExcecuteDec send the request to the server. The URL and class-test branches
   * return at once, so their results are never cached.
   */
  public static String decodeObject(String aConnectionKey, String aTipo, String aParametro,
      String aCodice) {
    if (DEBUG) {
      LogManager.logSYSOUT("Decodicfica oggetto: " + aTipo + "-" + aParametro + "-" + aCodice);
    }
    String vCacheKey = "DEC:" + getCacheKey(aTipo, aParametro, aCodice);
    // The cache entry must hold a description. Descriptions use their own key, so entries written
    // by the existence check are never hits here.
    if ((OBJ_CACHE_ACTIVATE || "V2".equals(aTipo))
        && existObjectDescriptionInCache(vCacheKey)) {
      return getObjectDescriptionInCache(vCacheKey);
    }

    // Stays empty for types whose description is blank by rule: numbers, rules, SQL and class
    // objects.
    String vDecode = "";
    boolean vExcecuteDec = false;

    // Only the first two characters of the type are compared, so "NRX" counts as numeric here.
    if (isNumericObject(aTipo)) {
      vDecode = "";
    } else if (isColorGraphicObject(aTipo, aParametro)) {
      // A code starting with "*" names a system colour and is decoded by LoocupSystemColor. Any
      // other code is parsed into components, e.g. 10, 20 and 30 give "RGB(10;20;30) color". An
      // unparsable code leaves the description empty.
      if (aCodice.startsWith("*")) {
        vDecode = LoocupSystemColor.decodeColor(aCodice);
      } else {
        int[] vRgb = TelbetixFormatUtility.colorCodeToInt(aCodice, false);
        if (vRgb != null) {
          vDecode =
              "RGB(" + vRgb[0] + ";" + vRgb[1] + ";" + vRgb[2] + ") color";
        } else
          vDecode = "";
      }
    } else if (isFontGraphicObject(aTipo, aParametro)) {
      // A blank font size decodes as "0"; any other font code decodes as its trimmed text.
      if (aParametro.equals("FONTSIZE"))
        vDecode = StringUtility.isEmptyString(aCodice) ? "0" : aCodice.trim();
      else
        vDecode = aCodice.trim();
    } else if (isPathDirObject(aTipo, aParametro)) {
      // A missing path, or one that is not a directory, gets the localised new-folder label. An
      // existing folder uses the text of its j1pathdir.txt when that file exists and is non-empty,
      // and its own name when the file is absent. An existing but empty description file leaves
      // the description empty.
      File vDir = FileUtility.getFile(aCodice);
      if (vDir == null || !vDir.exists() || !vDir.isDirectory()) {
        vDecode = LangManager.getMsgDef("LAB.0030", "Nuova cartella");
      } else {
        File vFolderDescFile = new File(vDir, "j1pathdir.txt");
        if (vFolderDescFile.exists()) {
          String vTmpStr = FileUtility.readFileInVar(vFolderDescFile);
          if (StringUtility.isNotEmptyString(vTmpStr)) {
            vDecode = vTmpStr;
          }
        } else {
          vDecode = vDir.getName();
        }
      }
    } else if (isPathFileObject(aTipo, aParametro) || isWellKnowFileObject(aTipo, aParametro)) {
      // A failure while reading the file description is logged, in full in debug mode and as a
      // short message otherwise, and gives an empty description.
      try {
        vDecode = FileUtility.getFileDescription(aCodice);
        if (vDecode == null)
          vDecode = "";
      } catch (Exception exc) {
        if (MainApplication.DEBUG) {
          LogManager.debug(LogManager.LOGGER.ALL, "Exception controlled.", exc);
        } else {
          LogManager.error("Exception controlled:"
              + ((exc.getMessage() != null) ? exc.getMessage() + "\n" : "") + exc.toString()
              + "\n More information in debug mode.");
        }
        vDecode = "";
      }
    } else if (isURLObject(aTipo, aParametro)) {
      // Returns before the cache store at the end, so URL codes are never cached.
      return "";
    } else if (isTextObject(aTipo, aParametro)) {
      vDecode = aCodice.trim();
    } else if (isGenericObject(aTipo)) {
      vDecode = LangManager.getMsgDef("MSG.0863", "Oggetto generico");
    } else if (isVariable(aCodice)) {
      vDecode = LangManager.getMsgDef("MSG.0864", "Variabile di Loocup");
    } else if (isRuleObject(aTipo, aParametro)) {
      vDecode = "";
    } else if (isSqlObject(aTipo, aParametro)) {
      vDecode = "";
    } else if (isClassTestObject(aTipo, aParametro)) {
      // Returns the test class description directly, skipping the cache.
      return UnitTestManager.getUnitTestManager().getClassDesc(aCodice);
    } else if (isClassObject(aTipo, aParametro)) {
      vDecode = "";
    } else if (aTipo.equalsIgnoreCase("OG")
        && aParametro.equalsIgnoreCase("J1")
        && aCodice.startsWith("FIL_")) {
      if (aCodice.startsWith("FIL_")) {
        // Drops the four-character prefix, e.g. "FIL_report" becomes "report" followed by the
        // localised word for file.
        vDecode = aCodice.substring(4) + " " + LangManager.getMsgDef("MSG.0986", "file");
      }
    } else if (aTipo.equalsIgnoreCase("J1")
        && aParametro.equalsIgnoreCase("VAR")) {
      // Codes with an IMG:, FLR: or ICO: prefix get a fixed label. Any other code is looked up as
      // a UI variable and decodes as its description, or as its value when the description is
      // empty. With no variable object it decodes as the value from getVarValue, and when that is
      // null, as the code itself.
      if (aCodice.startsWith("IMG:")) {
        vDecode = LangManager.getMsgDef("MSG.0865", "Immagine per oggetto");
      } else if (aCodice.startsWith("FLR:")) {
        vDecode = LangManager.getMsgDef("MSG.0987", "Cartella per oggetto");
      } else if (aCodice.startsWith("ICO:")) {
        vDecode = LangManager.getMsgDef("MSG.0866", "Icona per oggetto");
      } else {
        UIVariable vVar = UIVariableManager.getVariable(aCodice);
        if (vVar != null) {
          vDecode = vVar.getDescrizione();
          if (StringUtility.isEmpty(vDecode)) {
            vDecode = vVar.getValore();
          }
        } else {
          String vVarValue = UIVariableManager.getVarValue(aCodice);
          if (vVarValue != null) {
            vDecode = vVarValue;
          } else {
            vDecode = aCodice;
          }
        }

      }
    } else {
      // No local rule matched, so the description must come from the server.
      vExcecuteDec = true;
    }

    if (vExcecuteDec) {
      // With no server connection the not-possible label is returned instead, and it is cached
      // like any other description.
      if (AbstractNetServer.getInstance().isConnected()) {
        // The call depends on the decode method stored in the session transaction; any other value
        // leaves the description empty.
        if (getDecMethod() == PROGRAM_CALL_DEC) {
          vDecode = decodeObjectWithProgramCall(aConnectionKey, aTipo, aParametro, aCodice);
        } else if (getDecMethod() == XML_SERVICE_DEC) {
          TelbeTixObjectCheck vCheckResult =
              checkObjectWithXmlService(aConnectionKey, aTipo, aParametro, aCodice);
          // A null or empty server description becomes "".
          vDecode = !StringUtility.isEmptyString(vCheckResult.getDec()) ? vCheckResult.getDec() : "";
        }
      } else {
        vDecode = LangManager.getMsgDef("MSG.0988", "Decodifica non possibile");
      }

    }
    // Every result that reaches this point is cached when the cache applies, including empty
    // strings and the not-possible label.
    if (OBJ_CACHE_ACTIVATE || "V2".equals(aTipo)) {
      addObjectCacheDecode(vCacheKey, vDecode);
    }

    return vDecode;
  }

  /**
   * Asks the server DEC.OGG service about one object and reads row 0 of the returned grid. ESI
   * equal to "1" marks the object valid and COD supplies its code; DEC becomes the description
   * either way. A null or unparsable reply leaves the result as freshly built, with nothing set,
   * but the method never returns null.
   */
  private static TelbeTixObjectCheck checkObjectWithXmlService(String aClientSessionID, String aTipo,
      String aParametro, String aCodice) {
    TelbeTixObjectCheck vResult = new TelbeTixObjectCheck();
    String vF = EncodingManager.filterForbiddenChars("F(EXB;B£SER_DE;DEC.OGG) 1(" + aTipo + ";"
        + aParametro + ";" + aCodice + ")");
    UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);
    UIXmlService vService = new UIXmlService(vFunDec.getFunInput());

    String vServerSessionID = "";
    // A server session ID is looked up only when no function connector is bound; otherwise an
    // empty ID is passed.
    if (UIXmlService.funConnector.get() == null ) {
    	vServerSessionID = AbstractNetServer.getInstance().getServerSessionID(aClientSessionID);
    }
    String vResponse = vService.requestXML(aClientSessionID, vServerSessionID, true, -1, -1, true);
    if (vResponse != null) {
      Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vResponse);
      if (vDoc != null) {
        UIGridXmlObject vGridObj = new UIGridXmlObject(vDoc);
        // Only the first grid row is read, so extra rows in the reply are ignored.
        String vEsi = vGridObj.getValueForCell(0, "ESI");
        String vDec = vGridObj.getValueForCell(0, "DEC");
        if ("1".equals(vEsi)) {
          vResult.setValidObject(new Boolean(true));
          String vCod = vGridObj.getValueForCell(0, "COD");
          vResult.setCode(vCod);
        } else {
          vResult.setValidObject(new Boolean(false));
        }
        vResult.setDec(vDec);
      }
    }
    return vResult;
  }

  /**
   * Runs the JA DATOGG VER program for one object. If execute throws, the exception message
   * becomes the fallback result. The server description replaces it only when the return receipt
   * is empty, and a NetDataFieldException while reading the description keeps the earlier value.
   */
  public static String decodeObjectWithProgramCall(String aConnectionKey, String aTipo,
      String aParametro, String aCodice) {
    String vDecode;
    vDecode = "";
    DecodeBO vDecodeBO = new DecodeBO();
    vDecodeBO.setTipoMessaggio("JA");
    vDecodeBO.setMessaggio("DATOGG");
    vDecodeBO.setFunzione("VER");
    vDecodeBO.setTipo1(aTipo);
    vDecodeBO.setParametro1(aParametro);
    vDecodeBO.setCodice1(aCodice);
    try {
      vDecodeBO.execute(aConnectionKey);
    } catch (Exception e) {
      vDecode = e.getMessage();
    }
    if (vDecodeBO.getRicevutaRitorno().equals("")) {
      try {
        vDecode = vDecodeBO.getDecode();
      } catch (NetDataFieldException e) {
      }
    }

    return vDecode;
  }

  public static String decodeObject(String aConnectionKey, Oggetto aObj) {
    return decodeObject(aConnectionKey, aObj.getTipo(), aObj.getParametro(), aObj.getCodice());
  }

  /**
   * The first two characters are the type and the rest is the parameter, e.g. "CNCLI" gives CN and
   * CLI. A null, empty or one-character input falls back to the generic type "**" with an empty
   * parameter.
   */
  public static String decodeObject(String aConnectionKey, String aTipoParametro, String aCodice) {
    String vTipo = "**";
    String vParametro = "";
    if (StringUtility.isNotEmpty(aTipoParametro) && aTipoParametro.length() >= 2) {
      vTipo = aTipoParametro.substring(0, 2);
      if (aTipoParametro.length() > 2)
        vParametro = aTipoParametro.substring(2);
    }
    return decodeObject(aConnectionKey, vTipo, vParametro, aCodice);
  }

  /**
   * Builds a full attribute manager for the type and parameter on each call and returns the value
   * of the attribute found by code.
   */
  public static String getObjectAttribute(String aConnectionKey, String aTipo, String aParametro,
      String aCodice, String aCodiceAttributo) {
    GestoreCompletoAttributi vGestAttr = new GestoreCompletoAttributi(aConnectionKey, aTipo, aParametro);
    Attributo vAttr = vGestAttr.cercaAttributo(aCodiceAttributo);
    return vAttr.getValore();
  }

  /**
   * Delegates in EXIST mode; inside isValidObject, aNumDigit is read only by the generic-type
   * length check.
   */
  public static boolean existNumericObject(String aConnectionKey, String aTipo, String aParametro,
      String aCodice, int aNumDigit, int aNumDecimals) {
    return existObject(aConnectionKey, aTipo, aParametro, aCodice, aNumDigit, aNumDecimals,
        EXIST);
  }

  public static boolean existObject(String aConnectionKey, String aTipo, String aParametro,
      String aCodice, int aTypeControlMode) {
    // -1 for digits and decimals turns the generic length check off, because that check needs
    // aNumDigit above 0.
    return existObject(aConnectionKey, aTipo, aParametro, aCodice, -1, -1, aTypeControlMode);
  }

  public static boolean existObject(String aConnectionKey, String aTipo, String aParametro,
      String aCodice) {
    return existObject(aConnectionKey, aTipo, aParametro, aCodice, -1, -1);
  }

  public static boolean existObject(String aConnectionKey, String aTipo, String aParametro,
      String aCodice, int aNumDigit, int aNumDecimals) {
    return existObject(aConnectionKey, aTipo, aParametro, aCodice, aNumDigit, aNumDecimals, EXIST);
  }

  /**
   * Maps the mode letter: blank or empty to EXIST, "*" to EXIST_PLUS_ASTERIX, "N" or "1" to ALL,
   * "I" to SERVICE and "S" to STRICT_EXIST. Letters match in either case, and any other code also
   * falls back to EXIST.
   */
  public static boolean existObject(String aConnectionKey, String aTipo, String aParametro,
      String aCodice, int aNumDigit, int aNumDecimals, String aTypeControlModeAsString) {
    int vTypeControlMode = EXIST;
    if (aTypeControlModeAsString.equalsIgnoreCase(" ")
        || StringUtility.isEmptyString(aTypeControlModeAsString)) {
      vTypeControlMode = EXIST;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("*")) {
      vTypeControlMode = EXIST_PLUS_ASTERIX;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("N")
        || aTypeControlModeAsString.equalsIgnoreCase("1")) {
      vTypeControlMode = ALL;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("I")) {
      vTypeControlMode = SERVICE;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("S")) {
      vTypeControlMode = STRICT_EXIST;
    }
    return existObject(aConnectionKey, aTipo, aParametro, aCodice, aNumDigit, aNumDecimals,
        vTypeControlMode);
  }


  /**
   * Reduces the full check to its validity flag; a null check counts as not existing.
   */
  public static boolean existObject(String aConnectionKey, String aTipo, String aParametro,
      String aCodice, int aNumDigit, int aNumDecimals, int aTypeControlMode) {
    TelbeTixObjectCheck vCheck = isValidObject(aConnectionKey, aTipo, aParametro, aCodice, aNumDigit,
        aNumDecimals, aTypeControlMode);
    return vCheck != null ? vCheck.isValidObject() : false;
  }


  /**
   * Uses the same letter mapping as the existObject overload that takes a mode string.
   */
  public static TelbeTixObjectCheck isValidObject(String aConnectionKey, String aTipo,
      String aParametro, String aCodice, int aNumDigit, int aNumDecimals,
      String aTypeControlModeAsString) {
    int vTypeControlMode = EXIST;
    if (aTypeControlModeAsString.equalsIgnoreCase(" ")
        || StringUtility.isEmptyString(aTypeControlModeAsString)) {
      vTypeControlMode = EXIST;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("*")) {
      vTypeControlMode = EXIST_PLUS_ASTERIX;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("N")
        || aTypeControlModeAsString.equalsIgnoreCase("1")) {
      vTypeControlMode = ALL;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("I")) {
      vTypeControlMode = SERVICE;
    } else if (aTypeControlModeAsString.equalsIgnoreCase("S")) {
      vTypeControlMode = STRICT_EXIST;
    }
    return isValidObject(aConnectionKey, aTipo, aParametro, aCodice, aNumDigit, aNumDecimals,
        vTypeControlMode);
  }

  /**
   * Core validation. Returns a TelbeTixObjectCheck whose flag, and for some types an error
   * message, tells whether the code is acceptable for its type and parameter. ALL accepts
   * anything, EXIST_PLUS_ASTERIX also accepts "**", and otherwise the first matching type rule
   * decides. Types with no local rule go to the server. Several rules call existObject recursively
   * in EXIST mode to check objects the value refers to.
   */
  public static TelbeTixObjectCheck isValidObject(String aClientSessionID, String aTipo,
      String aParametro, String aCodice, int aNumDigit, int aNumDecimals, int aTypeControlMode) {

    TelbeTixObjectCheck vCheck = null;

    if (DEBUG) {
      LogManager.logSYSOUT("Controllo esistenza oggetto: " + aTipo + "-" + aParametro + "-"
          + aCodice);
    }

    // Outside the Telbetix environment every object is accepted unchanged, with an empty description,
    // and neither the cache nor the server is consulted.
    if (!MainApplication.IS_TELBETIX_ENV) {
      vCheck = new TelbeTixObjectCheck();
      vCheck.setValidObject(true);
      vCheck.setCode(aCodice);
      vCheck.setDec("");
      return vCheck;
    }

    // A cache hit is returned exactly as stored, before the SERVICE inversion at the end. Entries
    // written by this method hold only the validity flag.
    String vCacheKey = getCacheKey(aTipo, aParametro, aCodice);
    if (OBJ_CACHE_ACTIVATE || "V2".equals(aTipo)) {
      vCheck = getObjectCacheData(vCacheKey);
      if (vCheck != null) {
        return vCheck;
      }
    }

    vCheck = new TelbeTixObjectCheck();

    // vServerControlled marks results decided by the server, which the SERVICE inversion must
    // leave unchanged.
    boolean vRetBool = false;
    String vErrorMessage = null;
    boolean vServerControlled = false;

    if (aTypeControlMode == ALL) {
      vRetBool = true;
    } else if (aTypeControlMode == EXIST_PLUS_ASTERIX && aCodice.equals("**")) {
      vRetBool = true;
    } else {
      // A variable in the type, parameter or code means the value cannot be resolved yet, so only
      // the fixed parts are checked. A variable type is accepted. A variable parameter needs the
      // type to exist as an OG/OG object. A variable code needs the type to exist as OG/OG and the
      // parameter as OG/<type>.
      if (aCodice != null && (UIVariableManager.hasVariablesInside(aTipo) || UIVariableManager.hasVariablesInside(aParametro) || UIVariableManager.hasVariablesInside(aCodice) || isVariable(aCodice)
          || isVariable(aTipo) || isVariable(aParametro))) {
        if (isVariable(aTipo) || UIVariableManager.hasVariablesInside(aTipo)) {
          vRetBool = true;
        } else if (isVariable(aParametro) || UIVariableManager.hasVariablesInside(aParametro)) {
          if (existObject(aClientSessionID, "OG", "OG", aTipo)) {
            vRetBool = true;
          } else {
            vRetBool = false;
          }
        } else if (existObject(aClientSessionID, "OG", "OG", aTipo)
            && existObject(aClientSessionID, "OG", aTipo, aParametro))
            vRetBool = true;
        else
          vRetBool = false;
      } else if (isDateObject(aTipo)) {
        // An empty code, or one starting with "&", is accepted without parsing; any other code
        // must convert to a Date through TelbetixFormatUtility.codeToDate.
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else if (aCodice.startsWith("&")) {
          vRetBool = true;
        } else {
          Date vDate = TelbetixFormatUtility.codeToDate(aTipo, aParametro, aCodice);
          if (vDate != null) {
            vRetBool = true;
          } else {
            vRetBool = false;
          }
        }
      } else if (isNumericObject(aTipo)) {
        // An empty numeric code is accepted; any other code is trimmed before the sign character
        // is mapped.
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else {
          aCodice = aCodice.trim();
          // A trailing letter of this set encodes the last digit of a negative number
          char vLastChar = aCodice.charAt(aCodice.length() - 1);
          // A trailing character found in NEGATIVE_NUMBER_TELBETIX_CODE is replaced by its index in
          // that string, so the last character maps to a digit 0..9 and the check only has to
          // parse a plain number. For example "123J" becomes "1231".
          int vLastDigit = NEGATIVE_NUMBER_TELBETIX_CODE.indexOf(vLastChar);
          if (vLastDigit >= 0) {
            aCodice = aCodice.substring(0, aCodice.length() - 1) + String.valueOf(vLastDigit);
          }
          try {
            // NumberFormat.parse uses the default locale and reads from the start of the text
            // without having to consume all of it, so it throws ParseException only when the text
            // does not begin with a number.
            NumberFormat.getInstance().parse(aCodice);
            vRetBool = true;
          } catch (NumberFormatException exc) {
            vRetBool = false;
          } catch (ParseException exc) {
            vRetBool = false;
          }
        }
      } else if (isColorGraphicObject(aTipo, aParametro)) {
        // An empty code is accepted; otherwise TelbetixFormatUtility.isValidAsColor decides.
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else if (TelbetixFormatUtility.isValidAsColor(aCodice)) {
          vRetBool = true;
        } else {
          vRetBool = false;
        }
      } else if (isFontGraphicObject(aTipo, aParametro)) {
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else {
          // FONTSIZE needs a plain integer accepted by Integer.parseInt, e.g. "12" but not "12.5".
          if (aParametro.equals("FONTSIZE")) {
            try {
              Integer.parseInt(aCodice);
              vRetBool = true;
            } catch (NumberFormatException exc) {
              vRetBool = false;
            }
          } else if (aParametro.equals("FONT")) {
            // A FONT code is family, family-size or family-style-size, e.g. "Dialog-12" or
            // "Dialog-BOLD-12". The family must match an installed font family, ignoring case, and
            // the size must be 6 to 100. The style must be BOLD, BOLDITALIC or ITALIC, and a code
            // with more than three parts is rejected.
            String[] vToken = aCodice.split("-");
            if (vToken == null || vToken.length == 0 || vToken.length > 3) {
              vRetBool = false;
            } else {
              // The font family list is read from the local GraphicsEnvironment on the first FONT
              // check and kept in the static fontFamilyNames for later calls.
              if (fontFamilyNames == null) {
                GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
                fontFamilyNames = env.getAvailableFontFamilyNames();
              }
              if (fontFamilyNames != null) {
                vRetBool = false;
                for (int i = 0; i < fontFamilyNames.length; i++) {
                  if (vToken[0].equalsIgnoreCase(fontFamilyNames[i])) {
                    vRetBool = true;
                    break;
                  }
                }
              } else {
                vRetBool = false;
              }
              // A non-numeric size throws NumberFormatException, which the catch below turns into
              // a rejection.
              try {
                if (vRetBool) {
                  int vFontSize = -1;
                  if (vToken.length == 2) {
                    vFontSize = Integer.parseInt(vToken[1]);
                    // The bounds are inclusive: "Dialog-6" and "Dialog-100" pass, "Dialog-5"
                    // fails.
                    if (vFontSize >= 6 && vFontSize <= 100) {
                      vRetBool = true;
                    } else {
                      vRetBool = false;
                    }
                  } else if (vToken.length == 3) {
                    if ("BOLD".equalsIgnoreCase(vToken[1])||
                        "BOLDITALIC".equalsIgnoreCase(vToken[1])||
                        "ITALIC".equalsIgnoreCase(vToken[1])) {
                      vRetBool = true;
                    } else {
                      vRetBool = false;
                    }
                    if (vRetBool) {
                      vFontSize = Integer.parseInt(vToken[2]);
                      if (vFontSize < 6 || vFontSize > 100) {
                        vRetBool = false;
                      } else {
                        vRetBool = true;
                      }
                    }
                  }
                }
              } catch (Exception exc) {
                vRetBool = false;
              }
            }
          } else {
            // Other parameters starting with FONT accept any non-empty code.
            vRetBool = true;
          }
        }
      } else if (isPathDirObject(aTipo, aParametro) || isWellKnowFolderObject(aTipo, aParametro)) {
        // An empty folder code is accepted.
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else {
          String vPath = null;
          // A leading "." makes the path relative to SystemUtils.USER_DIR, e.g. "./cfg" becomes
          // USER_DIR followed by "/cfg".
          if (aCodice != null && aCodice.startsWith(".")) {
            vPath = SystemUtils.USER_DIR + aCodice.substring(1);
          } else {
            vPath = aCodice;
          }
          File vTestFile = FileUtility.getFile(vPath);
          vRetBool = vTestFile != null && vTestFile.isDirectory();
          // An existing directory is enough. Otherwise every mode except STRICT_EXIST falls back
          // to FileUtility.isValidDirPath.
          if (!vRetBool && STRICT_EXIST != aTypeControlMode) {
            vRetBool = FileUtility.isValidDirPath(vPath);
          }
        }
      } else if (isRemoteFolder(aTipo, aParametro) || isRemoteResource(aTipo, aParametro)) {
        // J8 and J9 codes must first be valid Telbetix URLs by
        // UIResourceUtility.isValidTelbetixUrl.
        if (UIResourceUtility.isValidTelbetixUrl(aCodice)) {
          // A valid Telbetix URL is enough in EXIST and EXIST_PLUS_ASTERIX modes. Only STRICT_EXIST
          // asks the server through JA_00_55 CHK, and any other mode leaves the result false.
          switch (aTypeControlMode) {
            case EXIST_PLUS_ASTERIX:
            case EXIST:
              vRetBool = true;
              break;
            case STRICT_EXIST: {
              vRetBool = true;
              UIFunInputStructure vFun = new UIFunInputStructure();
              // The resource URI decoded from the code is sent as object 1 of the JA_00_55 CHK
              // request.
              vFun.setCompServFunMetodo("INT", "JA_00_55", "CHK");
              ResourceURI vResUri = UIResourceUtility.decodeFileUri(aCodice);
              vFun.setOggetto(1, aTipo, aParametro, vResUri.toString());
              try {
                String vDocPath = UIXmlProvider.readXml(vFun, false);
                // The reply is parsed only when "<Messaggi" appears after its first character. The
                // Testo texts of messages with an ERRORE outcome, or with level 90 or above, are
                // joined with newlines into the error message and fail the check. An ERRORE
                // outcome outside any Messaggio also fails it, but with no message.
                if (vDocPath.indexOf("<Messaggi") > 0) {
                  Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vDocPath);
                  List vMsgList =
                      vDoc.selectNodes("//Messaggio[Esito[@Stato='ERRORE']]|//Messaggio[@Livello>=90]");
                  StringBuffer vBuffer = null;
                  for (int i = 0; i < vMsgList.size(); i++) {
                    Element vMsg = (Element) vMsgList.get(i);
                    if (vBuffer == null) {
                      vBuffer = new StringBuffer();
                    } else {
                      vBuffer.append("\n");
                    }
                    vBuffer.append(vMsg.attributeValue("Testo"));
                  }
                  if (vBuffer != null) {
                    vErrorMessage = vBuffer.toString();
                    vRetBool = false;
                    break;
                  }
                  if (vDoc.selectSingleNode("//Esito[@Stato='ERRORE']") != null) {
                    vRetBool = false;
                  }
                }
                break;
              } catch (Exception exc) {
                // Any failure while reading or parsing the reply rejects the code.
                vRetBool = false;
                break;
              }
            }
          }
        } else if (ALL == aTypeControlMode) {
          vRetBool = true;
        } else {
          vRetBool = false;
        }
      } else if (isPathFileObject(aTipo, aParametro) || isWellKnowFileObject(aTipo, aParametro)) {
        // An empty file code is accepted, and a leading "." is resolved against USER_DIR as for
        // folders.
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else {
          String vPath = null;
          if (aCodice != null && aCodice.startsWith(".")) {
            vPath = SystemUtils.USER_DIR + aCodice.substring(1);
          } else {
            vPath = aCodice;
          }
          File vTestFile = FileUtility.getFile(vPath);
          vRetBool = vTestFile != null && FileUtility.fileExists(vTestFile);
          // An existing file that is a directory is rejected at once, with no further fallback.
          if (vRetBool && vTestFile.isDirectory()) {
            vRetBool = false;
          } else {
            // A path that is not an existing file still passes if the java.net.URL constructor
            // accepts it. Failing that, every mode except STRICT_EXIST falls back to
            // FileUtility.isValidDirPath.
            if (!vRetBool) {
              try {
                new URL(vPath);
                vRetBool = true;
              } catch (MalformedURLException exc) {
                vRetBool = false;
              }
            }
            if (!vRetBool && STRICT_EXIST != aTypeControlMode) {
              vRetBool = FileUtility.isValidDirPath(vPath);
            }
          }
        }
      } else if (isURLObject(aTipo, aParametro)) {
        // An empty code is accepted; any other code must be accepted by the java.net.URL
        // constructor, which needs a protocol it knows.
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else {
          try {
            new URL(aCodice);
            vRetBool = true;
          } catch (MalformedURLException exc) {
            vRetBool = false;
          }
        }
      } else if (isTextObject(aTipo, aParametro)) {
        // Any text, empty included, is valid.
        vRetBool = true;
      } else if (isGenericObject(aTipo)) {
        // Length limit: when aNumDigit is above 0 and not 999, a code longer than aNumDigit fails
        // with message MSG.0414, unless it contains "[" or "&". With aNumDigit 6, "ABCDEFG" (7
        // characters) fails while "AB&CDEFG" passes.
        if (aNumDigit > 0 && aNumDigit != 999 && aCodice != null && aCodice.indexOf('[') < 0
            && aCodice.indexOf('&') < 0 && aCodice.length() > aNumDigit) {
          vRetBool = false;
          vErrorMessage = LangManager.getMessage("MSG.0414", new String[] {"" + aNumDigit});
        } else {
          vRetBool = true;
        }
      } else if (isOdbcSourceObject(aTipo, aParametro)) {
        vRetBool = false;
        try {
          // The code must name a user ODBC data source, ignoring case. If the list cannot be read,
          // because of a Win32Exception or a missing class, the code is accepted.
          Enumeration vDataSources = OdbcManager.getUserDataSources();
          String vTmp = null;
          while (vDataSources.hasMoreElements()) {
            vTmp = ((OdbcDataSource) vDataSources.nextElement()).getName();
            if (aCodice.equalsIgnoreCase(vTmp)) {
              vRetBool = true;
              break;
            }
          }
        } catch (Win32Exception exc) {
          vRetBool = true;
        } catch (NoClassDefFoundError exc) {
          vRetBool = true;
          LogManager.warn(LogManager.LOGGER.ALL, "EXCEPION CONTROLLED ", exc);
        }
      } else if (isLoocupFunctionObject(aTipo, aParametro)) {
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = true;
        } else {
          // A non-empty code must pass UIFunctionDecoder.isValidSyntaxFormat.
          if (UIFunctionDecoder.isValidSyntaxFormat(aCodice)) {
            vRetBool = true;
          } else {
            vRetBool = false;
          }
        }
      } else if (isRuleObject(aTipo, aParametro)) {
        // Without a connection a rule is accepted unchecked. Otherwise the rule text is sent to
        // the RUL.VER service inside a CDATA section. A missing or unparsable reply also accepts
        // it, while an ERRORE outcome rejects it and uses the Testo of the first message as the
        // error message.
        if (!AbstractNetServer.getInstance().isConnected()) {
          vRetBool = true;
        } else {
          String vF = EncodingManager.filterForbiddenChars("F(TRE;B£SER_17;RUL.VER) 1(" + aTipo + ";"
              + aParametro + ";)");
          UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);
          UIXmlService vService = new UIXmlService(vFunDec.getFunInput());
          String vInput = "<Rul><![CDATA[" + aCodice + "]]></Rul>";
          vService.setInput(vInput);
          String vServerSessionID =
              AbstractNetServer.getInstance().getServerSessionID(aClientSessionID);
          String vResponse =
              vService.requestXML(aClientSessionID, vServerSessionID, true, -1, -1, true);
          if (vResponse == null) {
            vRetBool = true;
          } else {
            Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vResponse);
            if (vDoc == null) {
              vRetBool = true;
            } else {
              vRetBool = vDoc.getRootElement().selectSingleNode("Messaggi/Esito[@Stato='ERRORE']") == null;
              if (!vRetBool) {
                Element vErrore =
                    (Element) vDoc.getRootElement().selectSingleNode("Messaggi/Messaggio");
                if (vErrore != null) {
                  vErrorMessage = vErrore.attributeValue("Testo");
                }
              }
            }
          }
        }
      } else if (isSqlObject(aTipo, aParametro)) {
        if (!AbstractNetServer.getInstance().isConnected()) {
          vRetBool = true;
        } else {
          // Uses the same service as for rules, but with the type fixed to J1 and an empty second
          // object. An ERRORE outcome rejects the statement without setting an error message.
          String vF = EncodingManager
              .filterForbiddenChars("F(TRE;B£SER_17;RUL.VER) 1(J1;" + aParametro + ";) 2(;;)");
          UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);
          UIXmlService vService = new UIXmlService(vFunDec.getFunInput());
          String vInput = "<Rul><![CDATA[" + aCodice + "]]></Rul>";
          vService.setInput(vInput);
          String vServerSessionID =
              AbstractNetServer.getInstance().getServerSessionID(aClientSessionID);
          String vResponse =
              vService.requestXML(aClientSessionID, vServerSessionID, true, -1, -1, true);
          if (vResponse == null) {
            vRetBool = true;
          } else {
            Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vResponse);
            if (vDoc == null) {
              vRetBool = true;
            } else {
              vRetBool = vDoc.getRootElement().selectSingleNode("Messaggi/Esito[@Stato='ERRORE']") == null;
            }
          }
        }
      } else if (isKeyObject(aTipo, aParametro)) {
        // A key object is valid only when its code is not empty.
        if (StringUtility.isEmptyString(aCodice)) {
          vRetBool = false;
        } else {
          vRetBool = true;
        }
      } else if (isWizardObject(aTipo, aParametro)) {
        // For a J5 type the parameter has the form form[/section][;format]. "F1/S1;X" gives form
        // F1, section S1 and format X, and "F1;X" gives form F1 with no section. A ";" with
        // nothing after it rejects the value, and a "/" or ";" at position 0 is not treated as a
        // separator.
        vRetBool = true;
        if (StringUtility.isEmpty(aParametro)) {
          vRetBool = false;
        } else {
          int vPosSec = aParametro.indexOf('/');
          String vFormCode = null;
          String vSectionCode = null;
          String vFormato = null;
          if (vPosSec > 0) {
            vSectionCode = aParametro.substring(vPosSec + 1);
            vFormCode = aParametro.substring(0, vPosSec);
            int vPosFormat = vSectionCode.indexOf(';');
            if (vPosFormat > 0) {
              if (vPosFormat + 1 < vSectionCode.length()) {
                vFormato = vSectionCode.substring(vPosFormat + 1);
              } else {
                vRetBool = false;
              }
              vSectionCode = vSectionCode.substring(0, vPosFormat);
            }
          } else {
            vFormCode = aParametro;
            int vPosFormat = vFormCode.indexOf(';');
            if (vPosFormat > 0) {
              if (vPosFormat + 1 < vFormCode.length()) {
                vFormato = vFormCode.substring(vPosFormat + 1);
              } else {
                vRetBool = false;
              }
              vFormCode = vFormCode.substring(0, vPosFormat);
            }
          }
          if (vRetBool) {
            // A missing format defaults to "P". The format must exist as a V2 FORJ5 object and the
            // form as an RE L- object.
            if (StringUtility.isEmpty(vFormato)) {
              vFormato = "P";
            }
            if (!existObject(aClientSessionID, "V2", "FORJ5", vFormato)) {
              vRetBool = false;
            } else if (!StringUtility.isEmpty(vFormCode)
                && existObject(aClientSessionID, new Oggetto("RE", "L-",
                    vFormCode, ""))) {
              String vCfg = null;
              // With a section, a UISectionSelector is built in VALID mode with the configuration
              // "::" plus the section and the code, e.g. "::S1 ABC" for code ABC. Any result
              // starting with "ERR::" rejects the value, and a null result list keeps it valid.
              // Without a section the form check is enough.
              if (StringUtility.isNotEmpty(vSectionCode)) {
                vCfg = "::" + vSectionCode + " " + aCodice;
                UISectionSelector vSectionSelector =
                    new UISectionSelector((JFrame) null, "FRM", "VALID", vFormCode,
                        vSectionCode, vCfg, null, null, -1, vFormato);
                String[] vResult = vSectionSelector.getResults();
                if (vResult != null) {
                  vRetBool = true;
                  for (int i = 0; i < vResult.length; i++) {
                    if (vResult[i] != null && StringUtility.startsWith(vResult[i], "ERR::")) {
                      vRetBool = false;
                      break;
                    }
                  }
                }
              } else {
                vRetBool = true;
              }
            } else {
              vRetBool = false;
            }
          }
        }
      } else if ("OG".equals(aTipo)
          && ("J5".equals(aParametro) || "JL".equals(
              aParametro) && StringUtility.isNotEmpty(aCodice) && aCodice.startsWith("J5"))) {
        // Reached for OG/J5, or for OG/JL when the code starts with "J5", because && binds tighter
        // than || in the condition above. For JL the two-letter prefix is dropped, e.g. "J5F1/S1"
        // becomes "F1/S1".
        String vCodiceJ5 = aCodice;
        if ("JL".equals(aParametro)) {
          vCodiceJ5 = aCodice.substring(2);
        }
        vRetBool = true;
        if (StringUtility.isEmpty(vCodiceJ5)) {
          vRetBool = false;
        } else {
          // The code gets the same form[/section][;format] split as a wizard parameter.
          int vPosSec = vCodiceJ5.indexOf('/');
          String vFormCode = null;
          String vSectionCode = null;
          String vFormato = null;
          if (vPosSec > 0) {
            vSectionCode = vCodiceJ5.substring(vPosSec + 1);
            vFormCode = vCodiceJ5.substring(0, vPosSec);
            int vPosFormat = vSectionCode.indexOf(';');
            if (vPosFormat > 0) {
              if (vPosFormat + 1 < vSectionCode.length()) {
                vFormato = vSectionCode.substring(vPosFormat + 1);
              } else {
                vRetBool = false;
              }
              vSectionCode = vSectionCode.substring(0, vPosFormat);
            }
          } else {
            vFormCode = vCodiceJ5;
            int vPosFormat = vFormCode.indexOf(';');
            if (vPosFormat > 0) {
              if (vPosFormat + 1 < vFormCode.length()) {
                vFormato = vFormCode.substring(vPosFormat + 1);
              } else {
                vRetBool = false;
              }
              vFormCode = vFormCode.substring(0, vPosFormat);
            }
          }
          // Here the format is checked only when one is given. The form must always exist as an RE
          // L- object, and a section must exist according to UIG30Utility.existSection.
          if (vRetBool && StringUtility.isNotEmpty(vFormato)) {
            if (!existObject(aClientSessionID, "V2", "FORJ5", vFormato)) {
              vRetBool = false;
            } else if (StringUtility.isEmpty(vFormCode) || !existObject(aClientSessionID,
                new Oggetto("RE", "L-", vFormCode, ""))) {
              vRetBool = false;
            }
          } else if (StringUtility.isEmpty(vFormCode) || !existObject(aClientSessionID,
              new Oggetto("RE", "L-", vFormCode, ""))) {
            vRetBool = false;
          }
          if (vRetBool) {
            if (vPosSec > 0) {
              vRetBool = UIG30Utility.existSection(vFormCode, vSectionCode);
            } else {
              vRetBool = true;
            }
          }
        }
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && StringUtility.startsWith(aCodice, "FIL_")) {
        // OG/J1 codes starting with FIL_, WIZ, URL, SQL, STR, CMD or VAR are accepted without
        // further checks by this and the next six branches.
        vRetBool = true;
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && StringUtility.startsWith(aCodice, "WIZ")) {
        vRetBool = true;
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && StringUtility.startsWith(aCodice, "URL")) {
        vRetBool = true;
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && StringUtility.startsWith(aCodice, "SQL")) {
        vRetBool = true;
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && StringUtility.startsWith(aCodice, "STR")) {
        vRetBool = true;
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && StringUtility.startsWith(aCodice, "CMD")) {
        vRetBool = true;
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && StringUtility.startsWith(aCodice, "VAR")) {
        vRetBool = true;
      } else if (isLoocupVarObject(aTipo, aParametro)) {
        // A J1 type with a VAR parameter prefix needs a UI variable with exactly this code.
        if (aCodice == null) {
          vRetBool = false;
        } else {
          vRetBool = UIVariableManager.getVariable(aCodice) != null;
        }
      } else if ("OG".equals(aTipo)
          && "J1".equals(aParametro) && ("CLASS".equalsIgnoreCase(aCodice)
              || StringUtility.startsWith(aCodice, "CLS_"))) {
        // OG/J1 codes that are "CLASS" in any case, or start with CLS_, are accepted without
        // loading anything.
        vRetBool = true;
      } else if (isClassTestObject(aTipo, aParametro)) {
        if (StringUtility.isEmpty(aCodice)) {
          vRetBool = false;
        } else {
          // A test class code is valid only when UnitTestManager knows the class.
          vRetBool = UnitTestManager.getUnitTestManager().existTestClass(aCodice);
        }
      } else if (isClassObject(aTipo, aParametro)) {
        if (StringUtility.isEmpty(aCodice)) {
          vRetBool = false;
        } else {
          vRetBool = true;
          try {
            // Loads the class by name through this class's loader without running its static
            // initialisers.
            Class vClass = Class.forName(aCodice, false, TelbetixUtility.class.getClassLoader());
            if (vClass == null) {
              vRetBool = false;
            }
          } catch (Exception e) {
          }
        }
      } else {
        // No local rule applies, so the server decides and the SERVICE inversion below is skipped.
        vServerControlled = true;

        if (aTypeControlMode == EXIST || aTypeControlMode == EXIST_PLUS_ASTERIX
            || aTypeControlMode == STRICT_EXIST) {

          // With no bound function connector and no connection, the code is accepted unchecked.
          if (UIXmlService.funConnector.get() == null &&  !(AbstractNetServer.getInstance().isConnected())){
            vRetBool = true;
          } else {
            // The DecodeBO program call is used only when no connector is bound and the method is
            // PROGRAM_CALL_DEC. A return receipt of "ERROR", ignoring case and surrounding blanks,
            // rejects the code, and so does a RuntimeException.
            if (UIXmlService.funConnector.get() == null && getDecMethod() == PROGRAM_CALL_DEC) {
              try {
                DecodeBO vDecodeBO = new DecodeBO();
                vDecodeBO.setTipoMessaggio("JA");
                vDecodeBO.setMessaggio("DATOGG");
                vDecodeBO.setFunzione("VER");
                vDecodeBO.setTipo1(aTipo);
                vDecodeBO.setParametro1(aParametro);
                vDecodeBO.setCodice1(aCodice);
                vDecodeBO.execute(aClientSessionID);
                if (vDecodeBO.getRicevutaRitorno().trim().equalsIgnoreCase("ERROR")) {
                  vRetBool = false;
                } else {
                  vRetBool = true;
                }
              } catch (RuntimeException re) {
                vRetBool = false;
              }
            } else {
              // vCheck is replaced by the service result, so the returned check also carries the
              // server's description and code; its flag and error message are overwritten below.
              vCheck = checkObjectWithXmlService(aClientSessionID, aTipo, aParametro, aCodice);
              if (vCheck != null && vCheck.isValidObject()) {
                vRetBool = true;
              } else {
                vRetBool = false;
              }
            }
          }
        } else {
          // Reached for SERVICE and for any other unlisted mode number, since ALL was settled
          // earlier. It calls the CTR.INS service. A null or unparsable reply rejects the code,
          // and an ERRORE outcome rejects it with the Testo of the enclosing message as the error.
          String vF =
              "F(FBK;LOSER_28;CTR.INS) 1(" + aTipo + ";" + aParametro + ";" + aCodice + ")";
          UIFunctionDecoder vFunDec = new UIFunctionDecoder(vF);
          UIXmlService vService = new UIXmlService(vFunDec.getFunInput());
          String vServerSessionID =
              AbstractNetServer.getInstance().getServerSessionID(aClientSessionID);
          String vResponse =
              vService.requestXML(aClientSessionID, vServerSessionID, true, -1, -1, true);
          if (vResponse == null) {
            vRetBool = false;
          } else {
            Document vDoc = UIXmlUtilities.buildDocumentFromXmlString(vResponse);
            if (vDoc == null) {
              vRetBool = false;
            } else {
              Element vEsito = (Element) vDoc.getRootElement().selectSingleNode("Messaggi/Esito[@Stato='ERRORE']");
              vRetBool = vEsito == null;
              if (vEsito != null) {
                Element vMessaggio = vEsito.getParent();
                vErrorMessage = vMessaggio.attributeValue("Testo");
              }
            }
          }
        }
      }
      // Only positive results are cached, so a rejected code is checked again on every call.
      if ((OBJ_CACHE_ACTIVATE || "V2".equals(aTipo)) && vRetBool) {
        addObjectCacheExistence(vCacheKey, vRetBool);
      }
    }

    // In SERVICE mode locally decided results are inverted, e.g. a J1 TXT code, always valid by
    // its rule, comes back invalid.
    if (!vServerControlled && aTypeControlMode == SERVICE) {
      vRetBool = !vRetBool;
    }

    // The flag and message are set on whichever check object is current, the fresh one or the one
    // from checkObjectWithXmlService.
    vCheck.setValidObject(vRetBool);
    vCheck.setErrorMessage(vErrorMessage);
    return vCheck;
  }

  /**
   * Default mode: the type rule or the server must accept the code.
   */
  public static final int EXIST = 0;

  /**
   * Like EXIST, but the code "**" is always accepted.
   */
  public static final int EXIST_PLUS_ASTERIX = 1;

  /**
   * Accepts every code without checks or cache access.
   */
  public static final int ALL = 2;

  /**
   * Inverts locally decided results and sends server-decided ones to the CTR.INS service.
   */
  public static final int SERVICE = 3;

  /**
   * Like EXIST, but folder and file checks drop the isValidDirPath fallback, and J8/J9 resources
   * are confirmed by the server.
   */
  public static final int STRICT_EXIST = 4;

  /**
   * Decode method values stored in the transaction by setDecMethod and compared in decodeObject
   * and isValidObject.
   */
  public static final int PROGRAM_CALL_DEC = 1;

  public static final int XML_SERVICE_DEC = 2;

  /**
   * Reads the current transaction's setting, so each SessionManager transaction can use its own
   * method.
   */
  public static int getDecMethod() {
    return SessionManager.getInstance().getTransaction().getDecMethod();
  }

  public static void setDecMethod(int decMethod) {
    SessionManager.getInstance().getTransaction().setDecMethod(decMethod);
  }


  /**
   * A null object never exists; any other object is checked in EXIST mode with no length limit.
   */
  public static boolean existObject(String aConnectionKey, Oggetto aObj) {
    if (aObj == null)
      return false;
    return existObject(aConnectionKey, aObj.getTipo(), aObj.getParametro(), aObj.getCodice());
  }

  public static boolean isInstantObject(Oggetto aObj) {
    if (aObj == null)
      return false;
    String vTipo = aObj.getTipo();
    return isInstantObject(vTipo);
  }

  /**
   * Only the first two characters of the type count, so "I1X" is checked as "I1"; null gives
   * false.
   */
  public static boolean isInstantObject(String aTipo) {
    String vTipo =
        (aTipo != null && aTipo.length() > 2) ? aTipo.substring(0, 2)
            : aTipo;
    return (vTipo != null) && vTipo.equalsIgnoreCase("I1");
  }

  public static boolean isDateObject(Oggetto aObj) {
    if (aObj == null)
      return false;
    String vTipo = aObj.getTipo();
    return isDateObject(vTipo);
  }

  /**
   * A type whose first two characters are AA, AD, AS, A8, D8, GD or GG, in any case, is a date
   * type.
   */
  public static boolean isDateObject(String aTipo) {
    String vTipo =
        (aTipo != null && aTipo.length() > 2) ? aTipo.substring(0, 2)
            : aTipo;
    if ((vTipo != null) && (vTipo.equalsIgnoreCase("AA") ||
    vTipo.equalsIgnoreCase("AD") || vTipo.equalsIgnoreCase(
        "AS") || vTipo.equalsIgnoreCase(
            "A8") || vTipo.equalsIgnoreCase("D8")
        || vTipo.equalsIgnoreCase("GD") ||
        vTipo.equalsIgnoreCase("GG"))) {
      return true;
    }
    return false;
  }

  public static boolean isTimeObject(String aTipo) {
    String vTipo =
        (aTipo != null && aTipo.length() > 2) ? aTipo.substring(0, 2)
            : aTipo;
    return (vTipo != null) && vTipo.equalsIgnoreCase("I1");
  }

  /**
   * Unlike the String overload, this compares the whole type, so "NR" matches but "NRX" does not.
   */
  public static boolean isNumericObject(Oggetto aObj) {
    if (aObj == null)
      return false;
    String vTipo = aObj.getTipo();
    if (!vTipo.equalsIgnoreCase("NR")
        && !vTipo.equalsIgnoreCase("NP")) {
      return false;
    }
    return true;
  }

  public static boolean isNumericObject(String aTipo) {
    String vTipo =
        (aTipo != null && aTipo.length() > 2) ? aTipo.substring(0, 2)
            : aTipo;
    if ((vTipo != null) && (vTipo.equalsIgnoreCase("NR")
        || vTipo.equalsIgnoreCase("NP"))) {
      return true;
    }
    return false;
  }

  public static boolean isGenericObject(Oggetto aObj) {
    if (aObj == null)
      return false;
    return isGenericObject(aObj.getTipo());
  }

  /**
   * An empty type, or "**" in its first two characters, is generic; null is not.
   */
  public static boolean isGenericObject(String aTipo) {
    if (aTipo == null)
      return false;
    String vTipo =
        (aTipo != null && aTipo.length() > 2) ? aTipo.substring(0, 2)
            : aTipo;
    if ((vTipo.equalsIgnoreCase("**") || StringUtility.isEmpty(vTipo))) {
      return true;
    }
    return false;
  }

  /**
   * True for any combined type-parameter string starting with J1.
   */
  public static boolean isGraphicObject(String aTipoParametro) {
    if (aTipoParametro == null)
      return false;
    if (aTipoParametro.startsWith("J1")) {
      return true;
    }
    return false;
  }

  public static boolean isGraphicalModule(String aTipo, String aParametro) {
    if (aTipo == null || aParametro == null)
      return false;
    // Type J1 ignoring case with a parameter starting GRA, case-sensitive.
    if (aTipo.equalsIgnoreCase("J1")
        && aParametro.startsWith("GRA")) {
      return true;
    }
    return false;
  }

  public static boolean isFontGraphicObject(String aTipo, String aParametro) {
    if (aTipo == null || aParametro == null)
      return false;
    // The FONT prefix test on the parameter is case-sensitive, so J1/FONTSIZE matches but
    // J1/fontsize does not.
    if (aTipo.equalsIgnoreCase("J1")
        && aParametro.startsWith("FONT")) {
      return true;
    }
    return false;
  }

  public static boolean isFontGraphicObject(String aTipoParametro) {
    if (aTipoParametro == null)
      return false;
    if (aTipoParametro.startsWith("J1FONT")) {
      return true;
    }
    return false;
  }

  public static boolean isColorGraphicObject(String aTipo, String aParametro) {
    if (aTipo == null || aParametro == null)
      return false;
    if (aTipo.equalsIgnoreCase("J1")
        && aParametro.equalsIgnoreCase("COL")) {
      return true;
    }
    return false;
  }


  /**
   * Matches the combined string "J1COL" only, ignoring case.
   */
  public static boolean isColorGraphicObject(String aTipoParametro) {
    if (aTipoParametro == null)
      return false;
    if (aTipoParametro.equalsIgnoreCase("J1COL")) {
      return true;
    }
    return false;
  }

  /**
   * True for J1/PATHFILE, or for any J7 type with a non-empty parameter; the one-argument form
   * accepts only "J1PATHFILE".
   */
  public static boolean isPathFileObject(String aTipo, String aParametro) {
    if ("J1".equalsIgnoreCase(aTipo)
        && "PATHFILE".equalsIgnoreCase(aParametro)) {
      return true;
    }
    if ("J7".equalsIgnoreCase(aTipo) && StringUtility.isNotEmptyString(aParametro)) {
      return true;
    }
    return false;
  }

  public static boolean isURLObject(String aTipo, String aParametro) {
    if ("J1".equalsIgnoreCase(aTipo)
        && "URL".equalsIgnoreCase(aParametro)) {
      return true;
    }
    return false;
  }

  public static boolean isINWEBObject(String aTipo, String aParametro) {
    if ("IN".equalsIgnoreCase(aTipo)
        && "WEB".equalsIgnoreCase(aParametro)) {
      return true;
    }
    return false;
  }

  public static boolean isPathFileObject(String aTipoParametro) {
    if ("J1PATHFILE".equalsIgnoreCase(aTipoParametro)) {
      return true;
    }
    return false;
  }

  /**
   * True for J1/PATHDIR, or for any J6 type with a non-empty parameter.
   */
  public static boolean isPathDirObject(String aTipo, String aParametro) {
    if ("J1".equalsIgnoreCase(aTipo)
        && "PATHDIR".equalsIgnoreCase(aParametro)) {
      return true;
    }
    if ("J6".equalsIgnoreCase(aTipo) && StringUtility.isNotEmptyString(aParametro)) {
      return true;
    }
    return false;
  }

  public static boolean isPathDirObject(String aTipoParametro) {
    if ("J1PATHDIR".equalsIgnoreCase(aTipoParametro)) {
      return true;
    }
    return false;
  }

  public static boolean isFunctionObject(String aTipo, String aParametro) {
    if ("J1".equalsIgnoreCase(aTipo)
        && "FUN".equalsIgnoreCase(aParametro)) {
      return true;
    }
    return false;
  }

  /**
   * The type ignores case but the VAR prefix on the parameter does not, so J1/VAR_DIR matches and
   * J1/var does not.
   */
  public static boolean isVariableObject(String aTipo, String aParametro) {
    if ("J1".equalsIgnoreCase(aTipo) && aParametro != null
        && aParametro.startsWith("VAR")) {
      return true;
    }
    return false;
  }

  public static boolean isTextObject(String aTipo, String aParametro) {
    if (aTipo == null || aParametro == null)
      return false;
    if (aTipo.equalsIgnoreCase("J1")
        && aParametro.equalsIgnoreCase("TXT")) {
      return true;
    }
    return false;
  }

  public static boolean isTextObject(String aTipoParametro) {
    if (aTipoParametro == null)
      return false;
    if (aTipoParametro.equalsIgnoreCase("J1TXT")) {
      return true;
    }
    return false;
  }

  /**
   * Also a VAR prefix test, so VAR, VAR_DIR and any other VAR-prefixed parameter match.
   */
  public static boolean isLoocupVarObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo) && StringUtility.startsWith(aParametro,
        "VAR");
  }

  public static boolean isLoocupVarAllObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "VAR".equalsIgnoreCase(aParametro);
  }

  public static boolean isLoocupVarDirObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "VAR_DIR".equalsIgnoreCase(aParametro);
  }

  public static boolean isLoocupFunctionObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "FUN".equalsIgnoreCase(aParametro);
  }

  public static boolean isOdbcSourceObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "ODBC".equalsIgnoreCase(aParametro);
  }

  /**
   * True for J1/RUL, or for J1 with a parameter starting STR.
   */
  public static boolean isRuleObject(String aTipo, String aParametro) {
    return ("J1".equalsIgnoreCase(aTipo) && "RUL".equalsIgnoreCase(
        aParametro)) || "J1".equalsIgnoreCase(aTipo)
        && StringUtility.startsWith(aParametro, "STR");
  }

  /**
   * True for J1 with any parameter starting SQL.
   */
  public static boolean isSqlObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && StringUtility.startsWith(aParametro, "SQL");
  }

  /**
   * TIMESTAMP must match exactly, including case, while the type ignores case.
   */
  public static boolean isTimestampObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "TIMESTAMP".equals(aParametro);
  }

  public static boolean isKeyObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "KEY".equalsIgnoreCase(aParametro);
  }

  public static boolean isMenuObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "MNU".equalsIgnoreCase(aParametro);
  }

  public static boolean isCommandObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "CMD".equalsIgnoreCase(aParametro);
  }


  public static boolean isWizardObjectOLD(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && StringUtility.startsWith(aParametro, "WIZ");
  }

  /**
   * Any J5 type counts, whatever the parameter.
   */
  public static boolean isWizardObject(String aTipo, String aParametro) {
    return "J5".equalsIgnoreCase(aTipo);
  }

  public static boolean isPasswordObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "PWD".equalsIgnoreCase(aParametro);
  }

  /**
   * Matches CLASS, or a parameter starting CLS_ in any case, so J1/CLS_TST matches too;
   * isValidObject and decodeObject therefore test isClassTestObject first.
   */
  public static boolean isClassObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && ("CLASS".equalsIgnoreCase(aParametro) || aParametro.toUpperCase().startsWith("CLS_"));
  }

  public static boolean isClassTestObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo)
        && "CLS_TST".equalsIgnoreCase(aParametro);
  }


  /**
   * True for J1 with a FIL_ prefix in any case, or for any J7 type even with an empty parameter.
   */
  public static boolean isWellKnowFileObject(String aTipo, String aParametro) {
    return ("J1".equalsIgnoreCase(aTipo) && aParametro.toUpperCase().startsWith(
        "FIL_")) || "J7".equalsIgnoreCase(aTipo);
  }

  public static boolean isRemoteResource(String aTipo, String aParametro) {
    return "J9".equalsIgnoreCase(aTipo);
  }

  public static boolean isWellKnowFolderObject(String aTipo, String aParametro) {
    return "J1".equalsIgnoreCase(aTipo) && aParametro.toUpperCase().startsWith(
        "FLR_");
  }

  public static boolean isRemoteFolder(String aTipo, String aParametro) {
    return "J8".equalsIgnoreCase(aTipo);
  }

  /**
   * True when any of the listed type tests matches, covering wizard, generic, rule, password,
   * class, path, well-known file and folder, function, variable, remote, URL, IN/WEB and V2/FOGOG
   * objects.
   */
  public static boolean isCaseSensitive(String aTipo, String aParametro) {
    if (isWizardObject(aTipo, aParametro) || isGenericObject(aTipo) || isRuleObject(aTipo,
        aParametro) || isPasswordObject(aTipo, aParametro) || isClassObject(aTipo, aParametro)
        || isPathFileObject(aTipo, aParametro) || isPathDirObject(aTipo, aParametro) || isWellKnowFileObject(
            aTipo, aParametro) || isWellKnowFolderObject(aTipo, aParametro) || isFunctionObject(aTipo,
                aParametro) || isVariableObject(aTipo, aParametro) || isRemoteFolder(aTipo,
                    aParametro) || isRemoteResource(aTipo, aParametro) || isURLObject(aTipo,
                        aParametro) || isINWEBObject(aTipo, aParametro) || isFormaGraficaObject(aTipo,
                            aParametro)) {
      return true;
    }
    return false;
  }

  /**
   * True only for V2/FOGOG, ignoring case on both parts.
   */
  private static boolean isFormaGraficaObject(String aTipo, String aParametro) {
    if ("V2".equalsIgnoreCase(aTipo) && "FOGOG".equalsIgnoreCase(aParametro)) {
      return true;
    }
    return false;
  }

  public static Date codeToDate(String aTipo, String aParametro, String aCodice) {
    return TelbetixFormatUtility.codeToDate(aTipo, aParametro, aCodice);
  }

  public static String dateToCode(Calendar aDate, String aTipo, String aParametro) {
    return TelbetixFormatUtility.dateToCode(aDate, aTipo, aParametro);
  }

  /**
   * Fixes the type to D8.
   */
  public static String dateToCode(Calendar aDate, String aParametro) {
    return TelbetixFormatUtility.dateToCode(aDate, "D8", aParametro);
  }

  public static String dateToCodeWithBars(Calendar aDate, String aTipo, String aParametro) {
    return TelbetixFormatUtility.dateToCodeWithBars(aDate, aTipo, aParametro);
  }

  public static String dateToHourCode(Calendar aDate, String aTipo, String aParametro) {
    return TelbetixFormatUtility.dateToHourCode(aDate, aTipo, aParametro);
  }

  public static Date hourCodeToDate(String aTipo, String aParametro, String aCodice) {
    return TelbetixFormatUtility.hourCodeToDate(aTipo, aParametro, aCodice);
  }


  public static Object convertTableObject(Oggetto aTableObj) {
    return TableObjectConverter.convert(aTableObj);
  }

  public static Object convertTableObject(String aTipo, String aParametro, String aCodice) {
    return TableObjectConverter.convert(aTipo, aParametro, aCodice);
  }

  /**
   * Filled on the first FONT check and never refreshed, so fonts installed later are not seen.
   */
  private static String[] fontFamilyNames = null;

  /**
   * Returns the position of the first search marker in a typed value, or -1. It returns -1 for
   * null, for parameter SEGNO, and for "+" under V2 with C5SRA or with the filtered B£TAR
   * parameter. Rules follow per type.
   */
  public static int getSearchCharacterPosition(String aTipo, String aParametro, String aValue) {
    if (aValue == null && aValue == null || (aValue != null && aValue.trim().equals("+")
        && "V2".equals(aTipo)
        && ("C5SRA".equals(aParametro) || EncodingManager.filterForbiddenChars("B£TAR").equals(
            aParametro))) || "SEGNO".equals(aParametro)) {
      return -1;
    } else {

      int vExclamationMarkPos = aValue.indexOf("!");
      int vQuestionMarkPos = aValue.indexOf("?");
      int vSumSignPos = aValue.indexOf("+");
      int vSlashPos = aValue.indexOf("/");
      // For OG/J5 a colon alone is not a marker; only "/::" is.
      int vColonPos =
          aTipo.equals("OG") && "J5".equals(
              aParametro) ? -1 : aValue.indexOf(":");
      int vTagPos =
          aTipo.equals("OG") && "J5".equals(
              aParametro) ? aValue.indexOf("/::") : -1;
      int vPosVar = aValue.indexOf("[?");
      if (vPosVar < 0)
        vPosVar = aValue.indexOf("[!");
      // With none of the markers present there is nothing to search for.
      if (vExclamationMarkPos == -1 && vQuestionMarkPos == -1 && vSumSignPos == -1 && vSlashPos == -1
          && vColonPos == -1 && vTagPos == -1) {
        return -1;
      } else if (
      aValue.startsWith("!") || aValue.startsWith("?") || aValue.startsWith("+")
          || aValue.startsWith("/") || aValue.startsWith(":")) {
        // A value that starts with a marker is searched from position 0.
        return 0;
      } else {
        // A "[?" or "[!" variable marker wins over every other marker, with "[?" checked first.
        if (vPosVar >= 0)
          return vPosVar;

        // For OG the first marker found in the order !, ?, +, / wins, not the leftmost one, and
        // the colon comes last. OG/TA "b£A!" gives 3.
        if ("OG".equals(aTipo)) {
          if ((vPosVar >= 0)) {
            return vPosVar;
          } else if (vExclamationMarkPos >= 0) {
            return vExclamationMarkPos;
          } else if (vQuestionMarkPos >= 0)
            return vQuestionMarkPos;
          else if (vSumSignPos >= 0)
            return vSumSignPos;
          else if (vSlashPos >= 0)
            return vSlashPos;
          return vColonPos;
        } else if ("OG".equals(aTipo) && "J5".equals(
            aParametro)) {
          if (StringUtility.indexOf(aValue, "/?") >= 0) {
            return StringUtility.indexOf(aValue, "/?");
          } else if (StringUtility.indexOf(aValue, "/!") >= 0) {
            return StringUtility.indexOf(aValue, "/!");
          } else if (StringUtility.indexOf(aValue, "/+") >= 0) {
            return StringUtility.indexOf(aValue, "/+");
          } else if (StringUtility.indexOf(aValue, "/::") >= 0) {
            return StringUtility.indexOf(aValue, "/::");
          } else if (StringUtility.indexOf(aValue, ";?") >= 0) {
            return StringUtility.indexOf(aValue, ";?");
          } else if (StringUtility.indexOf(aValue, ";:") >= 0) {
            return StringUtility.indexOf(aValue, ";:");
          } else if (StringUtility.indexOf(aValue, ";!") >= 0) {
            return StringUtility.indexOf(aValue, ";!");
          }
        } else if (isPathDirObject(aTipo, aParametro) || isWellKnowFolderObject(aTipo, aParametro)) {
          if (vExclamationMarkPos >= 0) {
            return vExclamationMarkPos;
          } else if (vQuestionMarkPos >= 0) {
            return vQuestionMarkPos;
          }
        } else if (isPathFileObject(aTipo, aParametro) || isWellKnowFileObject(aTipo,
            aParametro)) {
          if (StringUtility.startsWith(aValue, "http://", 0, true)
              || StringUtility.startsWith(aValue, "https://", 0, true)) {
            return -1;
          }
          if (vExclamationMarkPos >= 0) {
            return vExclamationMarkPos;
          } else if (vQuestionMarkPos >= 0) {
            return vQuestionMarkPos;
          }
        }
      }
      return -1;
    }
  }

  /**
   * Delegates to the _OLD rules, not to getSearchCharacterPosition; main compares the two.
   */
  public static boolean hasSearchCharacter(String aTipo, String aParametro, String aValue) {
    return hasSearchCharacter_OLD(aTipo, aParametro, aValue);
  }

  private static boolean hasSearchCharacter_new(String aTipo, String aParametro, String aValue) {
    return getSearchCharacterPosition(aTipo, aParametro, aValue) >= 0;
  }

  /**
   * Boolean counterpart with partly different rules. It returns false for null, for SEGNO and for
   * the V2 "+" cases. A marker at the start, or "[?" or "[!" anywhere, is enough for true.
   */
  private static boolean hasSearchCharacter_OLD(String aTipo, String aParametro, String aValue) {
    if (aValue == null && aValue == null || (aValue != null && aValue.trim().equals("+")
        && "V2".equals(aTipo)
        && ("C5SRA".equals(aParametro) || EncodingManager.filterForbiddenChars("B£TAR").equals(
            aParametro))) || "SEGNO".equals(aParametro)) {
      return false;
    } else {
      if (!StringUtility.contains(aValue, "!") && !StringUtility.contains(aValue, "?") && !StringUtility.contains(
          aValue, "+") && !StringUtility.contains(aValue, "/") && !StringUtility.contains(aValue,
              ":")
              && aTipo.equals("OG") && "J5".equals(
                  aParametro) && !StringUtility.contains(aValue, "/::")) {
      } else if (
      aValue.startsWith("!") || aValue.startsWith("?") || aValue.startsWith("+")
          || aValue.startsWith("/") || aValue.startsWith(":") || StringUtility.contains(aValue,
              "[?") || StringUtility.contains(aValue, "[!")) {
        return true;
      } else {
        // OG/TA needs ! or ? exactly at index 3, so "b£A!" is true and a value shorter than four
        // characters is false.
        if ("OG".equals(aTipo) && "TA".equals(aParametro)) {
          if (aValue.length() < 4) {
            return false;
          } else if (aValue.charAt(3) == '!' || aValue.charAt(3) == '?') {
            return true;
          }
        } else if ("OG".equals(aTipo) && StringUtility.isEmptyString(
            aParametro)) {
          // OG with an empty parameter needs ! or ? exactly at index 2.
          if (aValue.length() < 3) {
            return false;
          } else if (aValue.charAt(2) == '!' || aValue.charAt(2) == '?') {
            return true;
          }
        } else if ("OG".equals(aTipo) && "J5".equals(
            aParametro)) {
          // OG/J5 needs one of /?, /!, /+, /::, ;?, ;: or ;! anywhere in the value.
          if (StringUtility.contains(aValue, "/?") || StringUtility.contains(aValue,
              "/!") || StringUtility.contains(aValue, "/+") || StringUtility.contains(aValue,
                  "/::") || StringUtility.contains(aValue, ";?") || StringUtility.contains(aValue,
                      ";:") || StringUtility.contains(aValue, ";!")) {
            return true;
          }
        } else if (isPathDirObject(aTipo, aParametro) || isWellKnowFolderObject(aTipo, aParametro)) {
          if (StringUtility.contains(aValue, "?") || StringUtility.contains(aValue, "!")) {
            return true;
          }
        } else if (isPathFileObject(aTipo, aParametro) || isWellKnowFileObject(aTipo,
            aParametro)) {
          if (StringUtility.startsWith(aValue, "http://", 0, true)
              || StringUtility.startsWith(aValue, "https://", 0, true)) {
            return false;
          } else if (StringUtility.contains(aValue, "?") || StringUtility.contains(aValue, "!")) {
            return true;
          }
        }
      }
      return false;
    }
  }

  /**
   * Only the first character of aOpenChar is used.
   */
  public static boolean hasOpenCharacter(String aTipo, String aParametro, String aValue,
      String aOpenChar) {
    return hasOpenCharacter(aTipo, aParametro, aValue, aOpenChar.charAt(0));
  }

  /**
   * Only '#' can give true. The value "#" alone counts as open, and for OG/TA the '#' must sit at
   * index 3.
   */
  public static boolean hasOpenCharacter(String aTipo, String aParametro, String aValue,
      char aOpenChar) {
    boolean vResult = false;
    if (StringUtility.contains(aValue, aOpenChar + "")) {
      if (aOpenChar == '#') {
        if (aValue.startsWith(aOpenChar + "") && aValue.length() == 1) {
          vResult = true;
        } else if (aTipo.equals("OG") && aParametro.equals("TA")) {
          if (aValue.length() < 4) {
            vResult = false;
          } else if (aValue.charAt(3) == aOpenChar) {
            vResult = true;
          }
        } else {
          // Otherwise the whole value must match: "#(", one of F, b, O, B, c or C, anything, then
          // ")" at the end. "#(O;;AR;)" is open, but " #(O)" is not because of its leading space.
          Pattern vPattern = Pattern.compile("#[(][FbOBcC].*[)]");
          Matcher vMatcher = vPattern.matcher(aValue);
          vResult = vMatcher.matches();
        }

      }
    }
    return vResult;
  }


  /**
   * Thin wrappers over TelbetixFormatUtility number conversions.
   */
  public static Double codeToDouble(String aCodice, int aNumDigit, int aDecimalDigit,
      boolean isInAS400Format) {
    return TelbetixFormatUtility.codeToDouble(aCodice, aNumDigit, aDecimalDigit, isInAS400Format);
  }

  public static String doubleToCode(Double aDouble, int aNumDigit, int aDecimalDigit,
      boolean aFormatNumberAsFixedLength) {
    return TelbetixFormatUtility.doubleToCode(aDouble, aNumDigit, aDecimalDigit,
        aFormatNumberAsFixedLength);
  }
  public static String bigDecimalToCode(BigDecimal aBigDecimal, int aNumDigit, int aDecimalDigit,
      boolean aFormatNumberAsFixedLength) {
    return TelbetixFormatUtility.bigDecimalToCode(aBigDecimal, aNumDigit, aDecimalDigit,
        aFormatNumberAsFixedLength);
  }

  /**
   * Converts an I1 hour code to milliseconds according to the parameter. "1" is HH followed by
   * four digits in ten-thousandths of an hour, 360 ms each, so "125000" gives 12 h plus 5000 × 360
   * = 1,800,000 ms, that is 30 min. "2" is HHMMSS, "3" is HHMM and "4" is a number of seconds.
   */
  public static long getHourInMillis(String aTipo, String aParam, String aHour) {
    long vTime = 0;
    try {
      if (aTipo.equals("I1") && aParam.equals("1")) {
        String vHours = aHour.substring(0, 2);
        vTime += 60 * 60 * 1000 * Integer.parseInt(vHours);
        String vDecMillis = aHour.substring(2, 6);
        vTime += 360 * Integer.parseInt(vDecMillis);
      } else if (aTipo.equals("I1") && aParam.equals("2")) {
        String vHours = aHour.substring(0, 2);
        vTime += 60 * 60 * 1000 * Integer.parseInt(vHours);
        String vMinutes = aHour.substring(2, 4);
        vTime += 60 * 1000 * Integer.parseInt(vMinutes);
        String vSeconds = aHour.substring(4, 6);
        vTime += 1000 * Integer.parseInt(vSeconds);
      } else if (aTipo.equals("I1") && aParam.equals("3")) {
        String vHours = aHour.substring(0, 2);
        vTime += 60 * 60 * 1000 * Integer.parseInt(vHours);
        String vMinutes = aHour.substring(2, 4);
        vTime += 60 * 1000 * Integer.parseInt(vMinutes);
      } else if (aTipo.equals("I1") && aParam.equals("4")) {
        // With parameter "4" the whole code is a count of seconds, e.g. "90" gives 90,000 ms.
        vTime += 1000 * Integer.parseInt(aHour);
      }
    } catch (Exception vExc) {
      // Any other type or parameter, a short code or non-digits all give 0.
      vTime = 0;
    }
    return vTime;
  }

  /**
   * Returns the epoch milliseconds of the decoded date, or 0 when the code does not decode.
   */
  public static long getDayInMillis(String aTipo, String aParam, String aDay) {
    Date vDate = codeToDate(aTipo, aParam, aDay);
    if (vDate == null) {
      return 0;
    }
    return vDate.getTime();
  }



  /**
   * Tokens that mark server-side variables; they are matched anywhere in a string and
   * case-sensitively.
   */
  static final String[] VARIABLE_SERVER_SIDE_ARRAY = new String[] {"&OG.T1", "&OG.P1", "&OG.K1",
      "&OG.D1", "&OA.", "&OD.", "&OT.", "&OP.", "&OI.", "&OB.", "&CO.", "&AZ", "&AWF.", "&LO.VA",
      "&LO.SI", "&LO.PA", "&PA.", "&IN.", "&AM.", "&FU", "&ME", "&D8"};

  /**
   * For example "CLI&OG.T1" is a variable because it contains "&OG.T1"; null gives false.
   */
  public static boolean isVariable(String aCodice) {
    for (int i = 0; i < VARIABLE_SERVER_SIDE_ARRAY.length; i++) {
      if (aCodice != null && aCodice.indexOf(VARIABLE_SERVER_SIDE_ARRAY[i]) >= 0) {
        return true;
      }
    }
    return false;
  }

  /**
   * Splits a type-parameter string into type and parameter. Without a variable token the first two
   * characters are the type, e.g. "CNCLI" gives CN and CLI. With a token, the first token of the
   * array found in the string decides the split. A null input gives two empty strings.
   */
  public static String[] getTipoParametroAsVariable(String aTipoParametro) {
    String[] vTP = new String[] {"", ""};
    if (aTipoParametro != null) {
      if (isVariable(aTipoParametro)) {
        int p1 = -1;
        int p2 = -1;
        for (int i = 0; i < VARIABLE_SERVER_SIDE_ARRAY.length; i++) {
          if (p1 < 0 && aTipoParametro.indexOf(VARIABLE_SERVER_SIDE_ARRAY[i]) >= 0) {
            p1 = aTipoParametro.indexOf(VARIABLE_SERVER_SIDE_ARRAY[i]);
            break;
          }
        }
        for (int i = 0; i < VARIABLE_SERVER_SIDE_ARRAY.length; i++) {
          if (p1 > -1 && aTipoParametro.indexOf(VARIABLE_SERVER_SIDE_ARRAY[i]) >= 0) {
            p2 = aTipoParametro.indexOf(VARIABLE_SERVER_SIDE_ARRAY[i]);
            break;
          }
        }
        // A value that starts with a token stays whole as the type, e.g. "&OG.T1&OG.P1" gives that
        // text and an empty parameter.
        if (p1 == 0) {
          if (p2 > 0) {
            vTP[0] = aTipoParametro.substring(0, p2);
            vTP[1] = aTipoParametro.substring(p2);
          } else {
            vTP[0] = aTipoParametro;
            vTP[1] = "";
          }

        } else if (p2 == 0) {
          vTP[0] = aTipoParametro.substring(0, p1);
          vTP[1] = aTipoParametro.substring(p1);
        } else if (p1 > 0) {
          // A token later in the value keeps the two-character split, e.g. "CN&OG.P1" gives CN and
          // "&OG.P1".
          vTP[0] = aTipoParametro.substring(0, 2);
          vTP[1] = aTipoParametro.substring(2);
        }
        return vTP;
      } else if (aTipoParametro.length() > 2) {
        vTP[0] = aTipoParametro.substring(0, 2);
        vTP[1] = aTipoParametro.substring(2);
      } else {
        vTP[0] = aTipoParametro;
        vTP[1] = "";
      }
    }
    return vTP;
  }

  /**
   * Escapes the leading "&" of every token as "&amp;", e.g. "&OG.T1" becomes "&amp;OG.T1"; other
   * ampersands are left alone.
   */
  public static String encodeVariables(String aText) {
    String vResult = aText;
    for (int i = 0; i < VARIABLE_SERVER_SIDE_ARRAY.length; i++) {
      vResult =
          StringUtility.replace(vResult, VARIABLE_SERVER_SIDE_ARRAY[i],
              "&amp;" + VARIABLE_SERVER_SIDE_ARRAY[i].substring(1));
    }
    return vResult;
  }

  /**
   * Returns the array itself, so a change made by a caller is seen by isVariable and every other
   * user.
   */
  public static String[] getVariableServerSideArray() {
    return VARIABLE_SERVER_SIDE_ARRAY;
  }

  /**
   * Manual test driver. It compares hasSearchCharacter_new with hasSearchCharacter_OLD on sample
   * values and logs "Errore" when they disagree, printing marker positions as it goes. Later
   * sections time date coding, try hasOpenCharacter and time server decoding.
   */
  public static void main(String[] args) {


    String aTipo = "OG";
    String aParametro = "TA";
    String aValue = "b£A!";

    aTipo = "OG";
    aParametro = "TA";
    aValue = "b£A!";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 1 " + aValue);
    }
    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));

    aValue = "b£A?";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 2" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A+";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 3" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A:";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 4" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A/";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 5" + aValue);
    }


    aTipo = "OG";
    aParametro = "";
    aValue = "b£A!";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 6" + aValue);
    }
    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));

    aTipo = "J1";
    aParametro = "PATHFILE";
    aValue = "b£A!";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 7" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A?";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 8" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A+";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore 9" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A:";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore A" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A/";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore B" + aValue);
    }
    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));


    aTipo = "J1";
    aParametro = "PATHFILE";
    aValue = "b£A[!";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore C" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "b£A[?";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore D" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));


    aTipo = "J1";
    aParametro = "var";
    aValue = "!";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore E" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "?";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore F" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "+";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore G" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = ":";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore H" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));
    aValue = "/";
    if (hasSearchCharacter_new(aTipo, aParametro, aValue) != hasSearchCharacter_OLD(aTipo,
        aParametro, aValue)) {
      LogManager.error("Errore I" + aValue);
    }

    LogManager.logSYSOUT(aTipo + "-" + aParametro + "-" + aValue + ": "
        + getSearchCharacterPosition(aTipo, aParametro, aValue));

    // Everything after this call runs only if manageSystemExit returns.
    SessionManager.getInstance().manageSystemExit(1);

    GregorianCalendar vCalendar = new GregorianCalendar();
    long vStartTime = vCalendar.getTimeInMillis();
    // 100,000 conversions with timestamps 100 ms apart; the elapsed time is logged as delta.
    for (int i = 0; i < 100000; i++) {
      vCalendar.setTimeInMillis(vStartTime + 100 * i);
      dateToHourCode(vCalendar, "I1", "2");

      dateToCode(vCalendar, "D8", "*YYMD");

    }
    GregorianCalendar vEndCalendar = new GregorianCalendar();
    LogManager.logSYSOUT("delta =" + (vEndCalendar.getTimeInMillis() - vStartTime));
    SessionManager.getInstance().manageSystemExit(1);
    String[] vTestStrings =
        new String[] {"#", "#(fff", " #(O)", " #(O;;AR;)", " #(O;;AR;azaaa)",
            "aaa#(O;fff;AR;azaaa)ddd", "#(fff", "#(O)", "(O;#;AR;)", "B(#)", "(O;;AR;)",
            "#O;;AR;azaaa) B(#)", "#(O;AR;azaaa", "#", "(#(fff", " )#(O)", " #((O;;AR;)",
            " #(HG;;AR;azaaa)", "aaa#(FO;fff;AR;azaaa)ddd", "#(fff;;);", "#(O)", "(O#;#;AR;)",
            "B(#)", "(O;;AR;)", "##(O;;AR;azaaa)", "#(O;AR;azaaa))"};
    // Logs whether each sample counts as open for '#' with empty type and parameter.
    for (int i = 0; i < vTestStrings.length; i++) {
      LogManager.logSYSOUT(vTestStrings[i] + " opened: "
          + hasOpenCharacter("", "", vTestStrings[i], '#'));
    }
    SessionManager.getInstance().manageSystemExit(-1);
    String vUsrDir = SystemUtils.USER_HOME;
    LogManager.logSYSOUT("Dir Utente: " + vUsrDir);

    try {
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
    } catch (Exception exc) {
    }
    // Connects to a server and, if that works, times 1000 decodes and 1000 attribute reads for the
    // same object.
    AbstractNetServer.getInstance().connect(MainGuiFrame.getClientSessionID(),
        "203.0.113.9", "DEMOUSER", "<PASSWORD>", "", "*LIBL", "JAJAC0", false, -1);
    if (AbstractNetServer.getInstance().isConnected()) {
      LogManager.logSYSOUT("Connessione OK");

      Chronograph.start();
      LogManager.logSYSOUT("Inizio test");
      for (int i = 0; i < 1000; i++) {
        decodeObject(MainGuiFrame.getClientSessionID(), "CN", "CLI", "000001");
      }
      Chronograph.printPartialTime("Tempo per 1000 decodifiche:");
      for (int i = 0; i < 1000; i++) {
        getObjectAttribute(MainGuiFrame.getClientSessionID(), "CN", "CLI", "000001", "I/02");
      }
      Chronograph.printPartialTime("Tempo per 1000 attributi:");
      Chronograph.stop();
      LogManager.logSYSOUT("Fine test");
      Chronograph.stop();
      LogManager.logSYSOUT("Fine test");
    } else {
      LogManager.logSYSOUT("Connessione fallita");
      SessionManager.getInstance().manageSystemExit(0);
    }
  }


  /**
   * True when the text after the last '.' is three characters: "S", a digit, then "2", e.g.
   * "a.S12". A name whose only dot is at position 0, such as ".S12", has no extension here.
   */
  public static boolean isTelbetixFile(String aFileName) {
    if (aFileName == null)
      return false;
    String vExtension = null;
    int vPos = aFileName.lastIndexOf('.');
    if (vPos > 0 && aFileName.length() > vPos + 1) {
      vExtension = aFileName.substring(vPos + 1);
    }
    return vExtension != null && vExtension.length() == 3
        && vExtension.matches("S[0-9]2");
  }

  /**
   * Same test as isTelbetixFile, but returns the extension itself, or null.
   */
  public static String getTelbetixExtension(String aFileName) {
    if (aFileName == null)
      return null;
    String vExtension = null;
    int vPos = aFileName.lastIndexOf('.');
    if (vPos > 0 && aFileName.length() > vPos + 1) {
      vExtension = aFileName.substring(vPos + 1);
    }
    if (vExtension != null && vExtension.length() == 3
        && vExtension.matches("S[0-9]2")) {
      return vExtension;
    }
    return null;
  }


  /**
   * Splits like the three-argument decodeObject, but a null or short type-parameter leaves the
   * type empty instead of "**". A null code becomes "" and the description is always empty.
   */
  public static Oggetto getOggetto(String aTipoParametro, String aCodice) {
    String vTipo = "";
    String vParametro = "";
    if (aTipoParametro != null && aTipoParametro.length() >= 2) {
      if (aTipoParametro.length() > 2) {
        vTipo = aTipoParametro.substring(0, 2);
        vParametro = aTipoParametro.substring(2);
      } else {
        vTipo = aTipoParametro;
      }
    }
    String vCodice = aCodice != null ? aCodice : "";
    String vDescrizione = "";
    return new Oggetto(vTipo, vParametro, vCodice, vDescrizione);
  }

  /**
   * Each component is drawn as a random three-digit string and redrawn until it is at most 255,
   * then zero-padded to three digits, giving a code such as "R007G128B255".
   */
  public static String generateRandomColor() {
    String vRed = null;
    String vGreen = null;
    String vBlue = null;
    while (vRed == null) {
      String vRandom = StringUtility.randomNumeric(3);
      if (Integer.parseInt(vRandom) <= 255) {
        vRed = vRandom;
      }
    }
    while (vGreen == null) {
      String vRandom = StringUtility.randomNumeric(3);
      if (Integer.parseInt(vRandom) <= 255) {
        vGreen = vRandom;
      }
    }
    while (vBlue == null) {
      String vRandom = StringUtility.randomNumeric(3);
      if (Integer.parseInt(vRandom) <= 255) {
        vBlue = vRandom;
      }
    }
    return "R" + StringUtility.toSizedString(vRed, 3, false, '0') + "G"
        + StringUtility.toSizedString(vGreen, 3, false, '0') + "B"
        + StringUtility.toSizedString(vBlue, 3, false, '0');
  }

  /**
   * Accepts newline and code points 32 to 256 inclusive; every other control character, tab
   * included, is rejected.
   */
  public static boolean isValidCodePoint(int aCodePoint) {
    return aCodePoint == '\n' || aCodePoint >= ' ' && aCodePoint <= 256;
  }

  /**
   * Walks the string by char index and keeps valid characters and those in CHARLIST. The switch
   * maps the code points it lists to an apostrophe, a double quote, a hyphen or three dots, and
   * anything else becomes a space, e.g. "a\tb" gives "a b". Each replacement is logged.
   */
  public static String replaceInvalidChar(String aInputString) {
    StringBuffer vBuffer = new StringBuffer();
    int vCodePoint = 0;
    boolean valid;
    for (int i = 0; i < aInputString.length(); i++) {
      // codePointAt is called at every char index, so a character outside the Basic Multilingual
      // Plane is seen once whole and once as its low surrogate, and becomes two spaces.
      vCodePoint = aInputString.codePointAt(i);
      if (!isValidCodePoint(vCodePoint)) {
        valid = false;
        for (int j = 0; j < CHARLIST.length; j++) {
          if (CHARLIST[j] == vCodePoint) {
            vBuffer.append(aInputString.charAt(i));
            valid = true;
            break;
          }
        }
        if (!valid) {
          switch (vCodePoint) {
            case 0x2018:
            case 0x2019: {
              vBuffer.append('\'');
              break;
            }
            case 0x201C:
            case 0x201D: {
              vBuffer.append('\"');
              break;
            }
            case 0x2013:
            case 0x2014: {
              vBuffer.append('-');
              break;
            }
            case 0x2026: {
              vBuffer.append('.');
              vBuffer.append('.');
              vBuffer.append('.');
              break;
            }
            default: {
              vBuffer.append(' ');
            }
          }
          LogManager.logSYSOUT("Trovato carattere non valido: -" + aInputString.charAt(i) + "-. ");
        }
      } else {
        vBuffer.append(aInputString.charAt(i));
      }
    }
    return vBuffer.toString();
  }
}
