/*
 * Checks whether a fixed address is reachable by opening a TCP connection, sending an HTTP HEAD
 * request and running a callback only if the first response line is a valid HTTP status line.
 * start() cancels any earlier attempt and submits runProbe to a single background thread. Each
 * cancel() increments generation, and runProbe checks that counter through isCurrent, so a
 * replaced attempt stops without firing its callback. The socket in use is published in
 * currentSocket so cancel() can close it from another thread. After close(), calls to start() do
 * nothing.
 */
package com.galsatro.app.service;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public final class ConnectivityProbe implements AutoCloseable {
    /**
     * Time allowed for the supplier to return a non-null socket (0.6 s), retried every 50 ms.
     */
    private static final long CONNECT_TIMEOUT_NS = 600_000_000L;
    /**
     * Overall budget of 1.8 s, measured from just before connect, for connecting, writing the
     * request and reading the status line.
     */
    private static final long RESPONSE_TIMEOUT_NS = 1_800_000_000L;
    /**
     * Used only as the connect timeout in milliseconds; each read uses what is left of the
     * response budget instead.
     */
    private static final int READ_TIMEOUT_MS = 1000;

    /**
     * A null return means no socket yet, and runProbe retries until the connect deadline passes.
     */
    public interface SocketSupplier {
        Socket createSocket() throws IOException;
    }

    public static void closeQuietly(Socket socket) {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    public final InetSocketAddress target;
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public Future<?> probeTask;
    public Socket currentSocket;
    /**
     * A run keeps the value it saw when it started and stops once this differs.
     */
    public long generation;
    public boolean closed;

    public ConnectivityProbe() {
        this(new InetSocketAddress("1.1.1.1", 80));
    }

    public ConnectivityProbe(InetSocketAddress target) {
        this.target = target;
    }

    public synchronized void start(SocketSupplier socketSupplier, Runnable onReady) {
        if (closed) {
            return;
        }
        // Cancelling first increments generation, so the value captured next belongs only to this
        // new run.
        cancel();
        long startGeneration = generation;
        probeTask = executor.submit(() -> runProbe(startGeneration, socketSupplier, onReady));
    }

    public synchronized void cancel() {
        generation += 1L;
        if (probeTask != null) {
            probeTask.cancel(true);
            probeTask = null;
        }
        // Closing the socket unblocks a pending connect or read in runProbe, which then ends
        // through its IOException handler.
        closeQuietly(currentSocket);
        currentSocket = null;
    }

    @Override
    public synchronized void close() {
        closed = true;
        cancel();
        executor.shutdownNow();
    }

    public final void runProbe(long startGeneration, SocketSupplier socketSupplier, Runnable onReady) {
        Socket socket = null;
        try {
            long connectDeadline = System.nanoTime() + CONNECT_TIMEOUT_NS;
            while (isCurrent(startGeneration)) {
                socket = socketSupplier.createSocket();
                if (socket != null) break;
                if (System.nanoTime() >= connectDeadline) return;
                Thread.sleep(50L);
            }
            if (socket == null) return;
            synchronized (this) {
                // Rechecked under the lock, so a cancel() between creation and publication cannot
                // leave a socket that cancel() never sees.
                if (!isCurrent(startGeneration)) return;
                currentSocket = socket;
            }

            long responseDeadline = System.nanoTime() + RESPONSE_TIMEOUT_NS;
            socket.connect(target, READ_TIMEOUT_MS);
            socket.getOutputStream().write(
                    "HEAD / HTTP/1.1\r\nHost: 1.1.1.1\r\nConnection: close\r\n\r\n"
                            .getBytes(StandardCharsets.US_ASCII));
            socket.getOutputStream().flush();

            InputStream input = socket.getInputStream();
            StringBuilder response = new StringBuilder();
            // A server that never sends a newline is cut off after 128 characters.
            while (isCurrent(startGeneration) && response.length() < 128) {
                // Example: with 250 ms of the 1.8 s left, the next read waits at most 250 ms; less
                // than 1 ms left truncates to 0 and ends the run.
                long remainingMs = (responseDeadline - System.nanoTime()) / 1_000_000L;
                if (remainingMs <= 0L) return;
                socket.setSoTimeout((int) remainingMs);
                int value = input.read();
                if (value < 0) return;
                response.append((char) value);
                if (value == '\n') {
                    // Accepts lines such as "HTTP/1.1 204 No Content" or "HTTP/1.0 301", with any
                    // status from 100 to 599. Only the first line is examined, and the run returns
                    // whether it matched or not.
                    if (response.toString().matches("HTTP/1\\.[01] [1-5][0-9]{2}(?: [^\\r\\n]*)?\\r\\n")
                            && isCurrent(startGeneration)) {
                        onReady.run();
                    }
                    return;
                }
            }
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag that Thread.sleep cleared.
            Thread.currentThread().interrupt();
        } catch (IOException | RuntimeException ignored) {
        } finally {
            closeQuietly(socket);
            synchronized (this) {
                // Cleared only if it still refers to this run's socket, so a newer run's socket is
                // left in place.
                if (currentSocket == socket) {
                    currentSocket = null;
                }
            }
        }
    }

    public final synchronized boolean isCurrent(long startGeneration) {
        return startGeneration == generation && !Thread.currentThread().isInterrupted();
    }
}
