/*
 * Pairs each method name with the service it belongs to and with the parameters it accepts. Each
 * constant overrides getImplementedParams, mostly by calling a shared builder, so methods in one
 * family (the listing methods, DEL and DEL.ALL, CPY, MOV and remote PUT) return the same set.
 * fromString turns an incoming name into a constant by a case-insensitive scan of the labels in
 * declaration order. Each call that returns a map builds a new one, so a caller may change it
 * without affecting later calls.
 */
package com.telbetix.kokos.me.fileservice.util;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public enum FileServiceMethodType {

    /**
     * Each constant body is an anonymous subclass; the helpers below are protected instance
     * methods, so these bodies can call them.
     */
    LISALL_METHOD(FileServiceConstants.LISALL_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getLisTypeImplementedParams();
        }
    },
    LISFIL_METHOD(FileServiceConstants.LISFIL_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getLisTypeImplementedParams();
        }
    },
    LISNAM_METHOD(FileServiceConstants.LISNAM_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getLisTypeImplementedParams();
        }
    },
    LISIMG_METHOD(FileServiceConstants.LISIMG_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getLisTypeImplementedParams();
        }
    },
    /**
     * Same keys as the LIS.* set minus EXCL, NOROT, ShwDi and ShwAt, plus GetFi.
     */
    LISRIC_METHOD(FileServiceConstants.LISRIC_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            // Double-brace initialisation: an anonymous HashMap subclass whose instance
            // initializer runs the puts, so the map is filled before it is returned.
            return new HashMap<String, List<String>>() {{
                put(FileServiceConstants.LISRIC_PARAM_DET, null);
                put(FileServiceConstants.LISRIC_PARAM_FILT, null);
                put(FileServiceConstants.LISRIC_PARAM_SYS, null);
                put(FileServiceConstants.LISRIC_PARAM_RIS, null);
                put(FileServiceConstants.LISRIC_PARAM_GETFI, null);
                // This Depth list duplicates the one in getLisTypeImplementedParams.
                put(FileServiceConstants.LISRIC_PARAM_DEPTH, Arrays.asList("0", "1"));
                put(FileServiceConstants.LISRIC_PARAM_POPCRE, null);
            }};
        }
    },
    LISTRE_METHOD(FileServiceConstants.LISTRE_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return new HashMap<String, List<String>>() {{
                put(FileServiceConstants.LISTRE_PARAM_DET, null);
                put(FileServiceConstants.LISTRE_PARAM_FILT, null);
                put(FileServiceConstants.LISTRE_PARAM_SYS, null);
                put(FileServiceConstants.LISTRE_PARAM_RIS, null);
            }};
        }
    },
    /**
     * Returns null rather than an empty map, so callers of getImplementedParams need to handle
     * null for this constant and the others that return it.
     */
    LISTIP_METHOD(FileServiceConstants.LISTIP_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return null;
        }
    },
    /**
     * DEL and DEL.ALL share one builder and so accept the same CONFDEL values.
     */
    DEL_METHOD(FileServiceConstants.DEL_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getDelTypeImplementedParams();
        }
    },
    DELALL_METHOD(FileServiceConstants.DELALL_METHOD, FileServiceType.FILE_SERVICE){
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getDelTypeImplementedParams();
        }
    },
    CPY_METHOD(FileServiceConstants.CPY_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getCpyMovTypeImplementedParams();
        }
    },
    MOV_METHOD(FileServiceConstants.MOV_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getCpyMovTypeImplementedParams();
        }
    },
    REN_METHOD(FileServiceConstants.REN_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getRenTypeImplementedParams();
        }
    },
    PRO_METHOD(FileServiceConstants.PRO_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return null;
        }
    },
    /**
     * NEW.DIR and NEW both use getNewDirTypeImplementedParams, which returns null, so neither
     * lists any parameter.
     */
    NEWDIR_METHOD(FileServiceConstants.NEWDIR_METHOD, FileServiceType.FILE_SERVICE){
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getNewDirTypeImplementedParams();
        }
    },
    NEW_METHOD(FileServiceConstants.NEW_METHOD, FileServiceType.FILE_SERVICE){
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getNewDirTypeImplementedParams();
        }
    },
    REA_METHOD(FileServiceConstants.REA_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return new HashMap<String, List<String>>() {{
                // FOXML is accepted only with the value TEXT; Arrays.asList gives a fixed-size
                // list.
                put(FileServiceConstants.REA_PARAM_FOXML, Arrays.asList(FileServiceConstants.REA_PARAM_FOXML_TEXT));
                put(FileServiceConstants.REA_PARAM_ENCOD, null);
            }};
        }
    },
    REATXT_METHOD(FileServiceConstants.REATXT_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return new HashMap<String, List<String>>() {{
                // Unlike REA, FOXML here has no value list.
                put(FileServiceConstants.REATXT_PARAM_FOXML, null);
                put(FileServiceConstants.REATXT_PARAM_ENCOD, null);
            }};
        }
    },
    FND_METHOD(FileServiceConstants.FND_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return null;
        }
    },
    CHK_METHOD(FileServiceConstants.CHK_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return null;
        }
    },
    GETB64_METHOD(FileServiceConstants.GETB64_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return null;
        }
    },
    PUTB64_METHOD(FileServiceConstants.PUTB64_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            // None of the four keys carries a value list, although FileServiceConstants names YES,
            // NO and APPEND for OVERW.
            return new HashMap<String, List<String>>() {{
                put(FileServiceConstants.PUTB64_PARAM_FILECONTENT, null);
                put(FileServiceConstants.PUTB64_PARAM_FILEDES, null);
                put(FileServiceConstants.PUTB64_PARAM_MD5, null);
                put(FileServiceConstants.PUTB64_PARAM_OVERW, null);
            }};
        }
    },
    WRI_METHOD(FileServiceConstants.WRI_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            // TXT, OVERW and ENC carry no value lists; the OVERW values APPEND, NO and ASK named
            // in FileServiceConstants are not listed here.
            return new HashMap<String, List<String>>() {{
                put(FileServiceConstants.WRI_PARAM_TXT, null);
                put(FileServiceConstants.WRI_PARAM_OVERW, null);
                put(FileServiceConstants.WRI_PARAM_ENC, null);
            }};
        }
    },
    VAROAV_METHOD(FileServiceConstants.VAROAV_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getVarOavTypeImplementedParams();
        }
    },
    OAV_METHOD(FileServiceConstants.OAV_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getOavTypeImplementedParams();
        }
    },
    OAVROT_METHOD(FileServiceConstants.OAVROT_METHOD, FileServiceType.FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getOavRotTypeImplementedParams();
        }
    },

    /**
     * The remote constants follow the local ones. Where labels match (CHK, DEL, NEW, REN, VAR.OAV,
     * OAV, OAV.ROT), fromString returns the local constant, and these are reached only by direct
     * reference.
     */
    REMOTE_CHK_METHOD(FileServiceConstants.REMOTE_CHK_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return null;
        }
    },
    /**
     * Remote LST lists initenv, ASKCRE and POPCRE, none with a value list, though
     * FileServiceConstants defines 1 and YES for the last two.
     */
    REMOTE_LST_METHOD(FileServiceConstants.REMOTE_LST_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return new HashMap<String, List<String>>() {{
                put(FileServiceConstants.REMOTELST_PARAM_INITENV, null);
                put(FileServiceConstants.REMOTE_LST_PARAM_ASKCRE, null);
                put(FileServiceConstants.REMOTE_LST_PARAM_POPCRE, null);
            }};
        }
    },
    /**
     * MODE and CACHE have no value lists.
     */
    REMOTE_GET_METHOD(FileServiceConstants.REMOTE_GET_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return new HashMap<String, List<String>>() {{
                put(FileServiceConstants.REMOTE_GET_PARAM_MODE, null);
                put(FileServiceConstants.REMOTE_GET_PARAM_CACHE, null);
            }};
        }
    },
    /**
     * Shares the CPY/MOV parameter set, including its SYNC values.
     */
    REMOTE_PUT_METHOD(FileServiceConstants.REMOTE_PUT_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getCpyMovTypeImplementedParams();
        }
    },
    REMOTE_DEL_METHOD(FileServiceConstants.REMOTE_DEL_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return null;
        }
    },
    REMOTE_NEW_METHOD(FileServiceConstants.REMOTE_NEW_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getNewDirTypeImplementedParams();
        }
    },
    /**
     * Uses REN's builder, so OVERW and SYNC are accepted as for the local REN.
     */
    REMOTE_REN_METHOD(FileServiceConstants.REMOTE_REN_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getRenTypeImplementedParams();
        }
    },
    REMOTE_VAROAV_METHOD(FileServiceConstants.REMOTE_VAROAV_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getVarOavTypeImplementedParams();
        }
    },
    REMOTE_OAV_METHOD(FileServiceConstants.REMOTE_OAV_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getOavTypeImplementedParams();
        }
    },
    REMOTE_OAVROT_METHOD(FileServiceConstants.REMOTE_OAVROT_METHOD, FileServiceType.REMOTE_FILE_SERVICE) {
        @Override
        public Map<String, List<String>> getImplementedParams() {
            return getOavRotTypeImplementedParams();
        }
    };

    /**
     * Set only by the constructor, from each constant's arguments.
     */
    private String label;
    private FileServiceType fileServiceType;

    /**
     * label is the name matched by fromString. fileServiceType tells local from remote where the
     * label alone cannot.
     */
    FileServiceMethodType(String label, FileServiceType fileServiceType) {
        this.label = label;
        this.fileServiceType = fileServiceType;
    }

    public String getLabel() {
        return label;
    }

    public FileServiceType getFileServiceType() {
        return fileServiceType;
    }

    /**
     * Maps each accepted parameter name to its allowed values, with a null list where no values
     * are listed. Returns null when the method lists no parameters.
     */
    public abstract Map<String, List<String>> getImplementedParams();

    /**
     * Built fresh on every call; Depth is the only key here with a value list, 0 or 1.
     */
    protected Map<String, List<String>> getLisTypeImplementedParams() {
        return new HashMap<String, List<String>>()
        {{
            put(FileServiceConstants.LISTYPE_PARAM_DET, null);
            put(FileServiceConstants.LISTYPE_PARAM_FILT, null);
            put(FileServiceConstants.LISTYPE_PARAM_EXCL, null);
            put(FileServiceConstants.LISTYPE_PARAM_SYS, null);
            put(FileServiceConstants.LISTYPE_PARAM_RIS, null);
            put(FileServiceConstants.LISTYPE_PARAM_NOROT, null);
            put(FileServiceConstants.LISTYPE_PARAM_SHWDI, null);
            put(FileServiceConstants.LISTYPE_PARAM_SHWAT, null);
            put(FileServiceConstants.LISTYPE_PARAM_DEPTH, Arrays.asList("0", "1"));
            put(FileServiceConstants.LISTYPE_PARAM_POPCRE, null);
        }};
    }

    protected Map<String, List<String>> getDelTypeImplementedParams() {
        return new HashMap<String, List<String>>()
        {{
            // CONFDEL accepts 0, 1 or 2; FileServiceConstants names 0 and 2.
            put(FileServiceConstants.DEL_TYPE_PARAM_CONFDEL, Arrays.asList("0", "1", "2"));
        }};
    }

    protected Map<String, List<String>> getCpyMovTypeImplementedParams() {
        return new HashMap<String, List<String>>()
        {{
            put(FileServiceConstants.CPY_MOV_TYPE_PARAM_OVERW, null);
            put(FileServiceConstants.CPY_MOV_TYPE_PARAM_CPYROOT, null);
            put(FileServiceConstants.CPY_MOV_TYPE_PARAM_DELDEST, null);
            put(FileServiceConstants.CPY_MOV_TYPE_PARAM_FODIR, null);
            // SYNC's list repeats the contents of CPY_MOV_TYPE_PARAM_SYNC_YES as a separate
            // literal, so the two have to be kept equal by hand.
            put(FileServiceConstants.CPY_MOV_TYPE_PARAM_SYNC, Arrays.asList("1", "YES"));
        }};
    }

    /**
     * Returns null, so NEW, NEW.DIR and remote NEW report no parameters.
     */
    protected Map<String, List<String>> getNewDirTypeImplementedParams() {
        return null;
    }

    protected Map<String, List<String>> getRenTypeImplementedParams() {
        return new HashMap<String, List<String>>()
        {{
            put(FileServiceConstants.REN_TYPE_PARAM_OVERW, null);
            // Same 1-or-YES list as REN_TYPE_PARAM_SYNC_YES, written out again.
            put(FileServiceConstants.REN_TYPE_PARAM_SYNC, Arrays.asList("1", "YES"));
        }};
    }

    protected Map<String, List<String>> getVarOavTypeImplementedParams() {
        return new HashMap<String, List<String>>()
        {{
            // Nam accepts only J/07; the set is shared by VAR.OAV and its remote constant.
            put(FileServiceConstants.VAROAV_TYPE_PARAM_NAM, Arrays.asList(FileServiceConstants.VAROAV_TYPE_PARAM_NAM_J07));
        }};
    }

    /**
     * Both this and the next helper return null, so OAV and OAV.ROT, local and remote, list no
     * parameters.
     */
    protected Map<String, List<String>> getOavTypeImplementedParams() {
        return null;
    }

    protected Map<String, List<String>> getOavRotTypeImplementedParams() {
        return null;
    }

    /**
     * Compares with equalsIgnoreCase and returns the first match in declaration order. For
     * example, lis.all gives LISALL_METHOD, and chk gives CHK_METHOD, never REMOTE_CHK_METHOD. A
     * null or unknown name yields null.
     */
    public static FileServiceMethodType fromString(String description) {
        for (FileServiceMethodType methodType : values()) {
            if (methodType.getLabel().equalsIgnoreCase(description)) {
                return methodType;
            }
        }
        return null;
    }

}
