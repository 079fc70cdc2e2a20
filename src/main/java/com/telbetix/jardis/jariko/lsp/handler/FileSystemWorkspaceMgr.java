/*
 * Maps client URIs onto files under a per-user tree of the local workspace, then reads, moves and
 * deletes them there. Every operation goes through toLocalPath. It picks the first of the
 * session's workspace folders that contains the normalized path and rebuilds the same relative
 * path under localWorkspace/users/<OS user>. A URI outside every folder makes the operation throw
 * IllegalArgumentException before any file is touched.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.jariko.commons.JarikoUtils;
import com.telbetix.jardis.jariko.lsp.model.WorkspaceMgr;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The workspace kept on the server: a file of the client's workspace folder is the file at the
 * same place under LOCAL_WORKSPACE/users/OS_USER, which follows the client's renames and deletes.
 */
public class FileSystemWorkspaceMgr implements WorkspaceMgr {
    private final Path localWorkspace;
    private final JardisSession jardisSession;

    public FileSystemWorkspaceMgr(Path localWorkspace, JardisSession jardisSession) {
        this.localWorkspace = localWorkspace;
        this.jardisSession = jardisSession;
    }

    @Override
    public String load(URI uri) throws IOException {
        return Files.readString(toLocalPath(uri), StandardCharsets.UTF_8);
    }

    @Override
    public void renameFile(URI oldUri, URI newUri) throws IOException {
        Path target = toLocalPath(newUri);
        // Creating the parent directories first lets a rename move a file into a folder the server
        // does not have yet; Files.move still fails if the target exists, since no
        // REPLACE_EXISTING option is given.
        Files.createDirectories(target.getParent());
        Files.move(toLocalPath(oldUri), target);
    }

    @Override
    public void deleteFile(URI uri) throws IOException {
        // Deleting a file that is already gone is not an error.
        Files.deleteIfExists(toLocalPath(uri));
    }

    private Path toLocalPath(URI uri) {
        // Normalizing drops . and .. segments before the prefix test, so folder/a/../b is matched
        // as folder/b.
        Path path = JarikoUtils.uriToPath(uri).normalize();
        for (Path folder : jardisSession.getUserWorkspaceFoldersPaths()) {
            if (path.startsWith(folder)) {
                // Example: folder /home/w, path /home/w/src/a.rpgle and OS user u give
                // localWorkspace/users/u/src/a.rpgle; folders are tried in the session's order, so
                // with nested folders the first match wins.
                return localWorkspace.resolve("users").resolve(jardisSession.getOsUser()).resolve(folder.relativize(path));
            }
        }
        throw new IllegalArgumentException(uri + " is not in the workspace folders");
    }
}
