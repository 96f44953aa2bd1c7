/*
 * Tests how the servlet extractors derive the operation name, deployment names, response status
 * and framework flag from mocked servlet objects. The info helper gives each ServletInvocationInfo
 * a request whose servlet context reports a chosen API version and real path, or throws as an
 * older API would. The cases check the fallbacks taken when the version, file name or response
 * type gives no answer.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.catalina.Context;
import org.apache.catalina.connector.Request;
import org.apache.catalina.connector.RequestFacade;
import org.junit.Test;

import com.ibm.ws.webcontainer.srt.SRTServletRequest;
import com.ibm.ws.webcontainer.srt.SRTServletResponse;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.probe.servlet.system.HttpObjectsAccessor;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

/**
 * The generic extractor and the JBoss and WebSphere ones, which change only its filter and status
 * steps.
 */
public class GenericHttpExtractorTest {
    private final GenericHttpExtractor generic = new GenericHttpExtractor();

    static ServletContext context(int majorVersion, String realPath) {
        ServletContext context = mock(ServletContext.class);
        when(context.getMajorVersion()).thenReturn(majorVersion);
        // The real path of the root is where the extractor finds the deployment's file name.
        when(context.getRealPath("/")).thenReturn(realPath);
        return context;
    }

    private static ServletInvocationInfo info(int majorVersion, String realPath, Object response) {
        ServletContext context = context(majorVersion, realPath);
        ServletRequest request = mock(ServletRequest.class);
        if (majorVersion > 0) {
            when(request.getServletContext()).thenReturn(context);
        } else { // a servlet API older than 3.0, which lacks the method
            when(request.getServletContext()).thenThrow(new NoSuchMethodError());
        }
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        // The same request and response go into the accessor and into the info's own fields, so
        // either route sees the same objects.
        info.httpObjectsAccessor = new HttpObjectsAccessor(request, response);
        info.servletRequest = request;
        info.servletResponse = response;
        return info;
    }

    @Test
    public void operationNameIsTheDecodedPathWithoutSessionOrQuery() {
        // Percent escapes are decoded as UTF-8 and the ;jsessionid and ?query parts are dropped.
        // An empty URI becomes /, and a stray % that can't be decoded leaves the raw path with the
        // session part still removed.
        ServletInvocationInfo info = info(3, null, null);
        info.requestURI = "/shop/caf%C3%A9;jsessionid=AB12?x=1";
        generic.extractOperationName(null, info);
        assertEquals("/shop/caf\u00e9", info.operationName);
        info.requestURI = "";
        generic.extractOperationName(null, info);
        assertEquals("/", info.operationName);
        info.requestURI = "/50%;jsessionid=AB12";
        generic.extractOperationName(null, info);
        assertEquals("/50%", info.operationName);
    }

    @Test
    public void deploymentComesFromTheFileNameElseTheContextPath() {
        // From Servlet 3.0 the request's context gives the real path: the trailing slash is
        // ignored, the file name keeps .war, the deployment name drops it, and the context path
        // becomes the additional info.
        ServletInvocationInfo info = info(3, "/srv/apps/shop.war/", null);
        generic.extractDeploymentInfo(null, "/store", info);
        assertEquals("shop", info.deploymentName);
        assertEquals("shop.war", info.deploymentFileName);
        assertEquals("/store", info.additionalDeploymentInfo);

        // before Servlet 3.0 the servlet's context tells the file, only for a .war
        info = info(2, null, null);
        Servlet servlet = mock(Servlet.class);
        ServletConfig config = mock(ServletConfig.class);
        when(servlet.getServletConfig()).thenReturn(config);
        ServletContext cart = context(2, "/srv/apps/cart.war");
        when(config.getServletContext()).thenReturn(cart);
        info.servlet = servlet;
        // Here the servlet's own context has a .war real path, and the expected name is cart.war.
        generic.extractDeploymentInfo(null, "/cart.war", info);
        assertEquals("cart.war", info.deploymentName);
        info = info(2, null, null);
        cart = context(2, "/srv/apps/cart");
        when(config.getServletContext()).thenReturn(cart);
        info.servlet = servlet;
        // Without .war the name comes from the context path without its slash, and the file name
        // falls back to (no deployment).
        generic.extractDeploymentInfo(null, "/shop", info);
        assertEquals("shop", info.deploymentName);
        assertEquals("(no deployment)", info.deploymentFileName);

        // With no reachable context, a Filter in place of a servlet and no context path, both the
        // name and the additional info fall back, the latter to /.
        info = info(0, null, null);
        info.servlet = mock(Filter.class);
        generic.extractDeploymentInfo(null, null, info);
        assertEquals("(no deployment)", info.deploymentName);
        assertEquals("/", info.additionalDeploymentInfo);
    }

    @Test
    public void statusAndRestFrameworks() {
        HttpServletResponse response = mock(HttpServletResponse.class);
        when(response.getStatus()).thenReturn(404);
        // Only an HttpServletResponse yields a status; any other response object, or a getStatus
        // missing as in older APIs, gives -1.
        assertEquals(404, generic.extractResponseStatusCode(info(3, null, response)));
        assertEquals(-1, generic.extractResponseStatusCode(info(3, null, new Object())));
        HttpServletResponse older = mock(HttpServletResponse.class);
        when(older.getStatus()).thenThrow(new NoSuchMethodError());
        assertEquals(-1, generic.extractResponseStatusCode(info(0, null, older)));

        ServletInvocationInfo info = info(3, null, null);
        info.servletClassName = "com.shop.CartServlet";
        // An ordinary servlet class gives true, while a set framework name or the Jersey container
        // class gives false.
        assertTrue(generic.extractServletFwk(info, null));
        info.frameworkName = "APACHE_CXF";
        assertFalse(generic.extractServletFwk(info, null));
        info.frameworkName = null;
        info.servletClassName = "org.glassfish.jersey.servlet.ServletContainer";
        assertFalse(generic.extractServletFwk(info, null));
    }

    @Test
    public void jbossReadsTheFilterFileFromTheRequestFacade() {
        // The JBoss extractor reaches the real path through the facade's request, then its mapping
        // data's context, then that context's ServletContext.
        Request request = new Request(null);
        Context context = mock(Context.class);
        ServletContext servletContext = context(3, "/opt/jboss/deployments/shop.war");
        when(context.getServletContext()).thenReturn(servletContext);
        request.getMappingData().context = context;
        ServletInvocationInfo info = info(2, null, null);
        info.servletRequest = new RequestFacade(request);
        new JbossHttpExtractor().extractDeploymentFileNameForFilter(info);
        assertEquals("shop.war", info.deploymentFileName);

        // A request that isn't a RequestFacade leaves the file name unset.
        info = info(2, null, null);
        new JbossHttpExtractor().extractDeploymentFileNameForFilter(info);
        assertNull(info.deploymentFileName);
    }

    @Test
    public void webSphereReadsItsOwnRequestAndResponse() {
        WasHttpExtractor was = new WasHttpExtractor();
        ServletInvocationInfo info = info(2, null, new SRTServletResponse());
        // The WebSphere extractor takes the file name from its own request type and the status
        // from its own response type; any other response object gives -1.
        info.servletRequest = new SRTServletRequest("/opt/was/installedApps/shop.war");
        was.extractDeploymentFileNameForFilter(info);
        assertEquals("shop.war", info.deploymentFileName);
        ((SRTServletResponse) info.servletResponse).setStatus(503);
        assertEquals(503, was.extractResponseStatusCode(info));

        assertEquals(-1, was.extractResponseStatusCode(info(2, null, new Object())));
    }
}
