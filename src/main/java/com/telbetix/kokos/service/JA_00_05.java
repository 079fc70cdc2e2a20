/*
 * Exposes local file operations as Kokos service methods. Listings come out as tables (columns,
 * then rows) or as tree nodes, and there are delete, Base64 and text read/write, and delegating
 * copy, move, rename, create, find and check operations. Every method that calls
 * validateAndResolvePath first checks the Fun's parameters against its FileServiceMethodType, then
 * resolves the path from the user's app and the context variables. Delete and overwrite use two
 * steps: the first call prints a prompt whose button carries the Fun with a confirming parameter
 * set, and the repeated call carrying that parameter does the work. PUT.B64 and WRI mask the
 * content in the Fun's input while working and put the saved input back before returning normally.
 */
package com.telbetix.kokos.service;

import com.telbetix.kokos.me.fileservice.builder.Base64ContentTelbetixTableBuilder;
import com.telbetix.kokos.me.fileservice.builder.FileTypesTelbetixTableBuilder;
import com.telbetix.kokos.me.fileservice.builder.PathListTelbetixTableBuilder;
import com.telbetix.kokos.me.fileservice.builder.PathNamesListTelbetixTableBuilder;
import com.telbetix.kokos.me.fileservice.builder.TelbetixTreeNodeBuilder;
import com.telbetix.kokos.me.fileservice.model.TelbetixPathObject;
import com.telbetix.kokos.me.fileservice.util.FileServiceMethodType;
import com.telbetix.kokos.me.fileservice.util.FileUtils;
import com.telbetix.kokos.me.fileservice.util.FunUtils;
import com.telbetix.kokos.me.fileservice.util.PathUtils;
import com.telbetix.kokos.sdk.caller.KokosService;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.fun.FunObject;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.ServiceMethod;
import com.telbetix.kokos.sdk.model.data.TelbetixDataColumn;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.model.data.TelbetixDataRow;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

public class JA_00_05 extends KokosService {

    /**
     * 'LIS' andando a leggere tutti i file che incontra nella cartella, compresi
     * quelli hidden, che si può escludere con IF
     **/
    @ServiceMethod("LIS.ALL")
    public void lisAll(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.LISALL_METHOD;

        // Parameter checking happens inside validateAndResolvePath before resolution, so an
        // unsupported parameter fails before any filesystem access.
        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        // Begin: Filters
        String filter = FunUtils.getLisTypeFilt(fun);
        // Both filter and exclusion go to PathUtils.applyFilters here, while LIS.RIC and LIS.TRE
        // pass an empty exclusion.
        String exclusion = FunUtils.getLisTypeExcl(fun);
        // End: Filters

        // TODO use VirtualFileSystem abstraction layer
        if (Files.exists(path)) {
            // Files.list returns only the direct entries of the folder, not nested ones, and
            // try-with-resources closes the directory stream. Because of the exists check above, a
            // missing folder produces no output at all, not even the columns.
            try (Stream<Path> pathList = Files.list(path).filter(PathUtils.applyFilters(filter, exclusion))) {
                // The detail flag decides the column set, and the same list is handed to buildRows
                // so each row lines up with the columns already written.
                List<TelbetixDataColumn> columns = PathListTelbetixTableBuilder.buildColumns(FunUtils.isLisTypeDet(fun));
                writeDataColumns(columns);
                List<TelbetixDataRow> rows = PathListTelbetixTableBuilder.buildRows(fun, pathList, columns,
                        new TelbetixPathObject(fun.getObj1()));
                for (TelbetixDataRow row : rows)
                    writeDataRow(row);
            }
        }
    }

    /** 'LIS' andando a leggere solo i file che incontra nella cartella **/
    @ServiceMethod("LIS.FIL")
    public void lisFil(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.LISFIL_METHOD;

        // Unlike LIS.ALL there is no exists check, so a missing or non-directory path makes
        // Files.list throw instead of returning an empty table.
        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        String filter = FunUtils.getLisTypeFilt(fun);
        String exclusion = FunUtils.getLisTypeExcl(fun);

        // The isRegularFile filter drops directories, so only plain files reach the rows.
        try (Stream<Path> pathList = Files.list(path).filter(PathUtils.applyFilters(filter, exclusion))
                .filter(p -> Files.isRegularFile(p))) {
            List<TelbetixDataColumn> columns = PathListTelbetixTableBuilder.buildColumns(FunUtils.isLisTypeDet(fun));
            writeDataColumns(columns);
            List<TelbetixDataRow> rows = PathListTelbetixTableBuilder.buildRows(fun, pathList, columns,
                    new TelbetixPathObject(fun.getObj1()));
            for (TelbetixDataRow row : rows)
                writeDataRow(row);
        }
    }

