package oracle.apmaas.agent.testing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.rules.ExternalResource;

/**
 * The agent's configuration file for one test: {@link #write} puts the settings in place, and the
 * agent is left without a configuration afterwards.
 */
public class ConfigurationFile extends ExternalResource {
    private static final String PROPERTY = "oracle.apmaas.agent.configuration";

    /**
     * Rewrites the file that the property already names, so repeated writes in one test hit the
     * same file; the first write creates a temporary file.
     */
    public void write(String... lines) throws IOException {
        String path = System.getProperty(PROPERTY);
        File file = path != null ? new File(path) : File.createTempFile("agent", ".properties");
        long previous = file.lastModified();
        Files.write(file.toPath(), String.join("\n", lines).getBytes(StandardCharsets.ISO_8859_1));
        // a rewrite within the file system's time resolution must still count as a change
        file.setLastModified(Math.max(file.lastModified(), previous + 2000));
        file.deleteOnExit();
        System.setProperty(PROPERTY, file.getPath());
    }

    @Override
    protected void after() {
        // Only the property is cleared. The file stays until the JVM exits, and the next write
        // creates a new temporary file.
        System.clearProperty(PROPERTY);
    }
}
