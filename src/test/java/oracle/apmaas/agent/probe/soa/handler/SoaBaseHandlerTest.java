/*
 * canonicalize lowercases only the host, keeping the case of user, path and query; a URL with a
 * space comes back unchanged.
 */
package oracle.apmaas.agent.probe.soa.handler;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class SoaBaseHandlerTest {

    @Test
    public void canonicalizeLowersTheHostOnly() {
        SoaBaseHandler handler = new SoaBaseHandler();
        assertEquals("http://Ann@soa.example.com:8001/Path/Svc?Q=A",
                handler.canonicalize("http://Ann@SOA.Example.COM:8001/Path/Svc?Q=A"));
        assertEquals("http://soa host/x", handler.canonicalize("http://soa host/x"));
    }
}
