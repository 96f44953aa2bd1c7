package oracle.apmaas.agent.probe.simulator.handlers;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.runtime.context.SimulatorFlowContext;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * A flow handler for the simulator probe. Unless flow handling is delegated to
 * {@link BaseInvocationHandler}, this probe uses its own flow context {@link SimulatorFlowContext}.
 */
public class SimulatorHandler extends BaseInvocationHandler {

    /**
     * Pushes the flow context.
     * @param info invocation info
     **/
    @Override
    public void writeFlowContext(InvocationInfo info) {
        // The delegate flag is read on every call, so the push here, the peek in readFlowContext
        // and the pop in clearFlowContext only stay paired if the flag does not change in between.
        if (GlobalDefinitions.getBoolean("oracle.apmaas.agent.delegate.flow", false)) {
            super.writeFlowContext(info);
        } else {
            // The simulator context works as a stack: each write pushes one entry that
            // clearFlowContext later pops.
            SimulatorFlowContext ctx = SimulatorFlowContext.getContext();
            ctx.pushFlowContext(info);
        }
    }

    /**
     * Does nothing unless flow handling is delegated to the base handler.
     * @param info invocation info
     **/
    @Override
    public void refreshFlowContext(InvocationInfo info) {
        // Without delegation a refresh is a no-op, since the pushed entry stays on the stack until
        // clearFlowContext pops it.
        if (GlobalDefinitions.getBoolean("oracle.apmaas.agent.delegate.flow", false)) {
            super.refreshFlowContext(info);
        }
    }

    /**
     * Reads the flow context.
     * @param info invocation information
     * @return read flow context
     */
    @Override
    public InvocationInfo readFlowContext(InvocationInfo info) {
        if (GlobalDefinitions.getBoolean("oracle.apmaas.agent.delegate.flow", false)) {
            return super.readFlowContext(info);
        }

        // Peeking leaves the stack unchanged, so several reads between a write and a clear all see
        // the same entry.
        SimulatorFlowContext ctx = SimulatorFlowContext.getContext();
        return ctx.peekFlowContext();
    }
    
    /**
     * Clears the flow context.
     * @param info invocation information
     **/
    @Override
    public void clearFlowContext(InvocationInfo info) {
        if (GlobalDefinitions.getBoolean("oracle.apmaas.agent.delegate.flow", false)) {
            super.clearFlowContext(info);
        } else {
            // Pops exactly one entry, undoing the matching writeFlowContext push.
            SimulatorFlowContext ctx = SimulatorFlowContext.getContext();
            ctx.popFlowContext();
        }
    }

}
