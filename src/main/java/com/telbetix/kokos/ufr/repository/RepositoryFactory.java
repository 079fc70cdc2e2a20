package com.telbetix.kokos.ufr.repository;

import com.telbetix.kokos.me.fileservice.model.FileServiceConfig;
import com.telbetix.kokos.ufr.repository.model.Repository;
import com.telbetix.kokos.ufr.repository.model.RepositoryType;

import java.nio.file.Path;
import java.util.Map;

/**
 * The J9 repositories are the shared folders of the file service ("shares" of me-java-fileservice.yaml): each alias
 * is the code of a SHARE repository on its folder.
 */
public class RepositoryFactory {

    /** The repository of a code, matched in any case as the file service matches aliases; null when none is configured. */
    public static Repository<Path> get(String code) {
        // Aliases are scanned in map order and the first that matches wins; each call builds a new
        // Repository.
        for (Map.Entry<String, String> share : FileServiceConfig.getInstance().getSharesMap().entrySet()) {
            // A null code matches no alias, so null is returned.
            if (share.getKey().equalsIgnoreCase(code)) {
                return new Repository<>(RepositoryType.SHARE, Path.of(share.getValue()));
            }
        }
        return null;
    }
}
