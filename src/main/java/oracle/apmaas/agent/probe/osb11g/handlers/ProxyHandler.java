/*
 * Builds tracing data for an OSB proxy service call from the RouterContext stored under
 * "RouterContext" in an InvocationInfo. Through that context it names the operation and reads the
 * request metadata, request payload and message context, and it decides whether the call is
 * one-way. It also stores, reads and removes a flow context in the router options under
 * "FLOW_CONTEXT". Separately, it turns a serialized propagation string into a JMS-genre flow
 * context, in either of two formats.
 */
package oracle.apmaas.agent.probe.osb11g.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.context.BindingInfo;
import com.bea.wli.sb.context.MessageContext;
import com.bea.wli.sb.pipeline.PipelineException;
import com.bea.wli.sb.pipeline.RouterContext;
import com.bea.wli.sb.pipeline.RouterOptions;
import com.bea.wli.sb.sources.Source;
import com.bea.wli.sb.transports.RequestMetaData;
import com.bea.wli.sb.transports.TransportException;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Set;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;
import oracle.apmaas.agent.probe.osb11g.system.ReflectionUtil;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;

/*
 * This class captures different types of information related to an OSB Proxy Service.
 *
 * It processes and maintains operation information and flow context details.
 *
 */
public class ProxyHandler extends OSBHandlerBase {

    /**
     * 设置调用信息
     * @param info
     */
    public void prepareOperationInfo(InvocationInfo info, Ref ref) {
        // RouterContext封装了路由方法的相关信息
        RouterContext routerContext = (RouterContext)info.get("RouterContext");
        // The name stays empty when there is no RouterContext, so the result looks like
        // "fullName..typeId" with nothing between the dots.
        String operationName = "";
        if (routerContext != null) {
            // Read before the try so the catch can fall back to the first declared operation; with
            // none declared the name stays empty.
            Set<String> operationNames = routerContext.getProxyService().getOperationNames();
            // The operation comes from the message context first, and getOperationName is used
            // only when that value is null or empty.
            try {
                // 若上下文信息为空或者操作名称为空，则获取调用链信息中的操作名称，否则使用已存在的操作名称
                String operation = routerContext.getMessageContext().getOperation();
                if (operation == null || operation.isEmpty()) {
                    operation = getOperationName(info, ref);
                }
                operationName = operation;
            } catch (Exception e) {
                // If reading the operation throws, the first name from the proxy's operation set
                // is used; this depends on that set's iteration order.
                if (!operationNames.isEmpty()) {
                    operationName = operationNames.iterator().next();
                }
            }
        }

        // For example, a ref with full name "P/Orders", operation "submit" and type id
        // "ProxyService" gives "P/Orders.submit.ProxyService".
        info.operationName = ref.getFullName() + "." + operationName + "." + ref.getTypeId();

        // The flow context comes from the router options shared by this routing call, so it
        // reflects the last writeFlowContext made on them.
        InvocationInfo flowContext = readFlowContext(info);
        if (flowContext != null && flowContext.operationGenre.equals(OperationGenre.OSB_SPLITJOIN)) {
            info.isAsynchronousCall = true;
        }
        // The publish flag is checked only when a flow context exists, and it is removed right
        // after use so that it marks just this one call as one-way; with no flow context the flag
        // is left untouched.
        if (flowContext != null) {
            Boolean isPublish = OsbCommonInfo.isPublish.get();
            if (isPublish != null && isPublish) {
                info.isAsynchronousCall = true;
                info.put("IS_ONEWAY", true);
                OsbCommonInfo.isPublish.remove();

            }
        }
    }

    /**
     * 查找操作
     * @param info invocation info
     * @return
     * @throws PipelineException
     */
    @Override
    protected String getOperationNameFromMessageOptions(InvocationInfo info) throws PipelineException {
        // Expects a RouterContext entry; without one this call fails instead of returning null.
        RouterContext routerContext = (RouterContext)info.get("RouterContext");
        return routerContext.getMessageContext().getOperation();
    }


    /**
     * 获取请求数据
     * @param info
     * @return
     */
    @Override
    protected RequestMetaData getRequestMetaData(InvocationInfo info) {
        RouterContext routerContext = (RouterContext)info.get("RouterContext");
        return getRequestMetaDataFromRouterContext(routerContext);
    }

