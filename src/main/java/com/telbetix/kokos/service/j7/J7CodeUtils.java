package com.telbetix.kokos.service.j7;

import com.telbetix.kokos.ufr.model.J7Object;
import com.telbetix.kokos.ufr.model.J8Object;
import com.telbetix.kokos.ufr.model.J9Object;
import com.telbetix.kokos.ufr.repository.RepositoryFactory;
import com.telbetix.kokos.ufr.repository.model.Repository;
import com.telbetix.kokos.ufr.repository.model.RepositoryType;
import com.telbetix.kokos.ufr.util.PathUtils;

/**
 * Utility class for J7 code manipulation.
 */
public class J7CodeUtils {

    /**
     * Create J7 object from J7 code components.
     *
     * @param p The physical type (P).
     * @param k The J9 code (K).
     * @return J7Object instance.
     */
    public static J7Object fromFunObj(String p, String k) {
        // P and K are both checked before parsing, so the error names the part that is missing
        // instead of failing deeper in PathUtils.
        if (p == null || p.isEmpty()) {
            throw new IllegalArgumentException("J7 file type (P) cannot be null or empty");
        }
        if (k == null || k.isEmpty()) {
            throw new IllegalArgumentException("J7 J9 code (K) cannot be null or empty");
        }

        // Validate P (must be a valid value from J7FileType)
        J7FileType fileType = J7FileType.fromName(p)
            .orElseThrow(() -> new IllegalArgumentException("Unknown J7 file type: " + p));

        // Extract components from K
        String repositoryCode = PathUtils.extractRepositoryCode(k);
        // K is split into repository code, parent path and file name; the file name's extension is
        // what decides the J7 type.
        String name = PathUtils.getFileName(k);
        String parentPath = PathUtils.removeRepositoryCodePrefix(PathUtils.getParentPath(k));
        J8Object parent = new J8Object(repositoryCode, parentPath, "");
        J9Object j9 = new J9Object(parent, name);
        J7Object j7 = new J7Object(j9);

        // Validate P corresponds to the one derived from the code
        J7FileType derivedType = j7.getFileType();
        // The declared P must match the type taken from K's extension, ignoring case. For example,
        // P "xlsx" with K ending in ".csv" is rejected.
        if (derivedType != null && derivedType.name().equalsIgnoreCase(p)) {
            return j7;
        } else {
            String actualType = (derivedType != null) ? derivedType.name() : "UNKNOWN";
            throw new IllegalArgumentException("J7 type mismatch: requested '" + p + "' but file nature is '" + actualType + "' (" + k + ")");
        }
    }

    public static boolean isJ7Type(String type) {
        return "J7".equals(type);
    }

    public static boolean isJ9Type(String type) {
        return "J9".equals(type);
    }

    /**
     * Create J7Object from T/P/K components following the logical path structure.
     * <p>
     * Supported patterns:
     * <ul>
     *   <li>J9 Pattern: T="J9", P=RepositoryType, K=full code including file extension</li>
     *   <li>J7 Pattern: T="J7", P=FileType name (XLSX, CSV, etc.), K=full code including file extension</li>
     * </ul>
     *
     * @param t The logical type (T) - must be "J7" or "J9"
     * @param p The physical type (P)
     * @param k The logical code (K)
     * @return J7Object instance
     * @throws IllegalArgumentException if components are invalid or unsupported
     */
    public static J7Object fromFunObj(String t, String p, String k) {
        // For T "J7", P is read as a file type name; for T "J9", it is read as a repository type.
        if (isJ7Type(t)) {
            return fromFunObj(p, k);
        }

        // Pattern 1: J9 (Direct Physical File)
        // T="J9", P=RepositoryType, K=full code including file extension
        if (isJ9Type(t)) {
            if (p == null || p.isBlank()) {
                throw new IllegalArgumentException("J9 repository type (P) cannot be null or empty");
            }
            if (k == null || k.isBlank()) {
                throw new IllegalArgumentException("J9 code (K) cannot be null or empty");
            }

            String repositoryCode = PathUtils.extractRepositoryCode(k);

            // A J9 code has to carry a repository prefix, because the parent J8Object is built
            // from it.
            if (repositoryCode == null || repositoryCode.isBlank()) {
                throw new IllegalArgumentException("Invalid J9 code: missing repository code in K='" + k + "'");
            }

            // Validate P matches the repository type resolved from K.
            RepositoryType declaredType;
            try {
                declaredType = RepositoryType.fromString(p);
            } catch (Exception e) {
                throw new IllegalArgumentException("Unsupported J9 repository type (P): '" + p + "'");
            }
            RepositoryType resolvedType = resolveRepositoryType(repositoryCode);
            // When the repository type cannot be resolved, it gives null and the declared P is
            // accepted without a cross-check.
            if (resolvedType != null && resolvedType != declaredType) {
                throw new IllegalArgumentException(
                    "J9 repository type mismatch: declared '" + declaredType + "' but code '" + repositoryCode +
                    "' resolves to '" + resolvedType + "'");
            }

            String name = PathUtils.getFileName(k);
            String parentPath = PathUtils.removeRepositoryCodePrefix(PathUtils.getParentPath(k));

            J8Object parent = new J8Object(repositoryCode, parentPath, "");
            J9Object j9 = new J9Object(parent, name);
            J7Object j7 = new J7Object(j9);

            // Ensure an underlying file type can be derived
            if (j7.getFileType() == null) {
                // Even in the J9 pattern, the extension must map to a J7FileType, so the returned
                // object always has a file type.
                throw new IllegalArgumentException("Cannot derive J7 type from J9 code extension: " + k);
            }

            return j7;
        }

        throw new IllegalArgumentException(
            "Unsupported object type: '" + t + "'. Supported types: J7, J9");
    }

    /**
     * Resolves the repository type through the configured repository mapping, falling back
     * to inference from the code. Returns {@code null} when the type cannot be determined.
     */
    private static RepositoryType resolveRepositoryType(String repositoryCode) {
        // A configured repository takes precedence over guessing the type from the code's text.
        Repository<?> repository = RepositoryFactory.get(repositoryCode);
        if (repository != null) {
            return repository.getType();
        }
        // Fallback: infer the type from the code with its trailing digits stripped.
        String inferred = repositoryCode.replaceAll("[0-9]+$", "");
        try {
            return RepositoryType.fromString(inferred);
        } catch (Exception e) {
            return null;
        }
    }
}
