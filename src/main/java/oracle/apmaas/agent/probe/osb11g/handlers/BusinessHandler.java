/*
 * Instruments outbound calls to OSB business services by naming the operation through
 * OSBHandlerBase and carrying the caller's flow context with the call. The naming inputs come from
 * the TransportOptions and TransportSender entries of the InvocationInfo. The flow context is read
 * only from the transport options. Writing and clearing choose between thread-local storage and
 * the transport options by operation genre and transport protocol. The inherited
 * refreshFlowContext runs this class's clear and then its write, so both must choose the same
 * place for an old context to be removed.
 */
package oracle.apmaas.agent.probe.osb11g.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.TransportSender;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;

public class BusinessHandler extends OSBHandlerBase {

    public void prepareOperationInfo(InvocationInfo info, Ref ref) {
        try {
            // The name joins the full ref name, the resolved operation and the type id with dots,
            // e.g. a ref named P/Biz with operation getQuote gives P/Biz.getQuote followed by a
            // dot and the type id; if getOperationName fails it returns null and the middle part
            // becomes the text null.
            info.operationName = ref.getFullName() + "." + getOperationName(info, ref) + "." + ref.getTypeId();
            InvocationInfo flowContext = readFlowContext(info);
            // A caller context of split-join genre marks this call as asynchronous.
            if (flowContext != null && flowContext.operationGenre.equals(OperationGenre.OSB_SPLITJOIN)) {
                info.isAsynchronousCall = true;
            }
            if (flowContext != null) {
                // The publish flag is held per thread and removed once used, so it marks only the
                // next business call after a publish as one-way, and only when a flow context was
                // found.
                Boolean isPublish = OsbCommonInfo.isPublish.get();
                if (isPublish != null && isPublish) {
                    info.isAsynchronousCall = true;
                    info.put("IS_ONEWAY", true);
                    OsbCommonInfo.isPublish.remove();
                }
            }
            OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "info.operationName = " + info.operationName, null);
        } catch (Exception e) {
            // Any failure, such as a null ref, is logged and swallowed, leaving operationName as
            // it was so the instrumented call carries on.
            OsbCommonUtils.logCallerInfo(logger, Level.WARNING, "Unexpected exception ", e);
        }
    }

    @Override
    protected String getOperationNameFromMessageOptions(InvocationInfo info) {
        // The TransportOptions entry must be present, or this throws and getOperationName returns
        // null.
        TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
        return transportOptions.getOperationName();
    }

    @Override
    protected RequestMetaData getRequestMetaData(InvocationInfo info) throws TransportException {
        TransportSender transportSender = (TransportSender) info.get("TransportSender");

        return transportSender.getMetaData();
    }

    @Override
    protected Source getRequestPayload(InvocationInfo info) throws TransportException {
        TransportSender transportSender = (TransportSender) info.get("TransportSender");
        return transportSender.getPayload();
    }

    @Override
    protected MessageContext getMessageContext(InvocationInfo info) {
        // With no message context, getOperationName keeps names that start with $ as they are.
        return null;
    }

    @Override
    public InvocationInfo readFlowContext(InvocationInfo info) {
        InvocationInfo flowContext = null;
        // Unlike the base readFlowContext there is no fallback to the inherited lookup, so this
        // returns null when the transport options are missing or hold no context.
        if (info != null && info.get("TransportOptions") != null) {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            flowContext = (InvocationInfo) OsbCommonUtils.getContext(transportOptions, "FLOW_CONTEXT", true);
            // Storing the options on the found context lets writeFlowContext and
            // innerClearFlowContext, which key off that entry, act when called on the returned
            // context.
            if (flowContext != null && flowContext.get("TransportOptions") == null)
                flowContext.put("TransportOptions", transportOptions);
        }

        return flowContext;
    }

    @Override
    public void writeFlowContext(InvocationInfo info) {
        if (info != null) {
            Ref ref = (Ref) info.get("ServiceRef");
            String protocol = OsbCommonUtils.getTransportProtocol(ref);
            // Without a ref nothing is written; the protocol is derived from the ref before this
            // check.
            if (ref != null) {
                if (OperationGenre.OSB_BUSINESS.equals(info.operationGenre)) {
                    // Business calls on self-supported protocols keep the context in thread-local
                    // storage; every other protocol, and every other genre, stores it in the
                    // transport options.
                    if (OsbCommonUtils.isSelfSupportedProtocol(protocol)) {
                        writeFlowContextToThreadLocal(info);
                    }
                    else if (OsbCommonUtils.isSBProtocol(protocol)) {
                        TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
                        OsbCommonUtils.setContext(transportOptions, "FLOW_CONTEXT", true, info);
                    }
                    else {
                        TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
                        OsbCommonUtils.setContext(transportOptions, "FLOW_CONTEXT", true, info);
                    }
                }
                else {
                    TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
                    OsbCommonUtils.setContext(transportOptions, "FLOW_CONTEXT", true, info);
                }
            }
        }
    }

    @Override
    protected void innerClearFlowContext(InvocationInfo info) {
        // Clearing happens only for business-genre calls that have both transport options and a
        // ref; for other genres the context written to the transport options stays in place.
        if (info != null && info.get("TransportOptions") != null) {
            Ref ref = (Ref) info.get("ServiceRef");
            String protocol = OsbCommonUtils.getTransportProtocol(ref);
            if (ref != null) {
                if (OperationGenre.OSB_BUSINESS.equals(info.operationGenre)) {
                    if (OsbCommonUtils.isSelfSupportedProtocol(protocol)) {
                        clearFlowContextFromThreadLocal(info);
                    }
                    else {
                        super.innerClearFlowContext(info);
                    }
                }
            }
        }
    }
}
