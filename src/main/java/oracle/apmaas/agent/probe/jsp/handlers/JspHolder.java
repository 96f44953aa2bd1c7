/*
 * Gives JSP instrumentation the agent values it needs for browser-side monitoring and decides
 * which requests to skip. Identity, version key and collector URL are read from agent singletons
 * on each call. The collector URL and base address are kept in fields once found. Exclusion uses
 * the BrowserAgent configuration when present and otherwise the Servlet configuration. It first
 * checks class and header rules, then the per-path scope's extension and URL pattern rules.
 */
package oracle.apmaas.agent.probe.jsp.handlers;

import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.GlobalDefinitions;
import oracle.apmaas.agent.instrumentation.Trace;
import oracle.apmaas.agent.probe.jsp.system.IJspHolder;
import oracle.apmaas.agent.probe.jsp.system.JspConstants;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.helper.AgentHelper;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IBrowserAgentConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IScopeConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IServletConfiguration;
import oracle.apmaas.common.utility.container.ContainerInformation;

public class JspHolder implements IJspHolder, JspConstants {
    /**
     * Last non-null collector URL seen by getCollectorUrl; stays null until the helper first
     * returns a value.
     */
    private String m_collectorUrl;

    private Logger logger = Trace.getLogger(Trace.FunctionalArea.HANDLER, Trace.Technology.JSP);
    private String baseAddress;
    private String tenantName;

    @Override
    public String getAgentId() {
        ObjectId agentId = AgentHelper.getAgentIdentity();
        // An empty string is returned when the agent has no identity yet; otherwise the id's JSON
        // form.
        return (agentId == null ? "" : agentId.toJsonRep());
    }

    @Override
    public String getAgentVersionKey() {
        ObjectId versionKey = SingletonManager.getInstanceCache().agentVersionKey;
        // Same empty-string rule for the version key read from the instance cache.
        return (versionKey == null ? "" : versionKey.toJsonRep());
    }

    @Override
    public String getCollectorUrl() {
        String value = AgentHelper.getCollectorUrl(null);
        // A null from the helper keeps the earlier value, so callers get the last known URL, or
        // null if none was ever found.
        if (value != null) {
            if (m_collectorUrl == null) {
                logger.log(Level.INFO, "Retrieved collectorUrl value: " + value);
                m_collectorUrl = value;
            } else if (!value.equals(m_collectorUrl)) {
                // A changed URL replaces the cached one and is logged at INFO; an unchanged one is
                // returned without logging.
                logger.log(Level.INFO,
                        "Using new collectorUrl value '" + value + "', replacing previous URL value '" + m_collectorUrl
                                + "'");
                m_collectorUrl = value;
            }
        }
        return m_collectorUrl;
    }


    private String getTenantName() {
        // Read once under a lock on this instance; the property falls back to TENANT_EMPTY.
        if (tenantName == null) {
            synchronized(this) {
                if (tenantName == null) {
                    tenantName = GlobalDefinitions.getProperty("oracle.apmaas.agent.tenant", "TENANT_EMPTY");
                }
            }
        }
        return tenantName;
    }

    @Override
    public boolean isExcluded(String contextRoot, String urlPath, String queryString, String className,
                              Map<String, String> headers) {

        // Any exception in the try block is logged as a warning and leaves scopeConfig null, so
        // the method then returns false and the request is not excluded.
        IScopeConfiguration scopeConfig = null;
        IServletConfiguration config = null;

        try {
            config =
                    (IServletConfiguration) SingletonManager.getConfigurationManager().getConfiguration(
                            ConfigurationTypeEnum.BrowserAgent);
            if (config == null) {
                // There might not be a BrowserAgent configuration available. If that is the case
                // then just use the Servlet configuration until one is available.
                config =
                        (IServletConfiguration) SingletonManager.getConfigurationManager().getConfiguration(
                                ConfigurationTypeEnum.Servlet);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST,
                            "BrowserAgent configuration is not present.  The Servlet configuration will be used until one is created.");
                }
            } else {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.log(Level.FINEST, "BrowserAgent configuration is present.");
                }
            }

            // First check the configured exclusions.
            if (config.isExcluded(contextRoot, null, className)) {
                // A match on context root or class name excludes the request before any header or
                // path check.
                return true;
            }

            // Next check if the request should be ignored based on requestHeadersValidation
            if (config instanceof IBrowserAgentConfiguration) {
                // Header validation applies only when the chosen configuration is a BrowserAgent
                // one; the Servlet fallback skips it.
                if (((IBrowserAgentConfiguration) config).isExcludedByRequestHeaders(headers)) {
                    if (logger.isLoggable(Level.FINER)) {
                        logger.log(
                                Level.FINER,
                                String.format(
                                        "This request will be ignored based on requestHeadersValidation. Request details: %s",
                                        urlPath));
                    }
                    return true;
                }
            }

            // Looks up the scope for this path and context root; a null scope means no path rules
            // apply.
            scopeConfig = config.getConfiguration(urlPath, null, contextRoot);

        } catch (Exception e) {
            logger.log(Level.WARNING, "Failed to retrieve Servlet Configuration.", e);
        }

        if (scopeConfig == null) {
            return false;
        }

        // Extension rules are checked before URL patterns, and the pattern check sees the query
        // string as well as the path.
        if (scopeConfig.excludeExtension(urlPath)) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(Level.FINER,
                        String.format(
                                "This request will be ignored based on Servlet Configuration.  Its extension is excluded.  Request details: %s",
                                urlPath));
            }
            return true;
        }

        if (scopeConfig.patternMatch(urlPath, queryString)) {
            if (logger.isLoggable(Level.FINER)) {
                logger.log(
                        Level.FINER,
                        String.format(
                                "This request will be ignored based on Servlet Configuration.  Its URL matches one of the excluded URL patterns.  Request url: %s, query parameter: %s",
                                urlPath, queryString));
            }
            return true;
        }

        return false;
    }

    @Override
    public Set<String> getDefinedHeaders() {
        // Returns null when no BrowserAgent configuration exists or when any exception occurs, so
        // callers must handle null rather than an empty set.
        try {
            IBrowserAgentConfiguration config =
                    (IBrowserAgentConfiguration) SingletonManager.getConfigurationManager().getConfiguration(
                            ConfigurationTypeEnum.BrowserAgent);
            if (config == null) {
                return null;
            }
            return config.getDefinedHeaders();
        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public String getBaseAddress() {
        // Computed once and then reused; if the container info or its location is missing, the
        // field stays null and the lookup repeats on the next call.
        if (baseAddress == null) {
            ContainerInformation info = SingletonManager.getContainerInfo();
            if (info != null) {
                baseAddress = info.getBaseAddressLocation();
                if (baseAddress != null) {
                    if (baseAddress.endsWith("/")) {
                        baseAddress = baseAddress.substring(0, baseAddress.length() - 1);
                    }
                    if (!baseAddress.contains("://")) {
                        baseAddress = "http://" + baseAddress;
                    }
                }
            }
        }

        return baseAddress;
    }

    @Override
    public boolean isAgentInitialized() {
        return SingletonManager.isAgentInitialized();
    }

}
