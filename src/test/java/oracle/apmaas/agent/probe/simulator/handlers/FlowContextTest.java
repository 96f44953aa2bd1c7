/*
 * Checks two things about handler flow contexts. The four handlers share one flow context for the
 * thread, which a fresh SpringHandler can read, refresh and clear. SimulatorHandler keeps a
 * private stack that never touches it unless the system property
 * "oracle.apmaas.agent.delegate.flow" is "true".
 */
package oracle.apmaas.agent.probe.simulator.handlers;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.ejb.handlers.weblogic12.EjbWls12InvocationHandler;
import oracle.apmaas.agent.probe.jaxrs.handlers.JaxrsSubInvocationHandler;
import oracle.apmaas.agent.probe.jaxrs.handlers.JaxrsTomcatInvocationHandler;
import oracle.apmaas.agent.probe.spring.handler.SpringHandler;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;

/**
 * The thread's flow context as the handlers keep it.
 */
public class FlowContextTest {
    /**
     * Two distinct objects, so assertSame can tell which one a read returns.
     */
    private final InvocationInfo first = new InvocationInfo(OperationGenre.JMS);
    private final InvocationInfo second = new InvocationInfo(OperationGenre.JMS);

    /**
     * Resets the property and the shared context so a later test starts empty.
     */
    @After
    public void tearDown() {
        System.clearProperty("oracle.apmaas.agent.delegate.flow");
        new SpringHandler().clearFlowContext(null);
    }

    @Test
    public void handlersShareTheThreadFlowContext() {
        BaseInvocationHandler[] handlers = {new EjbWls12InvocationHandler(), new SpringHandler(),
            new JaxrsSubInvocationHandler(), new JaxrsTomcatInvocationHandler()};
        for (BaseInvocationHandler handler : handlers) {
            handler.writeFlowContext(first);
            // A fresh SpringHandler sees what another handler wrote, so the context belongs to the
            // thread, not to a handler instance.
            assertSame(first, new SpringHandler().readFlowContext(null));
            handler.refreshFlowContext(second);
            assertSame(second, handler.readFlowContext(null));
            handler.clearFlowContext(second);
            assertNull(handler.readFlowContext(null));
        }
    }

    @Test
    public void simulatorKeepsItsOwnStackUnlessDelegated() {
        SimulatorHandler simulator = new SimulatorHandler();
        simulator.writeFlowContext(first);
        simulator.writeFlowContext(second);
        // Refreshing with first leaves second on top of the simulator's stack, and nothing reaches
        // the shared context.
        simulator.refreshFlowContext(first);
        assertSame(second, simulator.readFlowContext(null));
        assertNull(new SpringHandler().readFlowContext(null));
        // Each clear pops one entry: second, then first.
        simulator.clearFlowContext(null);
        assertSame(first, simulator.readFlowContext(null));
        simulator.clearFlowContext(null);
        assertNull(simulator.readFlowContext(null));

        // With delegation on, the simulator writes, refreshes and clears the shared context
        // instead.
        System.setProperty("oracle.apmaas.agent.delegate.flow", "true");
        simulator.writeFlowContext(first);
        assertSame(first, new SpringHandler().readFlowContext(null));
        simulator.refreshFlowContext(second);
        assertSame(second, simulator.readFlowContext(null));
        simulator.clearFlowContext(null);
        assertNull(new SpringHandler().readFlowContext(null));
    }
}
