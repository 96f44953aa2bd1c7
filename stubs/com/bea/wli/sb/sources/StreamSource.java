// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.sources;

import java.io.InputStream;

/**
 * A payload that can be read once only, straight from the transport.
 */
public class StreamSource implements Source {
    private final InputStream stream;

    public StreamSource(InputStream stream) {
        this.stream = stream;
    }

    @Override
    public InputStream getInputStream(Object options) {
        return stream;
    }
}