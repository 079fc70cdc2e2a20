/*
 * Parses a FUN's name(value) parameters into a case-insensitive map and offers typed getters and
 * yes/no tests over them for the file-service methods. It also checks those parameters against
 * each method's declared ones, pulls large payloads out of the INPUT and classifies J1 and J8 path
 * objects. Each getter parses the FUN again, so a change to the INPUT, such as extractAndMask
 * makes, shows in every later read.
 */
package com.telbetix.kokos.me.fileservice.util;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.util.RegexManager;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * Reads the file services' parameters from a FUN: "name(value)" pairs in its P and INPUT (P wins
 * when both hold a name; names in any case), and tells the path objects apart.
 */
public class FunUtils {

    private static final String PATH_TYPE = "J1";
    private static final String PATH_DIR = "PATHDIR";
    private static final String PATH_FILE = "PATHFILE";
    private static final String REMOTE_PATH_TYPE = "J8";
    private static final String REMOTE_PATH_DIR = "DIR";
    private static final String REMOTE_PATH_FILE = "FILE";

    private static Map<String, String> getParams(Fun fun) {
        Map<String, String> params = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (fun.getINPUT() != null) {
            params.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getINPUT()));
        }
        // Put after INPUT so P's value replaces it: INPUT Det(No) with P DET(Yes) makes get("det")
        // return Yes.
        if (fun.getP() != null) {
            params.putAll(RegexManager.parseKeyValueBetweenBrackets(fun.getP()));
        }
        return params;
    }

    private static String getParam(Fun fun, String name) {
        return getParams(fun).get(name);
    }

    private static boolean isOneOf(String value, String... accepted) {
        // A null value never matches, and matching is exact and case-sensitive.
        return value != null && Arrays.asList(accepted).contains(value);
    }

    /**
     * Throws when the FUN holds a parameter the method doesn't implement, or a value outside the
     * ones it accepts. A method with no declared parameters is not checked.
     */
    public static void checkImplementedParams(Fun fun, FileServiceMethodType methodType) throws Exception {
        Map<String, List<String>> implemented = methodType.getImplementedParams();
        if (implemented == null) {
            return;
        }
        // Copied into a case-insensitive map so a FUN name such as det matches a declared DET; the
        // values themselves are still compared case-sensitively.
        Map<String, List<String>> accepted = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        accepted.putAll(implemented);
        for (Map.Entry<String, String> param : getParams(fun).entrySet()) {
            if (!accepted.containsKey(param.getKey())) {
                throw new Exception("Parameter " + param.getKey() + " is not implemented for " + methodType.getLabel() + " method");
            }
            List<String> values = accepted.get(param.getKey());
            // A null value list accepts any value: with DET declared as [YES, NO], DET(MAYBE)
            // throws, while a name declared with a null list accepts anything.
            if (values != null && !values.contains(param.getValue())) {
                throw new Exception("Value " + param.getValue() + " of parameter " + param.getKey() + " is not valid for "
                        + methodType.getLabel() + " method");
            }
        }
    }

    public static String getLisTypeFilt(Fun fun) {
        String filter = getParam(fun, FileServiceConstants.LISTYPE_PARAM_FILT);
        // Absent parameters fall back to the all and none constants, so callers never get null
        // from these two getters.
        return filter == null ? FileServiceConstants.LISTYPE_PARAM_FILT_ALL : filter;
    }

    public static String getLisTypeExcl(Fun fun) {
        String exclusion = getParam(fun, FileServiceConstants.LISTYPE_PARAM_EXCL);
        return exclusion == null ? FileServiceConstants.LISTYPE_PARAM_EXCL_NONE : exclusion;
    }

    public static boolean isLisTypeDet(Fun fun) {
        // Comparing from the constant's side makes an absent parameter give false instead of
        // throwing.
        return FileServiceConstants.LISTYPE_PARAM_DET_YES.equals(getParam(fun, FileServiceConstants.LISTYPE_PARAM_DET));
    }

    public static boolean isLisTypePopCre(Fun fun) {
        return isOneOf(getParam(fun, FileServiceConstants.LISTYPE_PARAM_POPCRE), FileServiceConstants.LISTYPE_PARAM_POPCRE_YES);
    }

    public static boolean isLisRicGetFi(Fun fun) {
        return FileServiceConstants.LISRIC_PARAM_GETFI_YES.equals(getParam(fun, FileServiceConstants.LISRIC_PARAM_GETFI));
    }

    public static boolean isRemoteLstPopCre(Fun fun) {
        return isOneOf(getParam(fun, FileServiceConstants.REMOTE_LST_PARAM_POPCRE), FileServiceConstants.REMOTE_LST_PARAM_POPCRE_YES);
    }

    public static boolean isRemoteLstAskCre(Fun fun) {
        return isOneOf(getParam(fun, FileServiceConstants.REMOTE_LST_PARAM_ASKCRE), FileServiceConstants.REMOTE_LST_PARAM_ASKCRE_YES);
    }

    public static boolean isDelTypeConfDelErrorMsg(Fun fun) {
        return FileServiceConstants.DEL_TYPE_PARAM_CONFDEL_ERROR_MSG.equals(getParam(fun, FileServiceConstants.DEL_TYPE_PARAM_CONFDEL));
    }

    public static boolean isDelTypeConfDelInfoMsg(Fun fun) {
        return FileServiceConstants.DEL_TYPE_PARAM_CONFDEL_INFO_MSG.equals(getParam(fun, FileServiceConstants.DEL_TYPE_PARAM_CONFDEL));
    }

    public static String getPutB64FileDes(Fun fun) {
        String destination = getParam(fun, FileServiceConstants.PUTB64_PARAM_FILEDES);
        // An absent destination becomes "", while the plain getters below return null when their
        // parameter is absent.
        return destination == null ? "" : destination;
    }

    public static String getPutB64Overw(Fun fun) {
        return getParam(fun, FileServiceConstants.PUTB64_PARAM_OVERW);
    }

    public static String getReaTxtEncod(Fun fun) {
        return getParam(fun, FileServiceConstants.REA_PARAM_ENCOD);
    }

    public static String getWriEnc(Fun fun) {
        return getParam(fun, FileServiceConstants.WRI_PARAM_ENC);
    }

    public static String getWriOverw(Fun fun) {
        return getParam(fun, FileServiceConstants.WRI_PARAM_OVERW);
    }

    /** The same "yes" values as copy and move: "1" or "YES". */
    public static boolean isParamYes(Fun fun, String name) {
        return isOneOf(getParam(fun, name), FileServiceConstants.CPY_MOV_TYPE_PARAM_OVERW_YES);
    }

    /** Returns the FILECONTENT value and leaves "FILECONTENT(...)" in the INPUT; "" when absent. */
    public static String extractBase64ContentAndMaskFun(Fun fun) {
        return extractAndMask(fun, FileServiceConstants.PUTB64_PARAM_FILECONTENT_START, FileServiceConstants.PUTB64_PARAM_FILECONTENT_MASKED);
    }

    /** Returns the TXT value and leaves "TXT(...)" in the INPUT; "" when absent. */
    public static String extractTxtAndMaskFun(Fun fun) {
        return extractAndMask(fun, FileServiceConstants.WRI_PARAM_TXT_START, FileServiceConstants.WRI_PARAM_TXT_MASKED);
    }

    private static String extractAndMask(Fun fun, String start, String masked) {
        String input = fun.getINPUT();
        // Only the INPUT is searched, and the contains test is case-sensitive, so a payload in P
        // or under a differently cased name is left in place and "" is returned.
        if (input == null || !input.contains(start)) {
            return "";
        }
        // The key is start without its last character.
        String key = start.substring(0, start.length() - 1);
        String value = RegexManager.getValueOfSpecificKeyValueBetweenBrackets(input, key);
        if (value == null) {
            return "";
        }
        // Every occurrence of the exact start, value and ")" text is replaced, e.g. INPUT
        // FILECONTENT(QUJD) NAME(x) returns QUJD and keeps only the masked text before NAME(x);
        // the FUN is changed in place.
        fun.setINPUT(input.replace(start + value + ")", masked));
        return value;
    }

    /** A path code with "/" separators, no doubled separator and no blanks around it. */
    public static String normalizeTelbetixObjectCode(String code) {
        // Backslashes become slashes before runs are collapsed, so " \\srv\x//y " becomes
        // "/srv/x/y"; null becomes "".
        return code == null ? "" : code.trim().replace('\\', '/').replaceAll("/{2,}", "/");
    }

    public static boolean isPathDirObject(FunObject obj) {
        // Type and parameter must both match exactly, and a null type or parameter never matches.
        return PATH_TYPE.equals(obj.getT()) && PATH_DIR.equals(obj.getP());
    }

    public static boolean isPathFileObject(FunObject obj) {
        return PATH_TYPE.equals(obj.getT()) && PATH_FILE.equals(obj.getP());
    }

    public static boolean isRemotePathDirObject(FunObject obj) {
        return REMOTE_PATH_TYPE.equals(obj.getT()) && REMOTE_PATH_DIR.equals(obj.getP());
    }

    public static boolean isRemotePathFileObject(FunObject obj) {
        return REMOTE_PATH_TYPE.equals(obj.getT()) && REMOTE_PATH_FILE.equals(obj.getP());
    }

    /** A folder object must name a folder and a file object a file. */
    public static boolean isCoherentWithObject(Path path, FunObject obj) {
        // Any object that is not a folder object, of either kind, needs a regular file; a missing
        // path fails both tests.
        if (isPathDirObject(obj) || isRemotePathDirObject(obj)) {
            return Files.isDirectory(path);
        }
        return Files.isRegularFile(path);
    }
}