    /**
     * 反射获取请求数据
     * @param routerContext
     * @return
     */
    private RequestMetaData getRequestMetaDataFromRouterContext(RouterContext routerContext) {
        // The runtime class is asked for getRequestMetaData(boolean), which is called with true;
        // any reflection failure prints a stack trace and returns null.
        try {
            MessageContext messageContext = routerContext.getMessageContext();
            Method method = messageContext.getClass().getMethod("getRequestMetaData", boolean.class);
            return (RequestMetaData)method.invoke(messageContext, true);
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 通过routerContext反射获取请求数据
     * @param routerContext
     * @return
     */
    private Source getRequestPayloadFromRouterContext(RouterContext routerContext) {
        // Reads the payload through two reflective calls: first the transport message context,
        // then its request payload.
        Object transportMessageContext = ReflectionUtil.invokeMethod(routerContext, "getTransportMessageContext");
        return (Source)ReflectionUtil.invokeMethod(transportMessageContext, "getRequestPayload");
    }


    /**
     * 获取请求内容
     * @param info
     * @return
     * @throws TransportException
     */
    @Override
    protected Source getRequestPayload(InvocationInfo info) throws TransportException {
        // Unlike the reflective helper above, this calls the transport message context directly,
        // so any TransportException reaches the caller.
        RouterContext routerContext = (RouterContext)info.get("RouterContext");
        return routerContext.getTransportMessageContext().getRequestPayload();
    }

    @Override
    protected MessageContext getMessageContext(InvocationInfo info) {
        RouterContext routerContext = (RouterContext)info.get("RouterContext");
        return routerContext.getMessageContext();
    }

    /**
     * A proxy counts as one-way exactly when its service has no response binding info; the ref
     * argument is not used.
     */
    @Override
    public boolean isOneway(InvocationInfo info, Ref ref) {
        RouterContext routerContext = (RouterContext)info.get("RouterContext");

        BindingInfo responseBindingInfo = routerContext.getProxyService().getResponseBindingInfo();
        if (responseBindingInfo == null) {
            return true;
        }
        return false;
    }

    /**
     * Once the propagation string is deserialized, the sender's calleeId is copied into callerId
     * and also becomes this side's operationId. The new info, plus fresh inbound and root infos,
     * all have the JMS genre, and the root gets an empty InstanceMetaData summary.
     */
    @Override
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContext(propagationContext);
        pInfo.callerId = pInfo.calleeId;


        InvocationInfo info = new InvocationInfo(OperationGenre.JMS);
        info.inboundInvInfo = new InvocationInfo(OperationGenre.JMS);
        info.rootInfo = new InvocationInfo(OperationGenre.JMS);
        info.rootInfo.requestTypeSummary  = new InstanceMetaData();
        info.propagationInfoRef = pInfo;
        info.operationId = pInfo.callerId;
        info.dyeConfig = pInfo.dyeConfig;
        return info;
    }

    /**
     * Same as buildFlowContextFromPropagationContext, except that the string is parsed with the V1
     * deserializer.
     */
    @Override
    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
        PropagationInfo pInfo = PropagationContextProcessor.deserializePropagationContextV1(propagationContext);
        pInfo.callerId = pInfo.calleeId;


        InvocationInfo info = new InvocationInfo(OperationGenre.JMS);
        info.inboundInvInfo = new InvocationInfo(OperationGenre.JMS);
        info.rootInfo = new InvocationInfo(OperationGenre.JMS);
        info.rootInfo.requestTypeSummary  = new InstanceMetaData();
        info.propagationInfoRef = pInfo;
        info.operationId = pInfo.callerId;
        info.dyeConfig = pInfo.dyeConfig;
        return info;
    }

    /**
     * 读取flowContext
     * @param info invocation info
     * @return
     */
    @Override
    public InvocationInfo readFlowContext(InvocationInfo info) {
        InvocationInfo flowContext = null;
        // Like write and clear, an info without a RouterContext has no flow context.
        if (info != null && info.get("RouterContext") != null) {
            RouterContext routerContext = (RouterContext)info.get("RouterContext");
            RouterOptions routerOptions = routerContext.getRouterOptions();
            // Uses the same key and flag as writeFlowContext and innerClearFlowContext, so all
            // three must change together.
            flowContext = (InvocationInfo)OsbCommonUtils.getContext(routerOptions, "FLOW_CONTEXT", true);
        }
        return flowContext;
    }

    /**
     * 将flowContext追加写入routerOptions中
     * @param info
     */
    @Override
    public void writeFlowContext(InvocationInfo info) {
        // Stores the info itself as the flow context, so a later readFlowContext on any info with
        // this RouterContext returns it.
        if (info != null && info.get("RouterContext") != null) {
            RouterContext routerContext = (RouterContext)info.get("RouterContext");
            RouterOptions routerOptions = routerContext.getRouterOptions();
            OsbCommonUtils.setContext(routerOptions, "FLOW_CONTEXT", true, info);

        }
    }

    @Override
    protected void innerClearFlowContext(InvocationInfo info) {
        if (info != null && info.get("RouterContext") != null) {
            RouterContext routerContext = (RouterContext)info.get("RouterContext");
            RouterOptions routerOptions = routerContext.getRouterOptions();
            // Removes the entry that writeFlowContext stored; without a RouterContext nothing
            // happens.
            OsbCommonUtils.removeContext(routerOptions, "FLOW_CONTEXT", true);
        }
    }
}
