/*
 * Checks that setAppServerInfo always flags the process as Jetty. It registers container
 * information from the startup port and version only when the container property is unset. The
 * startup info is mocked with port 8085 and version "9.4.53".
 */
package oracle.apmaas.agent.probe.startup.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import org.junit.Test;

import oracle.apmaas.agent.instrumentation.util.PropertiesUtil;
import oracle.apmaas.agent.probe.startup.system.IAppServerStartupInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.utility.container.ContainerInformation;

public class JettyStartupHandlerTest {
    private static final String CONTAINER = "oracle.apmaas.container.ContainerInformation";

    @Test
    public void jettyRegistersItsContainerInformationUnlessOneIsThere() {
        IAppServerStartupInfo startup = mock(IAppServerStartupInfo.class);
        when(startup.getOpenPort()).thenReturn(8085);
        when(startup.getVersion()).thenReturn("9.4.53");
        JettyStartupHandler handler = new JettyStartupHandler();

        // A value already in the property is left untouched.
        System.setProperty(CONTAINER, "some.other.ContainerInformation");
        handler.setAppServerInfo(startup);
        assertEquals("some.other.ContainerInformation", System.getProperty(CONTAINER));
        assertTrue(PropertiesUtil.isJetty);

        // With the property cleared, the registered information carries the version and a base
        // address ending in the port.
        System.clearProperty(CONTAINER);
        handler.setAppServerInfo(startup);
        ContainerInformation info = SingletonManager.getContainerInfo();
        assertEquals("9.4.53", info.getVersion());
        assertTrue(info.getBaseAddressLocation().endsWith(":8085"));
    }
}
