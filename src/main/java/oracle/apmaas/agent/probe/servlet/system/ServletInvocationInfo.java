package oracle.apmaas.agent.probe.servlet.system;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IScopeConfiguration;

/**
 * Invocation information of a web request, which the servlet instrumentation fills from the
 * request.
 */
public class ServletInvocationInfo extends InvocationInfo {
    public String contextPath;
    public String requestURI;
    public String queryString;
    public String httpMethod;
    public String frameworkName;
    public String servletClassName;
    public boolean isHttpServlet;
    /**
     * Wraps servletRequest and servletResponse for typed reads. It stays null until the
     * instrumentation sets it.
     */
    public HttpObjectsAccessor httpObjectsAccessor;

    /** The container's objects: servlet or filter, request, response and unwrapped response. */
    public Object servlet;
    public Object servletRequest;
    public Object servletResponse;
    public Object unwrappedResponse;
    /** What the request threw and did not handle. */
    public Throwable unhandledThrowable;
    public boolean adfParameterPresent;

    /** The decoded URL path and the scope configuration that {@code proceed} found. */
    public String urlPath;
    public IScopeConfiguration scopeConfiguration;

    /** Set when the ADF options need the request's user activity info (XML), then kept parsed. */
    public boolean shouldGetUserActivityInfo;
    /**
     * The raw XML text. parsedUserActivityInfo keeps its parsed form so the text is parsed only
     * once.
     */
    public String userActivityInfo;
    public Object parsedUserActivityInfo;

    public ServletInvocationInfo(OperationGenre operationGenre) {
        // The caller gives the genre, so this class serves both servlet and Akka HTTP requests.
        super(operationGenre);
    }
}
