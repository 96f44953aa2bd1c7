/*
 * Handles calls to OSB business services using the DispatchContext stored under "DispatchContext"
 * and the service ref. It reads the target host and port from the dispatch options' URI and checks
 * SOAP 1.2 through the service looked up for the ref. Flow contexts are written either through
 * writeFlowContextToThreadLocal or into the dispatch context, depending on transport protocol and
 * genre. Both propagation builders return null.
 */
package oracle.apmaas.agent.probe.osb12c.handlers;

import com.bea.wli.config.Ref;
import com.bea.wli.sb.service.Service;
import com.bea.wli.sb.services.dispatcher.DispatchContext;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb12c.system.OsbCommonUtils;

/*
 * BusinessHandler handles to deal with on the call of the business event
 */
public class BusinessHandler extends OSBHandlerBase {

    /**
     * 检测引用服务为SOAP12
     * @param info
     * @param ref
     * @return
     */
    @Override
    public boolean isSoap12(InvocationInfo info, Ref ref) {
        // Returns false when no service is found for the ref.
        Service s = OsbCommonUtils.getService(ref);
        if (s != null) {
            return s.isSoap12();
        }
        return false;
    }

    /**
     * From the dispatchContext to find the corresponding URI and obtain the host
     * @param info invocation info
     * @return
     */
    @Override
    public String getTargetHost(InvocationInfo info) {
        // Requires a DispatchContext entry; its options URI supplies the host, and getTargetPort
        // reads the port the same way.
        DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
        return dispatchContext.getOptions().getURI().getHost();
    }

    /**
     * From the dispatchContext to find the corresponding URI and obtain the port
     * @param info invocation info
     * @return
     */
    @Override
    public int getTargetPort(InvocationInfo info) {
        DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
        return dispatchContext.getOptions().getURI().getPort();
    }

    /**
     * Both propagation-context builders here always return null.
     */
    public InvocationInfo buildFlowContextFromPropagationContext(String propagationContext) {
        return null;
    }

    public InvocationInfo buildFlowContextFromPropagationContextV1(String propagationContext) {
        return null;
    }

    @Override
    public void writeFlowContext(InvocationInfo info) {
        if (info != null && info.get("DispatchContext") != null) {
            Ref ref = (Ref) info.get("ServiceRef");
            String protocol = OsbCommonUtils.getTransportProtocol(ref);
            // JMS or EJB business calls with genre OSB_BUSINESS go to
            // writeFlowContextToThreadLocal. Any other call, for example an HTTP business service,
            // is stored in the dispatch context under "FLOW_CONTEXT".
            if (ref != null  &&  (OsbCommonUtils.isJMSProtocol(protocol) || OsbCommonUtils.isEJBProtocol(protocol))  && OperationGenre.OSB_BUSINESS.equals(info.operationGenre)) {
                writeFlowContextToThreadLocal(info);
            }else{
                DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
                OsbCommonUtils.setContext(dispatchContext, "FLOW_CONTEXT", true, info);
            }
        }
    }

    @Override
    public void innerClearFlowContext(InvocationInfo info) {
        if (info != null && info.get("DispatchContext") != null) {
            DispatchContext dispatchContext = (DispatchContext) info.get("DispatchContext");
            OsbCommonUtils.removeContext(dispatchContext, "FLOW_CONTEXT", true);
            // After the dispatch-context entry is removed, the base clearFlowContext is also
            // called; none of this happens when the DispatchContext entry is absent.
            super.clearFlowContext(info);
        }
    }
}
