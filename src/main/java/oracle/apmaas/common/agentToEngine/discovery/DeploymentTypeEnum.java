package oracle.apmaas.common.agentToEngine.discovery;

/**
 * Kind of deployment an operation belongs to.
 */
public enum DeploymentTypeEnum {
    RESOURCE
}
