/*
 * Handles OSB split-join calls. It names the operation, reads the operation name from a
 * "TransportOptions" entry, and reads the request metadata and payload from a "TransportSender"
 * entry. Each getter returns null when its entry is absent, and no message context is ever given.
 * The operation is marked asynchronous by the same flow-context and publish-flag rules the proxy
 * handler uses.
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

/**
 * 工作流中的处理者，比如拆分、合并等
 */
public class SplitJoinHandler extends OSBHandlerBase {
    /**
     * 设置获取操作名称
     * @param info
     * @param ref
     */
    public void prepareOperationInfo(InvocationInfo info, Ref ref) {
        // Any exception here is logged at WARNING and swallowed; if it happens while the name is
        // being built, operationName keeps its earlier value.
        try {
            // 设置操作名称
            info.operationName = ref.getFullName() + "." + getOperationName(info, ref) + "." + ref.getTypeId();

            // A flow context from an enclosing split-join marks this call as asynchronous.
            InvocationInfo flowContext = readFlowContext(info);
            if (flowContext != null && flowContext.operationGenre.equals(OperationGenre.OSB_SPLITJOIN)) {
                info.isAsynchronousCall = true;
            }
            // 异步调用
            if (flowContext != null) {
                // The publish flag is consumed only when a flow context exists; removing it stops
                // it from marking later calls as one-way.
                Boolean isPublish = OsbCommonInfo.isPublish.get();
                if (isPublish != null && isPublish) {
                    info.isAsynchronousCall = true;
                    info.put("IS_ONEWAY", true);
                    OsbCommonInfo.isPublish.remove();
                }
            }
            OsbCommonUtils.logCallerInfo(logger, Level.FINEST, "info.operationName = " + info.operationName, null);
        } catch (Exception e) {
            OsbCommonUtils.logCallerInfo(logger, Level.WARNING, "Unexpected exception ", e);
        }
    }

    /**
     * 获取操作名称
     * @param info invocation info
     * @return
     */
    @Override
    protected String getOperationNameFromMessageOptions(InvocationInfo info) {
        // Null when the invocation carries no TransportOptions entry.
        TransportOptions transportOptions = (TransportOptions)info.get("TransportOptions");
        return transportOptions != null ? transportOptions.getOperationName() : null;
    }

    /**
     * 获取元数据
     * @param info invocation info
     * @return
     * @throws TransportException
     */
    @Override
    protected RequestMetaData getRequestMetaData(InvocationInfo info) throws TransportException {
        TransportSender transportSender = (TransportSender)info.get("TransportSender");
        // Null when there is no TransportSender entry; the sender's getMetaData may still throw
        // TransportException.
        return transportSender != null ? transportSender.getMetaData() : null;
    }

    /**
     * 获取请求内容
     * @param info invocation info
     * @return
     * @throws TransportException
     */
    @Override
    protected Source getRequestPayload(InvocationInfo info) throws TransportException {
        TransportSender transportSender = (TransportSender)info.get("TransportSender");
        return transportSender != null ? transportSender.getPayload() : null;
    }

    /**
     * Split-join calls have no message context here, so this always returns null.
     */
    @Override
    protected MessageContext getMessageContext(InvocationInfo info) {
        return null;
    }
}
