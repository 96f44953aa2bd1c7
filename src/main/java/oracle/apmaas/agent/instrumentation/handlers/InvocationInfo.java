package oracle.apmaas.agent.instrumentation.handlers;

import java.util.HashMap;
import java.util.Map;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.instance.InstanceMetaData;

/**
 * What the instrumentation knows of one invocation; the handlers read and fill its public fields.
 * Host objects the instrumentation hands over are kept under a key ({@link #get}, {@link #put}).
 */
public class InvocationInfo {
    public final OperationGenre operationGenre;

    public String operationName;
    public boolean unknownOperationName;
    public ObjectId operationId;

    public String deploymentName;
    public String deploymentFileName;
    public String additionalDeploymentInfo;
    public String deploymentType;

    public String targetHost;
    /**
     * -1 stands for a port not known, since a real port is never negative.
     */
    public int targetPort = -1;
    public boolean isAsynchronousCall;

    /** Flow context: the inbound invocation of the flow and its root. */
    public InvocationInfo inboundInvInfo;
    public InvocationInfo rootInfo;
    public InstanceMetaData requestTypeSummary;

    /** The flow's {@link PropagationInfo}. */
    public Object propagationInfoRef;
    public String dyeConfig;
    public long instanceLocalSeedValueOverride;

    /**
     * A plain HashMap, so get and put must not race from several threads. Null keys and values are
     * stored like any other.
     */
    private final Map<String, Object> objects = new HashMap<String, Object>();

    public InvocationInfo(OperationGenre operationGenre) {
        this.operationGenre = operationGenre;
    }

    public Object get(String key) {
        return objects.get(key);
    }

    public void put(String key, Object value) {
        // Replaces whatever the key held before.
        objects.put(key, value);
    }
}
