/*
 * Tests the servlet handler's request filtering, operation naming and response propagation, each
 * driven by configuration written through the ConfigurationFile rule. proceed decides from the
 * context root, extension, URL pattern, framework and servlet class whether a request is traced,
 * and sets whether user-activity data is gathered. updateOperationName then rewrites the name
 * through pattern mappings and replacements, ADF values, parameter and header partitions, the HTTP
 * method and a 255-byte limit. The later exclusion cases show that each write replaces the whole
 * configuration.
 */
package oracle.apmaas.agent.probe.servlet.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.probe.servlet.system.HttpObjectsAccessor;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.testing.ConfigurationFile;
import oracle.apmaas.common.agentToEngine.base.ObjectId;

public class ServletHandlerTest {
    @Rule
    public ConfigurationFile configuration = new ConfigurationFile();

    private final ServletHandler handler = new ServletHandler();

    /**
     * Every request claims the JSF framework and the CartServlet class, so framework and class
     * exclusions have something to match.
     */
    static ServletInvocationInfo request(String contextPath, String requestURI, String queryString) {
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        info.contextPath = contextPath;
        info.requestURI = requestURI;
        info.queryString = queryString;
        info.frameworkName = "JSF";
        info.servletClassName = "com.shop.web.CartServlet";
        return info;
    }

    private boolean proceed(String contextPath, String requestURI, String queryString) {
        return handler.proceed(request(contextPath, requestURI, queryString));
    }

    @Test
    public void proceedStopsTracingExcludedRequests() throws Exception {
        // With no configuration nothing is excluded.
        assertTrue(proceed("/admin", "/admin/x.gif", null));

        configuration.write("Servlet.excludedContextRoots=/admin tools",
                "Servlet.excludedExtensions=GIF",
                "Servlet.excludedPatterns=/shop/health\\\\?probe=.*");
        // The excluded context root is written with a space and still matches the percent-encoded
        // path, and extension matching ignores case.
        assertFalse(proceed("/admin%20tools", "/admin%20tools/x", null));
        assertFalse(proceed("/shop", "/shop/logo.gif", null));
        assertFalse(proceed("/50%", "/50%/logo.gif", null)); // a stray % keeps the raw path
        // The pattern covers the query after a question mark, so the same path without a query
        // still proceeds.
        assertFalse(proceed("/shop", "/shop/health", "probe=1"));
        assertTrue(proceed("/shop", "/shop/health", null));
        // Without ADF options a traced request doesn't gather user-activity data.
        ServletInvocationInfo adf = request("/shop", "/shop/cart", null);
        assertTrue(handler.proceed(adf));
        assertFalse(adf.shouldGetUserActivityInfo);

        configuration.write("Servlet.excludedFrameworks=JSF", "Servlet.adfOptions=viewId");
        assertFalse(proceed("/shop", "/shop/cart", null));
        // The class exclusion accepts a trailing wildcard as well as an exact name.
        configuration.write("Servlet.excludedClasses=com.shop.web.*", "Servlet.adfOptions=viewId");
        assertFalse(proceed("/shop", "/shop/cart", null));
        configuration.write("Servlet.excludedClasses=com.shop.web.CartServlet");
        assertFalse(proceed("/shop", "/shop/cart", null));
        // A wildcard in the middle of the name is expected not to match, and this write leaves no
        // framework exclusion. The JSF request therefore proceeds and, with ADF options set, now
        // gathers user-activity data.
        configuration.write("Servlet.excludedClasses=com.shop.*.CartServlet", "Servlet.adfOptions=viewId");
        assertTrue(handler.proceed(adf));
        assertTrue(adf.shouldGetUserActivityInfo);
    }

    private ServletInvocationInfo named(String requestURI, String operationName) {
        ServletInvocationInfo info = request("/shop", requestURI, null);
        // proceed runs first so the request passes the filters under the current configuration
        // before the name and GET method are set.
        assertTrue(handler.proceed(info));
        info.operationName = operationName;
        info.httpMethod = "GET";
        return info;
    }

