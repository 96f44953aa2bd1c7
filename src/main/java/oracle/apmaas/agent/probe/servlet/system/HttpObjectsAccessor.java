package oracle.apmaas.agent.probe.servlet.system;

import java.util.Enumeration;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

/**
 * Reads the servlet request and response that the instrumentation hands over as plain objects,
 * since the probe classes are loaded apart from the application server's servlet API.
 */
public class HttpObjectsAccessor {
    private final Object request;
    private final Object response;

    public HttpObjectsAccessor(Object request, Object response) {
        this.request = request;
        this.response = response;
    }

    public Map requestGetParameterMap() {
        return ((javax.servlet.ServletRequest) request).getParameterMap();
    }

    public String requestGetHeader(String name) {
        return ((HttpServletRequest) request).getHeader(name);
    }

    public Enumeration requestGetHeaders(String name) {
        return ((HttpServletRequest) request).getHeaders(name);
    }
}
