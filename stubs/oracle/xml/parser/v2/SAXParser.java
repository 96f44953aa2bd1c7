// Stand-in for the XML parser of the service bus host, which no registry serves: it
// hands on to the JDK's namespace-aware SAX parser.
package oracle.xml.parser.v2;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;
import org.xml.sax.helpers.XMLFilterImpl;

/**
 * A namespace-aware SAX parser.
 */
public class SAXParser extends XMLFilterImpl {

    public SAXParser() {
        super(newReader());
    }

    private static XMLReader newReader() {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        try {
            return factory.newSAXParser().getXMLReader();
        } catch (ParserConfigurationException | SAXException e) {
            throw new IllegalStateException(e);
        }
    }
}