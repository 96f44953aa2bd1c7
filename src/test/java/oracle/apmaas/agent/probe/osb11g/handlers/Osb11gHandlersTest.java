/*
 * Tests the OSB 11g business, proxy, split-join and JCA handlers against OSB types built from
 * Mockito mocks and the ServiceCache. Static helpers register a uniquely named service with a
 * chosen protocol, binding and SOAP version, and build SOAP envelopes and payload sources. call()
 * and proxyCall() put the OSB objects into invocation infos under the "TransportOptions",
 * "TransportSender" and "RouterContext" keys. The tests cover operation naming, asynchronous
 * marking, where each handler keeps its flow context, and rebuilding from propagation contexts.
 * tearDown clears the thread's flow context and the publish flag after each test.
 */
package oracle.apmaas.agent.probe.osb11g.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.function.Function;

import org.junit.After;
import org.junit.Test;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.BindingInfo;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineException;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.pipeline.RouterOptions;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.sources.StreamSource;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.TransportMessageContext;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSender;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.base.ObjectId;

public class Osb11gHandlersTest {
    /**
     * These are the envelope namespaces of SOAP 1.1 and SOAP 1.2, which the payload tests switch
     * between.
     */
    public static final String SOAP11 = "http://schemas.xmlsoap.org/soap/envelope/";
    public static final String SOAP12 = "http://www.w3.org/2003/05/soap-envelope";

    private final BusinessHandler business = new BusinessHandler();
    private final ProxyHandler proxy = new ProxyHandler();

    @After
    public void tearDown() {
        business.clearFlowContextFromThreadLocal(null);
        OsbCommonInfo.isPublish.remove();
    }

    /**
     * System.nanoTime makes each service path distinct, so the registrations don't replace one
     * another. The first path segment, Shop, is what the deployment assertions expect. With
     * responds false there is no response binding, which makes the service one-way. Each service
     * declares one operation, declaredOp.
     */
    public static Ref service(String protocol, BindingInfo.Type binding, boolean responds, boolean soap12) {
        Ref ref = new Ref("BusinessService", "Shop/services/Svc" + System.nanoTime());
        ServiceCache.getInstance().register(ref, new Service(protocol, new BindingInfo(binding),
                responds ? new BindingInfo(binding) : null, soap12, Collections.singleton("declaredOp")));
        return ref;
    }

