package oracle.apmaas.common.agentToEngine.base;

/**
 * Key of an entity the agent reports (server, operation, request type, agent); equal by value.
 */
public final class ObjectId {
    public final long value;

    public ObjectId(long value) {
        this.value = value;
    }

    public String toJsonRep() {
        return Long.toString(value);
    }

    @Override
    public boolean equals(Object other) {
        // Only the value counts, so ids of different entity kinds with the same number are equal
        // and hash alike.
        return other instanceof ObjectId && ((ObjectId) other).value == value;
    }

    @Override
    public int hashCode() {
        return Long.hashCode(value);
    }

    @Override
    public String toString() {
        return toJsonRep();
    }
}
