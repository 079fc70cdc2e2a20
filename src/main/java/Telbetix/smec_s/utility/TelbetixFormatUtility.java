/*
 * Converts between the application's text codes and Java values: colours, dates, times of day,
 * numbers and fonts, and builds Swing formatters for input fields. Colour codes are normalised
 * first, with old semicolon codes rewritten by codeColorNewFromOld. They are then read as
 * three-digit R/G/B segments, falling back to variable-width segments, while isValidAsColor
 * repeats the same two-pass parse to check range instead of clamping. Date and number conversions
 * pick a pattern from a type ("D8", "A8", "I1" or other) and a parameter such as "*DMY", and each
 * code writer has a reader that reverses it. The only shared state is the per-thread
 * requestLocale, which overrides the patterns in dateToCodeWithBars.
 */
package Telbetix.smec_s.utility;

import Telbetix.smeui.uimainmodule.session.SessionManager;

import java.awt.Color;
import java.awt.Font;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.FieldPosition;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;

import javax.swing.text.DefaultFormatter;
import javax.swing.text.MaskFormatter;
import javax.swing.text.NumberFormatter;

/**
 * A RDB objects the following classes are involved:
 * 1) TelbetixFormatUtility,for noUI classes, TelbetixFormatUtilityUI for UI classes
 * 2) TelbetixControlUtility
 *
 * TelbetixFormatUtility has the following features
          - convert color code between HTML format a color code (colorToHTMLEncoding/colorHTMLtoColor)
          - convert color code between RDB format and color object (colorCodeToHTMLEncoding)
          - convert color code between RDB format and java integers rgb (colorCodeToInt)
          - lookup Swing/Java color by name (colorByName)
          - convert color code between RDB format and color by name (colorCodeToColorObj)
          - validate a color code
          - convert old version RDB color code to new version color code
          - formatting date (RDB type is D8, Telbetix type yy/mm/dd as yyyy/mm/dd, system date format)
          - formatting numbers
 */

public class TelbetixFormatUtility {

	/**
	 * Inheritable, so threads started from a thread that set a locale see the same value. When it
	 * is non-null, dateToCodeWithBars ignores type and parameter and formats with the SHORT date
	 * style of this locale.
	 */
	public static InheritableThreadLocal<Locale> requestLocale = new InheritableThreadLocal<Locale>();
	
    /**
     * Create a HTML color code based on the color input stream (format #rrggbb)
     * @param aColor
     * @return color code
     */
    public static String colorToHTMLEncoding(Color aColor) {
        // A null colour throws NullPointerException at the first channel read.
        StringBuilder vRet = new StringBuilder("#");

        // Channels are 0-255, so each needs at most two hex digits.
        int vIntArr[] = new int[] {aColor.getRed(),aColor.getGreen(),aColor.getBlue()};
        for (int i=0; i<vIntArr.length; i++) {
            int vInt = vIntArr[i];
            String vHexString = Integer.toHexString(vInt);
            // Pads single hex digits so every channel takes exactly two characters. Example:
            // Color(10,200,255) gives "a", "c8", "ff", written as "#0ac8ff" with lower-case
            // letters.
            if(vHexString.length() == 1){
                vRet.append('0');
            }
            vRet.append(vHexString);
        }
        return vRet.toString();
    }

    /**
     * Convert an HTML color to java color object
     * @param aColorHTMLEncoding color code html
     * @return color Object
     */
    public static Color colorHTMLtoColor(String aColorHTMLEncoding){
        // Only the exact shape "#" plus six characters is accepted; anything else, null included,
        // returns null without logging.
        if(aColorHTMLEncoding != null && aColorHTMLEncoding.length() == 7 &&
           aColorHTMLEncoding.startsWith("#")){
            try {
                // Each pair is read as base 16, e.g. "#0AC8FF" gives 10, 200, 255. A pair that is
                // not hex throws NumberFormatException, which is logged and turned into null.
                Color c = new Color(Integer.parseInt(aColorHTMLEncoding.substring( 1, 3 ),16),
                                    Integer.parseInt(aColorHTMLEncoding.substring( 3, 5 ),16),
                                    Integer.parseInt(aColorHTMLEncoding.substring( 5 ),16));
                return c;
            } catch (Exception e) {
                LogManager.error("Errore nella conversion del colore "+aColorHTMLEncoding, e);
                return null;
            }
        }
        return null;
    }

    /**
     * Create an HTML color code from an Orizon color code (rnnngnnnbnnn or r;g;b)
     * @param aColorCode orizon color code
     * @return HTML color code
     */
    public static String colorCodeToHTMLEncoding(String aColorCode) {
        StringBuilder vRet = new StringBuilder("#");

        // Uses the defaulting overload, so unknown or invalid codes become white ("#ffffff"). Null
        // comes back only when a '*' system colour cannot be resolved.
        int vIntArr[] = colorCodeToInt(aColorCode);
        if (vIntArr == null) return null;
        for (int i=0; i<vIntArr.length; i++) {
            int vInt = vIntArr[i];
            String vHexString = Integer.toHexString(vInt);
            // Same two-digit padding as colorToHTMLEncoding. Example: "R010G200B255" becomes 10,
            // 200, 255 and then "#0ac8ff".
            if(vHexString.length() == 1){
                vRet.append('0');
            }
            vRet.append(vHexString);
        }
        return vRet.toString();
    }

    /**
      * Create a rgb color code from RDB color code
      *
      *    The color code can be
      *       1) A system color code
      *       2) A RDB format color code
      *       3) An old RDB format color code
      *
      * @return RGB colorcode <br>
      *         Return white with unknown/invalid codes
      * @param aColorCode RDB color code
      */
    public static int[] colorCodeToInt(String aColorCode) {
        // Passes true, so empty or unparsable codes yield white instead of null.
        return colorCodeToInt(aColorCode,true);
    }

    /**
     * aUseDefault chooses between white and null (with a warning) for empty or unparsable input.
     * The result is always a three-element array clamped to 0-255 when non-null.
     */
    public static int[] colorCodeToInt(String aColorCode,boolean aUseDefault) {
        // Starts as white so every defaulting exit can return this array as it stands.
        int vResult[] = new int[] {255,255,255}; // bianco
        
        // Old "r;g;b" codes are rewritten before anything else. Example: "10;200;255" becomes
        // "R10G200B255", which the fixed-width pass rejects and the second pass reads.
        if (TelbetixFormatUtility.isOldColorCodeFormat(aColorCode))
            aColorCode = TelbetixFormatUtility.codeColorNewFromOld(aColorCode);
        
        // The empty check runs after the old-format rewrite, which returns its input unchanged
        // when it is not an old code.
        if(StringUtility.isEmptyString(aColorCode)) {
        	if ( aUseDefault )
                return vResult;
        	else {
                LogManager.warn(LogManager.LOGGER.ALL,"TelbetixFormatUtility. Colore non valido " +aColorCode);
        		return null;
        	}
        }
        
        // Trimming and upper-casing let " r010g200b255 " parse like "R010G200B255".
        aColorCode = aColorCode.trim().toUpperCase();
        if(aColorCode.startsWith("*")){  // System color code
            // The '*' lookup receives aUseDefault as well. A null result is warned about and
            // returned as null, even when defaults were requested.
            Color vSysColor = LoocupSystemColor.getSystemColorAsColor(aColorCode,aUseDefault);
            if (vSysColor == null ) {
                LogManager.warn(LogManager.LOGGER.ALL,"TelbetixFormatUtility. Colore non valido " +aColorCode);
                return null;
            }
            vResult[0] = vSysColor.getRed();
            vResult[1] = vSysColor.getGreen();
            vResult[2] = vSysColor.getBlue();
        } else {
            // A RDB color code
            boolean vError = false;
            // First pass: exactly three characters after the first R, G and B. A missing letter
            // leaves vColorKey null, and parseInt(null) throws, so every failure ends in the
            // second pass.
            try {
                String vColorKey = null;
                // indexOf finds the first occurrence, so the letters are matched by position of
                // their first appearance in the code.
                int vIndex = aColorCode.indexOf('R');
                if(vIndex > -1){
                    vColorKey = aColorCode.substring(vIndex+1,vIndex+4);
                }
                vResult[0] = Integer.parseInt(vColorKey);
                vColorKey = null;
                vIndex = aColorCode.indexOf('G');
                if(vIndex > -1){
                    vColorKey = aColorCode.substring(vIndex+1,vIndex+4);
                }
                vResult[1] = Integer.parseInt(vColorKey);
                vColorKey = null;
                vIndex = aColorCode.indexOf('B');
                if(vIndex > -1){
                    vColorKey = aColorCode.substring(vIndex+1,vIndex+4);
                }
                vResult[2] = Integer.parseInt(vColorKey);
            } catch (Exception exc) {
                vError = true;
            }
            // Second pass: the text between R and G, between G and B, and after B, so variable
            // widths such as "R5G20B255" parse. If a letter is missing or out of order, substring
            // throws and the catch below handles it.
            if(vError){
                // A RDB color code
                try {
                    int vIndexR = aColorCode.indexOf('R');
                    int vIndexG = aColorCode.indexOf('G');
                    int vIndexB = aColorCode.indexOf('B');

                    String vColorKey = aColorCode.substring(vIndexR+1,vIndexG);
                    vResult[0] = Integer.parseInt(vColorKey);
                    vColorKey = aColorCode.substring(vIndexG+1,vIndexB);
                    vResult[1] = Integer.parseInt(vColorKey);
                    vColorKey = aColorCode.substring(vIndexB+1);
                    vResult[2] = Integer.parseInt(vColorKey);
                } catch (Exception exc) {
                	// When defaults are allowed, all three channels are reset, because either pass
                	// may already have stored some of them before failing.
                	if (!aUseDefault) {
                        LogManager.warn(LogManager.LOGGER.ALL,"TelbetixFormatUtility. Colore non valido " +aColorCode);
                		return null;
                	}
                	else {
                        vResult[0] = 255;
                        vResult[1] = 255;
                        vResult[2] = 255;
                	}
                }
            }
        }
        // Clamping rather than rejecting. Example: "R300G-5B010" fails the first pass on "-5B",
        // the second pass reads 300, -5 and 10, and the result is 255, 0, 10.
        if(vResult[0] < 0){
            vResult[0] = 0;
        }
        if(vResult[0] > 255){
            vResult[0] = 255;
        }
        if(vResult[1] < 0){
            vResult[1] = 0;
        }
        if(vResult[1] > 255){
            vResult[1] = 255;
        }
        if(vResult[2] < 0){
            vResult[2] = 0;
        }
        if(vResult[2] > 255){
            vResult[2] = 255;
        }
        return vResult;
    }

