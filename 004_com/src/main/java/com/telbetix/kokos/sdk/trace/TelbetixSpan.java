package com.telbetix.kokos.sdk.trace;

import io.opentelemetry.api.GlobalOpenTelemetry;
import io.opentelemetry.api.trace.Span;
import io.opentelemetry.context.Context;
import io.opentelemetry.context.Scope;

/**
 * Classe {@code TelbetixSpan} che consente di gestire uno span di tracciamento del servizio cloud, 
 * in base alle configurazioni definite per l'OpenTelemetry.<br>
 * È possibile aprire o chiudere uno span in qualsiasi punto del servizio definito.<br> 
 * <h6>Pre-requisiti</h6>
 * Per poter scatenare un tracciamento, variabili d'ambiente del sistema eseguito, devono essere configurate in modo appropriato.
 */
public class TelbetixSpan {
    
    /**
     * Read once when the class is loaded, so later changes to the environment are not seen. This
     * value names the tracer used for every span.
     */
    private static final String TRACE_SERVICE_NAME = System.getenv("OTEL_SERVICE_NAME");
    private Span span;
    private Scope scope;

    /**
     * Metodo che consente l'apertura di uno span.<br>
     * Lo span viene aperto e nidificato in accordo allo status delle tracce settate in quel momento.<br>
     * @param spanName Nome dato allo span
     * @return L'istanza dello span aperta
     */
    public TelbetixSpan startSpan(String spanName) {
       // Each call replaces span and scope, so calling startSpan twice before endSpan leaves the
       // first span and scope with no reference. The new span becomes current, so spans started
       // after it on this thread become its children.
       span = GlobalOpenTelemetry.getTracer(TRACE_SERVICE_NAME)
            .spanBuilder(spanName)
            .setParent(Context.current())// collega questo span al contesto corrente
            .startSpan(); // inizio della "traccia" 
            // Imposta il contesto corrente al contesto della trace rispettiva
        
            scope = span.makeCurrent();
    
        return this;
    }

    /**
     * Metodo che consente la chiusura (e invio del tracciamento allo span corrispettivo gestito). <br>
     * Deve essere necessariamente chiamato tale metodo per poter fa collezionare i dati di telemetria allo span corrispettivo.
     */
    public void endSpan() {
        // Requires an earlier startSpan, otherwise span is null. Scopes are closed on the thread
        // that opened them and in reverse order of opening, so nested instances must end innermost
        // first.
        span.end();// termina lo span correntemente attivo
        scope.close();
    }
}
