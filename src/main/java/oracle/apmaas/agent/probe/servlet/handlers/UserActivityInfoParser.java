/*
 * Turns an XML string of nested elements into a Map whose values are Strings, Lists or further
 * Maps, which the servlet handler uses as the user activity data for its ADF options. convertToMap
 * parses the text and hands the root element to getObject. getObject picks a parser by element
 * name: "s" for a String, "m" for a Map, "a" for a List. The map and list parsers call getObject
 * again on their children, so nesting can go to any depth.
 */
package oracle.apmaas.agent.probe.servlet.handlers;

import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import oracle.apmaas.agent.instrumentation.Trace;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public final class UserActivityInfoParser
{
	private UserActivityInfoParser()
	{
		// utility class
	}

	// Since the parser really should only be catching HashMaps, we
	// should be able to watch for the element names.
	private static final String MAP_ELEMENT_NAME = "m";

	private static final String ARRAY_LIST_ELEMENT_NAME = "a";

	private static final String STRING_ELEMENT_NAME = "s";

	private static final String VALUE_ATTRIBUTE_NAME = "v";

	private static final String COUNT_ATTRIBUTE_NAME = "n";

    private static final String NULL_ARRAY_ELEMENT_NAME = "o";

	/**
	 * Static flag: the first conversion failure is logged at WARNING and clears this flag, so
	 * every later failure is logged only at FINER.
	 */
	private static boolean logWarning = true;

	public static Map convertToMap(String parameter)
	{
		if (parameter == null)
			return null;
		try
		{
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Both settings are made on the factory before newDocumentBuilder, because a builder
            // takes the factory settings in force when it is created.
            dbf.setFeature(javax.xml.XMLConstants.FEATURE_SECURE_PROCESSING, true);
            dbf.setExpandEntityReferences(false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			InputSource is = new InputSource(new StringReader(parameter));
			Document doc = db.parse(is);
			Element root = doc.getDocumentElement();
			Object o = getObject(root);
			// A root that parses to a String, a List or an unknown element gives null, the same
			// result the caller gets when parsing fails.
			if ((o == null) || (o instanceof Map == false))
				return null;
			return (Map) o;
		}
		catch (Exception e)
		{
			if (logWarning)
			{
				logger.log(
						Level.WARNING,
						"Exception was thrown while converting the UserActivityInfo parameter into a map. "
								+ "As a result, the ADF-UI features could not be used.  [UserActivityInfoParameter="
								+ parameter + "]", e);
				logWarning = false;
			}
			else
			{
				if (logger.isLoggable(Level.FINER))
				{
					logger.log(
							Level.FINER,
							"Exception was thrown while converting the UserActivityInfo parameter into a map. "
									+ "As a result, the ADF-UI features could not be used.  [UserActivityInfoParameter="
									+ parameter + "]", e);
				}
			}
		}
		return null;
	}

	/**
	 * Each child element is one entry: its "v" attribute is the key and its first child element is
	 * the value. An entry with no child element adds nothing, and a repeated key keeps the value
	 * that comes last.
	 */
	private static Map parseMapElement(Element element)
	{
		Map map = new HashMap();
		NodeList list = element.getChildNodes();
		for (int i = 0; i < list.getLength(); i++)
		{
			if (list.item(i) instanceof Element)
			{
				Element key = (Element) list.item(i);
				String keyVal = key.getAttribute(VALUE_ATTRIBUTE_NAME);
				NodeList valueList = key.getChildNodes();
				for (int j = 0; j < valueList.getLength(); j++)
				{
					Object node = valueList.item(j);
					if (node instanceof Element)
					{
						map.put(keyVal, getObject((Element) node));
						break; // ignore extra members, firstOne wins.
					}
				}
			}
		}
		return map;
	}

	/**
	 * Reads only the first child node, so an empty element gives "" rather than null.
	 */
	private static String parseStringElement(Element element)
	{
		Node child = element.getFirstChild();
		if (child != null)
			return child.getNodeValue();
		return "";
	}

	private static List parseArrayListElement(Element element)
	{
		// A missing or non-numeric "n" throws here, and convertToMap then returns null. Math.min
		// keeps the starting capacity within the child count, so "n"=1000000 with three children
		// allocates room for three.
		int count = Integer.parseInt(element.getAttribute(COUNT_ATTRIBUTE_NAME));
		NodeList list = element.getChildNodes();
		List array = new ArrayList(Math.min(count, list.getLength()));
		for (int i = 0; i < list.getLength(); i++)
		{
			Object node = list.item(i);
			if (node instanceof Element)
			{
				Element valueNode = (Element) node;
                // An "o" child adds null on either branch, because getObject also returns null for
                // that name.
                if (!NULL_ARRAY_ELEMENT_NAME.equals(valueNode.getLocalName())){
                    array.add(getObject(valueNode));
                } else {
                    array.add(null);
                }
			}
		}
		return array;
	}

	private static Object getObject(Element element)
	{
		if (element == null)
			return null;
		// Fall back to the tag name when no local name is available.
		String name = element.getLocalName();
		if (name == null)
		{
			name = element.getTagName();
		}

		if (name.equals(STRING_ELEMENT_NAME))
			return parseStringElement(element);
		if (name.equals(MAP_ELEMENT_NAME))
			return parseMapElement(element);
		if (name.equals(ARRAY_LIST_ELEMENT_NAME))
			return parseArrayListElement(element);
        
		// An unknown element name becomes a null map value or list entry rather than an error.
		return null;
	}

	protected static final Logger logger = Trace.getLogger(
			Trace.FunctionalArea.HANDLER, Trace.Technology.SERVLET);
}
