/*
 * Marks an invocation as a SOA one, the type the EDN handler's calls take; it adds no fields
 * beyond InvocationInfo's.
 */
package oracle.apmaas.agent.probe.soa.system;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * Invocation information of a SOA call.
 */
public class SoaInvocationInfo extends InvocationInfo {

    public SoaInvocationInfo(OperationGenre operationGenre) {
        super(operationGenre);
    }
}
