/*
 * Inbound JCA handler that reuses the outbound JCA naming and payload access but always stores the
 * flow context in the transport options, whatever the genre.
 */
package oracle.apmaas.agent.probe.osb11g.handlers;

import com.bea.wli.sb.transports.TransportOptions;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.osb11g.system.OsbCommonUtils;

public class JCAInboundHandler extends JCAOutboundHandler {

    @Override
    public void writeFlowContext(InvocationInfo info) {

        TransportOptions transportOptions = (TransportOptions) info.get("TransportOptions");
        OsbCommonUtils.setContext(transportOptions, "FLOW_CONTEXT", true, info);
    }
}
