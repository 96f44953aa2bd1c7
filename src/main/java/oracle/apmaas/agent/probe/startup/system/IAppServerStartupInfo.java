package oracle.apmaas.agent.probe.startup.system;

/**
 * The container's start-up facts, which its instrumentation reads from the container's objects.
 */
public interface IAppServerStartupInfo {

    int getOpenPort();

    int getSslPort();

    int getAjpPort();

    String getPath();

    String getVersion();

    /**
     * The plural getters list every port of the kind, while the singular ones give one.
     */
    int[] getOpenPorts();

    int[] getSslPorts();

    int[] getAjpPorts();
}
