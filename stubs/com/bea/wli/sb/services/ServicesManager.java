// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.services.metadata.ServiceMetadata;

/**
 * The metadata of the deployed services by their reference.
 */
public class ServicesManager {
    private static final ServicesManager INSTANCE = new ServicesManager();

    private final Map<Ref, ServiceMetadata> metadata = new ConcurrentHashMap<Ref, ServiceMetadata>();

    public static ServicesManager get() {
        return INSTANCE;
    }

    /** Deploys a service's metadata. */
    public void register(Ref ref, ServiceMetadata serviceMetadata) {
        metadata.put(ref, serviceMetadata);
    }

    /** @return the metadata, null when no service is deployed under the reference */
    public ServiceMetadata getServiceMetadata(Ref ref) {
        return metadata.get(ref);
    }
}