/*
 * Resolves RPG programs, copy members, APIs and API descriptors for the interpreter by reading
 * .rpgle sources from the application's libraries first, then from classpath resources under
 * libraries/std. Each lookup builds a relative path, opens it through SourceManager and parses it
 * inside loadJarikoArtifact. That method wraps parse failures in a private checked error, so they
 * can be told apart from failures to open the file. A failure to open the library file falls
 * through to the resource copy, while a parse failure of the library copy is rethrown unchecked.
 * The lookups share only the App and the resource root.
 */
package com.telbetix.kokos.sdk.rpgle;

import com.telbetix.kokos.sdk.model.App;
import com.telbetix.kokos.sdk.trace.TelbetixSpan;
import com.telbetix.kokos.sdk.util.SourceManager;
import com.telbetix.rpgparser.interpreter.RpgProgram;
import com.telbetix.rpgparser.parsing.ast.Api;
import com.telbetix.rpgparser.parsing.ast.ApiDescriptor;
import com.telbetix.rpgparser.parsing.ast.ApiId;
import com.telbetix.rpgparser.parsing.ast.LoadApiPolicy;
import com.telbetix.rpgparser.parsing.ast.SourceProgram;
import com.telbetix.rpgparser.parsing.facade.Copy;
import com.telbetix.rpgparser.parsing.facade.CopyId;
import com.telbetix.rpgparser.rpginterop.RpgProgramFinder;

