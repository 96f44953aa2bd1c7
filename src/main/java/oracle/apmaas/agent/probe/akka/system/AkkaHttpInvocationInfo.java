package oracle.apmaas.agent.probe.akka.system;

import java.util.Map;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

/**
 * Invocation information of an Akka HTTP request.
 */
public class AkkaHttpInvocationInfo extends ServletInvocationInfo {
    /** Query parameters by name. */
    public Map params;
    /** The request's headers, a Scala list of Akka {@code HttpHeader}. */
    public Object headers;
    public String method;
    public boolean isHttpAkka;

    public AkkaHttpInvocationInfo(OperationGenre operationGenre) {
        // It extends the servlet info, so the handler interface that IAkkaHttpHandler inherits
        // takes it as it is.
        super(operationGenre);
    }
}
