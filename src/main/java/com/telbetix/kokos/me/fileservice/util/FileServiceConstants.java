/*
 * Gathers the string keys shared by the file service: the two service labels, the method names
 * wrapped by FileServiceMethodType constants, parameter names and their accepted values per
 * method, command templates for creating directories, and system property names. Several remote
 * method names repeat local ones, so a name alone does not tell the two services apart.
 */
package com.telbetix.kokos.me.fileservice.util;

public class FileServiceConstants {

    // Program
    public final static String FILE_SERVICE = "JA_00_05";
    /**
     * Label of FileServiceType.REMOTE_FILE_SERVICE; FILE_SERVICE above is the label of the local
     * service.
     */
    public final static String REMOTE_FILE_SERVICE = "JA_00_55";
    /**
     * Placeholder text that the masked parameter forms further down put in place of the content.
     */
    public final static String MASK = "...";
    // Known error messages
    public static final String MSG_INEXISTENT_MSG_CODE = "MSG.XXXX";
    // Pipe
    public static final String PIPE = "|";
    // Managed methods
    public final static String CREATE_NEW_DIR_FUN = "F(INT;JA_00_05;NEW.DIR) 1(J1;PATHDIR;%s) NOTIFY(*SUB)";
    /**
     * Like CREATE_NEW_DIR_FUN, this carries a single %s for the directory, so formatting needs one
     * argument. It repeats the remote service label and the NEW method name as literals, so a
     * change to those constants has to be copied here by hand.
     */
    public final static String CREATE_NEW_REMOTE_DIR_FUN = "F(INT;JA_00_55;NEW) 1(J8;DIR;%s) NOTIFY(*SUB)";
    // system properties
    public final static String SYSTEM_JAVA_IO_TMP_DIR = "java.io.tmpdir";
    /**
     * java.io.tmpdir and user.home are keys the JVM always defines; appdata is present only when
     * set at launch.
     */
    public final static String SYSTEM_APPDATA ="appdata";
    public final static String SYSTEM_USER_HOME = "user.home";
    // LIS.*
    public final static String LISALL_METHOD = "LIS.ALL";
    /**
     * These four listing methods share one parameter set, built by
     * FileServiceMethodType.getLisTypeImplementedParams.
     */
    public final static String LISFIL_METHOD = "LIS.FIL";
    public final static String LISNAM_METHOD = "LIS.NAM";
    public final static String LISIMG_METHOD = "LIS.IMG";
    public final static String LISTYPE_PARAM_DET = "DET";
    /**
     * Each value constant follows the parameter name it goes with. Depth has no value constant
     * here; its allowed values are listed only in FileServiceMethodType.
     */
    public final static String LISTYPE_PARAM_DET_YES = "SI";
    public final static String LISTYPE_PARAM_FILT = "Filt";
    public final static String LISTYPE_PARAM_FILT_ALL = "*";
    public final static String LISTYPE_PARAM_FILT_IMG = "*.PNG;*.GIF;*.JPG;*.JPEG";
    public final static String LISTYPE_PARAM_EXCL = "EXCL";
    public final static String LISTYPE_PARAM_EXCL_NONE = "";
    public final static String LISTYPE_PARAM_SYS = "SYS";
    public final static String LISTYPE_PARAM_SYS_NO = "NO";
    public final static String LISTYPE_PARAM_RIS = "RIS";
    public final static String LISTYPE_PARAM_RIS_YES = "*SI";
    public final static String LISTYPE_PARAM_NOROT = "NOROT";
    public final static String LISTYPE_PARAM_NOROT_YES = "1";
    public final static String LISTYPE_PARAM_SHWDI = "ShwDi";
    public final static String LISTYPE_PARAM_SHWDI_YES = "1";
    public final static String LISTYPE_PARAM_SHWAT = "ShwAt";
    public final static String LISTYPE_PARAM_SHWAT_YES = "1";
    public final static String LISTYPE_PARAM_DEPTH = "Depth";
    public final static String LISTYPE_PARAM_POPCRE = "POPCRE";
    /**
     * The array forms list each accepted spelling. FileServiceMethodType does not reference these
     * arrays and keeps its own value lists.
     */
    public final static String[] LISTYPE_PARAM_POPCRE_YES = { "1", "YES" };
    /**
     * The /mnt/public root in TelbetixPathObject is written out there and not built from this
     * prefix.
     */
    public final static String MOUNT_PREFIX = "/mnt/";
    // LIS.RIC
    public final static String LISRIC_METHOD = "LIS.RIC";
    /**
     * LIS.RIC uses the same parameter names as the LIS.* group, but adds GetFi and drops EXCL,
     * NOROT, ShwDi and ShwAt.
     */
    public final static String LISRIC_PARAM_DET = "DET";
    public final static String LISRIC_PARAM_FILT = "Filt";
    public final static String LISRIC_PARAM_FILT_ALL = "*";
    public final static String LISRIC_PARAM_SYS = "SYS";
    public final static String LISRIC_PARAM_SYS_NO = "NO";
    public final static String LISRIC_PARAM_RIS = "RIS";
    public final static String LISRIC_PARAM_GETFI = "GetFi";
    public final static String LISRIC_PARAM_GETFI_YES = "1";
    public final static String LISRIC_PARAM_DEPTH = "Depth";
    public final static String LISRIC_PARAM_POPCRE = "POPCRE";
    public final static String[] LISRIC_PARAM_POPCRE_YES = { "1", "YES" };
    // LIS.TRE
    public final static String LISTRE_METHOD = "LIS.TRE";
    /**
     * LIS.TRE takes only DET, Filt, SYS and RIS.
     */
    public final static String LISTRE_PARAM_DET = "DET";
    public final static String LISTRE_PARAM_FILT = "Filt";
    public final static String LISTRE_PARAM_FILT_ALL = "*";
    public final static String LISTRE_PARAM_SYS = "SYS";
    public final static String LISTRE_PARAM_SYS_NO = "NO";
    public final static String LISTRE_PARAM_RIS = "RIS";
    // LIS.TIP
    public final static String LISTIP_METHOD = "LIS.TIP";
    // DEL
    public final static String DEL_METHOD = "DEL";
    /**
     * DEL and DEL.ALL share the CONFDEL parameter; the two values named here are two of the three
     * (0, 1, 2) that FileServiceMethodType accepts.
     */
    public final static String DELALL_METHOD = "DEL.ALL";
    public final static String DEL_TYPE_PARAM_CONFDEL = "CONFDEL";
    public final static String DEL_TYPE_PARAM_CONFDEL_ERROR_MSG = "2";
    public final static String DEL_TYPE_PARAM_CONFDEL_INFO_MSG = "0";
    // cpy/mov
    public final static String CPY_METHOD = "CPY";
    public final static String MOV_METHOD = "MOV";
    /**
     * In FileServiceMethodType only SYNC gets a value list (1 or YES). OVERW, CPYROOT, DELDEST and
     * FODIR carry none, although the first three have YES arrays here.
     */
    public final static String CPY_MOV_TYPE_PARAM_OVERW = "OVERW";
    public final static String[] CPY_MOV_TYPE_PARAM_OVERW_YES = { "1", "YES" };
    public final static String CPY_MOV_TYPE_PARAM_CPYROOT = "CPYROOT";
    public final static String[] CPY_MOV_TYPE_PARAM_CPYROOT_YES = { "1", "YES" };
    public final static String CPY_MOV_TYPE_PARAM_DELDEST = "DELDEST";
    public final static String[] CPY_MOV_TYPE_PARAM_DELDEST_YES = { "1", "YES" };
    public final static String CPY_MOV_TYPE_PARAM_FODIR = "FODIR";
    public final static String CPY_MOV_TYPE_PARAM_SYNC = "SYNC";
    public final static String[] CPY_MOV_TYPE_PARAM_SYNC_YES = { "1", "YES" };
    // RENAME
    public final static String REN_METHOD = "REN";
    /**
     * REN reuses the OVERW and SYNC names from CPY/MOV, but through separate constants.
     */
    public final static String REN_TYPE_PARAM_OVERW = "OVERW";
    public final static String REN_TYPE_PARAM_SYNC = "SYNC";
    public final static String[] REN_TYPE_PARAM_SYNC_YES = { "1", "YES" };
    // PRO
    public final static String PRO_METHOD = "PRO";
    // NEW.DIR
    public final static String NEWDIR_METHOD = "NEW.DIR";
    // NEW
    public final static String NEW_METHOD = "NEW";
    // REA
    public final static String REA_METHOD = "REA";
    /**
     * REA accepts FOXML only with the value TEXT, while REA.TXT accepts FOXML with no value list.
     */
    public final static String REA_PARAM_FOXML = "FOXML";
    public final static String REA_PARAM_FOXML_TEXT = "TEXT";
    public final static String REA_PARAM_ENCOD = "Encod";
    // REA.TXT
    public final static String REATXT_METHOD = "REA.TXT";
    public final static String REATXT_PARAM_FOXML = "FOXML";
    public final static String REATXT_PARAM_ENCOD = "Encod";
    // FND
    public final static String FND_METHOD = "FND";
    // CHK
    public final static String CHK_METHOD = "CHK";
    // GET.B64
    public final static String GETB64_METHOD = "GET.B64";
    // PUT.B64
    public final static String PUTB64_METHOD = "PUT.B64";
    public final static String PUTB64_PARAM_FILECONTENT = "FILECONTENT";
    public final static String PUTB64_PARAM_FILEDES = "FILEDES";
    public final static String PUTB64_PARAM_MD5 = "MD5";
    public final static String PUTB64_PARAM_OVERW = "OVERW";
    /**
     * PUT.B64's OVERW has three named values: YES, NO and APPEND.
     */
    public final static String PUTB64_PARAM_OVERW_YES = "YES";
    public final static String PUTB64_PARAM_OVERW_NO = "NO";
    public final static String PUTB64_PARAM_OVERW_APPEND = "APPEND";
    public final static String PUTB64_PARAM_FILECONTENT_START = "FILECONTENT(";
    public final static String PUTB64_PARAM_FILECONTENT_END = ")";
    /**
     * Built from START, MASK and END, giving FILECONTENT(...): the parameter with its content
     * replaced by MASK.
     */
    public final static String PUTB64_PARAM_FILECONTENT_MASKED = PUTB64_PARAM_FILECONTENT_START + MASK + PUTB64_PARAM_FILECONTENT_END;
    // WRI
    public final static String WRI_METHOD = "WRI";
    public final static String WRI_PARAM_TXT = "TXT";
    public final static String WRI_PARAM_ENC = "ENC";
    public final static String WRI_PARAM_OVERW = "OVERW";
    public final static String WRI_PARAM_OVERW_APPEND = "APPEND";
    public final static String WRI_PARAM_OVERW_NO = "NO";
    /**
     * WRI's OVERW has three named values: APPEND, NO and ASK.
     */
    public final static String WRI_PARAM_OVERW_ASK = "ASK";
    public final static String WRI_PARAM_TXT_START = "TXT(";
    public final static String WRI_PARAM_TXT_END = ")";
    /**
     * Same construction as the PUT.B64 masked form, giving TXT(...).
     */
    public final static String WRI_PARAM_TXT_MASKED = WRI_PARAM_TXT_START + MASK + WRI_PARAM_TXT_END;
    // OAV.*
    public final static String VAROAV_METHOD = "VAR.OAV";
    public final static String OAV_METHOD = "OAV";
    public final static String OAVROT_METHOD = "OAV.ROT";
    public final static String VAROAV_TYPE_PARAM_NAM = "Nam";
    /**
     * Nam accepts only this value, per getVarOavTypeImplementedParams.
     */
    public final static String VAROAV_TYPE_PARAM_NAM_J07 = "J/07";

