/*
 * Exercises the OSB 12c business, proxy, pipeline and split-join handlers against mocked dispatch
 * objects and services registered in the ServicesManager. Each test builds an InvocationInfo whose
 * "DispatchContext" entry carries the request headers, payload, dispatch options and callback. The
 * tests then check the operation name, one-way detection, SOAP version, target host and port, and
 * where a flow context is stored and read back. Flow contexts can sit on the thread and the
 * publish flag is thread-local, so tearDown clears both after each test.
 */
package oracle.apmaas.agent.probe.osb12c.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Test;

import com.bea.alsb.flow.resources.flow.info.FlowInfo;
import com.bea.alsb.flow.resources.flow.info.FlowInfoFactory;
import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.BindingInfo;
import com.bea.wli.sb.context.Message;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.services.ServicesManager;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.DispatchOptions;
import com.bea.wli.sb.services.dispatcher.DispatchRequest;
import com.bea.wli.sb.services.dispatcher.MessageExchangePattern;
import com.bea.wli.sb.services.dispatcher.callback.DispatchCallback;
import com.bea.wli.sb.services.metadata.MessageHandlingOptions;
import com.bea.wli.sb.services.metadata.ServiceMetadata;
import com.bea.wli.sb.services.metadata.bindings.Binding;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.handlers.Osb11gHandlersTest;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;

public class Osb12cHandlersTest {
    private final BusinessHandler business = new BusinessHandler();
    private final ProxyHandler proxy = new ProxyHandler();

    /** The shapes of the pipeline's callback chain, down to the router context. */
    static class PipelineCallback implements DispatchCallback {
        /**
         * Holds the outer Nested link of the chain built in
         * operationNameThroughTheDispatchContext.
         */
        Object _dispatchContext;
    }

    /**
     * Serves as both the outer link, whose val$dispatchContext holds the inner one, and the inner
     * link, whose callback holds the RouterCallback.
     */
    static class Nested {
        Object val$dispatchContext;
        Object callback;
    }

    static class RouterCallback {
        /**
         * Ends the chain: its router context supplies the MessageContext whose variables resolve a
         * $-prefixed operation.
         */
        RouterContext _context;
    }

    @After
    public void tearDown() {
        // Runs after every test because a flow context held on the thread outlives each test's
        // handler instances.
        business.clearFlowContext(null);
        // The publish flag is thread-local, so a value left set here would reach the next test on
        // this thread.
        OsbCommonInfo.isPublish.remove();
    }

    /** A service with the given transport, binding and operations (name: request-only). */
    static Ref service(String protocol, BindingInfo.Type binding, boolean responds, boolean soap12,
            Map<String, Boolean> operations) {
        // The 11g helper builds the ref with its transport, binding, response and SOAP 1.2
        // settings. The metadata registered here adds the operation map that operation lookup and
        // one-way detection read; in the one-way test a null map leaves a responding service
        // two-way.
        Ref ref = Osb11gHandlersTest.service(protocol, binding, responds, soap12);
        ServicesManager.get().register(ref, new ServiceMetadata(new Binding(operations), new MessageHandlingOptions(false)));
        return ref;
    }

    static InvocationInfo dispatch(OperationGenre genre, DispatchOptions options, String soapAction, String payload,
            DispatchCallback callback) throws Exception {
        // Only the SOAPAction header is stubbed; any other header lookup on the mock returns null.
        RequestHeaders headers = mock(RequestHeaders.class);
        when(headers.getHeader("SOAPAction")).thenReturn(soapAction);
        RequestMetaData metaData = mock(RequestMetaData.class);
        when(metaData.getHeaders()).thenReturn(headers);
        // The payload text goes through the 11g helper into the request that the handlers parse
        // when they derive a name from the body.
        DispatchRequest request = new DispatchRequest(metaData, Osb11gHandlersTest.payload(payload));
        DispatchContext context = mock(DispatchContext.class);
        when(context.getOptions()).thenReturn(options);
        when(context.getRequest()).thenReturn(request);
        when(context.getCallback()).thenReturn(callback);
        // The handlers find the mocked context through the "DispatchContext" key, and as
        // writeFlowContext shows, the genre changes where a flow context is stored.
        InvocationInfo info = new InvocationInfo(genre);
        info.put("DispatchContext", context);
        return info;
    }

    /**
     * Only an operation is set in the options and there is no callback, so the name comes from the
     * operation, the SOAPAction header or the payload.
     */
    private String name(Ref ref, String operation, String soapAction, String payload) throws Exception {
        return business.getOperationName(dispatch(OperationGenre.OSB_BUSINESS,
                new DispatchOptions(operation, null, null), soapAction, payload, null), ref);
    }

