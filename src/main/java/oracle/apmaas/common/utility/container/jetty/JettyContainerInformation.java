/*
 * Reports the Jetty version and a host:port base address from static fields that start-up code
 * assigns. The base address joins the local host name with openPort, and falls back to "localhost"
 * when the host can't be resolved.
 */
package oracle.apmaas.common.utility.container.jetty;

import java.net.InetAddress;
import java.net.UnknownHostException;

import oracle.apmaas.common.utility.container.ContainerInformation;

/**
 * Jetty container information, filled by the Jetty start-up handler.
 */
public class JettyContainerInformation extends ContainerInformation {
    public static int openPort;
    public static int sslPort;
    public static int ajpPort;
    public static int[] openPorts;
    public static int[] sslPorts;
    public static int[] ajpPorts;
    public static String path;
    public static String version;
    /**
     * Being volatile, a write to this flag on one thread is seen by threads that read it later.
     */
    public static volatile boolean isInitialized;

    @Override
    public String getVersion() {
        return version;
    }

    @Override
    public String getBaseAddressLocation() {
        String host;
        try {
            host = InetAddress.getLocalHost().getHostName();
        } catch (UnknownHostException e) {
            host = "localhost";
        }
        // For example, host web1 with openPort 8080 gives "web1:8080", and a port that was never
        // set gives "web1:0".
        return host + ":" + openPort;
    }
}
