/*
 * Reads invocation details from WebLogic's internal request and response classes. Each lookup
 * first peels off at most three ServletRequestWrapper or ServletResponseWrapper layers to reach
 * ServletRequestImpl or ServletResponseImpl. Deployment name, file and type come from the
 * WebAppServletContext and its application context. The operation name is built from context path,
 * servlet path and path info. The status code comes from ServletResponseImpl and is then mapped
 * from any unhandled throwable. Framework detection records the servlet class and ADF parameters
 * before it defers to the generic class list. extractFromContextPath only logs a warning here.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import java.io.UnsupportedEncodingException;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletRequestWrapper;
import javax.servlet.ServletResponseWrapper;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;

import weblogic.application.ApplicationContextInternal;
import weblogic.servlet.internal.ServletRequestImpl;
import weblogic.servlet.internal.ServletResponseImpl;
import weblogic.servlet.internal.ServletStubImpl;
import weblogic.servlet.internal.WebAppServletContext;
import weblogic.servlet.jsp.JspFileNotFoundException;

public class WebLogicHttpExtractor extends GenericHttpExtractor implements ServletConstants {

    private static Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION);

    @Override
    public void extractDeploymentInfo(Object requestObj, String contextPath, InvocationInfo info){
        /* We need to dig as deep as possible to get a reference to the ServletRequestImpl object
         * so that we can ask it for the WebAppServletContext.
         */
        int tries = 0;
        ServletRequest request = (ServletRequest) requestObj;
        // At most three wrapper layers are removed. A request wrapped more deeply stays a wrapper
        // and falls to the context-path branch below.
        while ((request instanceof ServletRequestWrapper) && tries<3) {
            request = ((ServletRequestWrapper)request).getRequest();
            tries++;
        }

        // A wrapper that returns null ends the method and leaves info untouched.
        if(request == null) return;

        if (request instanceof ServletRequestImpl) {
            ServletRequestImpl wRequest = (ServletRequestImpl)request;

            WebAppServletContext wContext = wRequest.getContext();
            info.deploymentName= wContext.getApplicationName();
            ApplicationContextInternal aci = wContext.getApplicationContext();
            info.deploymentFileName = aci.getApplicationFileName();

            String deploymentSuffix = null;
            // lastIndexOf returns -1 when there is no dot, so suffixStart becomes 0 and the suffix
            // stays null; "shop.war" gives 5, and the suffix becomes "WAR".
            int suffixStart = info.deploymentFileName.lastIndexOf(".") + 1;
            if(suffixStart > 0){
                deploymentSuffix = info.deploymentFileName.substring(suffixStart).toUpperCase();
            }


            // Any suffix other than WAR or EAR, or no suffix, makes the web app module's type the
            // deployment type, defaulting to "war".
            if(  deploymentSuffix == null || (!deploymentSuffix.equals("WAR") && !deploymentSuffix.equals("EAR") )){
                if (logger.isLoggable(Level.FINER)) {
                    logger.log(Level.FINER,"WebLogicHttpExtractor not sure about suffix:" + deploymentSuffix + " for operation " +
                        info.operationName + ", defaulting to mbean type");
                }
                info.deploymentType=wContext.getWebAppModule().getType();
                if(info.deploymentType == null)info.deploymentType = "war";
            }
        } else {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER,"Failed to retrieve weblogic request impl.  Defaulting to context path for application name");
            }
            // Without ServletRequestImpl, the context path serves as both deployment name and file
            // name.
            info.deploymentName = ((HttpServletRequest)request).getContextPath();
            info.deploymentFileName = info.deploymentName;
        }

        // A blank context root is reported as "/". This override does not call
        // checkForEmptyValues, so blank name fields stay as they are.
        String contextRoot = ((HttpServletRequest)request).getContextPath();
        if(contextRoot == null || contextRoot.trim().isEmpty()){
            contextRoot = "/";
        }
        info.additionalDeploymentInfo = contextRoot;

    }

    @Override
    public void extractOperationName(Object requestObj, InvocationInfo info){

        HttpServletRequest request = (HttpServletRequest)requestObj;

        // Under the servlet API the servlet path and path info arrive already decoded, but the
        // context path does not, so only the context path is decoded here.
        String contextRoot = request.getContextPath();

        if (contextRoot != null && !contextRoot.isEmpty()) {
            // the context path may be URL-encoded
            contextRoot = decode(contextRoot);
        }

        //Servlet Path begins with slash. Example: /servletPath
        String servletPath = request.getServletPath();

        String extraPath = request.getPathInfo();

        // Example: context "/shop", servlet path "/cart" and path info "/items/3" give
        // "/shop/cart/items/3". The query string is not one of the parts, so it never appears.
        String opName = (extraPath == null) ? contextRoot + servletPath : contextRoot + servletPath + extraPath;
        if(opName.trim().isEmpty()){
            opName = "/";
        }

        info.operationName = opName;

    }

    @Override
    public int extractResponseStatusCode(ServletInvocationInfo info){

        int code = -1;
        /******************************************************************
         *  Get the ServletResponseImpl
         * ******************************************************************
         */
        int tries = 0;
        HttpServletResponse response = (HttpServletResponse) info.servletResponse;
        Object o = response;
        // The same three-layer limit as for requests. A response that is still wrapped keeps the
        // code at -1.
        while ((o instanceof ServletResponseWrapper) && tries<3) {
            o = ((ServletResponseWrapper) o).getResponse();
            tries++;
        }

        /******************************************************************
         *  Get the status code directly from WebLogic
         * ******************************************************************
         */
        if (o instanceof ServletResponseImpl) {
            code = ((ServletResponseImpl)o).getStatus();

        }
        /******************************************************************
         *  Convert Unhandled Exceptions to HTTP Codes
         * ******************************************************************
         */
        // don't bother converting exceptions to response codes if we have an error response code already
        if(info.unhandledThrowable != null && ! (code >= 400 && code < 600)){

            // UnavailableException is a subclass of ServletException, so it has to be tested first
            // to get 503 instead of 500.
            if(info.unhandledThrowable instanceof UnavailableException){
                code = HttpServletResponse.SC_SERVICE_UNAVAILABLE;
            } else if(info.unhandledThrowable instanceof ServletException){
                code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR;
            } else if(info.unhandledThrowable instanceof SocketTimeoutException) {
                code = HttpServletResponse.SC_REQUEST_TIMEOUT;
            } else if(info.unhandledThrowable instanceof JspFileNotFoundException) {
                code = HttpServletResponse.SC_NOT_FOUND;
            } else if(info.unhandledThrowable instanceof ThreadDeath){
                // NO-OP.  Don't try to send a status code if the thread is dying.
            }else{
                code = HttpServletResponse.SC_INTERNAL_SERVER_ERROR; // It is not known that all unhandled exceptions lead to this.
            }
        }

        return code;

    }

    /**
     * Returns the input unchanged when decoding throws; on success, "+" also becomes a space.
     */
    private static String decode(String s) {
        String result = s;
        try {
            result = URLDecoder.decode(result, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            logger.log(Level.FINER, "Failed to decode String: " + s, e);
        }
        return result;
    }

    @Override
    public boolean extractServletFwk(ServletInvocationInfo info, String containerVersion)
    {
        ServletRequest servletRequest =  (ServletRequest) info.servletRequest;
        if(servletRequest != null) {
            int tries = 0;
            while ((servletRequest instanceof ServletRequestWrapper) && tries<3) {
                servletRequest = ((ServletRequestWrapper)servletRequest).getRequest();
                tries++;
                // A wrapper that yields null ends the check as an ordinary servlet, without
                // consulting the class list.
                if(servletRequest == null) return true;
            }
            if (servletRequest instanceof ServletRequestImpl) {
                ServletRequestImpl wRequest = (ServletRequestImpl)servletRequest;
                ServletStubImpl stub = wRequest.getServletStub();
                if (stub != null) {
                    String servletClass = stub.getClassName();
                    if (servletClass != null) {
                        // The stub's class name is stored before the call to super, so the generic
                        // list at the end tests this name.
                        info.servletClassName = servletClass;
                        // There is a class we must ignore on 12.x containers.
                        if (containerVersion != null && containerVersion.startsWith("12.")) {
                            // On 12.x containers this package is excluded before the generic list
                            // is checked.
                            if (servletClass.startsWith("weblogic.jaxrs.server.portable.servlet"))
                                return false;
                        }

                        // Check to see if ADF is running
                        if ("javax.faces.webapp.FacesServlet".equals(servletClass)) {
                            ServletContext sContext = stub.getContext();
                            if (sContext != null) {
                                String hiddenVal =
                                    sContext.getInitParameter("oracle.adf.view.rich.versionString.HIDDEN");
                                String executionContextProvider =
                                    sContext.getInitParameter("oracle.adf.view.faces.context.ENABLE_ADF_EXECUTION_CONTEXT_PROVIDER");
                                // Either ADF init parameter on the FacesServlet's context marks
                                // the invocation as ADF.
                                if (hiddenVal != null || executionContextProvider != null) {
                                    info.adfParameterPresent = true;
                                }
                            }
                        }
                    }
                }
            }
        }
        return super.extractServletFwk(info, containerVersion);
    }

    /**
     * Static, so it is shared by all instances. It is set after the first warning so that later
     * calls stay quiet.
     */
    private static volatile boolean isLogged = false;

    @Override
    public void extractFromContextPath(String contextPath, InvocationInfo info)
    {
        // The flag is set only inside this guard, so while WARNING logging is off, a warning is
        // still pending for when it is enabled.
        if (LOGGER.isLoggable(Level.WARNING)) {
            // warn only once
            if (!isLogged) {
                LOGGER.log(Level.WARNING,
                    "No-Op extractFromContextPath invoked in WebLogicHttpExtractor");
            }
            isLogged = true;
        }
    }
}
