/*
 * Round-trips propagation contexts in both wire formats between PropagationContextProcessor and
 * the JAX-RS, JMS, SOA EDN and mediator handlers. The fixture gives each id a distinct value, so
 * each assertion shows which field a handler took. One test rebuilds flow contexts from serialized
 * text, and one reads back what the outbound handlers write. A third checks that text in the other
 * format, or malformed text, reads as null.
 */
package oracle.apmaas.agent.probe.jaxrs.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.jms.handlers.JmsMessageListenerHandler;
import oracle.apmaas.agent.probe.jms.handlers.JmsSyncClientHandler;
import oracle.apmaas.agent.probe.jms.system.JmsInvocationInfo;
import oracle.apmaas.agent.probe.soa.handler.EdnHandler;
import oracle.apmaas.agent.probe.soa.handler.MediatorParallelInboundHandler;
import oracle.apmaas.agent.probe.soa.handler.MediatorParallelOutboundHandler;
import oracle.apmaas.agent.probe.soa.system.SoaInvocationInfo;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.discovery.DeploymentTypeEnum;

/**
 * Propagation contexts as the outbound handlers write them and the inbound handlers read them.
 */
public class PropagationContextTest {

    /**
     * Server 11, request type 12, caller 13 and callee 14 are distinct so the fields can't be
     * confused; tenant and dye show which format carries them.
     */
    private static PropagationInfo sent() {
        PropagationInfo p = new PropagationInfo();
        p.serverId = new ObjectId(11);
        p.requestTypeId = new ObjectId(12);
        p.callerId = new ObjectId(13);
        p.calleeId = new ObjectId(14);
        p.tenantId = "tenant";
        p.dyeConfig = "dye";
        return p;
    }

    /**
     * The rebuilt context, its inbound info and its root info must all have the handler's info
     * class and genre. The root needs a request type summary, the operation id is the chosen one,
     * the dye is copied, and request type 12 stays in the propagation info.
     */
    private static void assertFlow(InvocationInfo fc, OperationGenre genre, Class<?> type, long operationId) {
        for (InvocationInfo info : new InvocationInfo[] {fc, fc.inboundInvInfo, fc.rootInfo}) {
            assertSame(type, info.getClass());
            assertEquals(genre, info.operationGenre);
        }
        assertNotNull(fc.rootInfo.requestTypeSummary);
        assertEquals(new ObjectId(operationId), fc.operationId);
        assertEquals("dye", fc.dyeConfig);
        assertEquals(new ObjectId(12), ((PropagationInfo) fc.propagationInfoRef).requestTypeId);
    }

    @Test
    public void inboundHandlersRebuildTheFlowContextFromEitherFormat() {
        String current = PropagationContextProcessor.serializePropagationContext(sent());
        String v1 = PropagationContextProcessor.serializePropagationContextV1(sent());
        JaxrsBaseInvocationHandler jaxrs = new JaxrsBaseInvocationHandler();
        JmsMessageListenerHandler jms = new JmsMessageListenerHandler();
        EdnHandler edn = new EdnHandler();
        MediatorParallelInboundHandler mediator = new MediatorParallelInboundHandler();

        // JAX-RS takes the request type as its operation; the others take the sender's callee
        assertFlow(jaxrs.buildFlowContextFromPropagationContext(current), OperationGenre.JAXRS, InvocationInfo.class, 12);
        assertFlow(jaxrs.buildFlowContextFromPropagationContextV1(v1), OperationGenre.JAXRS, InvocationInfo.class, 12);
        // JMS is expected to build JmsInvocationInfo, while EDN and the mediator build
        // SoaInvocationInfo; all three take operation id 14.
        assertFlow(jms.buildFlowContextFromPropagationContext(current), OperationGenre.JMS, JmsInvocationInfo.class, 14);
        assertFlow(jms.buildFlowContextFromPropagationContextV1(v1), OperationGenre.JMS, JmsInvocationInfo.class, 14);
        assertFlow(edn.buildFlowContextFromPropagationContext(current), OperationGenre.SOA_EDN, SoaInvocationInfo.class, 14);
        assertFlow(edn.buildFlowContextFromPropagationContextV1(v1), OperationGenre.SOA_EDN, SoaInvocationInfo.class, 14);
        assertFlow(mediator.buildFlowContextFromPropagationContext(current), OperationGenre.SOA_MEDIATOR, SoaInvocationInfo.class, 14);
        InvocationInfo fc = mediator.buildFlowContextFromPropagationContextV1(v1);
        assertFlow(fc, OperationGenre.SOA_MEDIATOR, SoaInvocationInfo.class, 14);
        // For the mediator the sender's callee 14 also becomes the caller id of the rebuilt
        // context.
        assertEquals(new ObjectId(14), ((PropagationInfo) fc.propagationInfoRef).callerId);
    }

