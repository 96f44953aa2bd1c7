/*
 * Drives WebLogicHttpExtractor with mocked WebLogic internals and servlet API wrappers. It checks
 * four things: deployment details taken from the ServletRequestImpl beneath request wrappers,
 * operation names built from the request's path parts, status codes replaced after an unhandled
 * throwable, and framework detection from the servlet stub. Helpers build the request, wrapper and
 * response chains each test needs.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.IOException;
import java.net.SocketTimeoutException;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponseWrapper;

import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import weblogic.application.ApplicationContextInternal;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.ServletStubImpl;
import weblogic.servlet.internal.WebAppModule;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.jsp.JspFileNotFoundException;

public class WebLogicHttpExtractorTest {
    private final WebLogicHttpExtractor weblogic = new WebLogicHttpExtractor();

    /**
     * Mocks a ServletRequestImpl whose real WebAppServletContext is named "shopApp". Its mocked
     * application reports fileName and its module has moduleType. The context path is empty, which
     * the deployment test expects to become "/".
     */
    private static ServletRequestImpl request(String fileName, String moduleType, ServletStubImpl stub) {
        ApplicationContextInternal application = mock(ApplicationContextInternal.class);
        when(application.getApplicationFileName()).thenReturn(fileName);
        WebAppServletContext context = new WebAppServletContext("shopApp", application, new WebAppModule(moduleType));
        ServletRequestImpl request = mock(ServletRequestImpl.class);
        when(request.getContext()).thenReturn(context);
        when(request.getServletStub()).thenReturn(stub);
        when(request.getContextPath()).thenReturn("");
        return request;
    }

    /**
     * Adds the given number of HttpServletRequestWrapper layers; zero returns the request itself.
     */
    private static HttpServletRequest wrap(HttpServletRequest request, int times) {
        for (int i = 0; i < times; i++) {
            request = new HttpServletRequestWrapper(request);
        }
        return request;
    }

    /**
     * The type is preset to "ear" to show which module types keep it and which replace it. The
     * "/ignored" context argument never shows up in the results below.
     */
    private ServletInvocationInfo deployment(HttpServletRequest request) {
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        info.deploymentType = "ear";
        weblogic.extractDeploymentInfo(request, "/ignored", info);
        return info;
    }

    @Test
    public void deploymentComesFromTheRequestImplBeneathUpToThreeWrappers() {
        // Three wrappers still reach the impl. A "war" module inside the preset "ear" keeps "ear",
        // and the name comes from the servlet context, not the file.
        ServletInvocationInfo info = deployment(wrap(request("shop.WAR", "war", null), 3));
        assertEquals("shopApp", info.deploymentName);
        assertEquals("shop.WAR", info.deploymentFileName);
        assertEquals("ear", info.deploymentType);
        assertEquals("/", info.additionalDeploymentInfo);

        assertEquals("jar", deployment(request("shop.jar", "jar", null)).deploymentType);
        // A module with a null type falls back to "war".
        assertEquals("war", deployment(request("exploded", null, null)).deploymentType);

        // With no ServletRequestImpl beneath the wrapper, every field takes the request's own
        // context path.
        HttpServletRequest other = mock(HttpServletRequest.class);
        when(other.getContextPath()).thenReturn("/shop");
        info = deployment(wrap(other, 1));
        assertEquals("/shop", info.deploymentName);
        assertEquals("/shop", info.deploymentFileName);
        assertEquals("/shop", info.additionalDeploymentInfo);
    }

    @Test
    public void operationNameJoinsContextServletPathAndPathInfo() {
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getContextPath()).thenReturn("/my%20shop");
        when(request.getServletPath()).thenReturn("/cart");
        when(request.getPathInfo()).thenReturn("/42");
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        weblogic.extractOperationName(request, info);
        // "%20" in the context path is decoded to a space before the parts are joined.
        assertEquals("/my shop/cart/42", info.operationName);
        // "%" followed by nothing valid cannot be decoded, and the path is kept as it stands.
        when(request.getContextPath()).thenReturn("/50%");
        weblogic.extractOperationName(request, info);
        assertEquals("/50%/cart/42", info.operationName);
    }

    /**
     * The ServletResponseImpl is hidden under one HttpServletResponseWrapper, so the extractor
     * must unwrap it to read the status.
     */
    private int status(int status, Throwable thrown) {
        ServletResponseImpl response = mock(ServletResponseImpl.class);
        when(response.getStatus()).thenReturn(status);
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        info.servletResponse = new HttpServletResponseWrapper(response);
        info.unhandledThrowable = thrown;
        return weblogic.extractResponseStatusCode(info);
    }

    @Test
    public void unhandledExceptionsBecomeErrorStatusesUnlessOneIsSet() {
        assertEquals(200, status(200, null));
        // UnavailableException extends ServletException, yet maps to 503 rather than the generic
        // 500.
        assertEquals(503, status(200, new UnavailableException("down")));
        assertEquals(500, status(200, new ServletException()));
        assertEquals(408, status(200, new SocketTimeoutException()));
        assertEquals(404, status(200, new JspFileNotFoundException("/a.jsp")));
        // A 302 is still replaced by 500 for an IOException.
        assertEquals(500, status(302, new IOException()));
        // ThreadDeath is an Error, not an Exception, and leaves the status as it was.
        assertEquals(200, status(200, new ThreadDeath()));
        // A 502 already set survives a ServletException.
        assertEquals(502, status(502, new ServletException()));
    }

    @Test
    public void servletFrameworkFromTheServletStub() {
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        // A stub class in the weblogic.jaxrs package is detected on version "14.1" but not on
        // "12.2.1".
        info.servletRequest = request("a.war", null, new ServletStubImpl("weblogic.jaxrs.server.portable.servlet.X", null));
        assertFalse(weblogic.extractServletFwk(info, "12.2.1"));
        assertTrue(weblogic.extractServletFwk(info, "14.1"));

        ServletContext context = mock(ServletContext.class);
        // The ADF init parameter set to "true" makes a FacesServlet count even on 12.2.1. It also
        // marks the parameter present and records the servlet class name.
        when(context.getInitParameter("oracle.adf.view.rich.versionString.HIDDEN")).thenReturn("true");
        info.servletRequest = request("a.war", null, new ServletStubImpl("javax.faces.webapp.FacesServlet", context));
        assertTrue(weblogic.extractServletFwk(info, "12.2.1"));
        assertTrue(info.adfParameterPresent);
        assertEquals("javax.faces.webapp.FacesServlet", info.servletClassName);
    }
}
