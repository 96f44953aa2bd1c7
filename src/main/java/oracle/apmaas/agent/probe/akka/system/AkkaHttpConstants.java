package oracle.apmaas.agent.probe.akka.system;

import java.util.logging.Logger;

import oracle.apmaas.agent.instrumentation.Trace;

/**
 * Constants of the Akka HTTP probe.
 */
public interface AkkaHttpConstants {
    /**
     * Uses the handler area's logger, with no technology part in its name.
     */
    Logger LOGGER = Trace.getLogger(Trace.FunctionalArea.HANDLER);
}
