// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.alsb.flow.resources.flow.info;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bea.wli.config.Ref;
import com.bea.wli.config.component.NotFoundException;

/**
 * The deployed split-join flows by their reference.
 */
public final class FlowInfoFactory {
    private static final Map<Ref, FlowInfo> flows = new ConcurrentHashMap<Ref, FlowInfo>();

    private FlowInfoFactory() {
    }

    /** Deploys a flow. */
    public static void register(Ref ref, FlowInfo flowInfo) {
        flows.put(ref, flowInfo);
    }

    public static FlowInfo get(Ref ref) throws NotFoundException {
        FlowInfo flowInfo = flows.get(ref);
        if (flowInfo == null) {
            throw new NotFoundException("No flow " + ref.getFullName());
        }
        return flowInfo;
    }
}