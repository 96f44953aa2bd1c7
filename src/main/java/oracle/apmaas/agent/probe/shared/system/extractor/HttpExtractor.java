package oracle.apmaas.agent.probe.shared.system.extractor;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

/**
 * Reads the operation, deployment and status of a web request from the application server's
 * objects; each server has its own extractor.
 */
public interface HttpExtractor {

    /**
     * Fills info from the request instead of returning a value, as extractDeploymentInfo also
     * does.
     */
    void extractOperationName(Object request, InvocationInfo info);

    int extractResponseStatusCode(ServletInvocationInfo info);

    void extractDeploymentInfo(Object request, String contextPath, InvocationInfo info);
}
