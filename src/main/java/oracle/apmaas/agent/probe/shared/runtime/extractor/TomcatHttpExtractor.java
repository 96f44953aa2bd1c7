/*
 * Finds deployment details through the platform MBean server instead of the servlet's real path.
 * extractDeploymentInfo only passes the context path on. extractFromContextPath looks up the
 * single WebModule MBean whose name ends with that path and reads its docBase attribute.
 * parseFilePath reduces that value to a file name and a deployment name, and blanks then become
 * "(no deployment)". The response status is read from the servlet response, or failing that from
 * the unwrapped Coyote response, with -1 when neither yields a value.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import java.lang.management.ManagementFactory;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.MBeanServer;
import javax.management.ObjectInstance;
import javax.management.ObjectName;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;

public class TomcatHttpExtractor extends GenericHttpExtractor {

    private static Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION);

    @Override
    public void extractDeploymentInfo(Object request, String contextPath, InvocationInfo info){
        // A null context path becomes "" so the trim in extractFromContextPath works.
        if (contextPath == null) {
            contextPath = "";
        }

        extractFromContextPath(contextPath,info);

    }

    @Override
    public void extractFromContextPath(String contextPath, InvocationInfo info)
    {
        try
        {
            if(contextPath.trim().equals(""))
            {
                info.additionalDeploymentInfo = "/";
            }
            else
            {
                info.additionalDeploymentInfo = contextPath;
            }

            MBeanServer mBeanServer = ManagementFactory.getPlatformMBeanServer();

            ObjectName query = new ObjectName("*:j2eeType=WebModule,name=//*" +  ("".equals(contextPath) ? "/" : contextPath) + ",*");

            // Query all
            Set<ObjectInstance> mBeans = mBeanServer.queryMBeans(query, null);

            // Only a unique match is used. With zero or several matches, the fields are left for
            // the blank checks below.
            if (mBeans != null && mBeans.size() == 1) {

                // Obtain filename and Deployment Name
                ObjectInstance mBeanInstance = mBeans.iterator().next();
                ObjectName currentObjectName = mBeanInstance.getObjectName();

                info.deploymentFileName = (String)mBeanServer.getAttribute(currentObjectName, "docBase");
                parseFilePath(info, contextPath);
            }
        }
        catch (Exception exc)
        {
            // Failures in the query or attribute read are only logged. The blank checks below
            // still run, because they sit outside the try.
            logger.log(Level.FINER, "Failed to obtain deployment information for " + info, exc);

        }

        // if any of the fields are still empty, set them to "(no deployment)"
        if(info.deploymentName == null || info.deploymentName.trim().equals(""))
        {
            info.deploymentName = "(no deployment)";
        }

        if(info.deploymentFileName == null || info.deploymentFileName.trim().equals(""))
        {
            info.deploymentFileName = "(no deployment)";
        }

        if(info.additionalDeploymentInfo == null || info.additionalDeploymentInfo.trim().equals(""))
        {
            info.additionalDeploymentInfo = "(no deployment)";
        }
    }

    @Override
    public void parseFilePath(InvocationInfo info, String contextPath) {
            // Example: a docBase of "C:\apps\shop.war" has no "/", so the backslash search finds
            // the cut. That gives file "shop.war" and deploymentName "shop", unless the context
            // path ends with "shop.war".
            if (info.deploymentFileName != null) {
                // The docBase may be a full path; keep only the part after the last slash or back slash
                int nameStart = info.deploymentFileName.lastIndexOf("/");
                if (nameStart == -1) {
                    nameStart = info.deploymentFileName.lastIndexOf("\\");
                }
                // A docBase ending in a slash leaves an empty file name, which the blank checks in
                // extractFromContextPath turn into "(no deployment)".
                if (nameStart >= 0 && info.deploymentFileName.length() >= nameStart + 1) {
                    info.deploymentFileName = info.deploymentFileName.substring(nameStart + 1);
                }

                if (info.deploymentName == null) {
                    info.deploymentName = info.deploymentFileName;
                }

                int extStart = info.deploymentName.lastIndexOf(".");
                if (extStart > 0) {
                    // don't strip the extension if the context ends with it
                    if ((contextPath == null) || !contextPath.endsWith(info.deploymentName)) {
                        info.deploymentName = info.deploymentName.substring(0, extStart);
                    }
                }
                // A leading slash is removed only when more than the slash itself remains.
                if (info.deploymentName.startsWith("/") && info.deploymentName.length() > 1) {
                    info.deploymentName = info.deploymentName.substring(1);
                }

            } else {
                // A null docBase also overwrites the context path already stored in
                // additionalDeploymentInfo.
                info.deploymentName = "(no deployment)";
                info.deploymentFileName = "(no deployment)";
                info.additionalDeploymentInfo = "(no deployment)";
            }

    }

    @Override
    public int extractResponseStatusCode(ServletInvocationInfo info) {
        //Try to get statusCode by ServletResponse
        ObjectExplorer respExplorer = new ObjectExplorer(info.servletResponse);
        // The lookup first tries getStatus through the HttpServletResponse type, using the
        // response's own class loader, or null when there is no response. A null result means that
        // attempt failed.
        Integer statusCode = respExplorer.invokeMethodToInteger("getStatus", "javax.servlet.http.HttpServletResponse",(info.servletResponse == null) ? null : info.servletResponse.getClass().getClassLoader(),null,null, ObjectExplorer.EnumMethodKey.javax_servlet_http_HttpServletResponse_getStatus);

        //Try to get statusCode by UnwrappedResponse
        if(statusCode == null){
            respExplorer = new ObjectExplorer(info.unwrappedResponse);
            // Fallback: the same read on the unwrapped Coyote response.
            statusCode = respExplorer.invokeMethodToInteger("getStatus", "org.apache.coyote.Response",(info.unwrappedResponse == null) ? null : info.unwrappedResponse.getClass().getClassLoader(),null,null, ObjectExplorer.EnumMethodKey.org_apache_coyote_Response_getStatus);
        }

        // If error occurred
        if(statusCode == null){

            // The guard avoids building the message when FINE is off. The message names the
            // servlet response's class, else the unwrapped response's class, else null.
            if (logger.isLoggable(Level.FINE)) {
                logger.log(Level.FINE, "Failed to obtain response code from response " + ((info.servletResponse == null) ?
                        (info.unwrappedResponse == null)? null : info.unwrappedResponse.getClass().getCanonicalName() : info.servletResponse.getClass().getCanonicalName()));
            }
            statusCode = -1;
        }
        return statusCode;
    }
}
