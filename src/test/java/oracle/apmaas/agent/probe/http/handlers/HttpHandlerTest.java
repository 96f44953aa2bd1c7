/*
 * Tests the outbound side of HttpHandler. With an inbound flow context put on the thread by
 * writeFlowContext, generatePropagationContexts fills the call's deployment fields and operation
 * id and returns a V1 and a current-format context. Both are read back through
 * PropagationContextProcessor. A last test checks the path-format rules that come from the
 * configuration file.
 */
package oracle.apmaas.agent.probe.http.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.EntryPoint;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.jaxrs.handlers.JaxrsBaseInvocationHandler;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.agent.runtime.helper.OperationHelper;
import oracle.apmaas.agent.testing.ConfigurationFile;
import oracle.apmaas.common.agentToEngine.base.ObjectId;

public class HttpHandlerTest {
    @Rule
    public ConfigurationFile configuration = new ConfigurationFile();

    private final HttpHandler handler = new HttpHandler();

    @After
    public void tearDown() {
        // Clears the thread's flow context after each test, so the context written by call() does
        // not reach the next test.
        handler.clearFlowContext(null);
    }

    /**
     * Puts a servlet flow context with operation id 7 and the given inbound info on the thread
     * before the call exists, because generatePropagationContexts reads that context. It returns
     * an unsent HTTP call to shop.example.com:8443.
     */
    private InvocationInfo call(String operationName, PropagationInfo inbound) {
        InvocationInfo flow = new InvocationInfo(OperationGenre.SERVLET);
        flow.operationId = new ObjectId(7);
        flow.propagationInfoRef = inbound;
        handler.writeFlowContext(flow);
        InvocationInfo info = new InvocationInfo(OperationGenre.HTTP);
        info.operationName = operationName;
        info.targetHost = "shop.example.com";
        info.targetPort = 8443;
        return info;
    }

    @Test
    public void outboundCallCarriesTheInboundTraceToTheComputedCallee() {
        PropagationInfo inbound = new PropagationInfo();
        inbound.serverId = new ObjectId(1);
        inbound.globalStartId = 2;
        inbound.requestTypeId = new ObjectId(3);
        inbound.instanceGlobalSeedValue = 4;
        inbound.dyeConfig = "dye";
        inbound.operationInvocationHandle = 5;
        InvocationInfo info = call("/cart", inbound);

        String[] contexts = handler.generatePropagationContexts(info);

        assertEquals("shop.example.com", info.deploymentName);
        assertEquals("remote server shop.example.com:8443", info.additionalDeploymentInfo);
        // The expected id is computed from the same deployment name, operation name, host and
        // port. The assertion therefore checks how the handler derives the id, not a fixed number.
        InvocationInfo expected = new InvocationInfo(OperationGenre.HTTP);
        expected.deploymentName = "shop.example.com";
        expected.operationName = "/cart";
        expected.targetHost = "shop.example.com";
        expected.targetPort = 8443;
        OperationHelper.computeOperationId(expected, true);
        assertEquals(expected.operationId, info.operationId);

        PropagationInfo v1 = PropagationContextProcessor.deserializePropagationContextV1(contexts[0]);
        PropagationInfo current = PropagationContextProcessor.deserializePropagationContext(contexts[1]);
        // Both formats are expected to carry the inbound server, start, request type, seeds, dye
        // and handle. The caller's operation 7 becomes callerId, the computed id becomes calleeId,
        // and no flags are set.
        for (PropagationInfo sent : new PropagationInfo[] {v1, current}) {
            assertEquals(new ObjectId(1), sent.serverId);
            assertEquals(2, sent.globalStartId);
            assertEquals(new ObjectId(3), sent.requestTypeId);
            assertEquals(new ObjectId(7), sent.callerId);
            assertEquals(info.operationId, sent.calleeId);
            assertEquals(4, sent.instanceGlobalSeedValue);
            assertEquals(info.instanceLocalSeedValueOverride, sent.instanceLocalSeedValue);
            assertEquals("dye", sent.dyeConfig);
            assertEquals(5, sent.operationInvocationHandle);
            assertFalse(sent.isUnknownCalleeId());
            assertEquals(0, sent.flags);
        }
    }

    @Test
    public void unknownOperationAndAsynchronousCallAreFlagged() {
        // An empty operation name is expected to mark the callee as unknown, and the asynchronous
        // call adds the second flag; the two flags are OR'ed together in flags.
        InvocationInfo info = call("", new PropagationInfo());
        info.isAsynchronousCall = true;

        PropagationInfo sent = PropagationContextProcessor.deserializePropagationContext(
                handler.generatePropagationContexts(info)[1]);

        assertTrue(sent.isUnknownCalleeId());
        assertEquals(PropagationInfo.UNKNOWN_CALLEE_ID | PropagationInfo.CALL_IS_ASYNCHRONOUS, sent.flags);
    }

    @Test
    public void pathFormatRulesComeFromTheConfigurationFileAndFollowItsChanges() throws Exception {
        JaxrsBaseInvocationHandler jaxrs = new JaxrsBaseInvocationHandler();
        // With no PathFormat setting, both the HTTP handler and the JAX-RS handler return null.
        assertNull(handler.formatUrlPath("/users/12", EntryPoint.JAXRS));
        assertNull(jaxrs.formatUrlPath("/users/12"));

        // Rules are separated by ", " and written as pattern=>replacement. Tracing
        // /users/12/items/3, each number becomes {id} and /users/ becomes /people/, which gives
        // /people/{id}/items/{id}.
        configuration.write("PathFormat.JAXRS=/[0-9]+=>/{id}, /users/=>/people/");
        assertEquals("/people/{id}/items/{id}", handler.formatUrlPath("/users/12/items/3", EntryPoint.JAXRS));
        assertEquals("/people/{id}", jaxrs.formatUrlPath("/users/12"));

        // With rules only for another entry point, JAX-RS is expected to return the path
        // unchanged, not null as it did before any setting existed.
        configuration.write("PathFormat.OTHER=a=>b");
        assertEquals("/users/12", jaxrs.formatUrlPath("/users/12"));
    }
}
