/*
 * Runs a VSCodeChannel inside the same process and feeds it through piped streams instead of a
 * socket. The constructor builds the pipes and a channel subclass whose sendPayload sorts outgoing
 * payloads: events go to a thread pool that hands them to the registered consumer, and anything
 * else becomes the pending response and wakes the waiting sender. start runs the channel on its
 * own thread and blocks until the channel reports it is ready. sendObject writes one framed JSON
 * message and waits on the shared locker for the reply; subclasses decide what counts as an event
 * and how replies become JardisResponse objects.
 */
package com.telbetix.jardis.endpoint;

import com.google.gson.Gson;
import com.telbetix.jardis.core.JardisConfiguration;
import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.VSCodeChannel;
import com.telbetix.jardis.core.commons.JardisResponse;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * In-memory Jardis endpoint, talking to a VSCodeChannel through piped streams
 */
public abstract class JardisMemory<R, E> extends JardisEndPoint {

	private static final Logger LOGGER = LoggerFactory.getLogger(JardisMemory.class);
	
    /**
     * Write end of the pipe whose read end is the channel's input; sendObject writes framed
     * requests here.
     */
    private final PipedOutputStream outToIn = new PipedOutputStream();
    
    @SuppressWarnings("rawtypes")
	private JardisResponse responsePayload;
    /**
     * Monitor guarding responsePayload: sendObject waits on it, while sendPayload and shutdown
     * notify it.
     */
    private final StringBuilder locker = new StringBuilder();
    private final Thread thread;
    private final VSCodeChannel vscc;
    private boolean started = false;
    private boolean shutdownDone = false;

    /**
     * Starts as a no-op consumer, so events that arrive before onChannelEvent is called are
     * dropped instead of reaching a null consumer.
     */
    private final AtomicReference<Consumer<E>> consumeEvent = new AtomicReference<>();

    /**
     * Monitor on which start waits until the channel's ready callback sets started.
     */
    private final StringBuilder waitingStartJardisLoop = new StringBuilder();
    private final ExecutorService eventDispatcherService = Executors.newCachedThreadPool(r -> {
        Thread t = Executors.defaultThreadFactory().newThread(r);
        t.setName("JardisMemory.eventDispatcherService");
        return t;
    });

    public JardisMemory() {
    	this(new JardisConfiguration());
	}
    
    public JardisMemory(JardisConfiguration jardisConfiguration) {
    	super(jardisConfiguration);
        consumeEvent.set(e -> {});
        try {
        	LOGGER.info("Creating JardisMemory");
            // The channel reads from this end, so bytes written to outToIn reach it.
            PipedInputStream in = new PipedInputStream(outToIn);
            PipedInputStream inToOut = new PipedInputStream();
            PipedOutputStream out = new PipedOutputStream(inToOut);
            // sendPayload is overridden without calling super, so payloads are routed in memory
            // here rather than written to the channel's output stream.
            vscc = new VSCodeChannel(in, out, jardisConfiguration) {
                @Override
                public void sendPayload(Object payload) {
                	JardisMemory.LOGGER.debug("payload: {}", payload);
                    if (isEvent(payload)) {
                        eventDispatcherService.submit(() -> {
                            consumeEvent.get().accept((E) payload);
                        });
                    } else {
                        // Reply path: the converted response is published under locker so the
                        // thread waiting in sendObject sees it once woken.
                        synchronized (locker) {
                            responsePayload = (JardisResponse) convertJardisResponse((R) payload);
                            notifyLocker(locker);
                        }
                    }
                }
            };

            vscc.setOnReadyForClientPaylodReading(() -> {
                started = true;
                synchronized (waitingStartJardisLoop) {
                    waitingStartJardisLoop.notifyAll();
                }
            });
            thread = new Thread(vscc);
            thread.setName("JardisMemory.VSCodeChannel-" + thread.getId());
            // When the channel shuts itself down, the endpoint skips calling back into it and only
            // stops the event dispatcher.
            vscc.setOnShutdowned(s -> {
            	shutdown(true);
            });
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public abstract JardisResponse<R> convertJardisResponse(R message);

    public abstract boolean isEvent(Object payload);

    /**
     * Called while locker is held to wake the sender; each subclass picks notify or notifyAll.
     */
    public abstract void notifyLocker(StringBuilder locker);

    public void start() {
    	LOGGER.info("start");
        thread.start();
        synchronized (waitingStartJardisLoop) {
            while (!started) {
                try {
                	LOGGER.info("Waiting jardis start");
                    waitingStartJardisLoop.wait();
                } catch (InterruptedException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    @Override
    public void shutdown() {
    	shutdown(false);
    }
    
    /**
     * Runs once, since shutdownDone turns later calls into no-ops. If the channel triggered it,
     * the channel is not shut down a second time; otherwise it is, and waiters on locker are
     * woken, so a pending sendObject finds no response and throws its timeout error instead of
     * waiting out the full interval.
     */
    private void shutdown(boolean shutdownNotifiedFromVscc) {
    	if (!shutdownDone) {
    		shutdownDone = true;
    		LOGGER.info("Shutdown JardisMemory");

    		if (!shutdownNotifiedFromVscc) {
    			vscc.shutdown();
    			synchronized (locker) {
    				locker.notifyAll();
    			}
    		}
    		eventDispatcherService.shutdown();
    		eventDispatcherService.shutdownNow();

    		LOGGER.info("Shutdown done");
    	}
    }

    @Override
    public boolean dispatchConsumableMessage(Message message) {
        verifyStarted();
        return vscc.getHandler().consume(message);
    }

    @Override
    public void dispatchBroadcastMessage(Message message) {
        verifyStarted();
        vscc.getHandler().receive(message);
    }

    public void onChannelEvent(Consumer<E> event) {
        this.consumeEvent.set(event);
    }

    /**
     * Frames the JSON body with a Content-Length header and a blank line, so a 42-byte body goes
     * out as "Content-Length: 42", then two CRLFs, then the body. The pending response is cleared
     * first so a stale reply cannot be returned.
     */
    public <T> T sendObject(Object object, Class<T> responseType) throws IOException, InterruptedException {
        byte[] json = new Gson().toJson(object).getBytes(StandardCharsets.UTF_8);
        String contentLength = "Content-Length: " + json.length;
        synchronized (locker) {
            responsePayload = null;
        }
        outToIn.write(contentLength.getBytes());
        outToIn.write("\r\n".getBytes());
        outToIn.write("\r\n".getBytes());
        outToIn.write(json);
        synchronized (locker) {
            if (responsePayload == null) {
                // Waits at most 10 seconds (10*1000 ms). If the payload is still null afterwards,
                // a timeout is reported; a failed response becomes an IOException carrying its
                // message.
                locker.wait(10*1000);
            }
        }
        if (responsePayload == null) {
            throw new IOException("Timeout");
        }
        if (!responsePayload.isSuccess()) {
            throw new IOException(responsePayload.getMessage());
        }
        // Unchecked cast, so a mismatched type only surfaces where the caller uses the result.
        return (T) responsePayload.getResponse();
    }

    /**
     * Guard used by the dispatch and send methods; it throws until start has seen the ready
     * callback.
     */
    void verifyStarted() {
        if (!started) {
            throw new IllegalStateException("Server not started");
        }
    }

}