    /**
     * Retrieve color by name among the static fields of java.awt.Color.
     * Return null if not found
     * @param aColorName color name
     * @return color Object
     */
    public static Color colorByName(String aColorName){
        // Looks up a public static field of java.awt.Color by its exact name, so "red" and "RED"
        // resolve but "Red" does not.
        Color vRet = null;
        if(StringUtility.isNotEmptyString(aColorName)) {
			try {
				Field f = Color.class.getField(aColorName); // static field
				vRet = (Color)f.get(null);
			} catch (Exception ce) {
				ce.printStackTrace();
			}
        }
        return vRet;
    }
    
    /**
     * Create a color object from a RDB color code.
     * @param aColorCode Color code
     * @return color Object
     */
    public static Color colorCodeToColorObj(String aColorCode) {
        // Validation comes first, so an invalid code gives null here instead of the white that
        // colorCodeToInt would return.
        if(TelbetixFormatUtility.isValidAsColor(aColorCode)) {
            if (TelbetixFormatUtility.isLoocupSystemColor(aColorCode)) {
                // System colours go through the one-argument LoocupSystemColor lookup instead of
                // the RGB array.
                return LoocupSystemColor.getSystemColorAsColor(aColorCode);
            }

            // The code already passed the range check, so the clamping in colorCodeToInt changes
            // nothing here.
            int[] vRgb = TelbetixFormatUtility.colorCodeToInt(aColorCode);
            return new Color(vRgb[0],vRgb[1],vRgb[2]);
        }
        return null;
    }
    
    /**
     * Create a RDB color code from a java color object.
     * @param aColorObj color object
     * @return color code
     */
    public static String colorObjToColorCode(Color aColorObj) {
        // A null colour throws NullPointerException at the first channel read.
        int[] vRgb = new int[3];
        vRgb[0] = aColorObj.getRed();
        vRgb[1] = aColorObj.getGreen();
        vRgb[2] = aColorObj.getBlue();
        // Each channel is sized to three characters by toSizedString. That fixed width is what the
        // first parsing pass of colorCodeToInt and isValidAsColor reads after each letter.
        return "R"+StringUtility.toSizedString(vRgb[0],3)
               +"G"+StringUtility.toSizedString(vRgb[1],3)
               +"B"+StringUtility.toSizedString(vRgb[2],3);
    }
    
    /**
     * Validate for color RDB format or Loocup system color format
     * @param aColorCode color code
     * @return true for valid color code
     */
    public static boolean isValidAsColor(String aColorCode) {
        // The RGB parse mirrors colorCodeToInt but does not upper-case or rewrite old codes. So
        // "r010g200b255" and "10;200;255" both fail both passes and return false.
        if (StringUtility.isEmptyString(aColorCode)) return false;

        aColorCode = aColorCode.trim();
        int[] vRgb = new int[3];
        // For '*' codes only LoocupSystemColor decides, and any exception it throws counts as
        // invalid.
        if(aColorCode.startsWith("*")){    // Loocup color system
            try {
                if (!LoocupSystemColor.isSystemColor(aColorCode)) return false;
                return true;
            } catch (Exception e) {
                return false;
            }
        } else {
            // A RDB Z color code
            boolean vError = false;
            // Same fixed three-character reading as colorCodeToInt, with the same fallback when it
            // throws.
            try {
                String vColorKey = null;
                int vIndex = aColorCode.indexOf('R');
                if(vIndex > -1){
                    vColorKey = aColorCode.substring(vIndex+1,vIndex+4);
                }
                vRgb[0] = Integer.parseInt(vColorKey);
                vColorKey = null;
                vIndex = aColorCode.indexOf('G');
                if(vIndex > -1){
                    vColorKey = aColorCode.substring(vIndex+1,vIndex+4);
                }
                vRgb[1] = Integer.parseInt(vColorKey);
                vColorKey = null;
                vIndex = aColorCode.indexOf('B');
                if(vIndex > -1){
                    vColorKey = aColorCode.substring(vIndex+1,vIndex+4);
                }
                vRgb[2] = Integer.parseInt(vColorKey);
            } catch (Exception exc) {
                vError = true;
            }
            // Variable-width reading between the letters; any failure here makes the code invalid.
            if(vError){
                // A classic color code
                try {
                    int vIndexR = aColorCode.indexOf('R');
                    int vIndexG = aColorCode.indexOf('G');
                    int vIndexB = aColorCode.indexOf('B');

                    String vColorKey = aColorCode.substring(vIndexR+1,vIndexG);
                    vRgb[0] = Integer.parseInt(vColorKey);
                    vColorKey = aColorCode.substring(vIndexG+1,vIndexB);
                    vRgb[1] = Integer.parseInt(vColorKey);
                    vColorKey = aColorCode.substring(vIndexB+1);
                    vRgb[2] = Integer.parseInt(vColorKey);
                } catch (Exception exc) {
                    return false;
                }
            }
        }
        // Out-of-range channels are rejected instead of clamped. So "R300G000B000" is invalid
        // here, although colorCodeToInt would turn it into 255, 0, 0.
        if (vRgb[0]<0||vRgb[0]>255 || vRgb[1]<0||vRgb[1]>255 || vRgb[2]<0||vRgb[2]>255) return false;
        return true;
    }

    /**
     * Check if color code is a loocup system color code
     * @param aColorCode color code
     * @return true if loocup system color code
     */
    public static boolean isLoocupSystemColor(String aColorCode) {
        // A null code throws NullPointerException. colorCodeToColorObj calls this only after
        // isValidAsColor has rejected null and empty codes.
        if(aColorCode.startsWith("*")) {    // System color
            if (LoocupSystemColor.isSystemColor(aColorCode)) return true;
        }
        return false;
    }
    
    /**
     * Return the Format Mask for objects in Telbetix <br>
     *    - Standard format mask
     *    - Date format mask
     *    - Number format mask
     *
     * @param aTipo Telbetix object type
     * @param aParametro Telbetix object parameter
     * @param aLungTot Telbetix object field length
     * @param aNumDec Telbetix object decimal precision
     * @return MaskFormatter
     */
    public static DefaultFormatter getMaskFormatterForObject(String aTipo, String aParametro, int aLungTot, int aNumDec) {
        // Numeric types get a NumberFormatter limited by length and decimals; every other type
        // gets a fixed-length mask built by getMaskFormatterForTelbetixObject.
        if(TelbetixUtility.isNumericObject(aTipo)) {  // Numero (valida decimali/interi/negativi)
            return getMaskFormatterForNumberObject(aTipo, aParametro, aLungTot, aNumDec);
        } else {
            return getMaskFormatterForTelbetixObject(aTipo, aParametro, aLungTot);
        }
    }

