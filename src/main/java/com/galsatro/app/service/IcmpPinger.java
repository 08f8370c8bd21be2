/*
 * Measures round-trip latency with ICMP or ICMPv6 echo over a non-blocking datagram socket
 * connected to one address. The constructor opens and configures the socket, hands the descriptor
 * to the callback before connecting and requires the callback to confirm the route. Any failure
 * there closes the descriptor before rethrowing. Each probe() sends one packet with the next
 * sequence number and the random payload chosen at construction, then polls for up to one second
 * for a matching reply. It returns the delay in milliseconds, or -1 on timeout. The route check is
 * repeated before sending and before returning a result.
 */
package com.galsatro.app.service;

import android.os.Build;
import android.os.SystemClock;
import android.system.ErrnoException;
import android.system.Os;
import android.system.OsConstants;
import android.system.StructPollfd;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.security.SecureRandom;

import unnamed.PacketCodec;
import unnamed.ExceptionUtils;

public final class IcmpPinger implements ReconnectingProbe.Prober {
    public interface SocketRouteCheck {
        void onSocketReady(FileDescriptor fd) throws IOException, ClassNotFoundException, IllegalAccessException, NoSuchFieldException, NoSuchMethodException, InvocationTargetException;
        boolean isRouteValid();
    }

    public final FileDescriptor fd;
    public final SocketRouteCheck callback;
    public final boolean ipv6;
    /**
     * Filled once with random bytes and reused in every packet, so replies can be checked against
     * the sent packet.
     */
    public final byte[] payload = new byte[24];
    /**
     * Pre-incremented in probe(), so the first packet carries 1.
     */
    public int sequence;

    public IcmpPinger(InetAddress address, SocketRouteCheck callback) throws IllegalAccessException, ErrnoException, IOException, ClassNotFoundException, NoSuchMethodException, InvocationTargetException, NoSuchFieldException {
        this.callback = callback;
        ipv6 = address instanceof Inet6Address;
        new SecureRandom().nextBytes(payload);
        int type = OsConstants.SOCK_DGRAM;
        // Non-blocking mode is requested at creation before API 30 and through fcntl afterwards.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            type |= OsConstants.O_NONBLOCK;
        }
        // A datagram socket with the ICMP protocol is the kernel's ping socket, which needs no
        // raw-socket privileges.
        fd = Os.socket(ipv6
                        ? OsConstants.AF_INET6
                        : OsConstants.AF_INET,
                type,
                ipv6
                        ? OsConstants.IPPROTO_ICMPV6
                        : OsConstants.IPPROTO_ICMP);
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                int flags = Os.fcntlInt(fd, OsConstants.F_GETFL, 0);
                Os.fcntlInt(fd, OsConstants.F_SETFL,
                        flags | OsConstants.O_NONBLOCK);
            }
            // Called before connect, so the callback can act on the descriptor while it is still
            // unconnected.
            callback.onSocketReady(fd);
            if (!callback.isRouteValid()) throw new IOException("Latency route changed");
            // Port 0 because ICMP has no ports.
            Os.connect(fd, address, 0);
        } catch (Exception | LinkageError e) {
            // LinkageError is caught too, so the descriptor is closed even when a platform call is
            // missing.
            close();
            throw e;
        }
    }

    @Override
    public int probe() throws ErrnoException, IOException, InterruptedException {
        if (Thread.currentThread().isInterrupted()) throw new InterruptedException();
        if (!callback.isRouteValid()) {
            ExceptionUtils.throwIoException("Latency route changed");
            return 0;
        }
        byte[] packet = PacketCodec.buildPacket(ipv6, ++sequence, payload);
        // A monotonic clock, so wall-clock changes do not distort the measured delay.
        long start = SystemClock.elapsedRealtimeNanos();
        Os.write(fd, packet, 0, packet.length);
        StructPollfd poll = new StructPollfd();
        poll.fd = fd;
        poll.events = (short) OsConstants.POLLIN;
        byte[] response = new byte[256];
        while (!Thread.currentThread().isInterrupted()) {
            long remaining = 1_000_000_000L
                    - (SystemClock.elapsedRealtimeNanos() - start);
            if (remaining <= 0L) return -1;
            int ready;
            try {
                // The poll waits between 1 and 100 ms, so the interrupt flag is rechecked at least
                // every 100 ms. Example: 350 ms left polls 100 ms, and 0.4 ms left polls 1 ms.
                ready = Os.poll(new StructPollfd[] {poll},
                        (int) Math.min(100L,
                                Math.max(1L, remaining / 1_000_000L)));
            } catch (ErrnoException e) {
                if (e.errno == OsConstants.EINTR) {
                    continue;
                }
                throw e;
            }
            if (ready == 0) {
                continue;
            }
            if ((poll.revents & (OsConstants.POLLERR
                    | OsConstants.POLLHUP
                    | OsConstants.POLLNVAL)) != 0) {
                ExceptionUtils.throwIoException("ICMP socket unavailable");
                return 0;
            }
            try {
                int count = Os.read(fd, response, 0, response.length);
                long elapsed = SystemClock.elapsedRealtimeNanos() - start;
                // A reply read after the one-second budget is ignored, and the next pass returns
                // -1.
                if (elapsed > 1_000_000_000L) continue;
                // Replies that do not match the sent packet, such as late answers to an earlier
                // sequence, are skipped.
                if (!PacketCodec.isValidPacket(response, count, ipv6, packet)) continue;
                if (!callback.isRouteValid()) throw new IOException("Latency route changed");
                // Rounds to the nearest millisecond with a minimum of 1, so 0.3 ms gives 1 and
                // 12.6 ms gives 13.
                return Math.max(1, (int) Math.round(elapsed / 1_000_000.0));
            } catch (ErrnoException e) {
                // EAGAIN means the non-blocking read found no data after all, so polling resumes.
                if (e.errno == OsConstants.EAGAIN || e.errno == OsConstants.EINTR) continue;
                throw e;
            }
        }
        // Reached only when the loop ends because the thread was interrupted.
        throw new InterruptedException();
    }

    @Override
    public void close() {
        try {
            // Also used by the constructor's failure path; errors on close are ignored.
            Os.close(fd);
        } catch (ErrnoException | LinkageError ignored) {
        }
    }
}
