/*
 * Tests AkkaHttpHandler's request exclusion, operation naming, header partitioning and request-URL
 * serialization. Between steps the test rewrites the configuration file through the
 * ConfigurationFile rule, so the handler works from the changed settings.
 */
package oracle.apmaas.agent.probe.akka.handler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;

import akka.http.scaladsl.model.HttpHeader;
import akka.http.scaladsl.model.headers.RawHeader;
import oracle.apmaas.agent.instrumentation.definition.OperationGenre;
import oracle.apmaas.agent.probe.akka.system.AkkaHttpInvocationInfo;
import oracle.apmaas.agent.testing.ConfigurationFile;
import scala.jdk.javaapi.CollectionConverters;

public class AkkaHttpHandlerTest {
    @Rule
    public ConfigurationFile configuration = new ConfigurationFile();

    private final AkkaHttpHandler handler = new AkkaHttpHandler();

    /**
     * Builds a POST request with the parameter lang=en and the headers X-A=1 and X-B=2; its
     * operation name starts out as the URI.
     */
    private AkkaHttpInvocationInfo request(String requestURI) {
        AkkaHttpInvocationInfo info = new AkkaHttpInvocationInfo(OperationGenre.AKKA_HTTP);
        info.requestURI = requestURI;
        info.operationName = requestURI;
        info.params = Collections.singletonMap("lang", "en");
        info.headers = CollectionConverters.asScala(Arrays.<HttpHeader>asList(
                RawHeader.apply("X-A", "1"), RawHeader.apply("X-B", "2"))).toList();
        info.isHttpAkka = true;
        info.method = "POST";
        return info;
    }

    @Test
    public void akkaConfigurationComesFirstThenTheServletOne() throws Exception {
        // When AKKA settings are present the test expects them to replace the servlet ones: the
        // png file is not excluded, while /internal/x is.
        configuration.write("Servlet.excludedExtensions=png", "Servlet.patternMappings=/api/.*=>Servlet API",
                "AKKA.excludedPatterns=/internal/.*", "AKKA.patternMappings=/api/(.*)=>Akka $1",
                "AKKA.partitionByParameter=lang", "AKKA.headerGroups=X-A,X-C;X-B,X-A");
        assertTrue(handler.proceed(request("/a.png")));
        assertFalse(handler.proceed(request("/internal/x")));
        // The path and the context path both hold a '%' that is not followed by hex digits; the
        // request is still expected to be excluded, not to fail.
        AkkaHttpInvocationInfo raw = request("/internal/50%");
        raw.contextPath = "/50%";
        assertFalse(handler.proceed(raw));
        AkkaHttpInvocationInfo info = request("/api/users");
        assertTrue(handler.proceed(info));
        handler.updateOperationName(info);
        // The pattern turns /api/users into "Akka users", and lang=en is appended. The X-A,X-C
        // group is skipped because X-C is missing, the X-B,X-A group is complete and is appended
        // in its own order, and then the method is added.
        assertEquals("Akka users [lang=en] [X-B=2] [X-A=1] (POST)", info.operationName);

        // Without AKKA keys the servlet settings apply: png is excluded, the servlet mapping names
        // the operation, and a null method adds no suffix.
        configuration.write("Servlet.excludedExtensions=png", "Servlet.patternMappings=/api/.*=>Servlet API");
        assertFalse(handler.proceed(request("/a.png")));
        info = request("/api/users");
        info.method = null;
        assertTrue(handler.proceed(info));
        handler.updateOperationName(info);
        assertEquals("Servlet API", info.operationName);
    }

    @Test
    public void noCompleteHeaderGroupKeepsTheName() {
        // Neither group is complete, since X-C and X-D are absent, so the name comes back
        // unchanged.
        List<List<String>> groups = Arrays.asList(Arrays.asList("X-A", "X-C"), Arrays.asList("X-D"));
        assertEquals("op", handler.partitionByHeader("op", request("/"), groups));
    }

    @Test
    public void requestUrlSurvivesSerialization() {
        String context = handler.serializeRequestUrl("/caf\u00e9?q=1");
        assertEquals("/caf\u00e9?q=1", handler.deserializeRequestUrl(context));
        // Two extra characters at the end make the text no longer read back, and null is expected
        // rather than an exception.
        assertNull(handler.deserializeRequestUrl(context + "00"));
    }
}
