package com.telbetix.jardis.jariko.commons;

import com.telbetix.jardis.core.JardisSession;
import com.telbetix.jardis.core.dap.model.Source;
import com.telbetix.jardis.core.lsp.model.WorkspaceFolder;
import com.telbetix.jardis.jariko.dap.handler.JarikoDebugeeContext;

import java.net.URI;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

/**
 * The RPG settings of a Jardis server, kept in its configuration settings under
 * {@link #SETTINGS_KEY}: how a session gets the context its programs run in, the optional local
 * workspace, and the callbacks to the host program.
 */
public class JarikoLanguageConfig {

    /**
     * JarikoUtils.getJarikoLanguageConfig reads this key as a literal string, so the two must
     * change together.
     */
    public static final String SETTINGS_KEY = "com.telbetix.jardis.jariko.commons.jarikoConfig";

    /**
     * The source files whose members are copies, not programs.
     */
    public enum CopyFileName {
        QILEGEN, QCPYSRC;

        public static boolean isCopy(String file) {
            // The match is exact and case-sensitive, so callers upper-case the name first. A null
            // file gives false.
            return Arrays.stream(values()).anyMatch(copyFileName -> copyFileName.name().equals(file));
        }
    }

    private final Function<JardisSession, JarikoDebugeeContext> contextSupplier;
    private final String localWorkspace;
    private JardisCallbackHandlers jardisCallbackHandlers = new JardisCallbackHandlers();

    public JarikoLanguageConfig(Function<JardisSession, JarikoDebugeeContext> contextSupplier, String localWorkspace) {
        this.contextSupplier = contextSupplier;
        this.localWorkspace = localWorkspace;
    }

    public String getLocalWorkspace() {
        return localWorkspace;
    }

    public JardisCallbackHandlers getJardisCallbackHandlers() {
        return jardisCallbackHandlers;
    }

    public void setJardisCallbackHandlers(JardisCallbackHandlers jardisCallbackHandlers) {
        this.jardisCallbackHandlers = jardisCallbackHandlers;
    }

    /**
     * The supplier runs again on every call. The default one from JarikoUtils builds a new context
     * each time.
     */
    public JarikoDebugeeContext createLaunchedProgramContext(JardisSession jardisSession) {
        return contextSupplier.apply(jardisSession);
    }

    /**
     * Gives the DAP source of a program or copy name: its file path, or, for a source inside a jar,
     * a sourceReference registered in the context, whose content the client asks with the source
     * request.
     */
    public Function<String, Source> getSourceSupplier(List<WorkspaceFolder> workspaceFolders, JarikoDebugeeContext jarikoDebugeeContext) {
        // The context's finder list is read on each lookup, so finders added later are seen.
        Function<String, URI> uriSupplier = JarikoUtils.sourceUriSupplier(jarikoDebugeeContext::getProgramFinders);
        return name -> {
            Source source = new Source();
            source.setName(name);
            URI uri = uriSupplier.apply(name);
            // A name that no finder resolves gives a Source that carries only its name.
            if (uri != null && uri.getScheme().equals("jar")) {
                // The lock covers both the lookup and the insert, so two threads cannot give one
                // jar URI two ids, or one id to two URIs.
                synchronized (jarikoDebugeeContext.getSourceReferenceIds()) {
                    // A URI already registered keeps its id. A new one gets size + 1: with ids 1
                    // and 2 in the map, the next jar source gets 3.
                    Integer id = jarikoDebugeeContext.getSourceReferenceIds().entrySet().stream()
                            .filter(entry -> entry.getValue().equals(uri)).map(entry -> entry.getKey()).findFirst()
                            .orElse(jarikoDebugeeContext.getSourceReferenceIds().size() + 1);
                    jarikoDebugeeContext.getSourceReferenceIds().put(id, uri);
                    source.setSourceReference(id);
                }
            } else if (uri != null) {
                source.setPath(Paths.get(uri).toString());
            }
            return source;
        };
    }
}
