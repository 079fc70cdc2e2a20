/*
 * Lists the file formats the J7 layer recognizes, each with a dotted extension and a readable
 * label, and resolves a format either from an extension or from its constant name; both lookups
 * return an empty Optional instead of throwing when nothing matches.
 */
package com.telbetix.kokos.service.j7;

import java.util.Arrays;
import java.util.Optional;

public enum J7FileType {
    PDF(".pdf", "Portable Document Format"),
    XLS(".xls", "Microsoft Excel 97-2003"),
    XLSX(".xlsx", "Microsoft Excel (Open XML)"),
    CSV(".csv", "Comma-Separated Values"),
    JSON(".json", "JavaScript Object Notation"),
    ISON(".ison", "Telbetix ISON format"),
    XML(".xml", "Extensible Markup Language"),
    TXT(".txt", "Plain text"),
    HTML(".html", "HyperText Markup Language"),
    DOC(".doc", "Microsoft Word 97-2003"),
    DOCX(".docx", "Microsoft Word (Open XML)"),
    ODT(".odt", "OpenDocument Text"),
    PNG(".png", "PNG Image"),
    JPG(".jpg", "JPEG Image"),
    /**
     * The constant name differs from the extension here, so fromName accepts "prq" but not
     * "parquet", while fromExtension accepts "parquet" or ".parquet".
     */
    PRQ(".parquet", "Apache Parquet columnar storage");

    private final String extension;
    private final String description;

    J7FileType(String extension, String description) {
        this.extension = extension;
        this.description = description;
    }

    public String getExtension() {
        return extension;
    }

    public String getDescription() {
        return description;
    }

    public static Optional<J7FileType> fromExtension(String ext) {
        if (ext == null) return Optional.empty();
        // A missing leading dot is added and matching ignores case, so "csv", ".csv" and ".CSV"
        // all resolve to CSV.
        String cleanExt = ext.startsWith(".") ? ext : "." + ext;
        return Arrays.stream(values())
            .filter(t -> t.getExtension().equalsIgnoreCase(cleanExt))
            .findFirst();
    }

    public static Optional<J7FileType> fromName(String name) {
        try {
            // Uppercasing lets "xlsx" match XLSX; an unknown name becomes empty, but a null name
            // is not caught here and surfaces as a NullPointerException.
            return Optional.of(valueOf(name.toUpperCase()));
        } catch (IllegalArgumentException e) {
            return Optional.empty();
        }
    }
}
