/*
 * Base for the OSB invocation handlers: it works out an operation name and deployment details for
 * each dispatched request, and it keeps the flow context on the dispatch context. getOperationName
 * tries each source in turn: dispatch options, the SOAPAction header, a "$" variable looked up in
 * the router's message context, the payload read by the inner SAX handler, and finally a default
 * chosen by isOneway. prepareOperationInfo builds the full operation name from that result and
 * marks the call asynchronous for split-join flows or when the isPublish flag is set. Subclasses
 * supply isSoap12, which picks the envelope namespace the parser matches. Reading, writing and
 * clearing the flow context all depend on the "DispatchContext" entry of the InvocationInfo.
 */
package oracle.apmaas.agent.probe.osb12c.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.BindingInfo;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.services.ServicesManager;
import com.bea.wli.sb.services.bindinglayer.BindingOperationMapper;
import com.bea.wli.sb.services.bindinglayer.OperationMapper;
import com.bea.wli.sb.services.dispatcher.DispatchContext;
import com.bea.wli.sb.services.dispatcher.MessageExchangePattern;
import com.bea.wli.sb.services.dispatcher.callback.DispatchCallback;
import com.bea.wli.sb.services.metadata.ServiceMetadata;
import com.bea.wli.sb.services.metadata.bindings.Binding;
import com.bea.wli.sb.transports.RequestHeaders;
import com.bea.wli.sb.transports.RequestMetaData;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.util.StringUtil;
import oracle.apmaas.agent.probe.osb12c.system.IOsbHandlerBase;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.xml.parser.v2.SAXParser;

