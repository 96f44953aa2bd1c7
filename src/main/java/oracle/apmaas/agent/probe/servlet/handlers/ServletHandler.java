package oracle.apmaas.agent.probe.servlet.handlers;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.apmaas.agent.instrumentation.handlers.InvocationInfo;
import oracle.apmaas.agent.instrumentation.handlers.PropagationInfo;
import oracle.apmaas.agent.instrumentation.handlers.ResponsePropagationInfo;
import oracle.apmaas.agent.probe.servlet.system.IServletHandler;
import oracle.apmaas.agent.probe.servlet.system.ServletConstants;
import oracle.apmaas.agent.probe.servlet.system.ServletInvocationInfo;
import oracle.apmaas.agent.runtime.context.SingletonManager;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.apmaas.agent.runtime.handler.PropagationContextProcessor;
import oracle.apmaas.common.agentToEngine.base.ObjectId;
import oracle.apmaas.common.agentToEngine.configuration.agent.ConfigurationTypeEnum;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IScopeConfiguration;
import oracle.apmaas.common.agentToEngine.configuration.agent.servlet.IServletConfiguration;
import oracle.apmaas.common.utility.StringUtil;
import oracle.apmaas.common.utility.container.ContainerInformation;

/**
 * Servlet probe handler: decides whether a request is traced, builds its operation name and
 * encodes the response propagation context.
 */
