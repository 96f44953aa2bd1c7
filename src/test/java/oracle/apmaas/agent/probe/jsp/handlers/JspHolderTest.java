/*
 * Tests JspHolder's agent identity, base address, collector URL and exclusion decisions, which are
 * driven by system properties and by the configuration file rule. Each property a test sets is
 * cleared in a finally block, so the next test starts without it.
 */
package oracle.apmaas.agent.probe.jsp.handlers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;

import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.testing.ConfigurationFile;
import oracle.apmaas.common.utility.container.ContainerInformation;

public class JspHolderTest {
    @Rule
    public ConfigurationFile configuration = new ConfigurationFile();

    private final JspHolder holder = new JspHolder();

    /**
     * These browser request headers match the Mozilla/.* header rule of the last exclusion test.
     */
    private static final Map<String, String> BROWSER = Collections.singletonMap("User-Agent", "Mozilla/5.0");

    /** A container that reports its base address with a trailing slash and no scheme. */
    public static class ShopContainer extends ContainerInformation {
        @Override
        public String getVersion() {
            return "1";
        }

        @Override
        public String getBaseAddressLocation() {
            return "shop.example.com:7001/";
        }
    }

    @Test
    public void identityAndBaseAddressComeFromTheAgentAndTheContainer() {
        // Before any property is set, the identity reads as empty strings, the agent is not
        // initialized, and the base address is null.
        assertEquals("", holder.getAgentId());
        assertEquals("", holder.getAgentVersionKey());
        assertFalse(holder.isAgentInitialized());
        assertNull(holder.getBaseAddress());

        // asked before the identity is set: it is read again once it is
        System.setProperty("oracle.apmaas.agent.id", "12");
        System.setProperty("oracle.apmaas.agent.versionKey", "3");
        // The container property names ShopContainer by class name, which is where the expected
        // base address comes from.
        System.setProperty(SingletonManager.CONTAINER_PROPERTY, ShopContainer.class.getName());
        try {
            assertEquals("12", holder.getAgentId());
            assertEquals("3", holder.getAgentVersionKey());
            assertTrue(holder.isAgentInitialized());
            assertEquals("http://shop.example.com:7001", holder.getBaseAddress());
        } finally {
            System.clearProperty("oracle.apmaas.agent.id");
            System.clearProperty("oracle.apmaas.agent.versionKey");
            System.clearProperty(SingletonManager.CONTAINER_PROPERTY);
        }
    }

    @Test
    public void collectorUrlFollowsTheSettingAndKeepsTheLastOne() {
        try {
            // With no property set the URL is null; after the property is cleared, the last value
            // read is still returned.
            assertNull(holder.getCollectorUrl());
            System.setProperty("oracle.apmaas.agent.collectorUrl", "https://one");
            assertEquals("https://one", holder.getCollectorUrl());
            System.setProperty("oracle.apmaas.agent.collectorUrl", "https://two");
            assertEquals("https://two", holder.getCollectorUrl());
            System.clearProperty("oracle.apmaas.agent.collectorUrl");
            assertEquals("https://two", holder.getCollectorUrl());
        } finally {
            System.clearProperty("oracle.apmaas.agent.collectorUrl");
        }
    }

    @Test
    public void browserAgentConfigurationDecidesExclusionElseTheServletOne() throws Exception {
        // With no configuration nothing is excluded and no headers are defined.
        assertFalse(holder.isExcluded("/shop", "/shop/a.css", null, "Page", BROWSER));
        assertNull(holder.getDefinedHeaders());

        configuration.write("Servlet.excludedExtensions=css");
        // Only the servlet setting exists here, so its css exclusion applies.
        assertTrue(holder.isExcluded("/shop", "/shop/a.css", null, "Page", BROWSER));

        // Once BrowserAgent settings exist they decide exclusion alone, and the servlet css rule
        // no longer excludes.
        configuration.write("BrowserAgent.excludedClasses=jsp_servlet.*",
                "BrowserAgent.requestHeaders=User-Agent=>Mozilla/.*",
                "BrowserAgent.excludedPatterns=/shop/print\\\\?.*",
                "Servlet.excludedExtensions=css");
        assertFalse(holder.isExcluded("/shop", "/shop/a.css", null, "Page", BROWSER));
        // The request is excluded because the class name matches the excluded classes pattern.
        assertTrue(holder.isExcluded("/shop", "/shop/a", null, "jsp_servlet.__index", BROWSER));
        // A User-Agent that doesn't match the rule excludes the request, and so does a missing
        // header.
        assertTrue(holder.isExcluded("/shop", "/shop/a", null, "Page", Collections.singletonMap("User-Agent", "curl")));
        assertTrue(holder.isExcluded("/shop", "/shop/a", null, "Page", Collections.<String, String>emptyMap()));
        // The URI alone does not match the print pattern, so the test expects the query to be
        // taken into account.
        assertTrue(holder.isExcluded("/shop", "/shop/print", "id=1", "Page", BROWSER));
        // The defined headers are the names used in requestHeaders.
        assertEquals(new HashSet<String>(Arrays.asList("User-Agent")), holder.getDefinedHeaders());
    }
}