    @Test
    public void operationNameThroughTheDispatchContext() throws Exception {
        // The false value marks "buy" as a two-way operation, not request-only.
        Map<String, Boolean> twoWay = Collections.singletonMap("buy", false);
        Ref soap11 = service("http", BindingInfo.Type.SOAP, true, false, twoWay);
        Ref soap12 = service("http", BindingInfo.Type.SOAP, true, true, twoWay);
        // The assertions fix this order: an explicit operation wins over SOAPAction, and "ANY
        // OPERATION" falls back to SOAPAction. A SOAPAction of two quote characters, or none at
        // all with SOAP 1.2, falls back to the first element in the envelope body. XML and
        // marked-up TEXT payloads give their root element.
        assertEquals("buy", name(soap11, "buy", "urn:sell", ""));
        assertEquals("urn:sell", name(soap11, "ANY OPERATION", "urn:sell", ""));
        assertEquals("order", name(soap11, null, "\"\"", Osb11gHandlersTest.envelope(Osb11gHandlersTest.SOAP11, "<order/>")));
        assertEquals("order", name(soap12, null, null, Osb11gHandlersTest.envelope(Osb11gHandlersTest.SOAP12, "<order/>")));
        assertEquals("invoice", name(service("http", BindingInfo.Type.XML, true, false, twoWay), null, null, "<invoice/>"));
        Ref text = service("http", BindingInfo.Type.TEXT, true, false, twoWay);
        assertEquals("note", name(text, null, null, "<note></note>"));
        // Plain text that isn't markup yields defaultOp, and a non-responding TEXT service with an
        // empty body yields defaultOneWayOp.
        assertEquals("defaultOp", name(text, null, null, "note"));
        assertEquals("defaultOneWayOp", name(service("http", BindingInfo.Type.TEXT, false, false, twoWay), null, null, ""));

        // "$opVar" resolves to the opVar variable of the message context reached through the chain
        // PipelineCallback, outer Nested, inner Nested, RouterCallback, RouterContext.
        MessageContext message = mock(MessageContext.class);
        when(message.getVariableValue("opVar")).thenReturn("fromVariable");
        RouterCallback router = new RouterCallback();
        router._context = mock(RouterContext.class);
        when(router._context.getMessageContext()).thenReturn(message);
        Nested inner = new Nested();
        inner.callback = router;
        Nested outer = new Nested();
        outer.val$dispatchContext = inner;
        PipelineCallback callback = new PipelineCallback();
        callback._dispatchContext = outer;
        assertEquals("fromVariable", business.getOperationName(dispatch(OperationGenre.OSB_BUSINESS,
                new DispatchOptions("$opVar", null, null), null, "", callback), soap11));
    }

    /**
     * Builds a SOAP 1.1 service with the given operations and asks the proxy handler, with only a
     * message-exchange pattern in the options.
     */
    private boolean oneWay(MessageExchangePattern pattern, boolean responds, Map<String, Boolean> operations) throws Exception {
        Ref ref = service("http", BindingInfo.Type.SOAP, responds, false, operations);
        return proxy.isOneway(dispatch(OperationGenre.OSB_PROXY, new DispatchOptions(null, pattern, null), null, "", null), ref);
    }

    @Test
    public void oneWayFromThePatternElseTheServiceOperations() throws Exception {
        Map<String, Boolean> mixed = new HashMap<String, Boolean>();
        mixed.put("notify", true);
        mixed.put("buy", false);
        // An explicit pattern decides alone, overriding both the service's response setting and
        // its operations.
        assertTrue(oneWay(MessageExchangePattern.ONE_WAY, true, mixed));
        assertFalse(oneWay(MessageExchangePattern.REQUEST_RESPONSE, false, mixed));
        // With no pattern the service decides: one that doesn't respond is one-way. A responding
        // one is one-way when its single operation is request-only, but not with no operations or
        // with a two-way operation beside a request-only one.
        assertTrue(oneWay(null, false, mixed));
        assertFalse(oneWay(null, true, null));
        assertFalse(oneWay(null, true, mixed));
        assertTrue(oneWay(null, true, Collections.singletonMap("notify", true)));
    }

