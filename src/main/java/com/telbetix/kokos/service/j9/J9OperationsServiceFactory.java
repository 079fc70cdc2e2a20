package com.telbetix.kokos.service.j9;

import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.ufr.repository.RepositoryFactory;
import com.telbetix.kokos.ufr.repository.model.Repository;
import com.telbetix.kokos.ufr.util.PathUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Factory for the J9 Operations Service of a repository, by the repository's type.
 */
public class J9OperationsServiceFactory {

    /** The service of the repository with this code; an unknown code throws IllegalArgumentException. */
    public static AbstractJ9OperationsService create(String repositoryCode) {
        Repository<Path> repository = RepositoryFactory.get(repositoryCode);
        if (repository == null) {
            throw new IllegalArgumentException("No J9 repository with code '" + repositoryCode + "'");
        }
        // A switch expression with no default must cover every repository type, so adding a type
        // needs a case here.
        return switch (repository.getType()) {
            case SHARE -> new ShareJ9OperationsService(repository.getLocation());
        };
    }

    /**
     * A shared folder: a J9 code less its repository code is the file's path in the folder.
     */
    public static class ShareJ9OperationsService extends AbstractJ9OperationsService {
        private final Path folder;

        public ShareJ9OperationsService(Path folder) {
            // The folder is normalized once here because resolve compares it with a normalized
            // path. An unnormalized folder such as "/data/./repo" would never be its prefix.
            this.folder = folder.normalize();
        }

        @Override
        public byte[] downloadFile(ExecutionContext context, Fun fun) throws IOException {
            return Files.readAllBytes(resolve(fun));
        }

        /** The file's folders are made when missing. */
        @Override
        public void uploadFile(ExecutionContext context, Fun fun, byte[] content) throws IOException {
            Path file = resolve(fun);
            Files.createDirectories(file.getParent());
            Files.write(file, content);
        }

        /** A code climbing out of the folder with ".." is refused, as the file service refuses it. */
        private Path resolve(Fun fun) {
            String code = fun.getObj1().getK();
            Path file = folder.resolve(PathUtils.removeRepositoryCodePrefix(code)).normalize();
            // Path.startsWith compares whole name elements, not characters, so a sibling folder
            // such as "/data/repo2" is not taken as inside "/data/repo".
            if (!file.startsWith(folder)) {
                throw new IllegalArgumentException("J9 code " + code + " is outside its repository");
            }
            return file;
        }
    }
}
