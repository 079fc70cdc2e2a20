/*
 * Checks and resolves the path object of a file-service function before the file operation runs.
 * validateAndResolvePath expands context variables in the object code and normalizes it. It then
 * checks that the object type suits the method under local or remote rules, checks authorization,
 * and turns the object into a filesystem Path. Finally it applies existence checks for delete-like
 * and list methods. The index selects which of the function's objects is checked, so a caller can
 * validate a source and a target separately. normalizedPath and resolvedPath are set only by
 * validateAndResolvePath, so their getters return null before it runs.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.me.fileservice.model.TelbetixPathObject;
import com.telbetix.kokos.me.fileservice.util.FileServiceMethodType;
import com.telbetix.kokos.me.fileservice.util.FileServiceType;
import com.telbetix.kokos.me.fileservice.util.FunUtils;
import com.telbetix.kokos.me.fileservice.util.PathUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Each instance checks one object of one function; its state is filled in as
 * validateAndResolvePath runs.
 */
public class PathValidationService {
    private final Fun fun;
    private String app;
    /**
     * The default of 1 means the first constructor always checks the function's first object.
     */
    private int index = 1;
    private final TelbetixDataStructurePrinter printer;
    // ---- STATE VARIABLES ----
    private final FileServiceMethodType methodType;
    /**
     * Fixed at construction by comparing the function's service with the remote file service
     * label; it selects both the type rules and the existence rules.
     */
    private final boolean isRemoteService;
    private String normalizedPath;  // J1/J8 K code
    private Path resolvedPath;   // Resolved Path from K code

    /**
     * Context values that PathUtils.resolveVariablesFromContext substitutes into the object code.
     */
    private Map<String, String> variables;

    // Common constants
    private static final String REMOTE_SERVICE = FileServiceType.REMOTE_FILE_SERVICE.getLabel();

    // Group of local list operations
    private static final Set<FileServiceMethodType> LIST_OPERATIONS = Set.of(
            FileServiceMethodType.LISALL_METHOD,
            FileServiceMethodType.LISNAM_METHOD,
            FileServiceMethodType.LISFIL_METHOD,
            FileServiceMethodType.LISRIC_METHOD,
            FileServiceMethodType.LISTIP_METHOD,
            FileServiceMethodType.LISTRE_METHOD
    );

    // Common FUN templates
    public static final String CREATE_NEW_REMOTE_DIR_FUN = "F(FBK;JA_00_55;NEW) 1(J8;DIR;%s) NOTIFY(*SUB)";
    /**
     * Both templates take the first object's code as their %s argument; they become the action of
     * the Create Folder button in validateListPath.
     */
    public static final String CREATE_NEW_DIR_FUN = "F(FBK;JA_00_05;NEW.DIR) 1(J1;PATHDIR;%s) NOTIFY(*SUB)";

    public PathValidationService(Fun fun, FileServiceMethodType methodType, TelbetixDataStructurePrinter printer, String app, Map<String, String> variables) throws Exception {
        this.fun = fun;
        this.app = app;
        this.printer = printer;
        this.methodType = methodType;
        this.variables = variables;
        this.isRemoteService = REMOTE_SERVICE.equals(fun.getService());
    }

    /**
     * An index of 2 makes getObj return the second object; any other value falls back to the
     * first.
     */
    public PathValidationService(Fun fun, FileServiceMethodType methodType, int index, TelbetixDataStructurePrinter printer, String app, Map<String, String> variables) throws Exception {
        this.fun = fun;
        this.app = app;
        this.methodType = methodType;
        this.isRemoteService = REMOTE_SERVICE.equals(fun.getService());
        this.index = index;
        this.printer = printer;
        this.variables = variables;
    }

