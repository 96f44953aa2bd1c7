package oracle.apmaas.agent.runtime.handler;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * Base of the probe handlers: keeps the thread's flow context, the invocation that the current
 * flow entered through. The context is shared by all handlers, so an outbound probe finds what an
 * inbound probe wrote on the same thread.
 */
public class BaseInvocationHandler {
    protected static final Logger s_logger = Trace.getLogger(Trace.FunctionalArea.HANDLER);

    /**
     * There is no initial value, so reads give null until a write on the same thread.
     */
    private static final ThreadLocal<InvocationInfo> FLOW_CONTEXT = new ThreadLocal<InvocationInfo>();

    /**
     * @param info invocation information
     * @return the thread's flow context, null when there is none
     */
    public InvocationInfo readFlowContext(InvocationInfo info) {
        return FLOW_CONTEXT.get();
    }

    public void writeFlowContext(InvocationInfo info) {
        FLOW_CONTEXT.set(info);
    }

    public void clearFlowContext(InvocationInfo info) {
        FLOW_CONTEXT.remove();
    }

    /**
     * The handler's own clearing step before a refresh; subclasses that keep the context elsewhere
     * override it.
     */
    protected void innerClearFlowContext(InvocationInfo info) {
        FLOW_CONTEXT.remove();
    }

    public void refreshFlowContext(InvocationInfo info) {
        // The overridable clearing runs before the write, so a subclass can drop its own copy of
        // the context before the new one is set.
        innerClearFlowContext(info);
        writeFlowContext(info);
    }
}
