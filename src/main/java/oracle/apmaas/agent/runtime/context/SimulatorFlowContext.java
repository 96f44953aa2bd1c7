package oracle.apmaas.agent.runtime.context;

import java.util.ArrayDeque;
import java.util.Deque;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;

/**
 * The simulator probe's own flow context: a stack of invocations per thread, so nested simulated
 * calls each see their own entry.
 */
public class SimulatorFlowContext {
    /**
     * initialValue gives each thread its own context on first use, so getContext never returns
     * null.
     */
    private static final ThreadLocal<SimulatorFlowContext> CONTEXT = new ThreadLocal<SimulatorFlowContext>() {
        @Override
        protected SimulatorFlowContext initialValue() {
            return new SimulatorFlowContext();
        }
    };

    /**
     * ArrayDeque refuses null elements, so pushing a null invocation throws NullPointerException.
     */
    private final Deque<InvocationInfo> stack = new ArrayDeque<InvocationInfo>();

    public static SimulatorFlowContext getContext() {
        return CONTEXT.get();
    }

    public void pushFlowContext(InvocationInfo info) {
        stack.push(info);
    }

    /** @return the top entry, null when the stack is empty */
    public InvocationInfo peekFlowContext() {
        return stack.peek();
    }

    /** @return the removed top entry, null when the stack is empty */
    public InvocationInfo popFlowContext() {
        return stack.poll();
    }
}