    /**
     * Builds a MaskFormatter of six or eight positions, depending on whether the year has two or
     * four digits. Non-date types return null after logging.
     */
    private static DefaultFormatter getMaskFormatterForDateObject(String aTipo, String aParametro){
        MaskFormatter vMF = new MaskFormatter();
        String vMask = "";

        // '*' in a mask accepts any character, so this list limits every position to digits and
        // spaces.
        vMF.setValidCharacters("0123456789 ");
        if(!TelbetixUtility.isDateObject(aTipo)){
            LogManager.logSYSOUT("Errore nella classe TelbetixFormatUtility.getMaskFormatterForDateObject(): "+aTipo+" non \u00e8 un tipo data");
            return null;
        }
        // A null aParametro throws NullPointerException when the type is "D8".
        if(aTipo.equalsIgnoreCase("D8")){
            if(aParametro.equalsIgnoreCase("*DMY")){
                vMask = "******"; //gg/mm/aa 10/03/59 - 29/02/85
            } else if(aParametro.equalsIgnoreCase("*DMYY")){
                vMask = "********"; //gg/mm/aaaa
            } else if(aParametro.equalsIgnoreCase("*YMD")){
                vMask = "******"; //aa/mm/gg 59/03/10 - 85/02/29
            } else if(aParametro.equalsIgnoreCase("*YYMD")){
                vMask = "********"; //aaaa/mm/gg
            } else { //default
                vMask = "********"; //gg/mm/aaaa
            }
        } else if(aTipo.equalsIgnoreCase("A8")){
            vMask = "********"; //aaaa/mm/gg
        } else { //default
            vMask = "********"; //gg/mm/aaaa
        }
        try {
            vMF.setMask(vMask);
        } catch (ParseException exc) {
            LogManager.logSYSOUT("Errore nella classe TelbetixFormatUtility.getMaskFormatterForDateObject(): maschera non valida");
            return null;
        }
        return vMF;
    }

    /**
     * Returns null for non-numeric types. Otherwise it limits integer and fraction digits on the
     * shared NumberFormat from NumberUtils.
     */
    private static DefaultFormatter getMaskFormatterForNumberObject(String aTipo, String aParametro, int aLungTot, int aNumDec){
        NumberFormatter vNF = new NumberFormatter();

        if(!TelbetixUtility.isNumericObject(aTipo)){
            LogManager.logSYSOUT("Errore nella classe TelbetixFormatUtility.getMaskFormatterForNumberObject(): "+aTipo+" non \u00e8 un tipo numero");
            return null;
        }

        // crea il numberFormat
        NumberFormat vNumFormat = NumberUtils.getNumberFormat();
        // The integer part gets the length left after decimals. Example: length 9 with 2 decimals
        // allows 7 integer digits and 2 fraction digits.
        vNumFormat.setMaximumIntegerDigits(aLungTot - aNumDec);

        if(aNumDec == 0){
            // With no decimals, parsing stops at the decimal separator, so only the integer part
            // is read.
            vNumFormat.setParseIntegerOnly(true);
        } else {
            vNumFormat.setMaximumFractionDigits(aNumDec);
        }

        vNF.setFormat(vNumFormat);
        return vNF;
    }

    /**
     * Sizes a mask of '*' characters, each accepting any character, so only the field length is
     * enforced.
     */
    private static DefaultFormatter getMaskFormatterForTelbetixObject(String aTipo, String aParametro, int aLungTot){
    	// lunghezza fissa per i campi colore, 255 per font, percorsi e funzioni
        if(TelbetixUtility.isColorGraphicObject(aTipo, aParametro)) {
        	// Colour codes such as "R010G200B255" are 12 characters long, while this fixes colour
        	// fields at 11.
        	aLungTot = 11;
        }
        if(TelbetixUtility.isFontGraphicObject(aTipo, aParametro)
        || TelbetixUtility.isPathDirObject(aTipo, aParametro)
        || TelbetixUtility.isPathFileObject(aTipo, aParametro)
        || TelbetixUtility.isLoocupFunctionObject(aTipo, aParametro)) {
        	aLungTot = 255;
        }
        
        MaskFormatter vMF = new MaskFormatter();
        String vMask = "";

        //Formatter di default (maschera di lunghezza aLungTot * )
        for(int i=0;i<aLungTot;i++){
            vMask += "*";
        }
        try {
            vMF.setMask(vMask);
        } catch (Exception e) {
        	;
        }
        return vMF;
    }

    public static String dateToCode(Calendar aCalendar, String aTipo, String aParametro) {
    	// A null calendar throws NullPointerException here.
    	return dateToCode(aCalendar.getTime(), aTipo, aParametro);
    }
    
    /**
     * Convert a java Date object into an Orizon code base on type and parameter.<br>
     * For D8:
     *      - DMY: ddMMyy - 29/02/85 - 10/03/59 -> 290285, 100359
     *      - YMD: yyMMdd - 85/02/29 - 59/03/10 -> 850229, 590310
     * @param aDate date object (Date)
     * @param aTipo object type (D8, Telbetix,..)
     * @param aParametro object parameter: DMY, YMD, DMYY, YYMD
     * @return Orizon date code (D8 - yyMMdd or ddMMyy or yyyyMMdd or ddMMyyyy)
     */
    public static String dateToCode(Date aDate, String aTipo, String aParametro) {
        // A null date produces "" in every branch, because the buffer stays empty. Type and
        // parameter are compared ignoring case, and a null type throws NullPointerException.
        String vResult = null;
        // Example: 29 Feb 1985 gives "290285" for *DMY, "850229" for *YMD, "19850229" for *YYMD
        // and "29021985" for any other parameter.
        if(aTipo.equalsIgnoreCase("D8")){
            if(aParametro.equalsIgnoreCase("*DMY")){
                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                if (aDate!=null) {
                  // A new SimpleDateFormat is built on every call, so no formatter instance is
                  // shared between threads.
                  SimpleDateFormat dateFormat_ddMMyy = new SimpleDateFormat("ddMMyy", Locale.getDefault());
                  vStrBuff = dateFormat_ddMMyy.format(aDate, vStrBuff, vPos);
                }
                vResult = vStrBuff.toString();
            } else if(aParametro.equalsIgnoreCase("*YMD")){
                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                if (aDate!=null) {
                  SimpleDateFormat dateFormat_yyMMdd = new SimpleDateFormat("yyMMdd", Locale.getDefault());
                  vStrBuff = dateFormat_yyMMdd.format(aDate, vStrBuff, vPos);
                }
                vResult = vStrBuff.toString();
            } else if(aParametro.equalsIgnoreCase("*YYMD")){
                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                if (aDate!=null) {
                  SimpleDateFormat dateFormat_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
                  vStrBuff = dateFormat_yyyyMMdd.format(aDate, vStrBuff, vPos);
                }
                vResult = vStrBuff.toString();
            } else { //default DMYY
                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                if (aDate!=null) {
                  SimpleDateFormat dateFormat_ddMMyyyy = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
                  vStrBuff = dateFormat_ddMMyyyy.format(aDate, vStrBuff, vPos);
                }
                vResult = vStrBuff.toString();
            }
        } else if(aTipo.equalsIgnoreCase("A8")){ // yyyyMMdd
            FieldPosition vPos = new FieldPosition(0);
            StringBuffer vStrBuff = new StringBuffer();
            if (aDate!=null) {
              SimpleDateFormat dateFormat_yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
              // DateFormat accepts a Number as epoch milliseconds, so passing getTime() as a Long
              // gives the same text as passing the Date.
              vStrBuff = dateFormat_yyyyMMdd.format(Long.valueOf(aDate.getTime()), vStrBuff, vPos);
            }
            vResult = vStrBuff.toString();

        } else { //default DMYY
            FieldPosition vPos = new FieldPosition(0);
            StringBuffer vStrBuff = new StringBuffer();
            if (aDate!=null) {
              SimpleDateFormat dateFormat_ddMMyyyy = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
              vStrBuff = dateFormat_ddMMyyyy.format(Long.valueOf(aDate.getTime()), vStrBuff, vPos);
            }
            vResult = vStrBuff.toString();
        }
        return vResult;
    }

