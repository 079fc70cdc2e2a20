package com.telbetix.kokos.me.fileservice.builder;

import com.telbetix.kokos.me.fileservice.model.TelbetixPathObject;
import com.telbetix.kokos.me.fileservice.util.PathUtils;
import com.telbetix.kokos.sdk.model.data.TelbetixDataNode;
import com.telbetix.kokos.sdk.util.TelbetixDataNodeBuilder;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * A tree node for a path under a folder object: its code (a J1 PATHDIR or PATHFILE object) as
 * value and its name as decode. Only a folder in an expandable listing is left open for children.
 */
public class TelbetixTreeNodeBuilder {

    /**
     * The value is the folder object's K plus this entry's path relative to the folder's actual
     * path. A path with no file name, such as a root, shows its whole text as decode.
     */
    public static TelbetixDataNode convertNode(Path path, TelbetixPathObject folder, boolean expandable) {
        boolean isDir = Files.isDirectory(path);
        TelbetixDataNode node = TelbetixDataNodeBuilder.builder()
                .obj("J1", isDir ? "PATHDIR" : "PATHFILE")
                .value(PathUtils.getTelbetixCode(folder, path))
                .decode(path.getFileName() == null ? path.toString() : path.getFileName().toString())
                .build();
        // A file, or any entry of a listing that isn't expandable, is marked as a forced leaf.
        node.setForcedLeaf(!(expandable && isDir));
        return node;
    }
}
