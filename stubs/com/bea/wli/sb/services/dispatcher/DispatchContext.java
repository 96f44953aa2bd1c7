// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.services.dispatcher;

import com.bea.wli.sb.services.dispatcher.callback.DispatchCallback;

/**
 * One dispatch of a request to a service.
 */
public interface DispatchContext {

    DispatchOptions getOptions();

    DispatchRequest getRequest();

    /** @return what is called back with the response */
    DispatchCallback getCallback();
}