    /** 'LIS' con TYPE=NAM **/
    @ServiceMethod("LIS.NAM")
    public void lisNam(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.LISNAM_METHOD;

        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        String filter = FunUtils.getLisTypeFilt(fun);
        String exclusion = FunUtils.getLisTypeExcl(fun);

        try (Stream<Path> pathList = Files.list(path).filter(PathUtils.applyFilters(filter, exclusion))
                .filter(p -> Files.isRegularFile(p))) {
            // This builder takes neither the detail flag nor a TelbetixPathObject, so its columns
            // are fixed.
            List<TelbetixDataColumn> columns = PathNamesListTelbetixTableBuilder.buildColumns();
            writeDataColumns(columns);
            List<TelbetixDataRow> rows = PathNamesListTelbetixTableBuilder.buildRows(fun, pathList, columns);
            for (TelbetixDataRow row : rows)
                writeDataRow(row);
        }
    }

    /** 'LIS' con TYPE=TIP **/
    @ServiceMethod("LIS.TIP")
    public void lisTip(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.LISTIP_METHOD;

        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        String filter = FunUtils.getLisTypeFilt(fun);
        String exclusion = FunUtils.getLisTypeExcl(fun);

        try (Stream<Path> pathList = Files.list(path).filter(PathUtils.applyFilters(filter, exclusion))
                .filter(p -> Files.isRegularFile(p))) {
            List<TelbetixDataColumn> columns = FileTypesTelbetixTableBuilder.buildColumns();
            writeDataColumns(columns);
            // Rows are built from the filtered stream alone; the Fun is not passed to this
            // builder.
            List<TelbetixDataRow> rows = FileTypesTelbetixTableBuilder.buildRows(pathList);
            for (TelbetixDataRow row : rows)
                writeDataRow(row);
        }
    }

    /** Ricorsiva slida: LIS.RIC **/
    @ServiceMethod("LIS.RIC")
    public void lisRic(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.LISRIC_METHOD;

        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        // TODO use VirtualFileSystem abstraction layer
        if (Files.exists(path)) {
            String filter = FunUtils.getLisTypeFilt(fun);
            // This stream is not opened in a try-with-resources; it is closed by the explicit
            // close after the nodes are written.
            Stream<Path> pathList;
            // With the get-files flag, every entry that passes the filter is listed, files and
            // directories alike, and no exclusion is applied. Without it, only directories are
            // listed and the filter is not used.
            if (FunUtils.isLisRicGetFi(fun))
                pathList = Files.list(path).filter(PathUtils.applyFilters(filter, ""));
            else
                pathList = Files.list(path).filter(p -> Files.isDirectory(p));

            // The folder itself is written first as a node with true as its second argument, then
            // each child with false, then writeDataNodeClosure. That order keeps the children
            // after their parent and before the closing call.
            TelbetixDataNode firstNode = TelbetixTreeNodeBuilder.convertNode(path, new TelbetixPathObject(fun.getObj1()), true);
            writeDataNode(firstNode, true);

            pathList.forEach((Path singlePath) -> {
                try {
                    writeDataNode(
                            TelbetixTreeNodeBuilder.convertNode(singlePath, new TelbetixPathObject(fun.getObj1()), true),
                            false);
                } catch (Exception e) {
                    // The lambda passed to forEach cannot throw checked exceptions, so any failure
                    // is wrapped in a RuntimeException, which stops the iteration.
                    throw new RuntimeException(e);
                }
            });

            writeDataNodeClosure();

            pathList.close();
        }
    }

