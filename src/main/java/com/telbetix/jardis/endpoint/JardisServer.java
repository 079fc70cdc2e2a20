/*
 * Serves channels over TCP. start opens a listener for editor connections and, when a shutdown
 * port is configured, an admin listener, each served by an accept loop on a fixed-size thread
 * pool. Each accepted editor connection becomes a VSCodeChannel that is registered by id and run
 * on that pool, and it removes itself from the map when it reports shutdown. Dispatch methods fan
 * messages out over a snapshot of the live channels. shutdown sets a flag, closes both listeners,
 * stops the pool, shuts channels down and stops the LSP service workers.
 */
package com.telbetix.jardis.endpoint;

import com.telbetix.jardis.core.Message;
import com.telbetix.jardis.core.VSCodeChannel;
import com.telbetix.jardis.core.lsp.handler.LspServiceWorkers;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.logging.LogManager;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class JardisServer extends JardisEndPoint<JardisServerConfiguration> {

	private static final Logger LOGGER = LoggerFactory.getLogger(JardisServer.class);

	/**
	 * One fixed pool runs the accept loops, each channel and each admin request, so maxThreads
	 * bounds all of them together. For example, with 4 threads and an admin listener, two threads
	 * are held by the accept loops and at most two channels or admin requests run at once.
	 */
	private final ExecutorService executors;
	
	/**
	 * Keyed by channel id and synchronized, because the accept loop adds entries while channel
	 * shutdown callbacks remove them from other threads.
	 */
	private final Map<String, VSCodeChannel> channels = Collections.synchronizedMap(new HashMap<>());
	
	private ServerSocket vscodeServerSocket;
	private ServerSocket adminServerSocket;
	/**
	 * Set by shutdown, so the accept loops stop and the IOExceptions thrown by closed sockets are
	 * not logged as errors.
	 */
	private boolean shutdowned = false;

	public JardisServer() throws IOException {
		this(new JardisServerConfiguration());
	}
	
	public JardisServer(JardisServerConfiguration configuration) throws IOException {
		super(configuration);
		// Without a logging file, java.util.logging is configured from the classpath resource
		// /logging.properties; otherwise the named file is read and then closed by
		// try-with-resources.
		if (configuration.getLoggingFile() == null) {
	        LogManager.getLogManager().readConfiguration(JardisServer.class.getResourceAsStream("/logging.properties"));
		} else {
			try (InputStream in = Files.newInputStream(Paths.get(configuration.getLoggingFile()))) {
	        	LogManager.getLogManager().readConfiguration(in);
			}
		}
		ThreadFactory threadFactory = r -> {
			Thread t = Executors.defaultThreadFactory().newThread(r);
			t.setName(configuration.getName() + " - " + t.getName());
			return t;
		};
		executors = Executors.newFixedThreadPool(configuration.getMaxThreads(), threadFactory);
	}
	
	/**
	 * Reads the bound port, which differs from the configured one when port 0 asks the system for
	 * a free port.
	 */
	public int getPort() {
		return vscodeServerSocket.getLocalPort();
	}

	public int getAdminPort() {
		return adminServerSocket.getLocalPort();
	}

	public void start() {
		try {
			LOGGER.info("Creating {} listener", configuration.getName());
			vscodeServerSocket = new ServerSocket(configuration.getPort(), configuration.getBacklog());
			LOGGER.info("Listener created at port: {}", "" + vscodeServerSocket.getLocalPort());
			
			// A negative shutdown port disables the admin listener; zero or above creates it.
			if (configuration.getShutdownPort() >= 0) {
				LOGGER.info("Creating admin listener");
				adminServerSocket = new ServerSocket(configuration.getShutdownPort(), configuration.getBacklog());
				LOGGER.info("Listener created at port: {}", "" + adminServerSocket.getLocalPort());
			} else {
				adminServerSocket = null;
			}

			executors.submit(this::acceptVscodeConnections);
			if (adminServerSocket != null) {
				executors.submit(this::acceptAdminConnections);
			} else {
				LOGGER.info("Admin listener was not started because shutdown port was not specified");
			}
			
		} catch (IOException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Dispatch a consumable message
	 *
	 * @param message the consumable message
	 * @return true if the message was consumed otherwise false
	 */
	@Override
	public boolean dispatchConsumableMessage(Message message) {
		// Iterates a copy, so channels added or removed concurrently cannot disturb the loop.
		// Stops at the first handler that consumes the message and returns false when none does,
		// including when there are no channels.
		for (VSCodeChannel channel : new ArrayList<>(channels.values())) {
			if (channel.getHandler().consume(message)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Dispatch a broadcast message
	 *
	 * @param message the broadcast message
	 */
	@Override
	public void dispatchBroadcastMessage(Message message) {
		// Every live channel's handler receives the message, unlike consume, which stops at the
		// first taker.
		for (VSCodeChannel channel : new ArrayList<>(channels.values())) {
			channel.getHandler().receive(message);
		}
	}
	
	private void closeServerSockets() {
		if (vscodeServerSocket != null) {
			try {
				vscodeServerSocket.close();
			} catch (IOException ex) {
				LOGGER.warn(ex.getMessage(), ex);
			}
		}
		if (adminServerSocket != null) {
			try {
				adminServerSocket.close();
			} catch (IOException ex) {
				LOGGER.warn(ex.getMessage(), ex);
			}
		}
	}

	public void shutdown() {
		LOGGER.info("Executing shutdown");

		this.shutdowned = true;
		
		// Closing the listeners makes the blocked accept calls throw, and because shutdowned is
		// already set those loops exit without logging an error.
		closeServerSockets();
		executors.shutdownNow();
		
		// Iterates a snapshot, so removals from the map during the loop cannot upset it.
		for (VSCodeChannel channel : new ArrayList<>(channels.values())) {
			LOGGER.info("Shutdowning {}", channel.getId());
			channel.shutdown();
		}
		LspServiceWorkers.shutdownWorkers();

		LOGGER.info("Server shutdowned");
	}

	private void acceptVscodeConnections() {
		while (!shutdowned) {
			LOGGER.info("Starting Jardis Server");
			LOGGER.info("Waiting vscode connection on port: {}, backlog: {}",  "" + getPort(), "" + configuration.getBacklog());
			try {
				Socket socket = vscodeServerSocket.accept();
				LOGGER.info("Accepted vscode connection from: {}", socket.getInetAddress());
				VSCodeChannel channel = new VSCodeChannel(socket.getInputStream(), socket.getOutputStream(), configuration);
				// The channel removes itself from the map by id once it reports shutdown.
				channel.setOnShutdowned(id -> {
					LOGGER.info("Received shutdowned event from channel: {}", id);
					channels.remove(id);
					LOGGER.info("Alive channels: {}", channels);
				});
				// Registered before it is submitted, so dispatch can see the channel as soon as it
				// starts running.
				channels.put(channel.getId(), channel);
				LOGGER.info("Starting channel: {}", channel.getId());
				LOGGER.info("Alive channel: {}", channels);
				executors.submit(channel);
			} catch (IOException e) {
				if (!shutdowned) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

	private void acceptAdminConnections() {
		while (!shutdowned) {
			LOGGER.info("Waiting admin connection on port: {}, backlog: {}",  "" + getAdminPort(), "" + configuration.getBacklog());
			try {
				Socket socket = adminServerSocket.accept();
				LOGGER.info("Accepted admin connection from: {}", socket.getInetAddress());
				executors.submit(() -> {
					// Each admin connection is read on a pool thread. Its first line is compared
					// with the configured shutdown password, and a match shuts the whole server
					// down; a null line or a mismatch only logs. The reader closes the stream
					// afterwards.
					try (BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream()))) {
						String password = reader.readLine();
						if (password != null && password.equals(this.configuration.getShutdownPassword())) {
							LOGGER.info("Password ok starting shutdown process");
							shutdown();
						} else {
							LOGGER.info("Wrong password");
						}
					} catch (IOException e) {
						LOGGER.error(e.getMessage(), e);
					}
				});
			} catch (IOException e) {
				if (!shutdowned) {
					LOGGER.error(e.getMessage(), e);
				}
			}
		}
	}

}
