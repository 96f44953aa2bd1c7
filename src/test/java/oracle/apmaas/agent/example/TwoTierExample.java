package oracle.apmaas.agent.example;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.http.handlers.HttpHandler;
import oracle.apmaas.agent.probe.jaxrs.handlers.JaxrsBaseInvocationHandler;
import oracle.apmaas.agent.probe.jms.handlers.JmsMessageListenerHandler;
import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * Plays the instrumentation's part for a call that crosses two tiers: an inbound request on this
 * tier calls a remote host over HTTP, and the callee rebuilds its flow context from what was sent.
 */
public class TwoTierExample {

    /**
     * Prints the ids each tier sees, so the caller and callee ids can be matched across the two
     * tiers by eye.
     */
    public static void main(String[] args) {
        HttpHandler http = new HttpHandler();

        // tier 1: the inbound probe has put the request's flow context on the thread
        PropagationInfo inbound = new PropagationInfo();
        inbound.serverId = new ObjectId(1001);
        inbound.requestTypeId = new ObjectId(2002);
        inbound.instanceGlobalSeedValue = 42;
        InvocationInfo flow = new InvocationInfo(OperationGenre.SERVLET);
        flow.operationId = new ObjectId(3003);
        flow.propagationInfoRef = inbound;
        // The outbound call below takes server, request type and seed from this inbound context,
        // and its caller id from flow.operationId.
        http.writeFlowContext(flow);
        System.out.println("tier 1 inbound: server " + inbound.serverId + ", request type "
                + inbound.requestTypeId + ", operation " + flow.operationId);

        // tier 1: the HTTP client probe sees an outbound call
        InvocationInfo call = new InvocationInfo(OperationGenre.HTTP);
        call.operationName = "/orders";
        call.targetHost = "orders.example.com";
        call.targetPort = 8080;
        // This also sets call.operationId and additionalDeploymentInfo. Index 0 holds the V1 text
        // and index 1 the current one.
        String[] contexts = http.generatePropagationContexts(call);
        System.out.println("tier 1 outbound to " + call.additionalDeploymentInfo + ": operation "
                + call.operationId);
        System.out.println("  V1 context:      " + contexts[0]);
        System.out.println("  current context: " + contexts[1]);
        // Removes the context from the thread so later work on it does not inherit this request.
        http.clearFlowContext(flow);

        // tier 2: a JAX-RS service reads the current format, a JMS listener the V1 format
        print("tier 2 JAX-RS", new JaxrsBaseInvocationHandler().buildFlowContextFromPropagationContext(contexts[1]));
        // The JMS listener takes the sender's callee id as its operation, while JAX-RS above takes
        // the request type id.
        print("tier 2 JMS (V1)", new JmsMessageListenerHandler().buildFlowContextFromPropagationContextV1(contexts[0]));
    }

    private static void print(String tier, InvocationInfo fc) {
        // The builders used above always set a PropagationInfo here, so the cast holds for them.
        PropagationInfo p = (PropagationInfo) fc.propagationInfoRef;
        System.out.println(tier + ": server " + p.serverId + ", request type " + p.requestTypeId
                + ", caller " + p.callerId + ", callee " + p.calleeId + ", operation " + fc.operationId);
    }
}