    public Path validateAndResolvePath() throws Exception {
        // The expanded and normalized code is written back with setK and read again through
        // getObj, so the type check, the authorization and TelbetixPathObject all see the
        // normalized form.
        String resolvedPath = PathUtils.resolveVariablesFromContext(getObj().getK(), variables);
        getObj().setK(FunUtils.normalizeTelbetixObjectCode(resolvedPath));
        this.normalizedPath = getObj().getK();

        // The type check runs before authorization and path resolution, so an object of the wrong
        // kind fails before any filesystem access.
        validateObjectType();

        // Only the second object of a rename skips this step; every other object of every method
        // is authorized against app.
        if( needsAuthorization() ){
            PathUtils.isAuthorized(getNormalizedPath(), app);
        }
         TelbetixPathObject pathObj = new TelbetixPathObject(getObj());
         this.resolvedPath = pathObj.getActualPath();

        // Only delete-like and list methods get existence checks; for other methods the resolved
        // path is returned unchecked.
        validatePathExistence();

        return getPath();
    }

    public Fun getFun() {
        return fun;
    }

    public FileServiceMethodType getMethodType() {
        return methodType;
    }

    public boolean isRemoteService() {
        return isRemoteService;
    }

    public String getNormalizedPath() {
        return normalizedPath;
    }

    public java.nio.file.Path getPath() {
        return resolvedPath;
    }

    public int getIndex() {
        return index;
    }

    /**
     * Returns the FunObject from which the path will be derived
     *
     * @return The FunObject from which the path will be derived
     */
    public FunObject getObj() {
        // For example, index 2 returns getObj2(), while index 1, 0 or 3 all return getObj1().
        switch (getIndex()) {
            case 2 -> {
                return fun.getObj2();
            }
            default -> {
                return fun.getObj1();
            }
        }
    }

    /**
     * Validates object type based on method and service type
     */
    private void validateObjectType() throws Exception {
        boolean isValid = isRemoteService() ?
                isValidRemoteObjectType(getObj(), getMethodType()) :
                isValidLocalObjectType(getObj(), getMethodType());

        if (!isValid) {
            throw new Exception(String.format("Object %s is not valid for %s method",
                    getObj().getCanonicalForm(),
                    getMethodType().getLabel()));
        }
    }

    /**
     * Validates object type for remote file service operations
     */
    private boolean isValidRemoteObjectType(FunObject obj, FileServiceMethodType methodType) {
        return switch (methodType) {
            // For a remote put, the first object (the source) may be a local or a remote dir or
            // file, but the second (the destination) must be remote.
            case REMOTE_PUT_METHOD ->
                    index == 1 ?
                            FunUtils.isPathDirObject(obj) || FunUtils.isPathFileObject(obj) || FunUtils.isRemotePathDirObject(obj) || FunUtils.isRemotePathFileObject(obj) :
                            FunUtils.isRemotePathDirObject(obj) || FunUtils.isRemotePathFileObject(obj);
            // The second object of a rename (the new name) is accepted whatever its type.
            case REMOTE_REN_METHOD -> index == 1 ?
                    FunUtils.isRemotePathDirObject(obj) || FunUtils.isRemotePathFileObject(obj) :
                    true;
            case REMOTE_DEL_METHOD, REMOTE_CHK_METHOD ->
                    FunUtils.isRemotePathDirObject(obj) || FunUtils.isRemotePathFileObject(obj);
            case REMOTE_LST_METHOD, REMOTE_NEW_METHOD -> FunUtils.isRemotePathDirObject(obj);
            case REMOTE_GET_METHOD -> FunUtils.isRemotePathFileObject(obj);
            // A method that is not a remote method is invalid here, so validateObjectType throws.
            default -> false;
        };
    }

    /**
     * Validates object type for local file service operations
     */
    private boolean isValidLocalObjectType(FunObject obj, FileServiceMethodType methodType) {
        return switch (methodType) {
            case DEL_METHOD, DELALL_METHOD, CPY_METHOD, MOV_METHOD, FND_METHOD, CHK_METHOD ->
                    FunUtils.isPathDirObject(obj) || FunUtils.isPathFileObject(obj);
            case REN_METHOD -> index == 1 ? FunUtils.isPathDirObject(obj) || FunUtils.isPathFileObject(obj) : true;
            case NEWDIR_METHOD, NEW_METHOD -> FunUtils.isPathDirObject(obj);
            case WRI_METHOD, REA_METHOD, GETB64_METHOD -> FunUtils.isPathFileObject(obj);
            // Any other method passes only if it is a list method and the object is a directory;
            // all other methods are rejected.
            default -> LIST_OPERATIONS.contains(methodType) && FunUtils.isPathDirObject(obj);
        };
    }

