/*
 * Decides whether an incoming Akka HTTP request is traced, then builds its operation name. proceed
 * decodes the context root and request path, stores the decoded path in info.urlPath, looks up the
 * Akka configuration (falling back to the Servlet one), applies its exclusions and stores the
 * scope configuration on info. updateOperationName later reads urlPath and scopeConfiguration from
 * that same info and does nothing if no scope configuration was stored. The name is built by URL
 * pattern mapping, then parameter partitioning, header partitioning, truncation and finally a
 * method suffix. Two helpers turn a URL into a hex string of its two-byte chars and back.
 */
package oracle.apmaas.agent.probe.akka.handler;

import akka.http.scaladsl.model.HttpHeader;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.probe.akka.system.AkkaHttpConstants;
import oracle.apmaas.agent.probe.akka.system.AkkaHttpInvocationInfo;
import oracle.apmaas.agent.probe.akka.system.IAkkaHttpHandler;
import oracle.apmaas.agent.probe.servlet.handlers.ServletHandler;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IScopeConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IServletConfiguration;
import oracle.apmaas.common.utility.StringUtil;

public class AkkaHttpHandler extends ServletHandler implements IAkkaHttpHandler {

    @Override
    public boolean proceed(
            final ServletInvocationInfo info) {
        // get the ContextRoot
        String contextRoot = info.contextPath;
        // A null or empty context path becomes "/", so the configuration lookups below never
        // receive an empty root.
        if (contextRoot == null || contextRoot.equals("")) {
            contextRoot = "/";
        } else {
            try {
                // If decoding throws, as for a stray "%", the raw, still-encoded value is kept and
                // the request goes on.
                contextRoot = URLDecoder.decode(contextRoot, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                s_logger.log(Level.WARNING,
                        "Exception while decoding the contextRoot: " + contextRoot, e);
            }
        }

        // get the URL
        String urlPath = info.requestURI;
        // The path gets the same treatment; URLDecoder also turns '+' into a space, so "/a+b%21"
        // becomes "/a b!".
        if (urlPath == null || urlPath.equals("")) {
            urlPath = "/";
        } else {
            try {
                urlPath = URLDecoder.decode(urlPath, "UTF-8");
            } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                s_logger.log(Level.WARNING, "Exception while decoding the URL path: " + urlPath, e);
            }
        }

        // keep the urlPath for later use
        info.urlPath = urlPath;

        // Stays null if the lookup below throws or yields nothing, which makes the request proceed
        // with no further filtering.
        IScopeConfiguration scopeConfig = null;
        // get Akka config for this context
        try {
            IServletConfiguration config =
                    (IServletConfiguration)SingletonManager.getConfigurationManager()
                            .getConfiguration(ConfigurationTypeEnum.AKKA);

            // If neither configuration exists, the isExcluded call below throws; the catch logs a
            // warning and scopeConfig stays null.
            if (config == null) {
                if (s_logger.isLoggable(Level.FINER)) {
                    s_logger.log(Level.FINER,
                            "Can't get akka configuration, try to get servlet configuration instead.");

                }
                // if can't get the akka configuration
                // try to get the servlet configuration
                config =
                        (IServletConfiguration)SingletonManager.getConfigurationManager()
                                .getConfiguration(ConfigurationTypeEnum.Servlet);

            }

            // If the Context Root is excluded due to Framework and in the servlet package, then
            // exclude.
            if (config.isExcluded(contextRoot, info.frameworkName, info.servletClassName)) {
                if (s_logger.isLoggable(Level.FINER)) {
                    s_logger.log(
                            Level.FINER,
                            "This request will be ignored based on Akka Configuration.  One of the following has been excluded: context root, framework, akka class, or akka package.  Request details: "
                                    + info);
                }
                // Returning false tells the caller to ignore this request.
                return false;
            }

            // The scope configuration is chosen by the decoded path, framework name and decoded
            // context root.
            scopeConfig = config.getConfiguration(urlPath, info.frameworkName, contextRoot);

        } catch (Exception e) {
            // Any exception here, including a failed cast to IServletConfiguration, is only
            // logged.
            s_logger.log(Level.WARNING, "Failed to retrieve Akka Configuration.", e);
        }

        if (scopeConfig == null) {
            // With no scope configuration the request is accepted, and because
            // info.scopeConfiguration stays unset, updateOperationName will leave the name alone.
            return true;
        }

        // Stored before the extension and pattern checks, so it is set even when the request is
        // then excluded.
        info.scopeConfiguration = scopeConfig;
        // if the url extension is excluded then ignore this servlet call.
        if (scopeConfig.excludeExtension(urlPath)) {
            if (s_logger.isLoggable(Level.FINER)) {
                s_logger.log(
                        Level.FINER,
                        "This request will be ignored based on Akka Configuration.  Its extension is excluded.  Request details: "
                                + info);
            }
            return false;
        }

        // The query string is matched as received, undecoded, while the path was decoded above.
        String parameterString = info.queryString;
        // if the url matches a 'exclude pattern' in the config, then the servlet request will be
        // ignored.
        if (scopeConfig.patternMatch(urlPath, parameterString)) {
            if (s_logger.isLoggable(Level.FINER)) {
                s_logger.log(
                        Level.FINER,
                        "This request will be ignored based on Akka Configuration.  Its URL matches one of the excluded URL patterns.  Request details: "
                                + info);
            }
            return false;
        }

        return true;
    }

