package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.model.Source;

import java.io.IOException;
import java.net.URI;
import java.util.Optional;

/**
 * Data Access Object interface for retrieving DSL source code.
 */
public interface DSLSourceDAO {
    
    /**
     * Retrieves the source code of a DSL.
     * 
     * @param sourceType Type of the source
     * @param library Location of the library holding the source
     * @param dslName Name of the DSL
     * @return Optional containing Source with the DSL source code if found
     * @throws IOException if there's an error reading the source
     */
    Optional<Source> getSource(Source.SourceType sourceType, URI library, String dslName) throws IOException;

}
