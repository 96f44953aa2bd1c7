package oracle.apmaas.agent.instrumentation.handlers;

import oracle.apmaas.common.agentToEngine.base.ObjectId;

/**
 * The trace identity that crosses from one tier to the next in a propagation context.
 */
public class PropagationInfo {
    /** Bits of {@link #flags}. */
    public static final byte UNKNOWN_CALLEE_ID = 1;
    /**
     * Each flag is its own bit, so both may be set together (flags 3).
     */
    public static final byte CALL_IS_ASYNCHRONOUS = 2;

    public ObjectId serverId;
    public ObjectId requestTypeId;
    public ObjectId callerId;
    public ObjectId calleeId;
    public long globalStartId;
    public long instanceGlobalSeedValue;
    public long instanceLocalSeedValue;
    public long operationInvocationHandle;
    public String tenantId;
    public String dyeConfig;
    /**
     * Starts at 0 with no bit set. The setters only ever add bits and never clear them.
     */
    public byte flags;

    public void setCalleeId(ObjectId calleeId) {
        this.calleeId = calleeId;
    }

    /** The caller could not name the callee's operation, so the callee answers with its id. */
    public void setUnknownCalleeId() {
        flags |= UNKNOWN_CALLEE_ID;
    }

    public boolean isUnknownCalleeId() {
        return (flags & UNKNOWN_CALLEE_ID) != 0;
    }

    public void setCallIsAsynchronous() {
        flags |= CALL_IS_ASYNCHRONOUS;
    }
}
