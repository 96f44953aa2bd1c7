package oracle.apmaas.agent.probe.startup.system;

/**
 * What a container's start-up instrumentation calls once the container has started.
 */
public interface IStartupHandler {

    /**
     * Receives the started container's ports, path and version.
     */
    void setAppServerInfo(IAppServerStartupInfo appServerInfo);
}