    /** 
     * Trasforma una data in un codice ora, in base al tipo e al parametro.
     * 
     * Tipologie di codici restituiti:
     * I1-1: HH + decimillesimi di ora (4 cifre)  - ogni unità = 0,0001 h = 360 msecs
     * I1-2: HHmmss
     * I1-3: HHmm
     * I1-4: secondi trascorsi dalla mezzanotte (5 cifre)
     * 		
     * @param aDate
     * @param aTipo
     * @param aParametro
     * @return codice ora, vuoto per tipi/parametri non gestiti
     */
    public static String dateToHourCode(Date aDate, String aTipo, String aParametro){
    	// Uses the default time zone and locale, so the hour fields are read in local time.
    	Calendar vCalendar = Calendar.getInstance();
    	vCalendar.setTime(aDate);
        return dateToHourCode(vCalendar, aTipo, aParametro);
    }
    
    public static String dateToHourCode(Calendar aCalendar, String aTipo, String aParametro){
        // Only the time of day is read; the date part of the calendar is ignored.
        int vHour = aCalendar.get(Calendar.HOUR_OF_DAY);
        int vMinutes = aCalendar.get(Calendar.MINUTE);
        int vSeconds = aCalendar.get(Calendar.SECOND);
        int vMillis = aCalendar.get(Calendar.MILLISECOND);

        String vResult = "";

        // Types and parameters are compared case-sensitively. Any combination not listed returns
        // "".
        if(aTipo.equals("I1") && aParametro.equals("1")){
            // 0.0001 ore
            vResult += StringUtility.toSizedString(vHour,2);
            // Milliseconds past the hour are counted in units of 360 ms (0.0001 h). Example:
            // 14:30:00.000 gives 1,800,000 ms, then 5000 units, written as "145000".
            int vMilliseconds = (vMinutes * 60 * 1000) + (vSeconds * 1000) + vMillis;
            // Math.ceil rounds any part of a unit up, so 14:00:00.001 gives 1 unit and
            // 14:59:59.999 gives 3,599,999/360, rounded up to 10000.
            vResult += StringUtility.toSizedString(new Double(Math.ceil(vMilliseconds / 360D)),4,0);
        } else if(aTipo.equals("I1") && aParametro.equals("2")){
            // Example: 14:30:05 gives "143005".
            vResult += StringUtility.toSizedString(vHour,2)+StringUtility.toSizedString(vMinutes,2)+StringUtility.toSizedString(vSeconds,2);
        } else if (aTipo.equals("I1") && aParametro.equals("3")){
        	vResult += StringUtility.toSizedString(vHour,2)+StringUtility.toSizedString(vMinutes,2);
        } else if (aTipo.equals("I1") && aParametro.equals("4")){
            // Seconds since midnight, so 14:30:05 gives 52205. The largest value, 86399, fits in
            // five digits.
            long vSecs = (vHour*60*60)+(vMinutes*60)+vSeconds;
            vResult += StringUtility.toSizedString(new Double(vSecs),5,0);
        }
        return vResult;
    }
    
    /**
     * Reverses dateToHourCode. The calendar starts at the current instant and only time fields are
     * replaced, so the date part is always today. An unknown type or parameter returns the current
     * instant unchanged.
     */
    public static Date hourCodeToDate(String aTipo, String aParametro, String aCodice) {
		int vHour = 0;
		int vMinutes = 0;
		int vSeconds = 0;
		int vMillis = 0;
		
        GregorianCalendar vCalendar = new GregorianCalendar();

        if (aTipo.equals("I1") && aParametro.equals("1")) { // 0.0001 h  (1/10000)
    		// '.' and ',' are removed first, so "14.50.00" and "145000" read the same.
    		if (aCodice!=null && aCodice.indexOf(".")>-1)
    			aCodice = StringUtility.replace(aCodice, ".", "");
    		if (aCodice!=null && aCodice.indexOf(",")>-1)
    			aCodice = StringUtility.replace(aCodice, ",", "");

    		// Null or short codes are sized to six characters with '0' filler before the
    		// fixed-position reads below.
    		if (aCodice==null || aCodice.length()<6)
        		aCodice = StringUtility.toSizedString(aCodice, 6, false, '0');

        	vHour = Integer.parseInt( aCodice.substring(0,2) );  
        	// Everything after the hour counts as units of 360 ms. Example: "145000" gives hour 14
        	// and 5000 units, which is 1,800,000 ms, 1800 s, 30 min 0 s and 0 ms.
        	double decimillis = Double.parseDouble( aCodice.substring(2) );
	        double milliseconds = decimillis*360;
	        vSeconds = (int) (milliseconds/1000);
	        vMillis = (int) (milliseconds - vSeconds*1000);
	        
	    	// Splits total seconds into minutes and seconds; minutes above 59 roll into the hour
	    	// because GregorianCalendar is lenient by default.
	    	vMinutes = vSeconds/60;
	        vSeconds = vSeconds - 60*vMinutes;
	        
        	vCalendar.set(Calendar.HOUR_OF_DAY, vHour);
        	vCalendar.set(Calendar.MINUTE, vMinutes);
        	vCalendar.set(Calendar.SECOND, vSeconds);
        	vCalendar.set(Calendar.MILLISECOND, vMillis);
            
        } else if(aTipo.equals("I1") && aParametro.equals("2")){
    		if (aCodice!=null && aCodice.indexOf(".")>-1)
    			aCodice = StringUtility.replace(aCodice, ".", "");

    		if (aCodice!=null && aCodice.indexOf(",")>-1)
    			aCodice = StringUtility.replace(aCodice, ",", "");

    		if (aCodice==null || aCodice.length()<6)
        		aCodice = StringUtility.toSizedString(aCodice, 6, false, '0');

	        // Fixed positions HHmmss. A non-digit in any field throws NumberFormatException to the
	        // caller.
	        vHour = Integer.parseInt( aCodice.substring(0,2) );  
        	vMinutes = Integer.parseInt( aCodice.substring(2,4) ); 
        	vSeconds = Integer.parseInt( aCodice.substring(4,6) ); 

        	vCalendar.set(Calendar.HOUR_OF_DAY, vHour);
        	vCalendar.set(Calendar.MINUTE, vMinutes);
        	vCalendar.set(Calendar.SECOND, vSeconds);
        	vCalendar.set(Calendar.MILLISECOND, 0);

        } else if (aTipo.equals("I1") && aParametro.equals("3")){
    		if (aCodice!=null && aCodice.indexOf(".")>-1)
    			aCodice = StringUtility.replace(aCodice, ".", "");

    		if (aCodice!=null && aCodice.indexOf(",")>-1)
    			aCodice = StringUtility.replace(aCodice, ",", "");

    		if (aCodice==null || aCodice.length()<4)
        		aCodice = StringUtility.toSizedString(aCodice, 4, false, '0');

	        // Fixed positions HHmm, with seconds and milliseconds zeroed. Example: "1430" gives
	        // 14:30:00.000.
	        vHour = Integer.parseInt( aCodice.substring(0,2) );  
        	vMinutes = Integer.parseInt( aCodice.substring(2,4) ); 

        	vCalendar.set(Calendar.HOUR_OF_DAY, vHour);
        	vCalendar.set(Calendar.MINUTE, vMinutes);
        	vCalendar.set(Calendar.SECOND, 0);
        	vCalendar.set(Calendar.MILLISECOND, 0);
        } else if (aTipo.equals("I1") && aParametro.equals("4")){
        	// secondi trascorsi dalla mezzanotte
    		if (aCodice!=null && aCodice.indexOf(".")>-1)
    			aCodice = StringUtility.replace(aCodice, ".", "");

    		if (aCodice!=null && aCodice.indexOf(",")>-1)
    			aCodice = StringUtility.replace(aCodice, ",", "");

    		if (aCodice==null || aCodice.length()<5)
        		aCodice = StringUtility.toSizedString(aCodice, 5, false, '0');

    		// Example: "52205" gives hour 52205/3600 = 14, minutes (52205 - 50400)/60 = 30 and
    		// seconds 5.
    		vSeconds = Integer.parseInt( aCodice );
	        vHour = vSeconds / (60*60);  
        	vMinutes = (vSeconds - (vHour*60*60))/60; 
        	vSeconds = (vSeconds-(vHour*60*60)-(vMinutes*60));

        	vCalendar.set(Calendar.HOUR_OF_DAY, vHour);
        	vCalendar.set(Calendar.MINUTE, vMinutes);
        	vCalendar.set(Calendar.SECOND, vSeconds);
        	vCalendar.set(Calendar.MILLISECOND, 0);
        }
        
        return vCalendar.getTime();
    }
    
