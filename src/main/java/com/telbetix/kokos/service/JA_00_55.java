/*
 * Exposes remote-path file operations as Kokos service methods. GET returns a resolved path
 * string, LST returns a table, DEL deletes, and FLR.LIS lists the share aliases. PUT, REN, NEW and
 * CHK are passed to FileOperationsService with remote method types. Every method that calls
 * validateAndResolvePath checks the Fun's parameters and resolves its path first. Unlike the local
 * service, DEL here deletes at once with no confirmation step.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.me.fileservice.builder.RemotePathListTelbetixTableBuilder;
import com.telbetix.kokos.me.fileservice.model.FileServiceConfig;
import com.telbetix.kokos.me.fileservice.model.TelbetixPathObject;
import com.telbetix.kokos.me.fileservice.util.FileServiceMethodType;
import com.telbetix.kokos.me.fileservice.util.FileUtils;
import com.telbetix.kokos.me.fileservice.util.FunUtils;
import com.telbetix.kokos.me.fileservice.util.PathUtils;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class JA_00_55 extends KokosService {

    /**
     * No file content is read; the only output is one J1 PATHFILE node holding the resolved path.
     */
    @ServiceMethod("GET")
    public void get(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.REMOTE_GET_METHOD;
        Path path = validateAndResolvePath(fun, methodType,  context.getUser().getApp(), context.getVariableContext().getVariables());

        // The resolved path is turned by PathUtils.getNoMountOutputPath into the string sent back.
        String actualPathString = PathUtils.getNoMountOutputPath(path);

        writeDataNode(TelbetixDataNodeBuilder.builder().value(actualPathString).obj("J1", "PATHFILE").build(), false);
    }

    /** 'LIS' Lista file remoto **/
    @ServiceMethod("LST")
    public void list(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.REMOTE_LST_METHOD;
        // The path is resolved and validated for the remote list method type before the exists
        // check.
        Path path = validateAndResolvePath(fun, methodType,  context.getUser().getApp(), context.getVariableContext().getVariables());

        // TODO use VirtualFileSystem abstraction layer
        if (Files.exists(path)) {
            // No filter or exclusion is applied, so every direct entry of the folder is listed. A
            // missing path writes nothing, not even columns.
            try (Stream<Path> pathList = Files.list(path)) {
                List<TelbetixDataColumn> columns = RemotePathListTelbetixTableBuilder.buildColumns();
                writeDataColumns(columns);
                List<TelbetixDataRow> rows = RemotePathListTelbetixTableBuilder.buildRows(fun, pathList, columns,
                        new TelbetixPathObject(fun.getObj1()));
                for (TelbetixDataRow row : rows)
                    writeDataRow(row);
            }
        }
    }

    /** DEL: cancella file da path **/
    @ServiceMethod("DEL")
    public void del(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.REMOTE_DEL_METHOD;

        // Deletion happens immediately after resolution, with no prompt or confirm parameter,
        // unlike DEL in JA_00_05.
        Path path = validateAndResolvePath(fun, methodType,  context.getUser().getApp(), context.getVariableContext().getVariables());

        // TODO use VirtualFileSystem abstraction layer
        FileUtils.deletePath(path);

        writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .message(path.getFileName() + " has been correctly deleted.").build());
    }

    /** PUT: copia il file sul path remoto **/
    @ServiceMethod("PUT")
    public void put(Fun fun, ExecutionContext context) throws Exception {
        // Replaces OVERWRITE with OVERW so FileOperationsService can read the parameter
        fun.setP(fun.getP().replace("OVERWRITE", "OVERW"));
        // The method type tells copyOrMove it is handling a remote put.
        new FileOperationsService(printer).copyOrMove(fun, FileServiceMethodType.REMOTE_PUT_METHOD,
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /** REN: ridenomina file o directory **/
    @ServiceMethod("REN")
    public void ren(Fun fun, ExecutionContext context) throws Exception {
        new FileOperationsService(printer).copyOrMove(fun, FileServiceMethodType.REMOTE_REN_METHOD,
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /** NEW: Crea file da path **/
    @ServiceMethod("NEW")
    public void createNew(Fun fun, ExecutionContext context) throws Exception {
        new FileOperationsService(printer).newDir(fun, FileServiceMethodType.REMOTE_NEW_METHOD, context.getUser().getApp(),
                context.getVariableContext().getVariables());

    }

    /** CHK: verifica se esiste un file **/
    @ServiceMethod("CHK")
    public void chk(Fun fun, ExecutionContext context) throws Exception {
        new FileOperationsService(printer).fndChk(fun, out, FileServiceMethodType.REMOTE_CHK_METHOD, context.getUser().getApp(),
                context.getVariableContext().getVariables());
    }

    /** FLR.LIS Lista delle cartelle condivise **/
    @ServiceMethod("FLR.LIS")
    public void getAvailableFolderList(Fun fun, ExecutionContext context) throws Exception {
        // The share map comes from the shared FileServiceConfig instance, not from the Fun, so no
        // parameter check or path resolution happens here.
        FileServiceConfig fileServiceConfig = FileServiceConfig.getInstance();
        Map<String, String> sharesMap = fileServiceConfig.getSharesMap();
        String app = context.getUser().getApp();

        // Add the app's public directory to the list
        List<String> sortedShares = new ArrayList<String>(sharesMap.keySet());
        // public/<app> is added to the keys and sorted together with them, so it appears in
        // alphabetical position. If a share key already equals it, it is listed twice.
        sortedShares.add("public/" + app);
        Collections.sort(sortedShares);

        for (String alias : sortedShares) {
            // Each alias becomes a J8 DIR node with the alias as its value.
            writeDataNode(TelbetixDataNodeBuilder.builder().value(alias).obj("J8", "DIR").build(), false);
        }
    }

    /** Validate and resolve a path using PathValidationService */
    private Path validateAndResolvePath(Fun fun, FileServiceMethodType method, String app, Map<String, String> variables) throws Exception {
        // Check if fun is correct, if error then throws an exception
        FunUtils.checkImplementedParams(fun, method);

        // A new PathValidationService is built per call from the Fun, method type, printer, app
        // and variables.
        PathValidationService pathValidationService = new PathValidationService(fun, method, printer, app, variables);
        return pathValidationService.validateAndResolvePath();
    }

}
