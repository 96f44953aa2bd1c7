package oracle.apmaas.agent.instrumentation.handlers;

import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * What a callee sends back to its caller in the response: its own operation id, when the caller
 * could not name the callee's operation.
 */
public class ResponsePropagationInfo {
    /** Bit of {@link #context}: the callee id follows. */
    public static final byte HAS_CALLEE_ID = 1;

    public byte version = 1;
    public byte context;
    public Object calleeId;

    public void setCalleeId(ObjectId calleeId) {
        this.calleeId = calleeId;
        // The bit goes with the call, not the value, so hasResponseCalleeId is true even after a
        // null id.
        context |= HAS_CALLEE_ID;
    }

    public boolean hasResponseCalleeId() {
        return (context & HAS_CALLEE_ID) != 0;
    }
}