    /**
     * Validates path existence based on operation type and service type
     */
    private void validatePathExistence() throws Exception {
        validatePathExistenceForMethod(isRemoteService());
    }

    /**
     * Validates path existence based on operation type and service type
     */
    private void validatePathExistenceForMethod(boolean isRemote) throws Exception {
        java.nio.file.Path path = getPath();
        FileServiceMethodType methodType = getMethodType();
        Fun fun = getFun();

        // Remote GET is grouped with the deletes, so the file to fetch must exist and match its
        // object before the operation proceeds.
        boolean isDeleteOperation = isRemote
                ? (methodType == FileServiceMethodType.REMOTE_DEL_METHOD ||
                methodType == FileServiceMethodType.REMOTE_GET_METHOD)
                : (methodType == FileServiceMethodType.DEL_METHOD ||
                methodType == FileServiceMethodType.DELALL_METHOD);

        boolean isListOperation = isRemote
                ? methodType == FileServiceMethodType.REMOTE_LST_METHOD
                : LIST_OPERATIONS.contains(methodType);

        // Methods that are neither delete-like nor list get no existence check.
        if (isDeleteOperation) {
            validateDeletePath(path, getNormalizedPath(), getObj(), methodType);
        } else if (isListOperation) {
            validateListPath(path, fun, isRemote);
        }
    }

    /**
     * Validates delete operations require existing paths
     */
    private void validateDeletePath(java.nio.file.Path path, String normalizedPath, FunObject obj,
                                    FileServiceMethodType methodType) throws Exception {
        if (!Files.exists(path)) {
            throw new Exception("Path " + normalizedPath + " doesn't exist");
        }
        // Existing is not enough: FunUtils.isCoherentWithObject must also accept the path for this
        // object, or the same type error as in validateObjectType is thrown.
        if (!FunUtils.isCoherentWithObject(path, obj)) {
            throw new Exception(String.format("Object %s is not valid for %s method",
                    obj.getCanonicalForm(),
                    methodType.getLabel()));
        }
    }

    /**
     * Validates list operations
     */
    private void validateListPath(java.nio.file.Path path, Fun fun, boolean isRemote) throws Exception {
        // If creation is requested and path doesn't exist, propose creation using the fun parameter
        boolean shouldCreate = isRemote
                ? FunUtils.isRemoteLstPopCre(fun) || FunUtils.isRemoteLstAskCre(fun)
                : FunUtils.isLisTypePopCre(fun);

        // Instead of failing, a missing directory whose creation is allowed produces a Create
        // Folder button, which runs the matching template with the first object's code.
        if (shouldCreate && !Files.exists(path)) {
            // Create a button proposing path creation using the original fun parameter
            List<TelbetixDataNode> buttons = new ArrayList<>();
            buttons.add(TelbetixDataNodeBuilder.builder()
                    .decode("Create Folder")
                    .value("")
                    .obj("J1", "KEY")
                    .fun(String.format(
                            isRemote ? CREATE_NEW_REMOTE_DIR_FUN : CREATE_NEW_DIR_FUN,
                            fun.getObj1().getK()))
                    .build());
            printer.printButtons(buttons);
            // Returning here skips checkIsDir, which would fail because the path does not exist.
            return;
        }
        // When creation is not offered, a missing path is an error; when it is offered and the
        // path exists, control falls through to the directory check.
        if (!shouldCreate) {
            PathUtils.checkExists(path);
        }

        PathUtils.checkIsDir(path);
    }

    /**
     * Returns false only for the second object of a local or remote rename; for every other case
     * it returns true.
     */
    private boolean needsAuthorization() {
        return switch (getMethodType()) {
            case REMOTE_REN_METHOD, REN_METHOD -> getIndex() != 2;
            default -> true;
        };
    }

}