import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProgramFinder implements RpgProgramFinder {
    private final App env;
    /**
     * Root prefixed to each relative path for the resource fallback, so JASRC/FOO.rpgle is looked
     * up as libraries/std/JASRC/FOO.rpgle.
     */
    private final Path INTERNAL_RESOURCE_PATH = Paths.get("libraries", "std");
    private static final Logger LOGGER = LoggerFactory.getLogger(ProgramFinder.class);
    /**
     * Returned by findApiDescriptor when the resource fallback for a descriptor also fails; the
     * policy is Static and the other three arguments are null.
     */
    static final ApiDescriptor DEFAULT_API_DESCRIPTOR = new ApiDescriptor(LoadApiPolicy.Static, null, null, null);

    public ProgramFinder(App env) {
        this.env = env;
    }

    @Override
    public RpgProgram findRpgProgram(String programName) {
        // The span covers both the library attempt and the resource fallback, and is closed on
        // return or on any exception.
        try (TelbetixSpan findSpan = new TelbetixSpan()) {
            findSpan.startSpan("ProgramFinder - Find program " + programName);
            LOGGER.debug("Trying to find Rpg Program {}", programName);
            // A registered alias replaces the requested name for the file path and the parse;
            // names with no alias are used unchanged, so an alias mapping FOO to BAR loads
            // JASRC/BAR.rpgle.
            String concreteProgramName = env.getRegistry().getRpgProgramsAliases().getOrDefault(programName, programName);
            final Path filePath = Paths.get("JASRC", concreteProgramName + ".rpgle");

            try (InputStream is = SourceManager.getFileAsStream(env.getLibraries(), filePath)) {
                LOGGER.debug("Loading Rpg Program {} in libraries", programName);
                // The supplier runs inside this try while the stream is still open; a parse
                // failure becomes LoadJarikoArtifactError and is caught just below, so the
                // resource fallback is skipped.
                return loadJarikoArtifact(concreteProgramName, () -> RpgProgram.Companion.fromInputStream(is, concreteProgramName, SourceProgram.RPGLE));
            } catch (LoadJarikoArtifactError e) {
                throw new RuntimeException(e);
            } catch (Exception e) {
                // Reached for any other exception, such as the library file not opening; the
                // resource copy is parsed directly, and any failure carries the file path in its
                // message.
                try (InputStream is = SourceManager.getFileFromResourceAsStream(INTERNAL_RESOURCE_PATH.resolve(filePath))) {
                    LOGGER.debug("Loading Rpg Program {} in resources", programName);
                    return RpgProgram.Companion.fromInputStream(is, concreteProgramName, SourceProgram.RPGLE);
                } catch (Exception ex) {
                    throw new RuntimeException("Error during loading " + filePath + " file", ex);
                }
            }
        }
    }

    @Override
    public Copy findCopy(CopyId copy) {
        // The copy's file names the directory and its member names the file, so file QCPYSRC and
        // member HDR give QCPYSRC/HDR.rpgle.
        final Path filePath = Paths.get(copy.getFile(), copy.getMember() + ".rpgle");

        try (InputStream is = SourceManager.getFileAsStream(env.getLibraries(), filePath)) {
            // copy.toString() only names the artifact in the error message; a broken library copy
            // is rethrown rather than replaced by the resource copy.
            return loadJarikoArtifact(copy.toString(), () -> Copy.Companion.fromInputStream(is));
        } catch (LoadJarikoArtifactError e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            try (InputStream is = SourceManager.getFileFromResourceAsStream(INTERNAL_RESOURCE_PATH.resolve(filePath))) {
                return Copy.Companion.fromInputStream(is);
            } catch (Exception ex) {
                throw new RuntimeException("Error during loading " + filePath + " file", ex);
            }
        }
    }

    @Override
    public Api findApi(ApiId apiId) {
        final Path filePath = Paths.get(apiId.getFile(), apiId.getMember() + ".rpgle");

        try (InputStream is = SourceManager.getFileAsStream(env.getLibraries(), filePath)) {
            return loadJarikoArtifact(apiId.toString(), () -> Api.Companion.loadApi(is, SourceProgram.RPGLE));
        } catch (LoadJarikoArtifactError e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            try (InputStream is = SourceManager.getFileFromResourceAsStream(INTERNAL_RESOURCE_PATH.resolve(filePath))) {
                return Api.Companion.loadApi(is, SourceProgram.RPGLE);
            } catch (Exception ex) {
                throw new RuntimeException("Error during loading " + filePath + " file", ex);
            }
        }
    }

    @Override
    public ApiDescriptor findApiDescriptor(ApiId apiId) {
        // Descriptors sit beside the API source under the same file and member with a
        // .descriptor.rpgle suffix.
        final Path filePath = Paths.get(apiId.getFile(),  apiId.getMember() + ".descriptor.rpgle");

        try (InputStream is = SourceManager.getFileAsStream(env.getLibraries(), filePath)) {
            return loadJarikoArtifact(apiId.toString(), () -> Api.Companion.loadApiDescriptor(is, SourceProgram.RPGLE));
        } catch (LoadJarikoArtifactError e) {
            throw new RuntimeException(e);
        } catch (Exception e) {
            try (InputStream is = SourceManager.getFileFromResourceAsStream(INTERNAL_RESOURCE_PATH.resolve(filePath))) {
                return Api.Companion.loadApiDescriptor(is, SourceProgram.RPGLE);
            } catch (Exception ex) {
                // Unlike the other lookups, a resource descriptor that is missing or does not
                // parse is not fatal; a parse failure of the library descriptor is still rethrown
                // above.
                LOGGER.warn("Cannot find apiDescriptor for {}, returning: {}", apiId, DEFAULT_API_DESCRIPTOR, ex);
                return DEFAULT_API_DESCRIPTOR;
            }
        }
    }

    /**
     * Turns any exception from the supplier into the checked LoadJarikoArtifactError that names
     * the artifact, so callers can keep parse failures out of their resource-fallback catch.
     */
    private <T> T loadJarikoArtifact(String name, Supplier<T> jarikoArtifactSupplier) throws LoadJarikoArtifactError {
        try {
            return jarikoArtifactSupplier.get();
        } catch (Exception e) {
            throw new LoadJarikoArtifactError("Error during loading " + name, e);
        }
    }

    private class LoadJarikoArtifactError extends Exception {
        public LoadJarikoArtifactError(String message, Throwable cause) {
            super(message, cause);
        }
    }
}
