/*
 * Derives an operation name and deployment identifiers for a servlet invocation and stores them in
 * the fields of the InvocationInfo passed in. extractOperationName takes the request URI,
 * URL-decodes it, and cuts off any jsessionid path parameter and query string.
 * extractDeploymentInfo works in three steps. It first fills deploymentFileName from the servlet
 * 3.0 accessor or from the servlet's real path. extractFromContextPath then derives
 * additionalDeploymentInfo and deploymentName from the context path and that file name. Last,
 * checkForEmptyValues replaces blank fields with "(no deployment)". Container-specific subclasses
 * override the filter, context-path, file-path, status and framework hooks; the filter and
 * parseFilePath hooks do nothing here.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.shared.system.extractor.HttpExtractor;

public class GenericHttpExtractor implements HttpExtractor,ServletConstants
{
    private static Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION);

    @Override
    public void extractOperationName(Object requestObj, InvocationInfo info)
    {
        String str = null;
        // Only a ServletInvocationInfo carries a request URI. Any other info type, or a null or
        // empty URI, ends up as the root "/".
        if(info instanceof ServletInvocationInfo)
        {
            str = ((ServletInvocationInfo)info).requestURI;
        }
        if(str == null || str.equals("")){
            str = "/";
        }
        try {
            // The URI is decoded before it is cut, so an encoded "%3F" also ends the name.
            // Example: "/shop/a%20b;jsessionid=X?q=1" decodes to "/shop/a b;jsessionid=X?q=1", and
            // the cut at ";jsessionid" leaves "/shop/a b". If decoding throws, the raw string is
            // kept and still cut.
            str = URLDecoder.decode(str, "UTF-8");

        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            logger.log(Level.FINE, "Failed to decode servlet operation name " + info, e);
        }

        // strip the jsessionid path parameter added by URL rewriting
        if(str.contains(";jsessionid"))
        {
            str = str.substring(0, str.indexOf(";jsessionid"));
        }

        // removing query string from the operation name
        if(str.contains("?"))
        {
            str = str.substring(0, str.indexOf("?"));
        }
        info.operationName = str;
    }

    @Override
    public int extractResponseStatusCode(ServletInvocationInfo info) {
        // Reads the status straight from the accessor, with no fallback; subclasses add their own
        // fallbacks.
        return info.httpObjectsAccessor.responseGetStatus();
    }

    @Override
    public void extractDeploymentInfo(Object request, String contextPath, InvocationInfo info){

        if (info instanceof ServletInvocationInfo) {
            ServletInvocationInfo servletInvocationInfo = (ServletInvocationInfo) info;
            // The servlet 3.0 accessor wins. Otherwise the runtime type of the servlet field picks
            // the servlet or filter lookup. Any other type leaves deploymentFileName as it was.
            if (servletInvocationInfo.httpObjectsAccessor.isServlet30()) {
                info.deploymentFileName = servletInvocationInfo.httpObjectsAccessor.getDeploymentFileName();
            }
            else if (servletInvocationInfo.servlet instanceof Servlet) {
                extractDeploymentFileNameForServlet(servletInvocationInfo);
            } else if (servletInvocationInfo.servlet instanceof Filter) {
                extractDeploymentFileNameForFilter(servletInvocationInfo);
            }
        }

        // A null context path becomes "" so the derivation below works with a string.
        if (contextPath == null) {
            contextPath = "";
        }

        extractFromContextPath(contextPath,info);

        // Runs after the derivation, so that a blank result from extractFromContextPath is
        // replaced as well.
        checkForEmptyValues(info);

    }

    /**
     * Follows servlet to ServletConfig to ServletContext and reads the real path of "/". A null
     * anywhere in that chain leaves the field untouched. Only a path containing ".war" is used,
     * and only its last element is kept; for example "/opt/apps/shop.war" gives "shop.war".
     */
    public void extractDeploymentFileNameForServlet(ServletInvocationInfo servletInvocationInfo) {
        //Read Deployment - File name

        Servlet servlet = (Servlet) servletInvocationInfo.servlet;
        if (servlet != null) {
            ServletConfig config = servlet.getServletConfig();
            if (config != null) {
                ServletContext context = config.getServletContext();
                if (context != null) {
                    String deploymentName = context.getRealPath("/");
                    if ((deploymentName != null) && deploymentName.contains(".war")) {
                        try {
                            servletInvocationInfo.deploymentFileName = new File(deploymentName).getName();
                        } catch (Exception e) {
                            servletInvocationInfo.deploymentFileName = null;
                        }
                    }
                }
            }
        }
    }

    /**
     * Empty hook; the JBoss and WebSphere extractors override it to read the real path from the
     * request.
     */
    public void extractDeploymentFileNameForFilter(ServletInvocationInfo servletInvocationInfo) {
    }

    /**
     * A value that is null or only whitespace becomes "(no deployment)", so callers never see a
     * blank field.
     */
    public void checkForEmptyValues(InvocationInfo info) {
        if(info.deploymentName == null || info.deploymentName.trim().equals("")){
            info.deploymentName = "(no deployment)";
        }

        if(info.deploymentFileName == null || info.deploymentFileName.trim().equals("")){
            info.deploymentFileName = "(no deployment)";
        }

        if(info.additionalDeploymentInfo == null || info.additionalDeploymentInfo.trim().equals("")){
            info.additionalDeploymentInfo = "(no deployment)";
        }
    }

    public void extractFromContextPath(String contextPath, InvocationInfo info)
    {
        try
        {
            if(contextPath == null || contextPath.trim().equals(""))
            {
                // A blank context path is reported as the root "/".
                info.additionalDeploymentInfo = "/";
            }
            else
            {
                info.additionalDeploymentInfo = contextPath;
            }

            // With a file name known, deploymentName defaults to it minus its extension. Example:
            // file "shop.war" with context "/store" gives "shop", but with context "/shop.war" the
            // name stays "shop.war".
            if (info.deploymentFileName != null && !info.deploymentFileName.equals(""))
            {
                if (info.deploymentName == null)
                {
                    info.deploymentName = info.deploymentFileName;
                }
                int extStart = info.deploymentName.lastIndexOf(".");
                // lastIndexOf returns -1 when there is no dot and 0 for a name such as ".war";
                // neither value is greater than 0, so those names keep their text.
                if (extStart > 0)
                {
                    // don't strip the extension if the context ends with it
                    if ((contextPath == null) || !contextPath.endsWith(info.deploymentName)) {
                        info.deploymentName = info.deploymentName.substring(0, extStart);
                    }
                }

            }
            // When no name has been found, the context path without its leading slash is used, so
            // "/store" gives "store". An empty context gives "", which checkForEmptyValues
            // replaces when called from extractDeploymentInfo.
            if ((info.deploymentName == null) && !(contextPath.equals("/")))
            {
                info.deploymentName = contextPath;

                if (info.deploymentName.startsWith("/"))
                {
                    info.deploymentName = info.deploymentName.substring(1);
                }
            }
        }
        catch (Exception exc)
        {
            // Any exception is only logged; fields assigned before the failure keep their values.
            logger.log(Level.FINER, "Failed to obtain deployment information for " + info, exc);

        }
    }

    public boolean extractServletFwk(ServletInvocationInfo info, String containerVersion)
    {
        // Known REST framework servlets (and Apache CXF invocations) return false; any other servlet returns true
        if ("com.sun.jersey.spi.container.servlet.ServletContainer".equals(info.servletClassName) ){
            // The literal comes first in each comparison, so a null servletClassName simply fails
            // to match. containerVersion is not used here, though the WebLogic override uses it.
            return false;
        }
        if ("com.sun.jersey.spi.spring.container.servlet.SpringServlet".equals(info.servletClassName)) {
            return false;
        }
        if ("org.glassfish.jersey.servlet.ServletContainer".equals(info.servletClassName)) {
            return false;
        }
        if ("org.jboss.resteasy.plugins.server.servlet.HttpServletDispatcher".equals(info.servletClassName)) {
            return false;
        }
        if ("org.apache.cxf.jaxrs.servlet.CXFNonSpringJaxrsServlet".equals(info.servletClassName)) {
            return false;
        }
        if ("org.apache.cxf.cdi.CXFCdiServlet".equals(info.servletClassName)) {
            return false;
        }
        if ("org.apache.cxf.transport.servlet.CXFServlet".equals(info.servletClassName)) {
            return false;
        }
        // This catches CXF invocations by framework name whatever class the servlet has.
        if ("APACHE_CXF".equals(info.frameworkName))
            return false;

        return true;

    }

    /**
     * Empty hook; the Tomcat extractor overrides it to reduce a docBase path to a file and
     * deployment name.
     */
    public void parseFilePath(InvocationInfo info, String contextPath) {
    }
}
