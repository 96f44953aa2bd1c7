// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.sources;

import java.io.IOException;
import java.io.InputStream;

/**
 * A message payload.
 */
public interface Source {

    /** @param options how to render the payload, null for its own form */
    InputStream getInputStream(Object options) throws IOException;
}