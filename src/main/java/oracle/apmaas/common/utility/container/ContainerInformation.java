package oracle.apmaas.common.utility.container;

/**
 * What the agent knows of the application server it runs in. The start-up probe of a container
 * registers its subclass by name in the system property
 * {@code oracle.apmaas.container.ContainerInformation}.
 */
public abstract class ContainerInformation {

    /**
     * Answered from what the subclass has recorded; the Jetty one gives null until its version is
     * set.
     */
    public abstract String getVersion();

    /** Host and port under which the container serves requests. */
    public abstract String getBaseAddressLocation();
}