    @Test
    public void operationNameFollowsMappingReplacementAdfAndPartitions() throws Exception {
        HttpServletRequest request = mock(HttpServletRequest.class);
        Map<String, String[]> parameters = new HashMap<String, String[]>();
        parameters.put("lang", new String[] {"en"});
        parameters.put("tag", new String[] {"a", "b"});
        when(request.getParameterMap()).thenReturn(parameters);
        when(request.getHeader("X-Region")).thenReturn("eu");
        when(request.getHeaders("X-Region")).thenReturn(Collections.enumeration(Arrays.asList("eu", "us")));
        // The first matching mapping wins, so /shop/item/42 becomes Item 42 and not Shop; the
        // digit replacement then turns it into Item ##.
        configuration.write("Servlet.patternMappings=/shop/item/([0-9]+)=>Item $1, /shop/.*=>Shop",
                "Servlet.patternReplacements=[0-9]=>#",
                "Servlet.adfOptions=viewId, list, absent",
                "Servlet.partitionByParameter=lang, tag, none",
                "Servlet.headerGroups=X-Missing, X-Region; X-Region");

        ServletInvocationInfo info = named("/shop/item/42", "/orig");
        info.isHttpServlet = true;
        info.httpObjectsAccessor = new HttpObjectsAccessor(request, null);
        // The markup nests keys, strings, a two-element list holding an empty entry and x, and a
        // map; of the configured ADF keys only viewId adds to the name.
        info.userActivityInfo = "<m><k v='viewId'><s>/cart.jsf</s></k>"
                + "<k v='list'><a n='2'><o/><s>x</s></a></k><k v='map'><m/></k></m>";
        handler.updateOperationName(info);
        // Each present parameter or header is appended in brackets, with multi-valued ones shown
        // as lists, and the method comes last in parentheses; the none parameter and the missing
        // header add nothing.
        assertEquals("Item ## [viewId=/cart.jsf] [lang=en] [tag=[a, b]] [X-Region=[eu, us]] (GET)", info.operationName);
        assertEquals(Arrays.asList(null, "x"), ((Map) info.parsedUserActivityInfo).get("list"));

        // no mapping keeps the name; malformed user activity leaves it; no method gives UNKNOWN
        configuration.write("Servlet.patternMappings=/none=>None", "Servlet.adfOptions=viewId");
        info = named("/shop/a", "/shop/a");
        info.userActivityInfo = "<m><k v='viewId'>";
        info.httpMethod = null;
        handler.updateOperationName(info);
        assertEquals("/shop/a (UNKNOWN)", info.operationName);
    }

    @Test
    public void longNamesAreCutTo255Utf8Bytes() throws Exception {
        configuration.write("Servlet.excludedExtensions=gif");
        // Two hundred two-byte characters make 400 UTF-8 bytes, well over the 255 limit.
        char[] name = new char[200];
        Arrays.fill(name, '\u00e9');
        ServletInvocationInfo info = named("/shop/a", new String(name));
        // The cut comes before the method is appended: 126 characters plus the three dots make 255
        // bytes, while 127 characters would already reach 257.
        handler.updateOperationName(info);
        // 126 two-byte characters fill 252 bytes
        assertEquals(new String(name, 0, 126) + "... (GET)", info.operationName);
    }

    @Test
    public void responseCarriesTheCalleeIdOnlyWhenTheCallerDidNotKnowIt() {
        ServletInvocationInfo info = request("/shop", "/shop", null);
        PropagationInfo inbound = new PropagationInfo();
        info.propagationInfoRef = inbound;
        info.operationId = new ObjectId(255);
        // A plain inbound propagation produces no response context.
        assertNull(handler.generateResponsePropagationContext(info));

        // Once the caller marks its callee id unknown, the response carries an encoded context
        // holding this operation's id.
        inbound.setUnknownCalleeId();
        assertEquals("01010100000000000000ff", handler.generateResponsePropagationContext(info));
    }
}
