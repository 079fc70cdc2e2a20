package com.telbetix.kokos.service;

import com.telbetix.kokos.me.fileservice.util.FileServiceConstants;
import com.telbetix.kokos.me.fileservice.util.FileServiceMethodType;
import com.telbetix.kokos.me.fileservice.util.FileUtils;
import com.telbetix.kokos.me.fileservice.util.FunUtils;
import com.telbetix.kokos.me.fileservice.util.PathUtils;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;
import com.telbetix.kokos.sdk.util.TelbetixDataStructurePrinter;
import com.telbetix.kokos.sdk.util.TelbetixMessageBuilder;

import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

/**
 * The operations the local and shared file services have in common: copy, move and rename
 * (object 1 the source, object 2 the destination), creation, and the find and exist checks.
 */
public class FileOperationsService {

    /**
     * Every outcome message and the FND/CHK answer go out through this printer.
     */
    private final TelbetixDataStructurePrinter printer;

    public FileOperationsService(TelbetixDataStructurePrinter printer) {
        this.printer = printer;
    }

    /**
     * CPY, MOV and PUT copy a file into a folder object (or onto a file object) and a folder's
     * content into a folder (the folder itself with CPYROOT); MOV then deletes the source. REN
     * renames object 1 to the name in object 2, in the same folder. An existing destination is
     * replaced only with OVERW; DELDEST empties it first.
     */
    public void copyOrMove(Fun fun, FileServiceMethodType methodType, String app, Map<String, String> variables) throws Exception {
        // Parameters are checked before either path is resolved, so an unsupported parameter fails
        // before any file is touched.
        FunUtils.checkImplementedParams(fun, methodType);
        Path source = new PathValidationService(fun, methodType, 1, printer, app, variables).validateAndResolvePath();
        PathUtils.checkExists(source);
        boolean overwrite = FunUtils.isParamYes(fun, FileServiceConstants.CPY_MOV_TYPE_PARAM_OVERW);
        boolean rename = methodType == FileServiceMethodType.REN_METHOD || methodType == FileServiceMethodType.REMOTE_REN_METHOD;
        if (rename) {
            String name = fun.getObj2().getK();
            // Only a bare name is accepted. A slash, a backslash or the name ".." is refused here.
            if (name.contains("/") || name.contains("\\") || name.equals("..")) {
                throw new Exception("REN takes a new name, not a path: " + name);
            }
            String code = fun.getObj1().getK();
            // Object 2 is rewritten in place to the source's folder plus the new name. For
            // example, "docs/a.txt" with name "b.txt" gives "docs/b.txt", and a source code with
            // no slash keeps the bare name. Only '/' marks the folder.
            fun.getObj2().setK(code.contains("/") ? code.substring(0, code.lastIndexOf('/') + 1) + name : name);
        }
        // This is resolved after the rewrite, so the validator sees the full destination code and
        // not just the new name.
        Path target = new PathValidationService(fun, methodType, 2, printer, app, variables).validateAndResolvePath();

        String done;
        if (rename) {
            if (Files.exists(target) && !overwrite) {
                throw new Exception("File: " + target.getFileName() + " already exists!");
            }
            // REPLACE_EXISTING is only reached when the target is absent or OVERW is set.
            Files.move(source, target, StandardCopyOption.REPLACE_EXISTING);
            done = "renamed";
        } else {
            boolean toFolder = FunUtils.isPathDirObject(fun.getObj2()) || FunUtils.isRemotePathDirObject(fun.getObj2());
            // Copying folder "a" to "b" puts its content in b, or in b/a with CPYROOT. A file goes
            // inside a folder object and onto a file object.
            Path destination = Files.isDirectory(source)
                    ? (FunUtils.isParamYes(fun, FileServiceConstants.CPY_MOV_TYPE_PARAM_CPYROOT) ? target.resolve(source.getFileName()) : target)
                    : (toFolder ? target.resolve(source.getFileName()) : target);
            if (FunUtils.isParamYes(fun, FileServiceConstants.CPY_MOV_TYPE_PARAM_DELDEST) && Files.exists(destination)) {
                // DELDEST removes the whole destination first, so none of the old content
                // survives.
                FileUtils.deletePath(destination);
            }
            copyTree(source, destination, overwrite);
            // The source is deleted only after the whole tree has been copied, so a failure during
            // the copy leaves it in place.
            if (methodType == FileServiceMethodType.MOV_METHOD) {
                FileUtils.deletePath(source);
                done = "moved";
            } else {
                done = "copied";
            }
        }
        printer.printMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .message(source.getFileName() + " has been correctly " + done + ".").build());
    }

    /**
     * The walk includes source itself. For a plain file the relative part is empty, so the file is
     * copied onto destination itself.
     */
    private static void copyTree(Path source, Path destination, boolean overwrite) throws Exception {
        List<Path> entries;
        // The walk is read into a list and closed before any copying, so entries created during
        // the copy are never visited.
        try (Stream<Path> walk = Files.walk(source)) {
            entries = walk.toList();
        }
        for (Path entry : entries) {
            Path copy = destination.resolve(source.relativize(entry).toString());
            if (Files.isDirectory(entry)) {
                Files.createDirectories(copy);
            } else {
                // Without overwrite, the copy stops at the first existing file, and files copied
                // before it stay where they are.
                if (Files.exists(copy) && !overwrite) {
                    throw new Exception("File: " + copy.getFileName() + " already exists!");
                }
                // The parent folders are needed when a single file goes to a path whose folders do
                // not exist yet.
                Files.createDirectories(copy.getParent());
                Files.copy(entry, copy, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** NEW makes an empty file; NEW.DIR and the shared folders' NEW make a folder (with its parents). */
    public void newDir(Fun fun, FileServiceMethodType methodType, String app, Map<String, String> variables) throws Exception {
        FunUtils.checkImplementedParams(fun, methodType);
        Path path = new PathValidationService(fun, methodType, printer, app, variables).validateAndResolvePath();
        // Any existing entry fails, file or folder alike.
        if (Files.exists(path)) {
            throw new Exception("Path " + path.getFileName() + " already exists");
        }
        if (methodType == FileServiceMethodType.NEW_METHOD) {
            Files.createDirectories(path.getParent());
            Files.createFile(path);
        } else {
            Files.createDirectories(path);
        }
        printer.printMessage(TelbetixMessageBuilder.builder().mode(TelbetixMessage.TelbetixMessageMode.TN)
                .gravity(TelbetixMessage.TelbetixMessageGravity.INFO)
                .message(path.getFileName() + " has been correctly created.").build());
    }

    /**
     * CHK answers whether object 1 exists as the kind of object it names; FND whether its folder
     * holds an entry whose name contains the text of object 2 (any case). The answer is a node of
     * V2 SI/NO: "1" yes, "0" no.
     */
    public void fndChk(Fun fun, OutputStream out, FileServiceMethodType methodType, String app, Map<String, String> variables) throws Exception {
        FunUtils.checkImplementedParams(fun, methodType);
        Path path = new PathValidationService(fun, methodType, printer, app, variables).validateAndResolvePath();
        boolean found;
        if (methodType == FileServiceMethodType.FND_METHOD) {
            // Locale.ROOT keeps the match independent of the server's locale. An empty text
            // matches every entry, so FND then answers whether the folder holds anything.
            String text = fun.getObj2().getK().toLowerCase(Locale.ROOT);
            found = false;
            // A path that is missing or is not a folder answers "0" rather than failing.
            if (Files.isDirectory(path)) {
                try (Stream<Path> entries = Files.list(path)) {
                    found = entries.anyMatch(p -> p.getFileName().toString().toLowerCase(Locale.ROOT).contains(text));
                }
            }
        } else {
            // CHK answers "1" only if the path exists and its kind matches what object 1 names.
            found = Files.exists(path) && FunUtils.isCoherentWithObject(path, fun.getObj1());
        }
        printer.printTelbetixDataNode(out, TelbetixDataNodeBuilder.builder().obj("V2", "SI/NO").value(found ? "1" : "0").build(), false);
    }
}