    /**
     * Round-trips the current time through each I1 parameter, from 1 to 4, and logs "OK" or the
     * input and output values.
     */
    public static void testI1() {
    	Calendar aCalendar = Calendar.getInstance();
    	Date aResult = null;
        String aTipo = "I1";
        String aParametro = null;
        String aCodice = null;
        String aCodiceOut = null;

        {
            aParametro = "1";
            aCodice = TelbetixFormatUtility.dateToHourCode(aCalendar, aTipo, aParametro);
            aResult = TelbetixFormatUtility.hourCodeToDate(aTipo, aParametro, aCodice);
            Calendar c2 = Calendar.getInstance(); 
            c2.setTime(aResult);
            aCodiceOut = TelbetixFormatUtility.dateToHourCode(c2, aTipo, aParametro);
            // Parameter 1 is checked with a tolerance under 500 ms, because one unit of the code
            // is 360 ms and the encoder rounds up.
            if ((aCalendar.getTimeInMillis() - aResult.getTime()) < 500) // scarto inferiore a 500 msec
            	LogManager.logSYSOUT("OK - 1 - IN="+aCodice+" OUT="+aCodiceOut);
            else {
                LogManager.logSYSOUT("IN1=" + aCalendar.getTimeInMillis());
                LogManager.logSYSOUT("OUT=" + aResult.getTime());
            }

            aParametro = "2";
            aCodice = TelbetixFormatUtility.dateToHourCode(aCalendar, aTipo, aParametro);
            aResult = TelbetixFormatUtility.hourCodeToDate(aTipo, aParametro, aCodice);
        	// Parameters 2 to 4 compare hour, minute and, where encoded, second fields instead of
        	// milliseconds, because those codes drop the sub-second part.
        	if (aCalendar.get(Calendar.HOUR_OF_DAY)==aResult.getHours() && aCalendar.get(Calendar.MINUTE)==aResult.getMinutes() && aCalendar.get(Calendar.SECOND)==aResult.getSeconds())
            	LogManager.logSYSOUT("OK - 2");
            else {
                LogManager.logSYSOUT("IN2=" + aCalendar.getTimeInMillis());
                LogManager.logSYSOUT("OUT=" + aResult.getTime());
                LogManager.logSYSOUT("IN2=" + aCalendar.get(Calendar.HOUR_OF_DAY)+" - "+aResult.getHours());
                LogManager.logSYSOUT("IN2=" + aCalendar.get(Calendar.MINUTE)+" - "+aResult.getMinutes());
                LogManager.logSYSOUT("IN2=" + aCalendar.get(Calendar.SECOND)+" - "+aResult.getSeconds());
            }

            aParametro = "3";
            aCodice = TelbetixFormatUtility.dateToHourCode(aCalendar, aTipo, aParametro);
            aResult = TelbetixFormatUtility.hourCodeToDate(aTipo, aParametro, aCodice);
        	if (aCalendar.get(Calendar.HOUR_OF_DAY)==aResult.getHours() && aCalendar.get(Calendar.MINUTE)==aResult.getMinutes())
            	LogManager.logSYSOUT("OK - 3");
            else {
                LogManager.logSYSOUT("IN3=" + aCalendar.getTimeInMillis());
                LogManager.logSYSOUT("OUT=" + aResult.getTime());
                LogManager.logSYSOUT("IN3=" + aCalendar.get(Calendar.HOUR_OF_DAY)+" - "+aResult.getHours());
                LogManager.logSYSOUT("IN3=" + aCalendar.get(Calendar.MINUTE)+" - "+aResult.getMinutes());
                LogManager.logSYSOUT("IN3=" + aCalendar.get(Calendar.SECOND)+" - "+aResult.getSeconds());
            }
            
            aParametro = "4";
            aCodice = TelbetixFormatUtility.dateToHourCode(aCalendar, aTipo, aParametro);
            aResult = TelbetixFormatUtility.hourCodeToDate(aTipo, aParametro, aCodice);
        	if (aCalendar.get(Calendar.HOUR_OF_DAY)==aResult.getHours() && aCalendar.get(Calendar.MINUTE)==aResult.getMinutes() && aCalendar.get(Calendar.SECOND)==aResult.getSeconds())
            	LogManager.logSYSOUT("OK - 4");
            else {
                LogManager.logSYSOUT("IN4=" + aCalendar.getTimeInMillis());
                LogManager.logSYSOUT("OUT=" + aResult.getTime());
                LogManager.logSYSOUT("IN4=" + aCalendar.get(Calendar.HOUR_OF_DAY)+" - "+aResult.getHours());
                LogManager.logSYSOUT("IN4=" + aCalendar.get(Calendar.MINUTE)+" - "+aResult.getMinutes());
                LogManager.logSYSOUT("IN4=" + aCalendar.get(Calendar.SECOND)+" - "+aResult.getSeconds());
            }
        }
    }
    
    
    /**
     * Used in input fields, date can be formatted as
     *      - DMY: dd/MM/yy -> 10/03/59 - 29/02/85
     *      - YMD: yy/MM/dd -> 59/03/10 - 85/02/29
     * @param aDate
     * @param aTipo
     * @param aParametro
     * @return aDate string
     */
    public static String dateToCodeWithBars(Calendar aDate, String aTipo, String aParametro) {
        // A null calendar throws NullPointerException here, while the Date overload returns "" for
        // null.
        return dateToCodeWithBars(aDate.getTime(),aTipo,aParametro);
    }