    @Test
    public void outboundHandlersWriteContextsThatReadBackToTheSameIds() {
        // A single SOA EDN info carrying the fixture feeds all four outbound handlers, so each
        // handler writes the same ids.
        SoaInvocationInfo inbound = new SoaInvocationInfo(OperationGenre.SOA_EDN);
        inbound.propagationInfoRef = sent();
        JaxrsBaseInvocationHandler jaxrs = new JaxrsBaseInvocationHandler();
        JmsSyncClientHandler jms = new JmsSyncClientHandler();
        MediatorParallelOutboundHandler mediator = new MediatorParallelOutboundHandler();
        EdnHandler edn = new EdnHandler();
        // Both arrays list the handlers in the same order, so index i pairs the current and V1
        // text of one handler.
        String[] current = {jaxrs.getPropagationContext(inbound), jms.getPropagationContext(inbound),
            mediator.getPropagationContext(inbound), edn.getPropagationContext(inbound)};
        String[] v1 = {jaxrs.getPropagationContextV1(inbound), jms.getPropagationContextV1(inbound),
            mediator.getPropagationContextV1(inbound), edn.getPropagationContextV1(inbound)};

        for (int i = 0; i < current.length; i++) {
            PropagationInfo read = PropagationContextProcessor.deserializePropagationContext(current[i]);
            PropagationInfo readV1 = PropagationContextProcessor.deserializePropagationContextV1(v1[i]);
            for (PropagationInfo p : new PropagationInfo[] {read, readV1}) {
                assertEquals(new ObjectId(11), p.serverId);
                assertEquals(new ObjectId(12), p.requestTypeId);
                assertEquals(new ObjectId(13), p.callerId);
                assertEquals(new ObjectId(14), p.calleeId);
                assertEquals("dye", p.dyeConfig);
            }
            // only the current format carries the tenant
            assertEquals("tenant", read.tenantId);
            // V1 has no tenant field, so the tenant reads back as null.
            assertNull(readV1.tenantId);
        }
        // The JMS client handler and the listener handler both report the RESOURCE deployment type
        // by its enum name.
        assertEquals(DeploymentTypeEnum.RESOURCE.name(), jms.getDeploymentType());
        assertEquals(DeploymentTypeEnum.RESOURCE.name(), new JmsMessageListenerHandler().getDeploymentType());
    }

    @Test
    public void textOfTheOtherVersionOrNoRecordReadsAsNull() {
        String current = PropagationContextProcessor.serializePropagationContext(sent());
        String v1 = PropagationContextProcessor.serializePropagationContextV1(sent());

        // Each reader is expected to reject the other format's text.
        assertNull(PropagationContextProcessor.deserializePropagationContextV1(current));
        assertNull(PropagationContextProcessor.deserializePropagationContext(v1));
        // Text that is not hex, text cut to 20 characters, and text with two extra characters all
        // read as null instead of throwing.
        assertNull(PropagationContextProcessor.deserializePropagationContext("not hex"));
        assertNull(PropagationContextProcessor.deserializePropagationContext(current.substring(0, 20)));
        assertNull(PropagationContextProcessor.deserializePropagationContext(current + "00"));
    }
}
