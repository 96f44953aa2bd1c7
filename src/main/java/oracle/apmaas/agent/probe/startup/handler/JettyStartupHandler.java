package oracle.apmaas.agent.probe.startup.handler;

import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.startup.system.IAppServerStartupInfo;
import oracle.apmaas.agent.probe.startup.system.IStartupHandler;
import oracle.apmaas.common.utility.container.jetty.JettyContainerInformation;

/**
 * this handler get startup info for Jetty container
 */
public class JettyStartupHandler implements IStartupHandler {

    /**
     * get startup info for Jetty container
     * @param appServerInfo startup info of the Jetty container
     */
    @Override
    public void setAppServerInfo(IAppServerStartupInfo appServerInfo) {

        // Get the listen port property
        JettyContainerInformation.openPort = appServerInfo.getOpenPort();
        // Copies each port setting into static fields, where every later reader of
        // JettyContainerInformation sees them.
        JettyContainerInformation.sslPort = appServerInfo.getSslPort();
        JettyContainerInformation.ajpPort = appServerInfo.getAjpPort();
        JettyContainerInformation.path = appServerInfo.getPath();
        JettyContainerInformation.version = appServerInfo.getVersion();
        JettyContainerInformation.sslPorts = appServerInfo.getSslPorts();
        JettyContainerInformation.openPorts = appServerInfo.getOpenPorts();
        JettyContainerInformation.ajpPorts = appServerInfo.getAjpPorts();
        // Both flags are set only after every field is filled, so whatever reads them sees the
        // values already in place.
        PropertiesUtil.isJetty = true;
        JettyContainerInformation.isInitialized = true;

        // register the Jetty container information unless another one is already set
        if (System.getProperty("oracle.apmaas.container.ContainerInformation") == null) {
            // Only the first container to register is kept; an existing value is never
            // overwritten.
            System.setProperty("oracle.apmaas.container.ContainerInformation", "oracle.apmaas.common.utility.container.jetty.JettyContainerInformation");
        }

    }
}
