/*
 * Instruments JCA outbound calls through OSBHandlerBase. The operation name comes from the
 * transport options, while request metadata and payload for the SOAPAction and content fallbacks
 * come from the JCAOutboundMessageContext stored under MessageContext. Flow contexts of the
 * OSB_JCA genre go to thread-local storage and all others to the transport options; reading and
 * clearing are inherited.
 */
package oracle.apmaas.agent.probe.osb11g.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.TransportException;
import com.bea.wli.sb.transports.TransportOptions;
import com.bea.wli.sb.transports.jca.JCAOutboundMessageContext;

import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;

public class JCAOutboundHandler extends OSBHandlerBase {

    public void prepareOperationInfo(InvocationInfo info, Ref ref) {
        try {
            // This builds the same dotted name as business calls, but sets no asynchronous or
            // one-way flags.
            info.operationName = ref.getFullName() + "." + getOperationName(info, ref) + "." + ref.getTypeId();

            OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "info.operationName = " + info.operationName, null);
        } catch (Exception e) {
            OsbCommonUtils.logCallerInfo(logger, Level.WARNING, "Unexpected exception ", e);
        }
    }

    @Override
    protected String getOperationNameFromMessageOptions(InvocationInfo info) {
        TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
        return transportOptions.getOperationName();
    }

    @Override
    protected RequestMetaData getRequestMetaData(InvocationInfo info) throws TransportException {
        // The cast fails unless the MessageContext entry is a JCAOutboundMessageContext, and that
        // failure ends in a null result from getOperationName.
        JCAOutboundMessageContext messageContext = (JCAOutboundMessageContext) info.get("MessageContext");
        return messageContext.getRequestMetaData();
    }

    @Override
    protected Source getRequestPayload(InvocationInfo info) throws TransportException {
        JCAOutboundMessageContext messageContext = (JCAOutboundMessageContext) info.get("MessageContext");
        return messageContext.getRequestPayload();
    }

    @Override
    protected MessageContext getMessageContext(InvocationInfo info) {
        // Because this returns null, names beginning with $ are never resolved as variables.
        return null;
    }

    @Override
    public void writeFlowContext(InvocationInfo info) {
        // operationGenre must be non-null, because equals is called on it.
        if (info.operationGenre.equals(OperationGenre.OSB_JCA))
            super.writeFlowContextToThreadLocal(info);
        else {
            TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
            OsbCommonUtils.setContext(transportOptions, "FLOW_CONTEXT", true, info);
        }
    }
}
