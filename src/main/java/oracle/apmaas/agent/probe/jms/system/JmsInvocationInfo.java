/*
 * Marks an invocation as a JMS one; it adds no fields, so all its state lives in the inherited
 * InvocationInfo.
 */
package oracle.apmaas.agent.probe.jms.system;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * Invocation information of a JMS call.
 */
public class JmsInvocationInfo extends InvocationInfo {

    public JmsInvocationInfo(OperationGenre operationGenre) {
        super(operationGenre);
    }
}
