/*
 * For filter invocations on JBoss, reads the web application's real path from the request, but
 * only when the request is a Catalina RequestFacade, and keeps the last element of a ".war" path
 * as deploymentFileName. Everything else is inherited from the generic extractor.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import java.io.File;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;

public class JbossHttpExtractor extends GenericHttpExtractor {

    private static Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION);

    @Override
    public void extractDeploymentFileNameForFilter(ServletInvocationInfo servletInvocationInfo) {
        ObjectExplorer reqFacadeExplorer = new ObjectExplorer(servletInvocationInfo.servletRequest);
        // The class name is checked before the method is invoked through ObjectExplorer.
        if(reqFacadeExplorer.verifyClassName("org.apache.catalina.connector.RequestFacade")){
            String deploymentName = reqFacadeExplorer.invokeMethodToString("getRealPath", new Object[]{"/"}, null, ObjectExplorer.EnumMethodKey.org_apache_catalina_connector_RequestFacade__getRealPath);
            // Example: a real path of "/srv/deploy/shop.war" stores "shop.war"; a path without
            // ".war" leaves the field unchanged.
            if((deploymentName != null) && deploymentName.contains(".war")){
                try{
                    servletInvocationInfo.deploymentFileName = new File(deploymentName).getName();
                }catch(Exception e){
                    servletInvocationInfo.deploymentFileName = null;
                }
            }
        }else{
            // For any other request class the field is left as it was, and the case is only logged
            // at FINE.
            logger.fine("Warning: trying to invoke org.apache.catalina.connector.RequestFacade.getRealPath() failed. Actual class is "
                    + servletInvocationInfo.servletRequest.getClass().toString());
        }
    }
}
