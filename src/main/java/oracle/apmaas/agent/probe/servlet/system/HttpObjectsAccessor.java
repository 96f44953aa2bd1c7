package oracle.apmaas.agent.probe.servlet.system;

import java.io.File;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Reads the servlet request and response that the instrumentation hands over as plain objects,
 * cast to the servlet API that the probes see.
 */
public class HttpObjectsAccessor {
    private final Object request;
    private final Object response;

    public HttpObjectsAccessor(Object request, Object response) {
        this.request = request;
        this.response = response;
    }

    public boolean isServlet30() {
        try {
            // getServletContext came with Servlet 3.0, so on an older API the call links to
            // nothing and throws NoSuchMethodError.
            return ((ServletRequest) request).getServletContext().getMajorVersion() >= 3;
        } catch (NoSuchMethodError e) {
            // an older container: its servlet API has no getServletContext
            return false;
        }
    }

    /** @return the last element of the web application's real path, null when it has none */
    public String getDeploymentFileName() {
        String realPath = ((ServletRequest) request).getServletContext().getRealPath("/");
        // A real path of /srv/apps/shop/ gives shop, because File drops the trailing separator.
        return realPath == null ? null : new File(realPath).getName();
    }

    /** @return the response status, -1 for a non-HTTP response or an API without getStatus */
    public int responseGetStatus() {
        try {
            // A response that is not an HttpServletResponse gives -1 without any call.
            return response instanceof HttpServletResponse ? ((HttpServletResponse) response).getStatus() : -1;
        } catch (NoSuchMethodError e) {
            // a container older than Servlet 3.0
            return -1;
        }
    }

    public Map requestGetParameterMap() {
        // A request that is not a ServletRequest fails here with ClassCastException.
        return ((ServletRequest) request).getParameterMap();
    }

    public String requestGetHeader(String name) {
        return ((HttpServletRequest) request).getHeader(name);
    }

    public Enumeration requestGetHeaders(String name) {
        return ((HttpServletRequest) request).getHeaders(name);
    }
}