public class ServletHandler extends BaseInvocationHandler implements
		IServletHandler, ServletConstants
{

	/**
	 * Returns false to skip tracing the request. Returns true when no scope configuration can be
	 * fetched, so requests are traced unfiltered rather than dropped.
	 */
	@Override
	public boolean proceed(ServletInvocationInfo info)
	{
		String contextRoot = info.contextPath;
		if (contextRoot == null || contextRoot.equals(""))
		{
			// An empty or missing context root defaults to root "/".
			contextRoot = "/";
		}
		else
		{
			try
			{
				// The context root is expected to be in the form of a URI. The
				// request URI may contain encoded characters (escaped octets),
				// therefore we decode them.
				contextRoot = URLDecoder.decode(contextRoot, "UTF-8");
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e)
			{
				// The encoding is hard-coded and in the JDK; a malformed escape
				// keeps the raw value.
				s_logger.log(Level.WARNING, "Exception while decoding the contextRoot: " + contextRoot, e);

			}
		}

		// An empty or missing request URI defaults to root "/".
		String urlPath = info.requestURI;
		if (urlPath == null || urlPath.equals(""))
		{
			urlPath = "/";
		}
		else
		{
			try
			{
				// The request URI may contain encoded characters (escaped
				// octets)
				// therefore we decode them.
				urlPath = URLDecoder.decode(urlPath, "UTF-8");
			}
			catch (UnsupportedEncodingException | IllegalArgumentException e)
			{
				// The encoding is hard-coded and in the JDK; a malformed escape
				// keeps the raw value.
				s_logger.log(Level.WARNING, "Exception while decoding the URL path: " + urlPath, e);
			}
		}

		// Later steps in updateOperationName read the decoded path from here, not the raw request
		// URI.
		info.urlPath = urlPath;

		IScopeConfiguration scopeConfig = null;
		try
		{
			IServletConfiguration config = (IServletConfiguration) SingletonManager.getConfigurationManager().getConfiguration(
					ConfigurationTypeEnum.Servlet);
			// Exclusion is checked against the decoded context root, so an encoded root matches
			// its plain configured form.
			if (config.isExcluded(contextRoot, info.frameworkName, info.servletClassName))
			{
				if (s_logger.isLoggable(Level.FINER))
				{
					s_logger.log(Level.FINER,
							"This request will be ignored based on Servlet Configuration.  One of the following has been excluded: context root, framework, servlet class, or servlet package.  Request details: " + info);
				}
				return false;
			}
			// Any exception here, including a missing configuration, leaves scopeConfig null and
			// falls through to tracing without filters.
			scopeConfig = config.getConfiguration(urlPath, info.frameworkName, contextRoot);
		}
		catch (Exception e)
		{
			s_logger.log(Level.WARNING, "Failed to retrieve Servlet Configuration.", e);
		}

		// if we failed to fetch the configuration for any reason, we skip the
		// filter
		if (scopeConfig == null)
		{
			return true;
		}

		// Must be set before returning true; updateOperationName does nothing when this is null.
		info.scopeConfiguration = scopeConfig;

		// check extension -- if any of the extensions are matched, exclude this
		// request.
		if (scopeConfig.excludeExtension(urlPath))
		{
			if (s_logger.isLoggable(Level.FINER))
			{
				s_logger.log(Level.FINER,
						"This request will be ignored based on Servlet Configuration.  Its extension is excluded.  Request details: "
							+ info);
			}
			return false;
		}

		// check if URL match with the request mask -- if so, exclude this
		// request.
		String queryString = info.queryString;
		if (scopeConfig.patternMatch(urlPath, queryString))
		{
			if (s_logger.isLoggable(Level.FINER))
			{
				s_logger.log(Level.FINER,
						"This request will be ignored based on Servlet Configuration.  Its URL matches one of the excluded URL patterns.  Request details: "
								+ info);
			}
			return false;
		}

		// Request that the user activity info be captured for the ADF options.
		if (scopeConfig.isAdfOptionsActive())
			info.shouldGetUserActivityInfo = true;

		return true;
	}

	/**
	 * The order matters: mapping, replacement, ADF options, parameter partition and header
	 * partition all grow the name, then truncation caps it, and only then is the method suffix
	 * appended. The final name can therefore exceed 255 bytes by the length of the suffix.
	 */
	@Override
	public void updateOperationName(ServletInvocationInfo info)
	{
		String urlPath = info.urlPath;
		IScopeConfiguration config = info.scopeConfiguration;
		if (config == null)
		{
			return;
		}

		String queryString = info.queryString;

		String newOperationName = config.patternMapping(urlPath, queryString);
        // A null mapping keeps the existing operation name; replacement still runs on it.
        if (newOperationName != null) 
        {
                info.operationName = newOperationName;
        }
        
        info.operationName = config.patternReplacement(info.operationName);

		if (config.isAdfOptionsActive())
		{
			// The parsed map is cached on info so the XML is parsed at most once per request.
			Object uai = info.parsedUserActivityInfo;
			if (uai instanceof Map)
			{
				info.operationName = config.applyAdfOptions((Map) uai, info.operationName);
			}
			else
			{
				if (info.userActivityInfo != null)
				{
					Map m = UserActivityInfoParser.convertToMap(info.userActivityInfo);
					info.parsedUserActivityInfo = m;
					info.operationName = config.applyAdfOptions(m, info.operationName);
				}
			}
		}

		if (config.isPartitionByParameterActive())
		{
			Map paramMap = info.httpObjectsAccessor.requestGetParameterMap();
			info.operationName = config.partitionByParameter(paramMap, info.operationName);
		}

		if (config.getHeaderGroups() != null && config.getHeaderGroups().size() > 0)
		{
			// Plain servlets have no headers to read.
			if (info.isHttpServlet) // skip if not http servlet, because of lack
									// of header
			{
				info.operationName = partitionByHeader(info.operationName, info, config.getHeaderGroups());
			}
		}
		truncate(info);

		if (info.httpMethod != null && !info.httpMethod.equals(""))
		{
			info.operationName = info.operationName + " (" + info.httpMethod + ")";
		}
		else
		// if we don't know method, just use UNKNOWN.
		{
			info.operationName = info.operationName + " (UNKNOWN)";
		}
	}
	
	/**
	 * Caps the name at 255 UTF-8 bytes. An empty or null name becomes "/".
	 */
	protected void truncate(InvocationInfo info)
	{
		String fullName = null;
		int fullByteLength = 0;
		String operationName = info.operationName;
		if (StringUtil.isEmpty(operationName))
		{
			info.operationName = "/";
			return;
		}

		try
		{
			byte[] bytes = operationName.getBytes("UTF-8");
			if (bytes.length > 255)
			{
				fullName = operationName;
				fullByteLength = bytes.length;
				// The byte array length cannot be longer than 255, so truncate
				// to leave room for the 3 dots.
				operationName = new String(bytes, 0, 252, "UTF-8");
				// Check if the last character in the String is a replacement
				// character
				// If so, replace it with 3 dots. Otherwise append 3 dots.
				if (operationName.endsWith("\ufffd"))
				{
					operationName = operationName.substring(0,
							operationName.length() - 1)
							+ "...";
				}
				else
				{
					operationName = operationName + "...";
				}
				info.operationName = operationName;
			}
		}
		catch (UnsupportedEncodingException e)
		{
			if (s_logger.isLoggable(Level.FINER))
			{
				s_logger.log(
						Level.FINER,
						"Exception thrown while truncating service/operation name. [name="
								+ operationName + "]", e);
			}
		}
		if (s_logger.isLoggable(Level.FINEST) && fullName != null)
		{
			s_logger.log(Level.FINEST, "The service/operation name exceeded 255 bytes and has been truncated. [oldByteLength="
					+ fullByteLength
					+ "][truncatedName="
					+ operationName
					+ "][fullRawName="
					+ fullName + "]");
		}

	}

	public String getContainerVersion()
	{
		ContainerInformation containerInfo = SingletonManager.getContainerInfo();
		return containerInfo.getVersion();
	}

	/**
	 * Only the first group whose headers are all present is applied. Each header is appended as
	 * "[name=value]", and several values are written in list form, for example "[h=[a, b]]".
	 */
	private String partitionByHeader(String operationName, ServletInvocationInfo info, List<List<String>> headerGroups)
	{
		for (List<String> headerGroup : headerGroups)
		{
			boolean proceed = true;
			for (String header : headerGroup)
			{
				// A single missing header disqualifies the whole group.
				if (info.httpObjectsAccessor.requestGetHeader(header) == null)
				{
					proceed = false;
					break;
				}
			}
			if (proceed)
			{
				StringBuilder sb = new StringBuilder(operationName);
				sb.append(" ");
				for (String header : headerGroup)
				{
					Enumeration valueEnum = info.httpObjectsAccessor.requestGetHeaders(header);
					List<String> values = Collections.list(valueEnum);
					String value;
					if (values.size() == 1)
					{
						value = values.get(0);
					}
					else
					{
						value = values.toString();
					}
					sb.append("[");
					sb.append(header);
					sb.append("=");
					sb.append(value);
					sb.append("]");
				}
				if (s_logger.isLoggable(Level.FINEST))
				{
					s_logger.log(Level.FINEST, "Servlet Config: partitionByHeader result. [before:"
							+ operationName
							+ "][after:"
							+ sb.toString() + "]");
				}
				return sb.toString();
			}
		}
		return operationName;
	}
	
    /**
     * Returns a hex string only when the caller's callee id was unknown. Otherwise, or on an I/O
     * failure, it returns null.
     */
    public String generateResponsePropagationContext(ServletInvocationInfo info)
    {
        try
        {
            PropagationInfo propInfo = (PropagationInfo)info.propagationInfoRef;
            
            
            if (!propInfo.isUnknownCalleeId()){
                return null;
            }
            
            ResponsePropagationInfo responsePropInfo = new ResponsePropagationInfo();
            responsePropInfo.setCalleeId(info.operationId);

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // The byte layout is the version byte, then the context byte, then the optional callee
            // key.
            dos.writeByte(responsePropInfo.version);
            dos.writeByte(responsePropInfo.context);

            if (responsePropInfo.hasResponseCalleeId())
            {
                PropagationContextProcessor.writeKey(dos, (ObjectId) responsePropInfo.calleeId);
            }
            return StringUtil.toHexString(baos.toByteArray());
        }
        catch (IOException e)
        {
            s_logger.log(Level.WARNING, "Failed to generate response propagation context for Servlet probe.", e);
        }

        return null;
    }

}