    @Test
    public void soapVersionAndTargetOfEachHandler() throws Exception {
        Ref soap12 = service("http", BindingInfo.Type.SOAP, true, true, null);
        // The business and proxy handlers read the SOAP version from the registered service; a ref
        // with nothing registered reads as not SOAP 1.2.
        assertTrue(business.isSoap12(null, soap12));
        assertTrue(proxy.isSoap12(null, soap12));
        assertFalse(proxy.isSoap12(null, new Ref("ProxyService", "Shop/Unknown")));

        // The pipeline handler instead reads the version from the message in the "MessageContext"
        // entry, and a Message built with true is expected to count as SOAP 1.2.
        InvocationInfo pipeline = new InvocationInfo(OperationGenre.OSB_PROXY);
        MessageContext message = mock(MessageContext.class);
        when(message.getMessage()).thenReturn(new Message(true));
        pipeline.put("MessageContext", message);
        assertTrue(new PipelineHandler().isSoap12(pipeline, soap12));

        // The nanoTime suffix gives a flow name not registered before, so the first check finds no
        // FlowInfo and the second finds the SOAP12 WSDL binding just registered.
        Ref flow = new Ref("FLOW", "Shop/Flow" + System.nanoTime());
        assertFalse(new SplitJoinHandler().isSoap12(null, flow));
        FlowInfoFactory.register(flow, new FlowInfo(new FlowInfo.WsdlBinding("SOAP12")));
        assertTrue(new SplitJoinHandler().isSoap12(null, flow));

        InvocationInfo info = dispatch(OperationGenre.OSB_BUSINESS,
                new DispatchOptions(null, null, new URI("http://stock.example.com:7001/quote")), null, "", null);
        assertEquals("stock.example.com", business.getTargetHost(info));
        assertEquals(7001, business.getTargetPort(info));
        // A URI with no port reports -1, which is what URI.getPort returns when none is given.
        info = dispatch(OperationGenre.OSB_BUSINESS, new DispatchOptions(null, null, new URI("jms://queue/q")), null, "", null);
        assertEquals(-1, business.getTargetPort(info));
    }

    @Test
    public void operationInfoAndFlowContextInTheDispatchContext() throws Exception {
        Ref ref = service("http", BindingInfo.Type.SOAP, true, false, null);
        InvocationInfo info = dispatch(OperationGenre.OSB_BUSINESS, new DispatchOptions("buy", null, null), null, "", null);
        info.put("ServiceRef", ref);
        business.prepareOperationInfo(info, ref);
        business.prepareDeploymentInfo(info, ref);
        // The operation name joins the service's full name, the operation and the BusinessService
        // suffix with dots.
        assertEquals(ref.getFullName() + ".buy.BusinessService", info.operationName);
        assertEquals("Shop", info.deploymentName);
        assertFalse(info.isAsynchronousCall);

        // This split-join info shares the business call's DispatchContext. A flow context the
        // proxy handler writes there is read back through the business info, and the next
        // prepareOperationInfo marks the call asynchronous.
        InvocationInfo splitJoin = new InvocationInfo(OperationGenre.OSB_SPLITJOIN);
        splitJoin.put("DispatchContext", info.get("DispatchContext"));
        proxy.writeFlowContext(splitJoin);
        assertSame(splitJoin, proxy.readFlowContext(info));
        business.prepareOperationInfo(info, ref);
        assertTrue(info.isAsynchronousCall);

        // refresh replaces; the business handler's clearing also empties the thread
        business.refreshFlowContext(info);
        assertSame(info, proxy.readFlowContext(info));
        InvocationInfo onThread = new InvocationInfo(OperationGenre.OSB_PROXY);
        proxy.writeFlowContextToThreadLocal(onThread);
        // With a flow context on the thread and the publish flag set, a call with its own fresh
        // DispatchContext is still marked asynchronous, and afterwards the flag reads null.
        OsbCommonInfo.isPublish.set(true);
        InvocationInfo call = dispatch(OperationGenre.OSB_BUSINESS, new DispatchOptions("buy", null, null), null, "", null);
        business.prepareOperationInfo(call, ref);
        assertTrue(call.isAsynchronousCall);
        assertNull(OsbCommonInfo.isPublish.get());
        business.innerClearFlowContext(info);
        assertNull(proxy.readFlowContext(info));

        // For jms, ejb and jejb business services the written flow context is also readable with a
        // null info, that is, from the thread. Each pass clears it so the next starts empty.
        for (String protocol : new String[] {"jms", "ejb", "jejb"}) {
            InvocationInfo jms = dispatch(OperationGenre.OSB_BUSINESS, new DispatchOptions("buy", null, null), null, "", null);
            jms.put("ServiceRef", service(protocol, BindingInfo.Type.SOAP, true, false, null));
            business.writeFlowContext(jms);
            assertSame(jms, proxy.readFlowContext(null));
            business.innerClearFlowContext(jms);
        }
        // A proxy-genre info with a jms service keeps its flow context off the thread, and only
        // the info itself reads it back.
        InvocationInfo proxyGenre = dispatch(OperationGenre.OSB_PROXY, new DispatchOptions("buy", null, null), null, "", null);
        proxyGenre.put("ServiceRef", service("jms", BindingInfo.Type.SOAP, true, false, null));
        business.writeFlowContext(proxyGenre);
        assertNull(proxy.readFlowContext(null));
        assertSame(proxyGenre, proxy.readFlowContext(proxyGenre));
    }

    @Test
    public void proxyRebuildsTheFlowContextFromEitherFormat() {
        // Passes the current builder and the V1 builder to the 11g check, so both propagation
        // formats are rebuilt into an OSB_PROXY flow context.
        Osb11gHandlersTest.assertRebuildsFromEitherFormat(proxy::buildFlowContextFromPropagationContext,
                proxy::buildFlowContextFromPropagationContextV1, OperationGenre.OSB_PROXY);
    }
}
