/*
 * Wraps a J9Object, resolving a file type from its extension once at construction and delegating
 * code, name and repository lookups to it. The file type and wrapped object are fixed, while the
 * repository type stays mutable through its setter. getFullCode joins a fixed prefix, the type
 * name and the wrapped object's full code, and toString reuses it. The builder collects only the
 * wrapped object and repository type, applying the type after construction.
 */
package com.telbetix.kokos.ufr.model;

import com.telbetix.kokos.service.j7.J7FileType;
import com.telbetix.kokos.ufr.repository.model.RepositoryType;

public class J7Object {
    private final J9Object j9Object;
    private final J7FileType fileType;
    private RepositoryType type;

    // Costruttore
    public J7Object(J9Object j9Object) {
        // Rejecting null here means every delegating getter can call the wrapped object without
        // its own check.
        if (j9Object == null) {
            throw new IllegalArgumentException("J9Object cannot be null");
        }
        this.j9Object = j9Object;
        // An extension with no matching J7FileType leaves the file type null rather than failing,
        // which getFullCode later reports as UNKNOWN.
        this.fileType = J7FileType.fromExtension(j9Object.getExtension())
                                  .orElse(null);
    }
    
    // Getters
    public J9Object getJ9Object() {
        return j9Object;
    }
    
    public J7FileType getFileType() {
        return fileType;
    }

    public RepositoryType getType() {
        return type;
    }

    public void setType(RepositoryType type) {
        this.type = type;
    }

    // Metodi di util (delegati a j9Object)
    public String getJ9Code() {
        return j9Object.getFullCode();
    }
    
    public String getJ8Code() {
        return j9Object.getParent().getFullCode();
    }
    
    public String getRepositoryCode() {
        return j9Object.getRepositoryCode();
    }
    
    public String getName() {
        return j9Object.getName();
    }
    
    public String getFullCode() {
        var ft = getFileType();
        // For an unmatched extension and a wrapped full code of ABC, this yields J7;UNKNOWN;ABC.
        String typeName = ft != null ? ft.name() : "UNKNOWN";
        return "J7;" + typeName + ";" + getJ9Code();
    }

    // Method Builder 
    public static Builder builder() { return new Builder(); }
    
    public static class Builder {
        private J9Object j9Object;
        private RepositoryType type;

        public Builder j9Object(J9Object j9Object) { this.j9Object = j9Object; return this; }
        public Builder type(RepositoryType type) { this.type = type; return this; }

        // Metodi deprecati mantenuti per compatibilità: i valori vengono ignorati
        @Deprecated public Builder j9Code(String j9Code) { return this; }
        @Deprecated public Builder fileType(Object fileType) { return this; }
        @Deprecated public Builder name(String name) { return this; }
        @Deprecated public Builder j8Code(String j8Code) { return this; }
        @Deprecated public Builder repositoryCode(String repositoryCode) { return this; }
        @Deprecated public Builder fullCode(String fullCode) { return this; }

        public J7Object build() {
            // Goes through the checking constructor, so building without calling j9Object throws
            // IllegalArgumentException; an unset type stays null.
            J7Object obj = new J7Object(j9Object);
            obj.setType(type);
            return obj;
        }
    }
    
    @Override
    public String toString() { return "J7Object[" + getFullCode() + "]"; }
}
