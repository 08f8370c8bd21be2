/*
 * Gives UI code a view of a running NetCoreService through OperationInterface, passing each getter
 * to the service's static accessors. getLatencyProbeInfo builds a new LatencyProbe on each call,
 * and gets null when the session is not connected on a permitted network.
 */
package com.galsatro.app.service;

import com.galsatro.app.service.latency.LatencyProbe;

public class OperationBridge implements NetCoreService.OperationInterface {
    public final NetCoreService service;
    public OperationBridge(NetCoreService service)
    {
        this.service = service;
    }
    @Override
    public NetCoreService.StatsReader getTrafficStats() {
        return NetCoreService.getTrafficStats(service);
    }

    @Override
    public NetCoreService.ConnectionSnapshot getConnectionInfo() {
        return NetCoreService.getConnectionSnapshot(service);
    }

    @Override
    public LatencyProbe getLatencyProbeInfo() {
        return NetCoreService.getOperationSnapshot(service);
    }
}