    // FileService — remote

    // CHK (REMOTE)
    public final static String REMOTE_CHK_METHOD = "CHK";
    // LST (REMOTE)
    public final static String REMOTE_LST_METHOD = "LST";
    /**
     * LST, GET and PUT are the only remote method names that differ from every local one; CHK,
     * DEL, NEW, REN, VAR.OAV, OAV and OAV.ROT repeat local names.
     */
    public final static String REMOTELST_PARAM_INITENV = "initenv";
    public final static String REMOTE_LST_PARAM_ASKCRE = "ASKCRE";
    public final static String[] REMOTE_LST_PARAM_ASKCRE_YES = { "1", "YES" };
    public final static String REMOTE_LST_PARAM_POPCRE = "POPCRE";
    public final static String[] REMOTE_LST_PARAM_POPCRE_YES = { "1", "YES" };
    // GET (REMOTE)
    public final static String REMOTE_GET_METHOD = "GET";
    public final static String REMOTE_GET_PARAM_MODE = "MODE";
    public final static String REMOTE_GET_PARAM_CACHE = "CACHE";
    // PUT (REMOTE)
    public final static String REMOTE_PUT_METHOD = "PUT";
    /**
     * OVERWRITE is a different name from the OVERW parameter that REMOTE_PUT_METHOD lists through
     * the CPY/MOV set.
     */
    public final static String REMOTE_PUT_METHOD_OVERWRITE = "OVERWRITE";
    // DEL/DEL.ALL (REMOTE)
    public final static String REMOTE_DEL_METHOD = "DEL";
    // NEW/NEW.DIR (REMOTE)
    public final static String REMOTE_NEW_METHOD = "NEW";
    // REN (REMOTE)
    public final static String REMOTE_REN_METHOD = "REN";
    // OAV.* (REMOTE)
    public final static String REMOTE_VAROAV_METHOD = "VAR.OAV";
    /**
     * These match the local VAR.OAV, OAV and OAV.ROT labels, so FileServiceMethodType.fromString
     * returns the local constants for them.
     */
    public final static String REMOTE_OAV_METHOD = "OAV";
    public final static String REMOTE_OAVROT_METHOD = "OAV.ROT";

}
