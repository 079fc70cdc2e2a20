/*
 * Runs the RPG compiler on an in-memory source, resolving what the source refers to through the
 * program finders of the session's debuggee context. An error callback counts each reported error
 * and forwards it to the caller. If compilation then throws, the exception is dropped when errors
 * were counted and rethrown otherwise, so failures always reach the caller one way or the other.
 * checkSyntax is compile with no output stream and the binary format.
 */
package com.telbetix.jardis.jariko.lsp.handler;

import com.telbetix.jardis.core.lsp.handler.Context;
import com.telbetix.rpgparser.execution.Configuration;
import com.telbetix.rpgparser.execution.ErrorEvent;
import com.telbetix.rpgparser.execution.JarikoCallback;
import com.telbetix.rpgparser.parsing.ast.CompilationUnit;
import com.telbetix.rpgparser.parsing.facade.CopyBlocks;
import com.telbetix.rpgparser.utils.Format;
import com.telbetix.rpgparser.utils.RpgcompilerKt;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;

import kotlin.Unit;

/**
 * Compiles a source of the editor with the program finders of the session.
 */
public class JarikoCompiler {
    private final Context context;

    public JarikoCompiler(Context context) {
        this.context = context;
    }

    /**
     * Writes the compiled source to out in the format; errors go to the error consumer, and when
     * there is none the copies included and the source lines as the parser read them follow.
     */
    public void compile(String source, OutputStream out, Format format, Consumer<CopyBlocks> copyBlocksConsumer,
                        Consumer<ErrorEvent> errorEventConsumer, Consumer<String> parsingSourceConsumer) throws IOException {
        // Read after a thrown exception to decide whether the failure was already reported through
        // the consumer.
        AtomicInteger errors = new AtomicInteger();
        Configuration configuration = new Configuration();
        JarikoCallback jarikoCallback = new JarikoCallback();
        jarikoCallback.setOnError(errorEvent -> {
            errors.incrementAndGet();
            errorEventConsumer.accept(errorEvent);
            // The callback is a Kotlin function, so it must return Unit.INSTANCE.
            return Unit.INSTANCE;
        });
        configuration.setJarikoCallback(jarikoCallback);
        CompilationUnit compilationUnit;
        // The source is encoded as UTF-8 bytes; the stream is closed whether compile returns or
        // throws.
        try (InputStream in = new ByteArrayInputStream(source.getBytes(StandardCharsets.UTF_8))) {
            compilationUnit = RpgcompilerKt.compile(in, out, format, false,
                    JarikoLspHandler.getJarikoDebugeeContext(context).getProgramFinders(), configuration);
        } catch (RuntimeException e) {
            // With errors counted, the exception is taken as their consequence; with none, nothing
            // would tell the caller, so it propagates.
            if (errors.get() == 0) {
                throw e;
            }
            // Returning here skips both later consumers, so after a failure that was reported no
            // copy blocks or parsed lines are delivered.
            return;
        }
        // Reached whenever compile returns normally, even if the callback reported errors along
        // the way.
        copyBlocksConsumer.accept(compilationUnit.getCopyBlocks());
        compilationUnit.getSource().lines().forEach(parsingSourceConsumer);
    }

    public void checkSyntax(String source, Consumer<CopyBlocks> copyBlocksConsumer, Consumer<ErrorEvent> errorEventConsumer,
                            Consumer<String> parsingSourceConsumer) throws IOException {
        // Passes no output stream, so the caller gets only what the three consumers receive.
        compile(source, null, Format.BIN, copyBlocksConsumer, errorEventConsumer, parsingSourceConsumer);
    }
}
