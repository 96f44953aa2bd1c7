package oracle.apmaas.common.agentToEngine.instance;

/**
 * Summary of the request types a flow's root has seen; a new flow starts with an empty one.
 */
public class InstanceMetaData {
}
