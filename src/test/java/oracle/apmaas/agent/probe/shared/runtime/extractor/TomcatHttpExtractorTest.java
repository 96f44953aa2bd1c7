/*
 * Checks three things about TomcatHttpExtractor, each on a fresh ServletInvocationInfo. The first
 * is deployment details looked up from Catalina web module MBeans in the platform MBean server.
 * The second is deployment names cut from a file path. The third is the HTTP status read from
 * either the connector response or the coyote response beneath it. WebModule is a minimal dynamic
 * MBean, so the lookup can be fed without a running server.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import static org.junit.Assert.assertEquals;

import java.lang.management.ManagementFactory;

import javax.management.Attribute;
import javax.management.AttributeList;
import javax.management.DynamicMBean;
import javax.management.MBeanInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.apache.catalina.connector.Response;
import org.junit.Test;

import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

public class TomcatHttpExtractorTest {
    private final TomcatHttpExtractor tomcat = new TomcatHttpExtractor();

    /** A web module as Tomcat registers it, with its document base. */
    public static class WebModule implements DynamicMBean {
        /**
         * The only attribute this MBean answers; the extractor's lookup reads it to learn where
         * the module is deployed.
         */
        private final String docBase;

        WebModule(String docBase) {
            this.docBase = docBase;
        }

        @Override
        public Object getAttribute(String attribute) {
            // Any other attribute name gives null rather than an AttributeNotFoundException.
            return "docBase".equals(attribute) ? docBase : null;
        }

        @Override
        public void setAttribute(Attribute attribute) {
        }

        /**
         * Bulk reads return nothing, so the docBase is visible only through getAttribute.
         */
        @Override
        public AttributeList getAttributes(String[] attributes) {
            return new AttributeList();
        }

        @Override
        public AttributeList setAttributes(AttributeList attributes) {
            return attributes;
        }

        @Override
        public Object invoke(String actionName, Object[] params, String[] signature) {
            return null;
        }

        @Override
        public MBeanInfo getMBeanInfo() {
            // The MBean server reads this info when registering, so it must not be null; the null
            // arrays count as empty.
            return new MBeanInfo(WebModule.class.getName(), "", null, null, null, null);
        }
    }

    /**
     * The request is null, so the result can come only from the context path and the registered
     * MBeans.
     */
    private ServletInvocationInfo extract(String contextPath) {
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        tomcat.extractDeploymentInfo(null, contextPath, info);
        return info;
    }

    @Test
    public void deploymentComesFromTheOneWebModuleOfTheContext() throws Exception {
        MBeanServer server = ManagementFactory.getPlatformMBeanServer();
        // registerMBean throws InstanceAlreadyExistsException for a name already taken, so these
        // three names must be free in the platform server when the test starts.
        server.registerMBean(new WebModule("C:\\tomcat\\webapps\\shop.war"),
                new ObjectName("Catalina:j2eeType=WebModule,name=//localhost/shop,J2EEServer=none"));
        server.registerMBean(new WebModule("/var/lib/tomcat/webapps/cart"),
                new ObjectName("Catalina:j2eeType=WebModule,name=//localhost/cart,J2EEServer=none"));
        server.registerMBean(new WebModule("/var/lib/tomcat/webapps/cart"),
                new ObjectName("Catalina:j2eeType=WebModule,name=//other/cart,J2EEServer=none"));

        ServletInvocationInfo info = extract("/shop");
        assertEquals("shop", info.deploymentName);
        assertEquals("shop.war", info.deploymentFileName);
        assertEquals("/shop", info.additionalDeploymentInfo);

        // Two registered modules end in "/cart", on hosts localhost and other, so no single module
        // matches. Both names fall back to the placeholder, while the context path is still kept.
        info = extract("/cart");
        assertEquals("(no deployment)", info.deploymentName);
        assertEquals("(no deployment)", info.deploymentFileName);
        assertEquals("/cart", info.additionalDeploymentInfo);
    }

    @Test
    public void filePathKeepsTheExtensionThatTheContextEndsWith() {
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        info.deploymentFileName = "/webapps/v1.2";
        // The context "/v1.2" ends with the ".2" after the last dot of "/webapps/v1.2", so the
        // name keeps it: "v1.2".
        tomcat.parseFilePath(info, "/v1.2");
        assertEquals("v1.2", info.deploymentName);
        // Reset so the next assertion sees only what the second call sets.
        info.deploymentName = null;
        tomcat.parseFilePath(info, "/api");
        // The context "/api" does not end in ".2", so the extension is dropped and "/webapps/v1.2"
        // yields "v1".
        assertEquals("v1", info.deploymentName);
    }

    @Test
    public void statusComesFromTheServletResponseElseTheCoyoteOne() {
        ServletInvocationInfo info = new ServletInvocationInfo(OperationGenre.SERVLET);
        Response response = new Response();
        org.apache.coyote.Response coyote = new org.apache.coyote.Response();
        response.setCoyoteResponse(coyote);
        coyote.setStatus(201);
        // The connector Response wraps a coyote response holding 201; the unrelated unwrapped
        // object shows the status comes from servletResponse.
        info.servletResponse = response;
        info.unwrappedResponse = new Object();
        assertEquals(201, tomcat.extractResponseStatusCode(info));

        // Not a connector Response, so the status must come from the coyote response in
        // unwrappedResponse.
        info.servletResponse = new Object();
        info.unwrappedResponse = coyote;
        assertEquals(201, tomcat.extractResponseStatusCode(info));

        // Neither field holds a response type the extractor knows, which gives -1.
        info.unwrappedResponse = new Object();
        assertEquals(-1, tomcat.extractResponseStatusCode(info));

        // A null servletResponse still lets the coyote response answer; once both are null the
        // result is -1.
        info.servletResponse = null;
        info.unwrappedResponse = coyote;
        assertEquals(201, tomcat.extractResponseStatusCode(info));
        info.unwrappedResponse = null;
        assertEquals(-1, tomcat.extractResponseStatusCode(info));
    }
}
