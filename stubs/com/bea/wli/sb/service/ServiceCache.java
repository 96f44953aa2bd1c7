// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bea.wli.config.Ref;

/**
 * The deployed services by their reference.
 */
public class ServiceCache {
    private static final ServiceCache INSTANCE = new ServiceCache();

    private final Map<Ref, Service> services = new ConcurrentHashMap<Ref, Service>();

    public static ServiceCache getInstance() {
        return INSTANCE;
    }

    /** Deploys a service. */
    public void register(Ref ref, Service service) {
        services.put(ref, service);
    }

    /** @return the service, null when none is deployed under the reference */
    public Service get(Ref ref) {
        return services.get(ref);
    }
}