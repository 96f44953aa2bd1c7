/*
 * WebSphere variant of the generic extractor. For filter invocations it reads the real path from
 * an SRTServletRequest and keeps the last element of a ".war" path as deploymentFileName. The
 * response status comes from the inherited accessor, and only when that gives -1 is
 * SRTServletResponse.getStatusCode tried.
 */
package oracle.apmaas.agent.probe.shared.runtime.extractor;

import java.io.File;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.probe.shared.system.ObjectExplorer;

public class WasHttpExtractor extends GenericHttpExtractor {

    private static Logger logger = Trace.getLogger(Trace.FunctionalArea.ACTION);

    @Override
    public void extractDeploymentFileNameForFilter(ServletInvocationInfo servletInvocationInfo) {
        ObjectExplorer srtServletRequestExplorer = new ObjectExplorer(servletInvocationInfo.servletRequest);
        if(srtServletRequestExplorer.verifyClassName("com.ibm.ws.webcontainer.srt.SRTServletRequest")){
            String deploymentName = srtServletRequestExplorer.invokeMethodToString("getRealPath", new Object[]{"/"}, null, ObjectExplorer.EnumMethodKey.com_ibm_ws_webcontainer_srt_SRTServletRequest__getRealPath);
            // Example: "/was/apps/shop.war" stores "shop.war"; other paths leave the field
            // unchanged.
            if((deploymentName != null) && deploymentName.contains(".war")){
                try{
                    servletInvocationInfo.deploymentFileName = new File(deploymentName).getName();
                }catch(Exception e){
                    servletInvocationInfo.deploymentFileName = null;
                }
            }
        }else{
            // A request of any other class is only logged, and deploymentFileName stays as it was.
            logger.fine("Warning: trying to invoke com.ibm.ws.webcontainer.srt.SRTServletRequest.getRealPath() failed. Actual class is "
                    + servletInvocationInfo.servletRequest.getClass().toString());
        }
    }

    @Override
    public int extractResponseStatusCode(ServletInvocationInfo info) {
        Integer status = super.extractResponseStatusCode(info);
        // Only the value -1 triggers the WebSphere-specific read; any other inherited status is
        // returned as is.
        if (status.intValue() == -1) {
            ObjectExplorer srtServletResponseExplorer = new ObjectExplorer(info.servletResponse);
            if(srtServletResponseExplorer.verifyClassName("com.ibm.ws.webcontainer.srt.SRTServletResponse")){
                status = srtServletResponseExplorer.invokeMethodToInteger("getStatusCode", null, null, ObjectExplorer.EnumMethodKey.com_ibm_ws_webcontainer_srt_SRTServletResponse__getStatusCode);
                // A null from getStatusCode is reported as -1.
                status = (status == null) ? -1 : status.intValue();
            }else{
                // When the response is not an SRTServletResponse, the status stays -1.
                logger.fine("Warning: trying to invoke com.ibm.ws.webcontainer.srt.SRTServletResponse.getStatusCode() failed. Actual class is "
                        + info.servletResponse.getClass().toString());
            }
        }
        return status;
    }
}