    /** 'LIS' stile tree: un nodo per ogni file della cartella **/
    @ServiceMethod("LIS.TRE")
    public void lisTre(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.LISTRE_METHOD;

        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        String filter = FunUtils.getLisTypeFilt(fun);

        // Only regular files that pass the filter are emitted, each as a single node. There is no
        // parent node and no closure call, unlike LIS.RIC.
        try (Stream<Path> pathList = Files.list(path).filter(PathUtils.applyFilters(filter, ""))
                .filter(p -> Files.isRegularFile(p))) {
            pathList.forEach((Path singlePath) -> {
                try {
                    writeDataNode(
                            TelbetixTreeNodeBuilder.convertNode(singlePath, new TelbetixPathObject(fun.getObj1()), false),
                            false);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            });
        }
    }

    /** DEL.FIL|DIR: cancella file da path **/
    @ServiceMethod("DEL")
    public void del(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.DEL_METHOD;

        // The path is resolved and checked even on the first, prompting call, so an invalid path
        // fails before the question is shown.
        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        // TODO use VirtualFileSystem abstraction layer

        if (FunUtils.isDelTypeConfDelErrorMsg(fun) || FunUtils.isDelTypeConfDelInfoMsg(fun)) {
            // The deletion runs only when one of the two confirm-delete checks on the Fun passes;
            // otherwise the method only asks.
            FileUtils.deletePath(path);

            writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .message(path.getFileName() + " has been correctly deleted.").build());
        } else {
            // The prompt button re-sends this Fun with P set to CONFDEL(0). getConfirmButton
            // changes the passed Fun itself.
            List<TelbetixDataNode> buttons = getConfirmButton(fun, "CONFDEL", "0");

            printer.printMessage(TelbetixMessageBuilder.builder().buttons(buttons)
                    .message("Would you like to delete " + path.getFileName() + " ?")
                    .mode(TelbetixMessage.TelbetixMessageMode.PM).build());

        }
    }

