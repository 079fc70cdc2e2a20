package com.telbetix.kokos.sdk.events.listener;

import com.telbetix.kokos.sdk.caller.CallerUtils;
import com.telbetix.kokos.sdk.caller.ServiceCaller;
import com.telbetix.kokos.sdk.events.consumer.EventConsumer;
import com.telbetix.kokos.sdk.events.consumer.EventConsumerStartupContext;
import com.telbetix.kokos.sdk.events.model.A37Config;
import com.telbetix.kokos.sdk.events.model.TelbetixEvent;
import com.telbetix.kokos.sdk.fun.Fun;
import com.telbetix.kokos.sdk.model.ExecutionContext;
import com.telbetix.kokos.sdk.model.data.TelbetixDataTable;

import java.util.stream.Collectors;

/**
 * The listener program: LISTENER_ID names its configuration (~/etc/kokos/kokos-listeners/&lt;id&gt;.yaml,
 * regenerated from the A37 setup through LOA37_SE when LISTENER_APP is set). Each event that
 * reaches its queue &lt;id&gt; on telbetixEvtExchange runs the FUN F(EXB;&lt;pgm&gt;;&lt;exit&gt;) of that
 * configuration, with the event's data as INPUT, for the app &lt;env&gt; as user &lt;usr&gt;; the app's
 * registry says which micro executor serves it.
 */
public class FunListener extends KokosListener {

    private ExecutionContext context;

    public static void main(String[] args) throws Throwable {
        // try-with-resources closes the listener's own channel and connection once execute returns
        // or throws; EventConsumer consumes on a separate connection.
        try (FunListener listener = new FunListener()) {
            listener.execute();
        }
    }

    public FunListener() {
        super();
    }

    public FunListener(String id) {
        super(id);
    }

    /**
     * Consumes the listener's queue until the connection is lost for good or the JVM stops.
     */
    @Override
    public void execute() throws Throwable {
        A37Config config = getA37Config();
        context = CallerUtils.buildExecutionContext(config.getUsr(), config.getEnv());
        context.setServiceCaller(new ServiceCaller());
        EventConsumerStartupContext<TelbetixEvent> consumerContext =
                new EventConsumerStartupContext<>(config.getId(), TelbetixEvent.class, this::runFun);
        // A null ttl falls back to RABBITMQ_TTL, then to the 30 000 ms default.
        consumerContext.setTtl(config.getTtl());
        EventConsumer.startConsumerWithRetry(consumerContext);
    }

    /**
     * An ERROR message in the FUN's answer is thrown, so the event is rejected.
     */
    private void runFun(TelbetixEvent event) {
        A37Config config = getA37Config();
        // Entries become "key(value)" joined by spaces: {A=1, B=x} gives INPUT(A(1) B(x)); a null
        // data table gives INPUT().
        String input = event.getDataTable() == null ? "" : event.getDataTable().entrySet().stream()
                .map(e -> e.getKey() + "(" + e.getValue() + ")").collect(Collectors.joining(" "));
        Fun fun = Fun.fromString(String.format("F(EXB;%s;%s) INPUT(%s)", config.getPgm(), config.getExit(), input));
        try {
            // The answer is discarded; only an exception changes the outcome.
            context.executeFun(fun, TelbetixDataTable.class);
        } catch (Exception e) {
            // Wrapped because Consumer.accept cannot throw checked exceptions; the delivery
            // consumer then nacks without requeue.
            throw new RuntimeException(e);
        }
    }
}
