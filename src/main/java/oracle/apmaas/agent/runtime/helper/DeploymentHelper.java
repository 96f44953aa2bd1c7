package oracle.apmaas.agent.runtime.helper;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.common.utility.StringUtil;

/**
 * Finds the deployment an invocation belongs to.
 */
public final class DeploymentHelper {

    private DeploymentHelper() {
    }

    /** A remote call belongs to the deployment named after its target host. */
    public static void doDiscovery(InvocationInfo info) {
        // Without a target host, the deployment name already on the invocation is kept.
        if (StringUtil.isNotEmpty(info.targetHost)) {
            info.deploymentName = info.targetHost;
        }
    }
}