    public static Source payload(final String text) throws Exception {
        Source source = mock(Source.class);
        // The mock answers each call with a new stream, so the payload can be read more than once.
        when(source.getInputStream(any())).thenAnswer(call -> new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)));
        return source;
    }

    public static String envelope(String namespace, String body) {
        // The envelope has prefix e, a header holding one element, and the given body.
        return "<e:Envelope xmlns:e='" + namespace + "'><e:Header><h/></e:Header><e:Body>" + body + "</e:Body></e:Envelope>";
    }

    /**
     * Builds a business call whose operation name sits in the TransportOptions and whose
     * SOAPAction header and payload are reached through the mocked sender's metadata.
     */
    private InvocationInfo call(String operation, String soapAction, Source payload) throws Exception {
        InvocationInfo info = new InvocationInfo(OperationGenre.OSB_BUSINESS);
        TransportOptions options = new TransportOptions();
        options.setOperationName(operation);
        RequestHeaders headers = mock(RequestHeaders.class);
        when(headers.getHeader("SOAPAction")).thenReturn(soapAction);
        RequestMetaData metaData = mock(RequestMetaData.class);
        when(metaData.getHeaders()).thenReturn(headers);
        TransportSender sender = mock(TransportSender.class);
        when(sender.getMetaData()).thenReturn(metaData);
        when(sender.getPayload()).thenReturn(payload);
        info.put("TransportOptions", options);
        info.put("TransportSender", sender);
        return info;
    }

    private String name(Ref ref, String operation, String soapAction, String payload) throws Exception {
        return business.getOperationName(call(operation, soapAction, payload == null ? null : payload(payload)), ref);
    }

    @Test
    public void operationNameFromOptionsSoapActionOrPayload() throws Exception {
        Ref soap11 = service("http", BindingInfo.Type.SOAP, true, false);
        Ref soap12 = service("http", BindingInfo.Type.SOAP, true, true);
        // An operation name in the options wins over the SOAPAction.
        assertEquals("getQuote", name(soap11, "getQuote", "urn:other", null));
        // "ANY OPERATION" in the options is expected to count as none, so the SOAPAction names the
        // call.
        assertEquals("urn:buy", name(soap11, "ANY OPERATION", "urn:buy", null));
        // A quoted empty SOAPAction falls through to the payload, and the first body element gives
        // its local name without the prefix.
        assertEquals("order", name(soap11, null, "\"\"", envelope(SOAP11, "<o:order xmlns:o='urn:o'/>")));
        assertEquals("order", name(soap12, null, null, envelope(SOAP12, "<order/>")));
        // A SOAP 1.2 service receiving a 1.1 envelope is expected to give the root element's name,
        // since its body is not found in the 1.2 namespace.
        assertEquals("Envelope", name(soap12, null, null, envelope(SOAP11, "<order/>")));
        // An empty body gives the default name defaultOp.
        assertEquals("defaultOp", name(soap11, null, null, envelope(SOAP11, "")));
        // For an XML binding the root element names the operation.
        assertEquals("invoice", name(service("http", BindingInfo.Type.XML, true, false), null, null, "<invoice/>"));
        Ref text = service("http", BindingInfo.Type.TEXT, true, false);
        // For a TEXT binding, surrounding whitespace is allowed and the root element names the
        // operation.
        assertEquals("note", name(text, null, null, " <note><to/></note> "));
        // An unclosed element gives defaultOp rather than an exception.
        assertEquals("defaultOp", name(text, null, null, "<note>"));

        // A StreamSource is expected to yield defaultOp and to leave its stream unread, so the
        // available byte count stays the same.
        ByteArrayInputStream stream = new ByteArrayInputStream(envelope(SOAP11, "<order/>").getBytes(StandardCharsets.UTF_8));
        int size = stream.available();
        assertEquals("defaultOp", business.getOperationName(call(null, null, new StreamSource(stream)), soap11));
        assertEquals(size, stream.available());
    }

    /**
     * The mocked router returns the given message context, fresh router options and the service
     * registered for ref; the transport context is an empty mock.
     */
    private InvocationInfo proxyCall(MessageContext message, Ref ref) {
        RouterContext router = mock(RouterContext.class);
        when(router.getTransportMessageContext()).thenReturn(mock(TransportMessageContext.class));
        when(router.getMessageContext()).thenReturn(message);
        when(router.getRouterOptions()).thenReturn(new RouterOptions());
        when(router.getProxyService()).thenReturn(ServiceCache.getInstance().get(ref));
        InvocationInfo info = new InvocationInfo(OperationGenre.OSB_PROXY);
        info.put("RouterContext", router);
        return info;
    }

    @Test
    public void proxyNamesFromVariablesAndFallsBack() throws Exception {
        Ref ref = service("http", BindingInfo.Type.SOAP, false, false);
        MessageContext message = mock(MessageContext.class);
        // An operation written as $opVar is expected to be read from the message variable opVar.
        when(message.getOperation()).thenReturn("$opVar");
        when(message.getVariableValue("opVar")).thenReturn("fromVariable");
        assertEquals("fromVariable", proxy.getOperationName(proxyCall(message, ref), ref));

        when(message.getVariableValue("opVar")).thenReturn(null);
        // When the variable is empty, a service without a response binding is expected to be named
        // defaultOneWayOp.
        assertEquals("defaultOneWayOp", proxy.getOperationName(proxyCall(message, ref), ref));

        InvocationInfo info = proxyCall(message, ref);
        when(message.getOperation()).thenReturn("charge");
        proxy.prepareOperationInfo(info, ref);
        // The name is the service's full name, the operation and "BusinessService", joined by
        // dots.
        assertEquals(ref.getFullName() + ".charge.BusinessService", info.operationName);
        // When the message can't give its operation, the service's declared operation is used.
        when(message.getOperation()).thenThrow(new PipelineException("no message"));
        proxy.prepareOperationInfo(info, ref);
        assertEquals(ref.getFullName() + ".declaredOp.BusinessService", info.operationName);
        info = new InvocationInfo(OperationGenre.OSB_PROXY);
        proxy.prepareOperationInfo(info, ref);
        // With no RouterContext in the info, the operation segment is left empty.
        assertEquals(ref.getFullName() + "..BusinessService", info.operationName);
    }

    @Test
    public void operationInfoMarksSplitJoinAndPublishedCallsAsynchronous() throws Exception {
        Ref ref = service("http", BindingInfo.Type.SOAP, true, false);
        InvocationInfo info = call("getQuote", null, null);
        // A plain business call with no split-join context stays synchronous.
        business.prepareOperationInfo(info, ref);
        assertEquals(ref.getFullName() + ".getQuote.BusinessService", info.operationName);
        assertFalse(info.isAsynchronousCall);

        InvocationInfo splitJoin = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
        splitJoin.put("TransportOptions", info.get("TransportOptions"));
        // The business info shares its TransportOptions with the split-join info whose context was
        // just written, and the test expects it to be marked asynchronous.
        new SplitJoinHandler().writeFlowContext(splitJoin);
        new SplitJoinHandler().prepareOperationInfo(info, ref);
        assertTrue(info.isAsynchronousCall);

        // The JCA inbound handler writes the first info as the flow context. The new call then
        // shares the split-join options, and the publish flag is set on the thread.
        new JCAInboundHandler().writeFlowContext(info);
        info = call("getQuote", null, null);
        info.put("TransportOptions", splitJoin.get("TransportOptions"));
        OsbCommonInfo.isPublish.set(true);
        new JCAOutboundHandler().prepareOperationInfo(info, ref);
        // The JCA outbound handler leaves the call synchronous; only the business handler turns
        // the publish flag into an asynchronous one-way call.
        assertFalse(info.isAsynchronousCall);
        business.prepareOperationInfo(info, ref);
        assertTrue(info.isAsynchronousCall);
        assertEquals(true, info.get("IS_ONEWAY"));
        // The test expects the business handler to clear the publish flag once it has used it.
        assertNull(OsbCommonInfo.isPublish.get());

        business.prepareDeploymentInfo(info, ref);
        // All three deployment fields are expected to be Shop, the first segment of the service
        // path.
        assertEquals("Shop", info.deploymentName);
        assertEquals("Shop", info.deploymentFileName);
        assertEquals("Shop", info.additionalDeploymentInfo);
    }

    /**
     * Copies a call's TransportOptions into an info of the given genre, together with a new
     * service of the given protocol under "ServiceRef".
     */
    private InvocationInfo stored(OperationGenre genre, String protocol) throws Exception {
        InvocationInfo info = call(null, null, null);
        InvocationInfo typed = new InvocationInfo(genre);
        typed.put("TransportOptions", info.get("TransportOptions"));
        typed.put("ServiceRef", service(protocol, BindingInfo.Type.SOAP, true, false));
        return typed;
    }

    @Test
    public void flowContextIsKeptWhereTheHandlerSays() throws Exception {
        SplitJoinHandler splitJoin = new SplitJoinHandler();
        InvocationInfo inOptions = stored(OperationGenre.OSB_SPLITJOIN, "http");
        InvocationInfo onThread = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
        // The split-join handler keeps one context on the thread and one in the options. An info
        // carrying those options reads the options copy, and an info without them reads the thread
        // copy.
        splitJoin.writeFlowContextToThreadLocal(onThread);
        splitJoin.writeFlowContext(inOptions);
        assertSame(inOptions, splitJoin.readFlowContext(inOptions));
        assertSame(onThread, splitJoin.readFlowContext(new InvocationInfo(OperationGenre.OSB_SPLITJOIN)));
        InvocationInfo replacement = stored(OperationGenre.OSB_SPLITJOIN, "http");
        replacement.put("TransportOptions", inOptions.get("TransportOptions"));
        // Refreshing replaces the context stored in the shared options.
        splitJoin.refreshFlowContext(replacement);
        assertSame(replacement, splitJoin.readFlowContext(inOptions));
        splitJoin.clearFlowContextFromThreadLocal(null);

        InvocationInfo http = stored(OperationGenre.OSB_BUSINESS, "http");
        // For an http business service the context is expected on the thread, where the split-join
        // read finds it, not in the info. innerClearFlowContext then removes it.
        business.writeFlowContext(http);
        assertNull(business.readFlowContext(http));
        assertSame(http, splitJoin.readFlowContext(null));
        business.innerClearFlowContext(http);
        assertNull(splitJoin.readFlowContext(null));
        // For sb and file protocols, and for the proxy genre, the context is expected with the
        // info and not on the thread.
        for (InvocationInfo info : new InvocationInfo[] {stored(OperationGenre.OSB_BUSINESS, "sb"),
            stored(OperationGenre.OSB_BUSINESS, "file"), stored(OperationGenre.OSB_PROXY, "http")}) {
            business.writeFlowContext(info);
            assertSame(info, business.readFlowContext(info));
            assertNull(splitJoin.readFlowContext(null));
        }

        InvocationInfo jca = stored(OperationGenre.OSB_JCA, "jca");
        // The JCA outbound handler is expected to put a jca info on the thread. After the inbound
        // handler writes it, the business handler can read it from the info.
        new JCAOutboundHandler().writeFlowContext(jca);
        assertSame(jca, splitJoin.readFlowContext(null));
        new JCAInboundHandler().writeFlowContext(jca);
        assertSame(jca, business.readFlowContext(jca));
        InvocationInfo other = stored(OperationGenre.OSB_BUSINESS, "jca");
        new JCAOutboundHandler().writeFlowContext(other);
        assertSame(other, business.readFlowContext(other));

        // The proxy is expected to read back the routed context it wrote.
        InvocationInfo routed = proxyCall(mock(MessageContext.class), (Ref) http.get("ServiceRef"));
        proxy.writeFlowContext(routed);
        assertSame(routed, proxy.readFlowContext(routed));
    }

    /** Both builders of a proxy: the callee id becomes caller and operation id, all infos of the genre. */
    public static void assertRebuildsFromEitherFormat(Function<String, InvocationInfo> current,
            Function<String, InvocationInfo> v1, OperationGenre genre) {
        // Only the request type 2, the callee 9 and the dye are set, so the assertions show where
        // the callee id ends up.
        PropagationInfo sent = new PropagationInfo();
        sent.requestTypeId = new ObjectId(2);
        sent.calleeId = new ObjectId(9);
        sent.dyeConfig = "dye";
        for (InvocationInfo fc : new InvocationInfo[] {
            current.apply(PropagationContextProcessor.serializePropagationContext(sent)),
            v1.apply(PropagationContextProcessor.serializePropagationContextV1(sent))}) {
            // The genre is checked on the rebuilt context, its inbound info and its root info.
            assertEquals(genre, fc.operationGenre);
            assertEquals(genre, fc.inboundInvInfo.operationGenre);
            assertEquals(genre, fc.rootInfo.operationGenre);
            assertEquals(new ObjectId(9), fc.operationId);
            assertEquals(new ObjectId(9), ((PropagationInfo) fc.propagationInfoRef).callerId);
            assertEquals("dye", fc.dyeConfig);
        }
    }

    @Test
    public void proxyRebuildsTheFlowContextFromEitherFormat() {
        // Both of the proxy's builders are expected to produce the JMS genre.
        assertRebuildsFromEitherFormat(proxy::buildFlowContextFromPropagationContext,
                proxy::buildFlowContextFromPropagationContextV1, OperationGenre.JMS);
    }
}
