/*
 * Shared base for OSB probe handlers that derives an operation name for a call and keeps the
 * caller's flow context with that call. getOperationName tries, in order, the transport option
 * name, the SOAPAction header, a $-prefixed message-context variable, and the first significant
 * element of an XML or SOAP payload read by GetOperationSaxHandler, then falls back to a default.
 * Subclasses supply the four abstract accessors that feed this chain. Flow contexts are kept under
 * FLOW_CONTEXT in the call's TransportOptions, and the inherited thread-local behaviour stays
 * reachable through the two ThreadLocal wrappers.
 */
package oracle.apmaas.agent.probe.osb11g.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.BindingInfo;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.service.ServiceCache;
import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.sources.StreamSource;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportOptions;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.agent.probe.osb11g.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class OSBHandlerBase
        extends BaseInvocationHandler
        implements IOsbHandlerBase, OsbCommonInfo {

    /**
     * Used by all subclasses and by the nested SAX handler for FINEST traces and warnings.
     */
    protected static final Logger logger = Trace.getLogger(Trace.FunctionalArea.HANDLER, Trace.Technology.OSB);

    protected OSBHandlerBase() {
    }

    /**
     * Both builders return null, so this class never builds a flow context from a propagation
     * string.
     */
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
        return null;
    }

    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
        return null;
    }

    /**
     * This looks up the deployed service for the ref and treats an uncached service as SOAP 1.1;
     * the answer picks the envelope namespace in GetOperationSaxHandler.
     */
    public boolean isSoap12(InvocationInfo info, Ref ref) {
        Service s = ServiceCache.getInstance().get(ref);
        if (s != null)
            return s.isSoap12();
        return false;
    }

    /**
     * All three deployment fields get the same value, and a null ref throws here.
     */
    public void prepareDeploymentInfo(InvocationInfo info, Ref ref) {
        // Using project name as an application name.
        String projectName = ref.getProjectName();
        info.deploymentName = projectName;
        info.deploymentFileName = projectName;
        info.additionalDeploymentInfo = projectName;

    }

    public static String getSoapAction(RequestMetaData rmd) {
        Object sa = null;
        if (rmd != null) {
            RequestHeaders rHdrs = rmd.getHeaders();
            if (rHdrs != null) {
                sa = rHdrs.getHeader("SOAPAction");
            }
        }

        // A header of exactly two quote characters counts as absent, so the result is never null:
        // it is either the header value or an empty string.
        String soapAction = (sa != null && !sa.equals("\"\"")) ? (String) sa : "";
        OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "soapAction = " + soapAction, null);
        return soapAction;
    }

    /**
     * This always returns false here, so the final fallback is defaultOp unless a subclass
     * overrides it.
     */
    public boolean isOneway(InvocationInfo info, Ref ref) {
        return false;
    }

    protected abstract String getOperationNameFromMessageOptions(InvocationInfo info) throws Exception;

    protected abstract RequestMetaData getRequestMetaData(InvocationInfo info) throws TransportException;

    protected abstract Source getRequestPayload(InvocationInfo info) throws TransportException;

    protected abstract MessageContext getMessageContext(InvocationInfo info);

    /**
     * Any exception from the accessors or from payload reading makes this return null, so callers
     * must handle a null name.
     */
    public String getOperationName(InvocationInfo info, Ref ref) {
        try {
            String operationName = getOperationNameFromMessageOptions(info);
            // ANY OPERATION is treated the same as no name, which sends the lookup on to the
            // SOAPAction header.
            if (StringUtil.isEmpty(operationName) || "ANY OPERATION".equals(operationName)) {
                operationName = getSoapAction(getRequestMetaData(info));
            }
            // A leading $ names a message-context variable, e.g. $op reads variable op; when
            // getMessageContext returns null, the $ name itself becomes the operation name.
            if (!StringUtil.isEmpty(operationName) && operationName.startsWith("$")) {
                MessageContext msgCtx = getMessageContext(info);
                if (msgCtx != null) {
                    operationName = (String) msgCtx.getVariableValue(operationName.substring(1));
                }
            }
            if (StringUtil.isEmpty(operationName)) {
                // The payload is examined only when options, header and variable all gave no name.
                boolean isXml = false;
                BindingInfo.Type bindingType = OsbCommonUtils.getBindingType(ref);
                Source source = getRequestPayload(info);
                String encoding = null;
                RequestMetaData metaData = getRequestMetaData(info);
                if (metaData != null)
                    encoding = metaData.getCharacterEncoding();
                // The encoding defaults to utf-8 when the metadata or its encoding is missing; it
                // is used to decode text payloads and is handed to the SAX parser.
                encoding = (encoding == null) ? "utf-8" : encoding;
                if (BindingInfo.Type.TEXT.equals(bindingType)) {
                    String payload = null;
                    // StreamSource payloads are skipped and never feed the content lookup; other
                    // sources are copied fully into memory in 8192-byte chunks.
                    if (source != null && !(source instanceof StreamSource)) {
                        InputStream inputStream = source.getInputStream(null);
                        if (inputStream != null) {
                            ByteArrayOutputStream baos = new ByteArrayOutputStream(8192);
                            int nRead = 0;
                            byte[] buffer = new byte[8192];
                            while ((nRead = inputStream.read(buffer, 0, buffer.length)) != -1) {
                                baos.write(buffer, 0, nRead);
                            }
                            baos.flush();
                            if (!bindingType.equals(BindingInfo.Type.BINARY)) {
                                payload = baos.toString(encoding);
                            }
                        }
                    }
                    // A rough XML test on the decoded text: after trimming, it must start with <
                    // and end with >, and contain a closing tag or a self-closing mark; e.g.
                    // <a>1</a> passes and <br> fails.
                    if (payload != null && payload.trim().startsWith("<") && payload.trim().endsWith(">")
                            && (payload.contains("</") || payload.contains("/>")))
                        isXml = true;
                }
                OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "isxml = " + isXml, null);
                // SOAP and XML bindings are always parsed, text bindings only when they looked
                // like XML; the source's input stream is opened a second time for parsing.
                if (BindingInfo.Type.SOAP.equals(OsbCommonUtils.getBindingType(ref)) || BindingInfo.Type.XML.equals(OsbCommonUtils.getBindingType(ref)) || isXml) {
                    operationName = getOperationFromMessageContent(info, ref, source, encoding);
                }
            }

            // On the normal path this ensures the returned name is never empty.
            if (StringUtil.isEmpty(operationName)) {
                if (isOneway(info, ref)) {
                    operationName = "defaultOneWayOp";
                } else {
                    operationName = "defaultOp";
                }
            }
            OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "operationName = " + operationName, null);
            return operationName;
        } catch (Exception e) {
            OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "operationName = " + null, e);
            return null;
        }
    }

    public String getOperationFromMessageContent(InvocationInfo info, Ref ref, Source payload, String encoding) {
        // Null and StreamSource payloads give null, which matches the skip in getOperationName.
        if (payload != null && !(payload instanceof StreamSource))
            return new GetOperationSaxHandler(info, ref, payload, encoding).getOperationName();

        return null;
    }

    /**
     * Tracks where the parser is: START before the root, ENVELOPE inside a SOAP envelope, BODY
     * inside its body, and END once either of them closes.
     */
    private enum ParseOperationState {
        START,
        ENVELOPE,
        BODY,
        END
    }

    /**
     * Stops at the first element that names the operation and throws a SAXException to abort
     * parsing. For example, an envelope with a Header and a Body holding ns:getQuote gives
     * getQuote, and a plain XML root named order gives order.
     */
    public class GetOperationSaxHandler implements ContentHandler {

        /**
         * This stays null when the binding is not SOAP, XML or TEXT, or when opening the payload
         * failed, and getOperationName then skips parsing.
         */
        private InputSource source;
        private String operationName;
        private String targetNameSpace;
        private ParseOperationState state = ParseOperationState.START;

        public GetOperationSaxHandler(InvocationInfo info, Ref ref, Source payload, String encoding) {
            try {
                if (BindingInfo.Type.SOAP.equals(OsbCommonUtils.getBindingType(ref)) || BindingInfo.Type.XML.equals(OsbCommonUtils.getBindingType(ref))
                || BindingInfo.Type.TEXT.equals(OsbCommonUtils.getBindingType(ref))) {
                    source = new InputSource(payload.getInputStream(null));
                    source.setEncoding(encoding);
                    // SOAP 1.2 and 1.1 envelopes use different namespaces, and Envelope and Body
                    // are matched only in the one chosen here.
                    targetNameSpace = isSoap12(info, ref) ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
                }
            }
            catch (Exception ex) {
                OsbCommonUtils.logCallerInfo(logger, Level.WARNING, "Unexpected error ", ex);
            }
        }

        /**
         * operationName stays null when no element qualified, e.g. an empty Body.
         */
        public String getOperationName() {
            if (source != null && targetNameSpace != null) {
                parse();
                return operationName;
            }

            return null;
        }

        private void parse() {
            XMLReader sax = new SAXParser();
            sax.setContentHandler(this);
            // external entities and DTDs are never loaded
            sax.setEntityResolver(new EntityResolver() {
                @Override
                public InputSource resolveEntity(String publicId, String systemId) {
                    return new InputSource(new StringReader(""));
                }
            });

            try {
                // Every outcome, including malformed input, ends here, and the result is whatever
                // operationName holds at that point.
                sax.parse(source);
            } catch (Exception e) {} // parsing is aborted with an exception once the operation name is found
        }

        @Override
        public void setDocumentLocator(Locator locator) {
        }

        @Override
        public void startDocument() throws SAXException {
        }

        @Override
        public void endDocument() throws SAXException {
        }

        @Override
        public void startPrefixMapping(String prefix, String uri) throws SAXException {
        }

        @Override
        public void endPrefixMapping(String prefix) throws SAXException {
        }

        @Override
        public void startElement(String uri, String local, String qn, Attributes attrs) throws SAXException {
            // A root that is not a SOAP Envelope is itself taken as the operation, which covers
            // plain XML payloads.
            if (state == ParseOperationState.START) {
                if ("Envelope".equals(local) && targetNameSpace.equals(uri))
                    state = ParseOperationState.ENVELOPE;
                else {
                    operationName = local;
                    throw new SAXException("End parsing operation name");
                }
            } else if (state == ParseOperationState.ENVELOPE) {
                // Elements in the envelope before Body, such as Header and its children, are
                // ignored.
                if ("Body".equals(local) && targetNameSpace.equals(uri))
                    state = ParseOperationState.BODY;
            } else if (state == ParseOperationState.BODY) {
                operationName = local;
                throw new SAXException("End parsing operation name");
            }
        }

        @Override
        public void endElement(String uri, String local, String qn) throws SAXException {
            // If Envelope or Body closes before any body child appears, there is no operation, and
            // parsing stops with operationName still null.
            if (("Envelope".equals(local) || "Body".equals(local)) && targetNameSpace.equals(uri)) {
                state = ParseOperationState.END;
                throw new SAXException("End parsing operation name");
            }
        }

        @Override
        public void characters(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
        }

        @Override
        public void processingInstruction(String target, String data) throws SAXException {
        }

        @Override
        public void skippedEntity(String name) throws SAXException {
        }
    }

    // Just wrap the base (local ThreadLocal) implementation
    public void writeFlowContextToThreadLocal(InvocationInfo info) {
        // Calling super reaches BaseInvocationHandler directly, so subclasses whose
        // writeFlowContext routes to transport options can still use the inherited storage.
        super.writeFlowContext(info);
    }

    public void clearFlowContextFromThreadLocal(InvocationInfo info) {
        // This likewise bypasses every override of innerClearFlowContext and runs the inherited
        // clear.
        super.innerClearFlowContext(info);
    }

    @Override
    public InvocationInfo readFlowContext(InvocationInfo info) {
        InvocationInfo flowContext = null;
        // The transport options are tried first, and the inherited lookup runs only when they
        // carry no context.
        if (info != null && info.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            flowContext = (InvocationInfo) OsbCommonUtils.getContext(transportOptions, "FLOW_CONTEXT", true);
            // Storing the options on the context lets writeFlowContext and innerClearFlowContext,
            // which key off that entry, act on the returned context.
            if (flowContext != null && flowContext.get("TransportOptions") == null)
                flowContext.put("TransportOptions", transportOptions);
        }
        if (flowContext == null)
            flowContext = super.readFlowContext(info);

        return flowContext;

    }

    @Override
    public void writeFlowContext(InvocationInfo info) {

        // Without transport options nothing is written, and there is no fallback to thread-local
        // storage.
        if (info != null && info.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            OsbCommonUtils.setContext(transportOptions, "FLOW_CONTEXT", true, info);
        }
    }

    @Override
    protected void innerClearFlowContext(InvocationInfo info) {
        if (info != null && info.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            OsbCommonUtils.removeContext(transportOptions, "FLOW_CONTEXT", true);
        }
    }

    @Override
    public void refreshFlowContext(InvocationInfo info) {
        // Clearing first drops any context stored earlier so the write leaves only this call's
        // info; both calls dispatch to subclass overrides.
        innerClearFlowContext(info);
        writeFlowContext(info);
    }
}
