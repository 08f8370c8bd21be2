/*
 * Wraps an Opener so that measurements run on a Prober that is opened lazily and replaced after
 * repeated failures. Each measure call opens a prober if none is held, then takes one reading.
 * After three negative readings in a row, it closes the prober so the next call opens a fresh one.
 * After close, no further prober is opened.
 */
package com.galsatro.app.service;

import android.system.ErrnoException;

import java.io.Closeable;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;

import unnamed.AppLog;

public final class ReconnectingProbe implements Closeable {
    static final int MAX_CONSECUTIVE_FAILURES = 3;

    public interface Prober extends Closeable {
        int probe() throws ErrnoException, IOException, InterruptedException;
    }

    public interface Opener {
        Prober open() throws ErrnoException, IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;
    }

    public final Opener opener;
    public Prober probe;
    public int consecutiveFailures;
    public boolean closed;

    public ReconnectingProbe(Opener opener) {
        this.opener = opener;
    }

    public int measure() throws ErrnoException, IOException, ClassNotFoundException, IllegalAccessException, InterruptedException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException {
        if (closed) {
            AppLog.warn("Probe closed");
            return 0;
        }
        // The interrupt check comes before any opening or probing, so a stopped caller does no
        // further I/O.
        if (Thread.currentThread().isInterrupted()) {
            throw new InterruptedException();
        }
        if (probe == null) {
            // If opening throws, the field stays null and the next call tries again.
            probe = opener.open();
        }
        int rtt = probe.probe();
        consecutiveFailures = rtt < 0 ? consecutiveFailures + 1 : 0;
        // Reopen the probe after repeated failures.
        if (consecutiveFailures >= MAX_CONSECUTIVE_FAILURES) {
            releaseProbe();
            consecutiveFailures = 0;
        }
        return rtt;
    }

    @Override
    public void close() throws IOException {
        closed = true;
        releaseProbe();
    }

    public final void releaseProbe() throws IOException {
        Prober current = probe;
        // The field is cleared before closing, so even if close throws, no closed prober is
        // reused.
        probe = null;
        if (current != null) {
            current.close();
        }
    }
}