import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.Locator;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public abstract class OSBHandlerBase extends BaseInvocationHandler implements IOsbHandlerBase, OsbCommonInfo {
	protected final static Logger logger = Trace.getLogger(Trace.FunctionalArea.HANDLER,Trace.Technology.OSB);


	protected OSBHandlerBase() {
	}

	public abstract boolean isSoap12(InvocationInfo info, Ref ref);

	/*
	 * The operation name is taken from the dispatch options first, then from
	 * the SOAPAction header, then by parsing the request payload. If none of
	 * these yields a name, a default name is used.
	 */
	public String getOperationName(InvocationInfo info, Ref ref) throws Exception {

		// Precondition: info must carry a "DispatchContext" entry, because the next line
		// dereferences it without a check.
		DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
		
		String operationName = dispatchContext.getOptions().getOperation();
		// "ANY OPERATION" counts as no operation, so the SOAPAction header is tried instead.
		if (StringUtil.isEmpty(operationName) || "ANY OPERATION".equals(operationName)) {
			operationName = getSoapAction(dispatchContext.getRequest().getMetaData());
		}
		// A name starting with "$" refers to a message-context variable; for example "$opVar"
		// reads variable "opVar". The walk starts at the callback's _dispatchContext and reaches
		// the RouterContext that owns that variable.
		if (!StringUtil.isEmpty(operationName) && operationName.startsWith("$")) {
			DispatchCallback callback = dispatchContext.getCallback();
			Object member = OsbCommonUtils.getMember(callback, "_dispatchContext");
			if (member != null) {
				Object nestedContext = null;
				// Each pass replaces member with its nested val$dispatchContext, so the loop ends
				// on the innermost context, the one for which getMember returns null.
				while ((nestedContext = OsbCommonUtils.getMember(member, "val$dispatchContext")) != null) {
					member = nestedContext;
				}
				member = OsbCommonUtils.getMember(member, "callback");
				RouterContext rc = (RouterContext) OsbCommonUtils.getMember(member, "_context");
				MessageContext msgCtx = rc.getMessageContext();
				// If the variable is unset this yields null, and the name is then resolved by
				// payload parsing or the default below.
				operationName = (String) msgCtx.getVariableValue(operationName.substring(1));
			}
		}

		if (StringUtil.isEmpty(operationName)) {
			// A TEXT payload is parsed only if it looks like XML: once trimmed it starts with "<",
			// ends with ">" and has "</" or "/>". So "<a>x</a>" qualifies, but "<a>" does not.
			boolean isxml = false;
			if (BindingInfo.Type.TEXT.equals(OsbCommonUtils.getBindingType(ref))) {
				String payload = OsbCommonUtils.getOriginalPayload(dispatchContext, ref);
				if ((payload != null && payload.trim().startsWith("<") && payload.trim().endsWith(">"))
						&& (payload.contains("</") || payload.contains("/>"))) {
					isxml = true;
				}
			}
			OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "isxml = " + isxml, null);
			// SOAP and XML bindings are always parsed, whatever the payload looks like.
			if (BindingInfo.Type.SOAP.equals(OsbCommonUtils.getBindingType(ref))
					|| BindingInfo.Type.XML.equals(OsbCommonUtils.getBindingType(ref)) || isxml) {
				operationName = getOperationFromContent(info, ref);
			}
		}

		if (StringUtil.isEmpty(operationName)) {
			// A one-way call gets "defaultOneWayOp" and a request-response call gets "defaultOp",
			// so the two kinds stay distinct.
			if (isOneway(info, ref)) {
				operationName = "defaultOneWayOp";
			} else {
				operationName = "defaultOp";
			}
		}

		OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "operationName = " + operationName, null);

		return operationName;
	}

	


	// operation name format: <ref full name>.<operation name>.<type id>
	public void prepareOperationInfo(InvocationInfo info, Ref ref) {

		try {
			// Example: full name "P/Proxy1", operation "getQuote" and type id "ProxyService" give
			// "P/Proxy1.getQuote.ProxyService". If getOperationName throws, operationName is left
			// as it was and a warning is logged.
			info.operationName = ref.getFullName() + "." + getOperationName(info, ref) + "." + ref.getTypeId();

			InvocationInfo flowContext = readFlowContext(info);
			// A call made inside a split-join flow is recorded as asynchronous.
			if (flowContext != null && flowContext.operationGenre.equals(OperationGenre.OSB_SPLITJOIN)) {
				info.isAsynchronousCall = true;
			}
	
			if (flowContext != null) {
				Boolean isPublish = OsbCommonInfo.isPublish.get();
				// The flag is read only when a flow context exists, and it is removed after use so
				// that it marks a single call.
				if (isPublish != null && isPublish) {
					info.isAsynchronousCall = true;
					OsbCommonInfo.isPublish.remove();
				}
			}

			OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "info.operationName = " + info.operationName, null);
		} catch (Exception e) {
			OsbCommonUtils.logCallerInfo(logger, Level.WARNING, "Unexpected exception ", e);
		}
	}

	public void prepareDeploymentInfo(InvocationInfo info, Ref ref) {
		// The project name fills all three deployment fields.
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
		// A missing header and a header holding only two quote characters both become "", which
		// lets getOperationName fall through to the next source.
		String soapAction = (sa == null || sa.equals("\"\"")) ? "" : (String) sa;

		OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "soapAction = " + soapAction, null);

		return soapAction;
	}

	public boolean isOneway(InvocationInfo info, Ref ref) throws Exception {
		DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
		// An exchange pattern set in the dispatch options takes precedence over the service
		// metadata.
		if (dispatchContext.getOptions().getMessageExchangePattern() != null) {
			return MessageExchangePattern.ONE_WAY.equals(dispatchContext.getOptions().getMessageExchangePattern());
		}

		ServiceMetadata serviceMetadata = ServicesManager.get().getServiceMetadata(ref);

		BindingInfo responseInfo = OsbCommonUtils.getResponseBindingInfo(ref);
		Binding binding = serviceMetadata.getBinding();

		OperationMapper operationMapper = BindingOperationMapper.getOperationMapper(binding, true,
				serviceMetadata.getMessageHandlingOptions().useXQ2004ForSnippets());

		// With no response binding the call is one-way, and with no operation mapper it is
		// request-response. Otherwise it is one-way only when every operation is request-only: 2
		// of 2 gives true, 1 of 2 gives false.
		if (responseInfo == null) {
			return true;
		} else if (operationMapper == null) {
			return false;
		}
		return operationMapper.getNumRequestOnlyOperations() == operationMapper.getNumOperations();
	}

	/*
	 * Parses the original request payload to find the operation name.
	 */
	public String getOperationFromContent(InvocationInfo info, Ref ref) {
		return (new GetOperationSaxHandler(info, ref)).getOperationName();
	}

	/**
	 * Parser progress: START before the root element, ENVELOPE inside Envelope, BODY inside Body,
	 * END once Envelope or Body has closed.
	 */
	private enum ParseOperationState {
		START, ENVELOPE, BODY, END
	};

	/**
	 * This is an inner class so that it can call the enclosing handler's isSoap12. Once the name
	 * is known it stops the parse early by throwing SAXException, and parse() swallows that
	 * exception.
	 */
	public class GetOperationSaxHandler implements ContentHandler {
		private InputSource source;
		private String operationName;
		private String targetNameSpace;
		private ParseOperationState state = ParseOperationState.START;

		public GetOperationSaxHandler(InvocationInfo info, Ref ref) {
			try {
				DispatchContext dispatchContext = (DispatchContext)info.get("DispatchContext");
				// A source is built only for SOAP, XML and TEXT bindings; for any other binding
				// getOperationName returns null.
				if (BindingInfo.Type.SOAP.equals(OsbCommonUtils.getBindingType(ref))
						|| BindingInfo.Type.XML.equals(OsbCommonUtils.getBindingType(ref))
						|| BindingInfo.Type.TEXT.equals(OsbCommonUtils.getBindingType(ref))) {
					source = new InputSource(OsbCommonUtils.getRequestInputStream(dispatchContext));
					source.setEncoding(OsbCommonUtils.getRequestEncoding(dispatchContext));
					// isSoap12 chooses between the SOAP 1.2 and SOAP 1.1 envelope namespaces, and
					// that namespace must match for Envelope and Body to be recognised.
					targetNameSpace = (isSoap12(info, ref) ? "http://www.w3.org/2003/05/soap-envelope"
							: "http://schemas.xmlsoap.org/soap/envelope/");
				}
			} catch (Exception ex) {
				OsbCommonUtils.logCallerInfo(logger, Level.WARNING, "Unexpected error ", ex);
			}
		}

		public String getOperationName() {
			// Both fields stay null when the binding is not handled or the constructor caught an
			// exception, and in that case no parse is attempted.
			if (source != null && targetNameSpace != null) {
				parse();
				return operationName;
			} else {
				return null;
			}
		}

		private void parse() {
			XMLReader sax = new SAXParser();
			// keep external entities of untrusted payloads from being resolved
			try {
				// If the parser does not support these features, the error is ignored and parsing
				// goes ahead.
				sax.setFeature("http://xml.org/sax/features/external-general-entities", false);
				sax.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			} catch (Exception e) {
			}
			sax.setContentHandler(this);
			try {
				// Every parse exception is swallowed, including the deliberate stop signal, so
				// operationName keeps whatever was set before the stop.
				sax.parse(source);
			} catch (Exception e) {
			}
		}

		public void setDocumentLocator(Locator locator) {
		}

		public void startDocument() throws SAXException {
		}

		public void endDocument() throws SAXException {
		}

		public void startPrefixMapping(String prefix, String uri) throws SAXException {
		}

		public void endPrefixMapping(String prefix) throws SAXException {
		}

		public void startElement(String uri, String local, String qn, Attributes attrs) throws SAXException {
			if (state == ParseOperationState.START) {
				// A root element that is not a matching Envelope is taken as the operation itself;
				// for example a root <getQuote> gives "getQuote".
				if (!"Envelope".equals(local) || !targetNameSpace.equals(uri)) {
					// if the start element is not Envelope, using the local name as the operation name directly, 
					// and don't parse the stream
					operationName = local;
					throw new SAXException("End parsing operation name");
				} else {
					state = ParseOperationState.ENVELOPE;
				}
			} else if (state == ParseOperationState.ENVELOPE) {
				// Inside Envelope, elements other than Body, such as Header and its children, are
				// skipped.
				if ("Body".equals(local) && targetNameSpace.equals(uri)) {
					state = ParseOperationState.BODY;
				}
			} else if (state == ParseOperationState.BODY) {
				// The first element inside Body is the operation.
				operationName = local;
				throw new SAXException("End parsing operation name");
			}
		}

		public void endElement(String uri, String local, String qn) throws SAXException {
			// If Body or Envelope closes before any operation element is seen, the body was empty
			// and operationName stays null.
			if (("Envelope".equals(local) || "Body".equals(local)) && targetNameSpace.equals(uri)) {
				state = ParseOperationState.END;
				throw new SAXException("End parsing operation name");
			}
		}

		public void characters(char[] ch, int start, int length) throws SAXException {
		}

		public void ignorableWhitespace(char[] ch, int start, int length) throws SAXException {
		}

		public void processingInstruction(String target, String data) throws SAXException {
		}

		public void skippedEntity(String name) throws SAXException {
		}

	}
	
	
	public static String[] NO_DEFAULT_PORT_PROTOCOL = {
		"local", "flow", "jca", "sb", "jejb", "ejb", "tuxedo", "tuxedo-queue"
	};
	
	public RequestMetaData getRequestMetaData(DispatchContext dispatchContext) throws Exception {	
		return dispatchContext.getRequest().getMetaData();
	}
	
	/**
	 * The base returns no host, and -1 as the port; subclasses may override both.
	 */
	public String getTargetHost(InvocationInfo info){
		return null;
	}
	
	public int getTargetPort(InvocationInfo info){
		return -1;
	}
	
	/**
	 * Calls the superclass writeFlowContext, bypassing the override below that writes to the
	 * dispatch context.
	 */
	public void writeFlowContextToThreadLocal(InvocationInfo info) {
		super.writeFlowContext(info);
	}
	
	public InvocationInfo readFlowContext(InvocationInfo info) {
		InvocationInfo flowContext = null;
		// The dispatch context's "FLOW_CONTEXT" entry takes priority; the superclass lookup is
		// used only when that entry is absent.
		if(info != null && info.get("DispatchContext") != null){
			DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
			flowContext = (InvocationInfo) OsbCommonUtils.getContext(dispatchContext, "FLOW_CONTEXT", true);
		}
		if(flowContext == null){
			flowContext = super.readFlowContext(info);
		}
		return flowContext;
	}
	
	
	public void writeFlowContext(InvocationInfo info) {
		// Without a dispatch context nothing is stored.
		if(info != null && info.get("DispatchContext") != null){
			DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
			OsbCommonUtils.setContext(dispatchContext, "FLOW_CONTEXT", true, info);
		}
	}
	
	@Override
	protected void innerClearFlowContext(InvocationInfo info){
		if(info != null && info.get("DispatchContext") != null){
			DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
			OsbCommonUtils.removeContext(dispatchContext, "FLOW_CONTEXT", true);
		}
	}

	/* refresh the flow context with the current InvocationInfo */
	public void refreshFlowContext(InvocationInfo info) {
		// The old entry is cleared first, so the write replaces it with the current info.
		innerClearFlowContext(info);
		writeFlowContext(info);
	}
}
