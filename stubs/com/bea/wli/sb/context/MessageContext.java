// Stand-in for the service bus class of that name (the host service bus), which no
// registry serves: only what the agent's service bus probes call.
package com.bea.wli.sb.context;

import com.bea.wli.sb.pipeline.PipelineException;
import com.bea.wli.sb.transports.RequestMetaData;

/**
 * The message that a pipeline works on, with its variables.
 */
public interface MessageContext {

    /** @return the operation of the message, as the pipeline resolved it */
    String getOperation() throws PipelineException;

    Object getVariableValue(String name) throws PipelineException;

    RequestMetaData getRequestMetaData(boolean copy);

    /** @return the {@link Message} */
    Object getMessage();
}