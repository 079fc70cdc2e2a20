/*
 * Fetches DSL source from a remote micro executor rather than from disk. It builds a LET function
 * call from the source type and name and dispatches it to the handler named by the library URI
 * host. The written response is parsed as a data tree, and the first child's value is returned as
 * a UTF-8 stream.
 */
package com.telbetix.kokos.sdk.dao;

import com.telbetix.kokos.sdk.caller.MicroExecutorServiceCaller;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.Source;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTree;
import com.telbetix.kokos.sdk.model.data.TelbetixMessage;
import com.telbetix.kokos.sdk.util.ObjectMapperWrapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Optional;

public class MicroExecutorDSLSourceDAO implements DSLSourceDAO {

    /**
     * The first %s receives the SourceType enum name and the second receives the DSL name.
     */
    private static final String funFormat = "F(HTM;A£_159_02;LET) 1(MB;%s;%s) 2(OJ;*LIB;)";
    private final ExecutionContext context;

    public MicroExecutorDSLSourceDAO(ExecutionContext context) {
        this.context = context;
    }

    @Override
    public Optional<Source> getSource(Source.SourceType type, URI library, String dslName) throws IOException {
        Fun fun = Fun.fromString(funFormat.formatted(type.name(), dslName));
        // Only the URI host selects the executor; the path is not used.
        String handler = library.getHost();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        MicroExecutorServiceCaller caller = new MicroExecutorServiceCaller();
        try {
            caller.dispatch(handler, fun, context, out);
            TelbetixDataTree tree = ObjectMapperWrapper.getReader().readValue(out.toString(), TelbetixDataTree.class);
            if (tree.getMessages() != null) {
                for (TelbetixMessage m:tree.getMessages()) {
                    // A single ERROR-gravity message fails the whole lookup, even if the tree also
                    // carries children.
                    if (m.getGravity().equals(TelbetixMessage.TelbetixMessageGravity.ERROR)) {
                        throw new IOException("Communication with micro executor %s failed".formatted(handler));
                    }
                }
            }
            // Only the first child is read; a tree with no children throws here and is wrapped
            // below.
            return Optional.of(new Source(type, dslName, library, new ByteArrayInputStream(tree.getChildren().getFirst().getValue().getBytes(StandardCharsets.UTF_8))));
        } catch (Exception e) {
            // Every failure, including the IOException thrown above, is rewrapped, so callers see
            // the original as the cause.
            throw new IOException(e);
        }
    }

}
