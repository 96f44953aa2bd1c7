// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.dispatcher;

import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.transports.RequestMetaData;

/**
 * A dispatched request as it was received: its meta data and payload.
 */
public class DispatchRequest {
    private final RequestMetaData metaData;
    private final Source payload;

    public DispatchRequest(RequestMetaData metaData, Source payload) {
        this.metaData = metaData;
        this.payload = payload;
    }

    public RequestMetaData getMetaData() {
        return metaData;
    }

    public Source getPayload() {
        return payload;
    }
}