    /** DEL.ALL (Avvisi): cancella con avvisi **/
    @ServiceMethod("DEL.ALL")
    public void delAll(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.DELALL_METHOD;

        // Same flow as DEL, but checked against DELALL_METHOD, so the accepted parameter set can
        // differ.
        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        // TODO use VirtualFileSystem abstraction layer
        if (FunUtils.isDelTypeConfDelErrorMsg(fun) || FunUtils.isDelTypeConfDelInfoMsg(fun)) {
            FileUtils.deletePath(path);
            writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .message(path.getFileName() + " has been correctly deleted.").build());
        } else {
            List<TelbetixDataNode> buttons = getConfirmButton(fun, "CONFDEL", "0");

            printer.printMessage(TelbetixMessageBuilder.builder().buttons(buttons)
                    .message("Would you like to delete " + path.getFileName() + " ?")
                    .mode(TelbetixMessage.TelbetixMessageMode.PM).build());
        }
    }

    /** GET: Legge path fun come b64 **/
    @ServiceMethod("GET.B64")
    public void getB64(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.GETB64_METHOD;

        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        // Existence and file type are checked before any output, so a folder or a missing path
        // throws before columns are written.
        PathUtils.checkExists(path);
        PathUtils.checkIsFile(path);

        // Whether the detail columns are included depends on the same detail flag that the LIS
        // table methods use.
        List<TelbetixDataColumn> columns = Base64ContentTelbetixTableBuilder.buildColumns(FunUtils.isLisTypeDet(fun));
        writeDataColumns(columns);
        List<TelbetixDataRow> rows = Base64ContentTelbetixTableBuilder.buildRows(fun, path, new TelbetixPathObject(fun.getObj1()));
        for (TelbetixDataRow row : rows)
            writeDataRow(row);

    }

    /** PUT: Scrive a path fun b64 stream **/
    @ServiceMethod("PUT.B64")
    public void putB64(Fun fun, ExecutionContext context) throws Exception {
        // The Fun's input is saved because extracting the Base64 content also masks it in the Fun,
        // and it is put back at the end.
        String oldInput = fun.getINPUT();
        String base64Content = FunUtils.extractBase64ContentAndMaskFun(fun);

        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.PUTB64_METHOD;
        // The parameter check runs after masking, so it sees the Fun without the full Base64
        // payload.
        FunUtils.checkImplementedParams(fun, methodType);

        if (base64Content.isEmpty())
            throw new Exception("ERROR! FILECONTENT parameter is missing");

        // The destination is normalized before both checks, so a missing or empty FILEDES ends up
        // as the empty-string error below.
        String toFilePath = FunUtils.normalizeTelbetixObjectCode(FunUtils.getPutB64FileDes(fun));

        if (toFilePath.isEmpty())
            throw new Exception("ERROR! FILEDES parameter is missing");

        // from and destination path system dependent
        TelbetixPathObject pathObj = new TelbetixPathObject(new FunObject("J1", "PATHFILE", toFilePath));
        PathUtils.isAuthorized(toFilePath, context.getUser().getApp());
        Path pathTo = pathObj.getActualPath();

        // Decoding happens before the overwrite decision, so malformed Base64 throws
        // IllegalArgumentException even on a call that would only have prompted.
        byte[] decodedBytes = Base64.getDecoder().decode(base64Content);

        // A prompt is shown only when the file exists and OVERW is exactly NO. Any other value,
        // including none, writes directly.
        if (Files.exists(pathTo) && "NO".equals(FunUtils.getPutB64Overw(fun))) {
            // The literal FILECONTENT(...) in the masked Fun is swapped back for the real payload,
            // so the confirm button re-sends the full content with OVERW(YES).
            String funWithInput = fun.toString().replace("FILECONTENT(...)", "FILECONTENT(" + base64Content + ")");
            List<TelbetixDataNode> buttons = getConfirmButton(Fun.fromString(funWithInput), "OVERW", "YES");

            printer.printMessage(TelbetixMessageBuilder.builder().buttons(buttons)
                    .message("File " + pathTo.getFileName()
                            + " already exists. It will be completely overwritten. Would you like to proceed?")
                    .mode(TelbetixMessage.TelbetixMessageMode.PM).build());

        } else {
            // Missing parent folders are created first, so the destination folder does not need to
            // exist.
            Files.createDirectories(pathTo.getParent());
            // OVERW APPEND adds the bytes at the end of the file; any other value goes through
            // writeFile with its default options.
            if ("APPEND".equals(FunUtils.getPutB64Overw(fun)))
                FileUtils.writeFile(pathTo, decodedBytes, StandardOpenOption.APPEND);
            else
                FileUtils.writeFile(pathTo, decodedBytes);

            writeMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .message("PUT.B64: " + pathTo.getFileName() + " has been correctly moved.").build());

        }
        // Only reached on normal completion; an exception above leaves the Fun with its masked
        // input.
        fun.setINPUT(oldInput);
    }

    /** 'REA' leggendo file come text con charset di default UTF8 **/
    @ServiceMethod("REA")
    public void rea(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.REA_METHOD;

        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        // A missing path or a directory throws here, before anything is read.
        PathUtils.checkExists(path);
        PathUtils.checkIsFile(path);

        String encoding = FunUtils.getReaTxtEncod(fun);
        // UTF-8 is passed as the default charset for when the requested encoding yields none.
        Charset encodingCharset = FileUtils.toCharset(encoding, StandardCharsets.UTF_8);
        // The whole file is read into one string and sent as raw data, not as a table.
        writeRawData(FileUtils.readFileToString(path, encodingCharset));
    }

    /** 'WRI': Scrive campo TXT in un file specificando encoding **/
    @ServiceMethod("WRI")
    public void wri(Fun fun, ExecutionContext context) throws Exception {
        // Method definition
        FileServiceMethodType methodType = FileServiceMethodType.WRI_METHOD;
        // Unlike PUT.B64, the path is resolved before masking, so the parameter check sees the
        // unmasked Fun.
        Path path = validateAndResolvePath(fun, methodType, context.getUser().getApp(), context.getVariableContext().getVariables());

        String oldInput = fun.getINPUT();
        // The TXT content is taken out and masked in the Fun; oldInput lets it be restored at the
        // end.
        String fileContent = FunUtils.extractTxtAndMaskFun(fun);
        // TODO move in FunUtils implementare get di default in KokosService con metodi get che accettano un default
        String encoding = FunUtils.getWriEnc(fun) == null ? "UTF-8" : FunUtils.getWriEnc(fun).toUpperCase();

        boolean write = false;

        // A new file is created, with its parent folders, and written whatever OVERW says.
        if (!Files.exists(path)) {
            Files.createDirectories(path.getParent());
            Files.createFile(path);
            write = true;
        } else {
            // An existing path must be a file. OVERW NO then refuses with an exception, before any
            // prompt.
            PathUtils.checkIsFile(path);
            if ("NO".equals(FunUtils.getWriOverw(fun)))
                throw new Exception("File: " + path.getFileName() + " already exists!");

            if ("ASK".equals(FunUtils.getWriOverw(fun))) {
                // The TXT(...) placeholder is replaced with the real content, and the confirm
                // button sets OVERW(APPEND), so confirming takes the append path on the repeated
                // call.
                String funWithInput = fun.toString().replace("TXT(...)", "TXT(" + fileContent + ")");
                List<TelbetixDataNode> buttons = getConfirmButton(Fun.fromString(funWithInput), "OVERW", "APPEND");

                printer.printMessage(TelbetixMessageBuilder.builder().buttons(buttons)
                        .message("File " + path.getFileName()
                                + " already exists. It will be completely overwritten. Would you like to proceed?")
                        .mode(TelbetixMessage.TelbetixMessageMode.PM).build());

            } else {
                // Any OVERW other than NO or ASK, including none, writes straight away.
                write = true;
            }
        }

        if (write) {
            byte[] fileContentBytes = fileContent.getBytes(encoding);
            // OVERW APPEND grows an existing file at the end; any other value replaces its
            // content. A new file receives just the content either way.
            if ("APPEND".equals(FunUtils.getWriOverw(fun)))
                FileUtils.writeFile(path, fileContentBytes, StandardOpenOption.APPEND);
            else
                FileUtils.writeFile(path, fileContentBytes, StandardOpenOption.TRUNCATE_EXISTING);

            // The success message goes through printer.printMessage here, while DEL and PUT.B64
            // use writeMessage.
            printer.printMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                    .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                    .message("File " + path.getFileName() + " has been correctly written.").build());
        }
        // Skipped when the NO branch throws, so the input stays masked in that case.
        fun.setINPUT(oldInput);
    }

    /**
     * CPY: copia il file da un path from ad un path to
     **/
    @ServiceMethod("CPY")
    public void cpy(Fun fun, ExecutionContext context) throws Exception {

        // A new FileOperationsService is built per call with the shared printer. CPY, MOV and REN
        // all use copyOrMove and differ only in the method type passed.
        new FileOperationsService(printer).copyOrMove(fun, FileServiceMethodType.CPY_METHOD,
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /**
     * MOV: muove il file da un path from a un path to
     **/
    @ServiceMethod("MOV")
    public void mov(Fun fun, ExecutionContext context) throws Exception {

        new FileOperationsService(printer).copyOrMove(fun, FileServiceMethodType.MOV_METHOD,
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /** NEW: Crea file da path **/
    @ServiceMethod("NEW")
    public void createNew(Fun fun, ExecutionContext context) throws Exception {

        // NEW and NEW.DIR both go through newDir; the method type passed tells them apart.
        new FileOperationsService(printer).newDir(fun, FileServiceMethodType.NEW_METHOD, context.getUser().getApp(),
                context.getVariableContext().getVariables());
    }

    /** NEW.DIR: Crea cartella da path **/
    @ServiceMethod("NEW.DIR")
    public void newDir(Fun fun, ExecutionContext context) throws Exception {

        new FileOperationsService(printer).newDir(fun, FileServiceMethodType.NEWDIR_METHOD,
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /** REN: ridenomina file o directory **/
    @ServiceMethod("REN")
    public void ren(Fun fun, ExecutionContext context) throws Exception {

        new FileOperationsService(printer).copyOrMove(fun, FileServiceMethodType.REN_METHOD,
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /** FND: verifica se nella cartella esiste file o directory con una certa stringa **/
    @ServiceMethod("FND")
    public void fnd(Fun fun, ExecutionContext context) throws Exception {

        // FND and CHK share fndChk and also pass the output stream out, unlike the other delegated
        // methods.
        new FileOperationsService(printer).fndChk(fun, out, FileServiceMethodType.FND_METHOD, 
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /** CHK: verifica se esiste un file **/
    @ServiceMethod("CHK")
    public void chk(Fun fun, ExecutionContext context) throws Exception {

        new FileOperationsService(printer).fndChk(fun, out, FileServiceMethodType.CHK_METHOD,
                context.getUser().getApp(), context.getVariableContext().getVariables());
    }

    /** Validate and resolve a path using PathValidationService */
    private Path validateAndResolvePath(Fun fun, FileServiceMethodType method, String app, Map<String, String> variables) throws Exception {
        // Check if fun is correct, if error then throws an exception
        FunUtils.checkImplementedParams(fun, method);

        // A fresh PathValidationService is built per call from the Fun, method type, printer, app
        // and variables.
        PathValidationService pathValidationService = new PathValidationService(fun, method, printer, app, variables);
        return pathValidationService.validateAndResolvePath();
    }

    /** Get list containing the confirmation button for confirmButton message */
    private List<TelbetixDataNode> getConfirmButton(Fun f, String paramName, String paramValue) {
        // The list always holds exactly one button.
        List<TelbetixDataNode> buttons = new ArrayList<TelbetixDataNode>();
        // This is the same object as f, not a copy, so setting P below changes the caller's Fun
        // too.
        Fun overwriteFun = f;

        // P is set to the single parameter paramName(paramValue), for example CONFDEL(0) or
        // OVERW(YES).
        overwriteFun.setP(paramName + "(" + paramValue + ")");
        // The button is a J1 KEY node with an empty value, whose fun string is the modified Fun
        // that the client sends back on confirmation.
        buttons.add(
                TelbetixDataNodeBuilder.builder().obj("J1", "KEY").value("").fun(overwriteFun.toString()).build());

        return buttons;
    }
}