    public static String dateToCodeWithBars(Date aDate, String aTipo, String aParametro){
    	if (aDate==null) return "";
    	
    	// A per-thread locale takes priority over every type and parameter rule below.
    	if (requestLocale.get()!=null) {
    		DateFormat df = DateFormat.getDateInstance(SimpleDateFormat.SHORT, requestLocale.get());
    		return df.format(aDate);
    	}
    	
        String vResult = "";
        // Without a request locale, the pattern follows type and parameter. Example: 29 Feb 1985
        // gives "29/02/85" for *DMY, "85/02/29" for *YMD and "29/02/1985" by default.
        if(aTipo.equalsIgnoreCase("D8")){
            if(aParametro.equalsIgnoreCase("*DMY")){
                SimpleDateFormat vDateFormat = new SimpleDateFormat("dd/MM/yy", Locale.getDefault());
                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                vStrBuff = vDateFormat.format(aDate,vStrBuff,vPos);
                vResult = vStrBuff.toString();
            } else if(aParametro.equalsIgnoreCase("*YMD")){
                SimpleDateFormat vDateFormat = new SimpleDateFormat("yy/MM/dd", Locale.getDefault());
                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                vStrBuff = vDateFormat.format(aDate,vStrBuff,vPos);
                vResult = vStrBuff.toString();
            } else if(aParametro.equalsIgnoreCase("*YYMD")){
                // The no-argument constructor takes the default locale's SHORT date-and-time
                // pattern.
                SimpleDateFormat vDateFormat = new SimpleDateFormat();
                String vPattern = vDateFormat.toPattern();
                // This widens a two-digit year in the default pattern to four digits. Everything
                // after the last 'y', 'M' or 'd' is then cut off, so the time part of the default
                // pattern is removed.
                if(vPattern.toLowerCase().indexOf("yy")>-1 && vPattern.toLowerCase().indexOf("yyyy") < 0 ){
                    vPattern = StringUtility.replaceOnce(vPattern,"yy","yyyy");
                }
                // Example: "dd/MM/yy HH:mm" is widened to "dd/MM/yyyy HH:mm", the last y, M or d
                // is at position 9, and the cut pattern is "dd/MM/yyyy". "M/d/yy h:mm a" becomes
                // "M/d/yyyy" the same way.
                String vCutPattern = vPattern.substring(0,Math.max(vPattern.lastIndexOf("y"),Math.max(vPattern.lastIndexOf("M"),vPattern.lastIndexOf("d")))+1);
                vDateFormat.applyPattern(vCutPattern);

                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                vStrBuff = vDateFormat.format(aDate,vStrBuff,vPos);
                vResult = vStrBuff.toString();
            } else { //default
                SimpleDateFormat vDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
                FieldPosition vPos = new FieldPosition(0);
                StringBuffer vStrBuff = new StringBuffer();
                vStrBuff = vDateFormat.format(aDate,vStrBuff,vPos);
                vResult = vStrBuff.toString();
            }
        } else if(aTipo.equalsIgnoreCase("A8")){
            // A8 always uses year-first order with slashes, e.g. "1985/02/29".
            SimpleDateFormat vDateFormat = new SimpleDateFormat("yyyy/MM/dd", Locale.getDefault());
            FieldPosition vPos = new FieldPosition(0);
            StringBuffer vStrBuff = new StringBuffer();
            vStrBuff = vDateFormat.format(aDate,vStrBuff,vPos);
            vResult = vStrBuff.toString();
        } else { //default
            SimpleDateFormat vDateFormat = new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault());
            FieldPosition vPos = new FieldPosition(0);
            StringBuffer vStrBuff = new StringBuffer();
            vStrBuff = vDateFormat.format(aDate,vStrBuff,vPos);
            vResult = vStrBuff.toString();
        }
        return vResult;
    }

    public static Date codeToDate(String aTipo, String aParametro, String aCodice) {
    	// Parses with the JVM default locale; the patterns used are purely numeric.
    	return codeToDate(aTipo, aParametro, aCodice, Locale.getDefault());
    }
    
    /**
      * Convert an Orizon string date into java date object <br>
      * For D8:
      *      - DMY: ddMMyy - 29/02/85 - 10/03/59 -> 290285, 100359
      *      - YMD: yyMMdd - 29/02/85 - 10/03/59 -> 850229, 590310
      * If date is not acceptable null is returned.
      * 
      * @return java date object (Date)
      * @param aTipo object type: (D8, Telbetix ---)
      * @param aParametro object parameter: - DMY (ddMMyy)
      *                                     - YMD (yyMMdd)
      *                                   date values: 29/02/85 - 10/03/59
      * @param aCodice string date
      */
    public static Date codeToDate(String aTipo, String aParametro, String aCodice, Locale aLocale) {
    	// Returns null when the text does not match the pattern chosen by type and parameter.
    	// parse with a ParsePosition signals failure by returning null instead of throwing.
    	Date vResult = null;
    	// Slashes are stripped first, so "1966/03/21" parses with the same yyyyMMdd pattern as
    	// "19660321".
    	aCodice = StringUtility.replace(aCodice, "/", "");
    	if(aTipo.equalsIgnoreCase("D8")){
    		if(aParametro.equalsIgnoreCase("*DMY")){ // - DMY (ddMMyy)
    			SimpleDateFormat ddMMyy = new SimpleDateFormat("ddMMyy", aLocale);
                // Strict parsing rejects impossible dates, so "290285" is a date (29 Feb 1985 is
                // not a leap day) only under lenient rules and returns null here.
                ddMMyy.setLenient(false);
                vResult = ddMMyy.parse(aCodice,new ParsePosition(0));	
    		} else if(aParametro.equalsIgnoreCase("*YMD")){ // - YMD (yyMMdd)
                SimpleDateFormat yyMMdd = new SimpleDateFormat("yyMMdd", aLocale);
                yyMMdd.setLenient(false);
                // Two-digit years are placed by SimpleDateFormat in the century window around the
                // time the format was created.
                vResult = yyMMdd.parse(aCodice,new ParsePosition(0));
            } else if(aParametro.equalsIgnoreCase("*YYMD")){
                SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd", aLocale);
                yyyyMMdd.setLenient(false);
                vResult = yyyyMMdd.parse(aCodice,new ParsePosition(0));
            } else { //default DMYY
                SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy", aLocale);
                ddMMyyyy.setLenient(false);
                vResult = ddMMyyyy.parse(aCodice,new ParsePosition(0));
            }
    	} else if(aTipo.equalsIgnoreCase("A8")){ // yyyyMMdd
    		SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd", aLocale);
            yyyyMMdd.setLenient(false);
            vResult = yyyyMMdd.parse(aCodice,new ParsePosition(0));
    	} else { //default DMYY
    		SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy", aLocale);
            ddMMyyyy.setLenient(false);
            vResult = ddMMyyyy.parse(aCodice,new ParsePosition(0));
    	}
    	return vResult;
    }
    
    public static String codeToDateAsString(String aTipo, String aParametro, String aCodice) {
    	return codeToDateAsString(aTipo, aParametro, aCodice, Locale.getDefault());
    }
    
    public static String codeToDateAsString(String aTipo, String aParametro, String aCodice, Locale aLocale) {
    	// Parsing comes first, so unreadable codes give null before any formatting.
    	Date vDate = codeToDate(aTipo, aParametro, aCodice, aLocale);
    	if (vDate==null) return null;
    	String vResult = null;
    	aCodice = StringUtility.replace(aCodice, "/", "");
    	if(aTipo.equalsIgnoreCase("D8")){
    		// D8 codes are shown in the FULL date style of aLocale, whatever their parameter.
    		vResult = DateFormat.getDateInstance(DateFormat.FULL, aLocale).format(vDate);
    	} else if(aTipo.equalsIgnoreCase("A8")){ // yyyyMMdd
    		SimpleDateFormat yyyyMMdd = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            // A8 and other types are rewritten in their own compact pattern, so "2004/11/17" as A8
            // comes back as "20041117".
            vResult = yyyyMMdd.format(vDate);
    	} else { //default DMYY
    		SimpleDateFormat ddMMyyyy = new SimpleDateFormat("ddMMyyyy", Locale.getDefault());
            vResult = ddMMyyyy.format(vDate);
    	}
    	return vResult;
    }
    
    /**
     * Convert a java Double object to an Orizon number code.
     * N.B. The decimal separator is not added.
     * 
     * @param aDouble 
     * @param aNumDigit
     * @param aDecimalDigit
     * @return Orizon number code
     */
    public static String doubleToCode(Double aDouble,int aNumDigit,int aDecimalDigit){
    	// Defaults to the fixed-length form, without a decimal separator.
    	return doubleToCode(aDouble, aNumDigit, aDecimalDigit, true);
    }
    
    /**
     * Convert a java Double object to an Orizon number code.
     * N.B. In fixed length format the decimal separator is not added.
     * 
     * @param aDouble
     * @param aNumDigit
     * @param aDecimalDigit
     * @param aFormatNumberAsFixedLength
     * @return Orizon number code
     */
    public static String doubleToCode(Double aDouble,int aNumDigit,int aDecimalDigit, boolean aFormatNumberAsFixedLength){
        // A null aDouble throws NullPointerException at the first isNaN call.
        StringBuffer vResult = new StringBuffer();
        String vTemp = null;
        
        if (aFormatNumberAsFixedLength) {
	        if(aDouble.isNaN()){
	            // Fixed length: NaN becomes aNumDigit zeros, and infinity becomes aNumDigit nines.
	            vTemp = StringUtility.toSizedString("0",aNumDigit,true,'0');
	        } else if(aDouble.isInfinite()){
	            // Negative infinity also takes this branch; the sign step below then replaces its
	            // last 9 with the letter for 9.
	            vTemp = StringUtility.toSizedString("9",aNumDigit,true,'9');
	        } else if(aDouble < 0){
	            // The magnitude is sized here, and the sign is carried only by the last character,
	            // changed below.
	            vTemp = StringUtility.toSizedString(new Double(Math.abs(aDouble.doubleValue())),aNumDigit,aDecimalDigit);
	        } else if(aNumDigit >= 0) {
	            vTemp = StringUtility.toSizedString(aDouble,aNumDigit,aDecimalDigit);
	        } else {    // -1
	            vTemp = StringUtility.doubleToString(aDouble, aDecimalDigit);
	        }
	
	        if(aDouble < 0) {
	            // negativo: l'ultima cifra diventa un carattere
	            vResult.append(vTemp.substring(0,vTemp.length()-1));
	            // The last digit d is replaced by the character at index d of the ten-character
	            // table, so a sized magnitude "001234" becomes "00123M". codeToDouble reads this
	            // back as negative.
	            int vLastDigit = Integer.parseInt(vTemp.substring(vTemp.length()-1));
	            vResult.append("\u00e8JKLMNOPQR".charAt(vLastDigit));
	        } else {
	            vResult.append(vTemp);
	        }
        }
        else {
        	// Free form: NaN is written as "NaN", and the rest is formatted with separators by
        	// NumberUtils.
        	if(aDouble.isNaN()){
	            vTemp = aDouble.toString();
	            vResult.append(vTemp);
	        } 
        	else {
		        // The integer part may hold aNumDigit - aDecimalDigit digits. Example: 7 digits
		        // with 2 decimals allows magnitudes below 100000, so 123456.7 is written as
		        // "99999,99" and -123456.7 as "-99999,99".
		        if(aDouble.isInfinite() || Math.abs(aDouble.doubleValue()) >= Math.pow(10,(aNumDigit-aDecimalDigit))) {
			        // fuori scala: massimo valore rappresentabile
			        if(aDouble < 0){
				        vResult.append('-');
			        }
			        if(aNumDigit == aDecimalDigit){
				        // With no integer digits the limit is 10^0 = 1, so any magnitude of 1 or
				        // more is written as "0," followed by aNumDigit nines.
				        vResult.append("0,");
				        vTemp = StringUtility.toSizedString("9",aNumDigit,true,'9');
				        vResult.append(vTemp);
			        } else {
				        vTemp = StringUtility.toSizedString("9",aNumDigit-aDecimalDigit,true,'9');
				        vResult.append(vTemp);
				        vResult.append(',');
				        vTemp = StringUtility.toSizedString("9",aDecimalDigit,true,'9');
				        vResult.append(vTemp);
			        }
		        } else {
			        vTemp = NumberUtils.getNumberFormat(aDecimalDigit).format(aDouble);
			        vResult.append(vTemp);
		        }
        	}
        }
        return vResult.toString();
    }

    /**
     * Convert a java BigDecimal object to an Orizon number code.
     * N.B. In fixed length format the decimal separator is not added.
     * 
     * @param aBigDecimal
     * @param aNumDigit
     * @param aDecimalDigit
     * @param aFormatNumberAsFixedLength
     * @return
     */
    public static String bigDecimalToCode(BigDecimal aBigDecimal,int aNumDigit,int aDecimalDigit, boolean aFormatNumberAsFixedLength){
        StringBuffer vResult = new StringBuffer();
        String vTemp = null;
        // HALF_EVEN rounding to the decimal count. Example: 2.345 at 2 decimals gives 2.34, and
        // 2.355 gives 2.36.
        BigDecimal rounded = aBigDecimal.setScale(aDecimalDigit, RoundingMode.HALF_EVEN);

        if (aFormatNumberAsFixedLength) {
	        // The sign is taken from the unrounded value. So -0.001 at 2 decimals rounds to 0.00
	        // but is still written with its last 0 replaced by the letter for 0.
	        if(aBigDecimal.doubleValue() < 0){
	            vTemp = StringUtility.toSizedString(rounded.abs(),aNumDigit,aDecimalDigit);
	        } else if(aNumDigit >= 0) {
	            vTemp = StringUtility.toSizedString(rounded,aNumDigit,aDecimalDigit);
	        } else {    // -1
	            vTemp = StringUtility.bigDecimalToString(rounded, aDecimalDigit);
	        }
	
	        if(aBigDecimal.doubleValue() < 0) {
	            // Same last-digit letter substitution as doubleToCode, so both writers produce
	            // codes codeToDouble can read.
	            vResult.append(vTemp.substring(0,vTemp.length()-1));
	            int vLastDigit = Integer.parseInt(vTemp.substring(vTemp.length()-1));
	            vResult.append("\u00e8JKLMNOPQR".charAt(vLastDigit));
	        } else {
	            vResult.append(vTemp);
	        }
        }
        else {
            // The free form formats the unrounded value and leaves rounding to the NumberFormat
            // from NumberUtils.
            vTemp = NumberUtils.getNumberFormat(aDecimalDigit).format(aBigDecimal);
            vResult.append(vTemp);
    	}
        return vResult.toString();
    }

    /**
     * aAS400TableFormat selects the fixed-length form written by doubleToCode and
     * bigDecimalToCode. Otherwise the code is parsed as a formatted number.
     */
    public static Double codeToDouble(String aCode,int aNumDigit,int aDecimalDigit, boolean aAS400TableFormat) 
    {
    	Double vDouble = null;
    	
    	if (aAS400TableFormat) 
    	{
	        // Sized to aNumDigit characters with '0' filler, so the last character sits at index
	        // aNumDigit - 1.
	        aCode = StringUtility.toSizedString(aCode,aNumDigit,false,'0');
	        char vLastChar = aCode.charAt(aNumDigit - 1);
	        // A letter from the table marks a negative value, and its index restores the last
	        // digit.
	        int vLastDigit = "\u00e8JKLMNOPQR".indexOf(vLastChar);
	        if (vLastDigit >= 0) {
	            aCode = aCode.substring(0,aNumDigit-1)+String.valueOf(vLastDigit);
	            // Example: "00123M" with 6 digits and 2 decimals becomes "001234", then
	            // "-0012.34", which parses as -12.34. A '.' is inserted here even with no
	            // decimals, and Double still parses "-001234." as a number.
	            aCode = "-"+aCode.substring(0,aNumDigit-aDecimalDigit)+"." + aCode.substring(aNumDigit-aDecimalDigit);
	        } else {
	            String vTmp = aCode.substring(0,aNumDigit-aDecimalDigit);
	            // Positive codes get a '.' only when there are decimals. Example: "001234" with 2
	            // decimals gives "0012.34", which is 12.34.
	            if (aDecimalDigit>0) vTmp += "."+aCode.substring(aNumDigit-aDecimalDigit);
	            aCode = vTmp;
	        }
	        try {
	            // An unparsable result leaves vDouble null without logging.
	            vDouble = new Double(aCode);
			} catch (Exception e) {}
    	} 
    	else vDouble = codeToDouble(aCode,aNumDigit,aDecimalDigit);

    	return vDouble;
    }
    
    /**
     * Parses a formatted number such as "1.234,56" through NumberUtils. Empty input gives 0, and
     * text NumberUtils rejects gives null.
     */
    private static Double codeToDouble(String aCode, int aNumDigit, int aDecimalDigit) {
        Double vDouble = null;
        
        if ( StringUtility.isEmptyString(aCode) ) return new Double(0);

        // A trailing minus sign is moved to the front, so "12,5-" becomes "-12,5", and a lone "-"
        // becomes "0".
        if (aCode.endsWith("-")) {
            if (aCode.length()>1)
            	aCode = "-" + aCode.substring(0, aCode.length() - 1);
            else
            	aCode = "0";
        }

        // "+I" and "-I" are read as positive and negative infinity, the same markers this method
        // accepts from callers.
        if("+I".equals(aCode)) {
            vDouble = new Double(Double.POSITIVE_INFINITY); // infinito +
        } else if("-I".equals(aCode)) {
            vDouble = new Double(Double.NEGATIVE_INFINITY); // infinito -
        } else if(aCode!=null && !StringUtility.isEmpty(aCode)) {
            try {
            	if (NumberUtils.isValidNumber(aCode)) {
	            	NumberFormat nf = NumberUtils.getNumberFormat(aDecimalDigit);
	                // Parse failures are logged and leave vDouble null.
	                vDouble = new Double(nf.parse(aCode).doubleValue());
            	}
            } catch (Exception ex) {
            	LogManager.error(ex);
            }
        }
        
        return vDouble;
    }
    

    /**
     * Convert a java Font object to Orizon font format
     *
     * @param vParametro
     *    FONT                 FontName[-Bold|-Italic|-Bolditalic]-Size
     *    FONTSTYLE            style of the font (Bold, Italic, Bolditalic, Plain)
     *    FONTSIZE             size of the font
     *    FONTNAME, FONTPDF    name of the font
     * @param aFont font object
     * @return RDB font code (default null)
     */
    public static String fontToCode(String vParametro, Font aFont) {
        // The parameter is compared case-sensitively, and an unknown parameter returns null.
        // Example: bold Serif at size 12 gives "Serif-Bold-12" for FONT, "Bold" for FONTSTYLE and
        // "12" for FONTSIZE.
        String vCode = null;
        if (vParametro.equals("FONT")) {
            vCode = aFont.getName();
            if(aFont.isBold() && aFont.isItalic()) {
                // The name-style-size shape with '-' separators is one that Font.decode reads, so
                // codeToFont can turn a FONT code back into a Font.
                vCode += "-Bolditalic";
            } else if(aFont.isBold()) {
                vCode += "-Bold";
            } else if(aFont.isItalic()) {
                vCode += "-Italic";
            }
            // A plain font has no style segment, e.g. "Serif-12".
            vCode += "-"+aFont.getSize();
        } else if (vParametro.equals("FONTNAME") || vParametro.equals("FONTPDF")) {
            vCode = aFont.getName();
        } else if (vParametro.equals("FONTSTYLE")) {
            if(aFont.isBold() && aFont.isItalic()) {
                vCode = "Bolditalic";
            } else if(aFont.isBold()) {
                vCode = "Bold";
            } else if(aFont.isItalic()) {
                vCode = "Italic";
            } else if(aFont.isPlain()) {
                vCode = "Plain";
            }
        } else if (vParametro.equals("FONTSIZE")) {
            vCode = new Integer(aFont.getSize()).toString();
        }
        return vCode;
    }
    
    public static Font codeToFont(String aCode){
        // Font.decode reads name, style and size separated by '-' or spaces, and falls back to its
        // default font for parts it cannot read.
        return Font.decode(aCode);
    }


    /**
     * Check if the RDB color code is in the old format.
     * The old format is split by semi-colon (0-255; 0-255; 0-255)
     *
     * @param aColorCode
     * @return true if valid as color code
     */
    public static boolean isOldColorCodeFormat(String aColorCode) {
        boolean vRet = false;
        
        // Only codes with no upper-case R, G or B and at least one ';' are examined further.
        if(aColorCode != null && (aColorCode.indexOf("R")<0 && aColorCode.indexOf("G")<0 && aColorCode.indexOf("B")<0)
                && aColorCode.indexOf(";") > -1) {
            try{
                // The first three parts must parse as integers from 0 to 255. Example:
                // "10;200;255" is old format; "10;200" fails on the missing third part and "
                // 10;200;255" fails on the space. Extra parts, as in "10;200;255;7", are not
                // checked.
                String[] vStrColors = aColorCode.split(";");
                int[] vColors = new int[]{Integer.parseInt(vStrColors[0]),Integer.parseInt(vStrColors[1]),Integer.parseInt(vStrColors[2])};
                vRet = true;
                for(int i=0; i<vColors.length; i++){
                    if(vColors[i] < 0 || vColors[i] > 255){
                        vRet = false;
                        break;
                    }
                }
            } catch (Exception exc) {
                vRet = false;
            }
        }
        return vRet;
    }

    /**
     * Convert the old Orizon color code to the new one.
     *    Old format is split by semi-colon (r;g;b)
     *    New format as rnnngnnnbnnn
     * Return a new formatted color code, if old color code not present return the original one
     *
     * @param aOldColorCode
     * @return new color code
     */
    public static String convertOldColorCodeFormat(String aOldColorCode) {
        // Same as codeColorNewFromOld.
        return codeColorNewFromOld(aOldColorCode);
    }

    /**
     * Convert a old (r;g;b) color code to the new RDB format (rnnngnnnbnnn).
     * Return the original code for different format
     *
     * @param aOldColorCode
     * @return new color code
     */
    public static String codeColorNewFromOld(String aOldColorCode) {
        // Anything that is not an old code, including null, comes back unchanged.
        if(!isOldColorCodeFormat(aOldColorCode)) return aOldColorCode;
        String[] vColArr = aOldColorCode.split(";");
        String vRetColCode = aOldColorCode;
        // Only exactly three parts are rewritten, so "10;200;255;7" passes the format check but is
        // returned as given.
        if(vColArr.length == 3){
            // The parts keep their width. Example: "10;200;255" becomes "R10G200B255", which
            // colorCodeToInt reads with its variable-width pass.
            vRetColCode = "R"+vColArr[0]+"G"+vColArr[1]+"B"+vColArr[2];
        }
        return vRetColCode;
    }

    // TEST ======================================
    
    public static void main(String[] args) {
        // A French default locale drives the default pattern that the *YYMD branch of
        // dateToCodeWithBars widens and cuts.
        Locale.setDefault(Locale.FRENCH);
        
        Date date = Calendar.getInstance().getTime();
        String code = dateToCodeWithBars(date, "D8", "*YYMD");
        System.out.println("code=" + code);
        if (code != null)
        	System.exit(0);
        
        // Each value is checked against toSizedString for totals of 5 to 11 digits and 0 to 5
        // decimals.
        Double[] dd = new Double[]{new Double("-0.9"),new Double("-0.99"),new Double("-0.999"),new Double("-0.9999"),new Double("0.99999"),new Double("0.999999"),
        		new Double("567450.9"),new Double("567450.99"),new Double("567450.999"),new Double("567450.9999"),new Double("567450.99999"),new Double("567450.999999"),
        		new Double("0.1"),new Double("0.01"),new Double("0.001"),new Double("0.0001"),new Double("0.00001")};
        for (int i=0; i<dd.length; i++) {
        	for (int numcifre=5; numcifre<12; numcifre++) {
        		for (int nd=0; nd<=5; nd++) {
		        	// The reference format zero-pads the integer part. Example: 7 digits with 2
		        	// decimals gives "00000.00", so 0.1 is formatted as "00000.10" and, without
		        	// the separator, "0000010".
		        	String parteint = StringUtility.toSizedString("0", (numcifre-nd), true, '0');
		        	String partedec = (nd > 0) ? StringUtility.toSizedString("0", nd, true, '0') : "";
		        	DecimalFormat df = null;
		        	if (nd > 0)
		        		df = new DecimalFormat(parteint+"."+partedec, DecimalFormatSymbols.getInstance(Locale.ENGLISH));
		        	else
		        		df = new DecimalFormat(parteint);
		        	// HALF_DOWN rounding is what toSizedString output is compared against.
		        	// Mismatches go to standard error, and every case goes to standard output.
		        	df.setRoundingMode(RoundingMode.HALF_DOWN);
		        	String tosized = StringUtility.toSizedString(dd[i], numcifre, nd);
		        	String nodecsep = StringUtility.replace(df.format(dd[i]), ".", "");
		        	if (!nodecsep.equals(tosized))
		        		System.err.println("diversi. input:"+df.format(dd[i])+" nodecsep:"+nodecsep+" tosized:"+tosized);
		        	System.out.println(dd[i].toString()+" cifre:"+numcifre+" decimali:"+nd+" format:"+df.format(dd[i])+" senza sep dec:"+nodecsep);
        		}
        	}
        }
        
        System.exit(-1);
        
        Calendar c = Calendar.getInstance();
        // The largest epoch millisecond value exercises the *YYMD date code at the far end of the
        // calendar range.
        c.setTimeInMillis(Long.MAX_VALUE);
        dateToCode(c, "D8", "*YYMD");

        testCodeToDouble();

        SessionManager.getInstance().manageSystemExit(-1);
        testI1();
        SessionManager.getInstance().manageSystemExit(-1);

        // Same date in compact and slashed form. codeToDate strips slashes, so both should print
        // the same date.
        Date vDate = codeToDate("D8", "*YYMD", "20041117", Locale.ITALIAN);
        LogManager.logSYSOUT(vDate!=null?vDate.toString():".");
        vDate = codeToDate("D8", "*YYMD", "1966/03/21");
        LogManager.logSYSOUT(vDate!=null?vDate.toString():".");
        vDate = codeToDate("D8", "*YYMD", "1966/03/24");
        LogManager.logSYSOUT(vDate!=null?vDate.toString():".");
        vDate = codeToDate("D8", "*YYMD", "19760325");
        LogManager.logSYSOUT(vDate!=null?vDate.toString():".");
        
        String vStringDate = codeToDateAsString("D8", "*YYMD", "20041117", Locale.ITALIAN);
        LogManager.logSYSOUT(vStringDate!=null?vStringDate.toString():vStringDate);
        vStringDate = codeToDateAsString("D8", "*YYMD", "1966/03/21");
        LogManager.logSYSOUT(vStringDate!=null?vStringDate.toString():vStringDate);
        vStringDate = codeToDateAsString("D8", "*YYMD", "1966/03/24");
        LogManager.logSYSOUT(vStringDate!=null?vStringDate.toString():vStringDate);
        vStringDate = codeToDateAsString("D8", "*YYMD", "19760325");
        LogManager.logSYSOUT(vStringDate!=null?vStringDate.toString():vStringDate);

        
        vStringDate = dateToCodeWithBars(codeToDate("D8", "*YYMD", "20041117", Locale.ITALIAN), "D8", "*YYMD");
        LogManager.logSYSOUT(vStringDate);
        vStringDate = dateToCodeWithBars(codeToDate("D8", "*YYMD", "1966/03/21"), "D8", "*YYMD");
        LogManager.logSYSOUT(vStringDate);
        vStringDate = dateToCodeWithBars(codeToDate("D8", "*YYMD", "1966/03/24"), "D8", "*YYMD");
        LogManager.logSYSOUT(vStringDate);
        vStringDate = dateToCodeWithBars(codeToDate("D8", "*YYMD", "19760325"), "D8", "*YYMD");
        LogManager.logSYSOUT(vStringDate);

    }
    
    /**
     * Runs the free-form codeToDouble on long digit-only strings and logs "Errore!" when the first
     * result differs from the expected constant.
     */
    private static void testCodeToDouble() {
        String aCode = "1234567890000";
        int aNumDigit = 9;
        int aDecimalDigit = 4;
        Double d = codeToDouble( aCode,aNumDigit,aDecimalDigit);
        // Se serve il test, metti un breakpoint nel IF e valuta il valore della variabile "d" su un watcher
        if (d.doubleValue() != 1.23456789E08) 
        	LogManager.logSYSOUT("Errore!");
        
        aCode = "1234567891234567890000";
        aNumDigit = 21;
        aDecimalDigit = 5;
        d = codeToDouble( aCode,aNumDigit,aDecimalDigit);
        LogManager.logSYSOUT(d);
    }

}