    @Override
    public void updateOperationName(final ServletInvocationInfo servletInfo) {

        // Only Akka invocation infos are renamed; any other info passes through unchanged.
        if (servletInfo != null && servletInfo instanceof AkkaHttpInvocationInfo)

        {
            AkkaHttpInvocationInfo info = (AkkaHttpInvocationInfo)servletInfo;
            String urlPath = info.urlPath;

            IScopeConfiguration config = info.scopeConfiguration;
            // in case config is not ready
            if (config == null) {
                // proceed stores the scope configuration; without it there are no mapping rules to
                // apply.
                return;
            }

            String queryString = info.queryString;

            // first perform url pattern mapping
            String newOperationName =
                    config.patternMapping(urlPath, queryString);
            // A null mapping result keeps the current operation name.
            if (newOperationName != null) {
                info.operationName = newOperationName;
            }

            // etc actions here after, url pattern mapping is always first action
            if (config.isPartitionByParameterActive()) {
                // The raw parameter map is handed to the configuration, which returns the
                // partitioned name.
                Map paramMap = info.params;

                info.operationName =
                        config.partitionByParameter(paramMap, info.operationName);
            }
            // perform partitionByHeader
            if (config.getHeaderGroups() != null && config.getHeaderGroups().size() > 0
                    && info.isHttpAkka) {
                // Header partitioning runs only for HTTP Akka calls and only when at least one
                // header group is configured.
                info.operationName =
                        partitionByHeader(info.operationName, info, config.getHeaderGroups());
            }

            // might need to truncate the operation name
            truncate(info);

            // Add method of servlet HttpServletRequest
            if (info.method != null)

            {
                // Appended after truncation, so the method is never cut off; "/orders" with GET
                // becomes "/orders (GET)".
                info.operationName = info.operationName + " (" + info.method + ")";
            }

        }

    }

    /**
     * Tries header groups in order; the first group whose every key equals (case-sensitively) the
     * name of some request header wins, giving the name plus " [key=value]" per key in group
     * order. For example, "/cart" with group ["X-Tenant"] and header X-Tenant: a yields "/cart
     * [X-Tenant=a]". If no group fully matches, the name is returned unchanged.
     */
    public String partitionByHeader(
            String operationName,
            AkkaHttpInvocationInfo info,
            List<List<String>> headerGroups) {

        for (List<String> list : headerGroups) {

            // The cast assumes headers is a Scala list, empty (Nil) or not.
            scala.collection.immutable.List<HttpHeader> httpHeader =
                    (scala.collection.immutable.List<HttpHeader>)info.headers;
            // A fresh builder per group keeps a partial match from an earlier group out of the
            // result.
            StringBuilder sb = new StringBuilder(operationName);

            boolean needPartition = true;
            for (String key : list) {
                boolean found = false;
                if (httpHeader != null) {
                    // Only the first header with a matching name is used for each key; later
                    // duplicates are skipped by the break.
                    for (int i = 0; i < httpHeader.size(); i++) {
                        try {
                            HttpHeader header = httpHeader.apply(i);

                            String headerKey = header.name();

                            String headerValue = header.value();

                            if (key.equals(headerKey)) {
                                sb.append(" ");
                                sb.append("[");
                                sb.append(key);
                                sb.append("=");
                                sb.append(headerValue);
                                sb.append("]");
                                found = true;
                                break;
                            }
                        } catch (ClassCastException e) {
                            if (AkkaHttpConstants.LOGGER.isLoggable(Level.FINEST)) {
                                AkkaHttpConstants.LOGGER.log(
                                        Level.FINEST,
                                        "AkkaHttpHandler: can not cast info.headers to akka.http.scaladsl.model.HttpHeader",
                                        e);
                            }
                        }
                    }
                }

                // One missing key rejects the whole group, and the next group is tried.
                if (!found) {
                    sb = new StringBuilder();
                    needPartition = false;
                    break;
                }
            }

            if (needPartition && sb.toString().length() > 0) {

                if (AkkaHttpConstants.LOGGER.isLoggable(Level.FINEST)) {
                    AkkaHttpConstants.LOGGER.log(Level.FINEST,
                            "Akka Config: partitionByHeader result. [before:" + operationName
                                    + "][after:" + sb.toString() + "]");
                }

                return sb.toString();
            }

        }

        // Reached when headerGroups is empty or no group matched in full.
        return operationName;

    }

    // encodes the request url chars as a hex string
    public String serializeRequestUrl(String requestUrl) {
        // Inverse of deserializeRequestUrl: each char becomes two big-endian bytes, so "/a" gives
        // four bytes before hex encoding.
        String context = null;
        ByteArrayOutputStream baos = null;
        DataOutputStream dos = null;
        try {
            baos = new ByteArrayOutputStream();
            dos = new DataOutputStream(baos);
            dos.writeChars(requestUrl);
            context = StringUtil.toHexString(baos.toByteArray());
        } catch (IOException e) {
            // On failure null is returned instead of a partial string.
            AkkaHttpConstants.LOGGER.log(Level.WARNING, " Failed serializing server request url ", e);
            return null;
        }
        return context;
    }

    /**
     * Rebuilds a string written by serializeRequestUrl, reading two bytes per char until the bytes
     * run out.
     */
    public String deserializeRequestUrl(String context) {
        ByteArrayInputStream bais = null;
        DataInputStream dis = null;
        StringBuilder builder = new StringBuilder();
        try {
            bais = new ByteArrayInputStream(StringUtil.fromHexString(context));
            dis = new DataInputStream(bais);
            // An odd byte count makes the last readChar throw EOFException, an IOException, so
            // null is returned.
            while (dis.available() > 0)
                builder.append(dis.readChar());
        } catch (IOException e) {
            AkkaHttpConstants.LOGGER.log(Level.WARNING, " Failed deserializing server request url ", e);
            return null;
        }
        return builder.toString();
    }
}
