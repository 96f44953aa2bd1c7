package oracle.apmaas.agent.instrumentation;

import java.util.Locale;
import java.util.logging.Logger;

/**
 * Hands out the agent's loggers, named after the functional area and, where given, the technology,
 * so logging can be tuned per probe.
 */
public final class Trace {

    /** Part of the agent that logs. */
    public enum FunctionalArea {
        HANDLER, ACTION
    }

    /** Technology a probe instruments. */
    public enum Technology {
        EJB, SERVLET, JSP, OSB
    }

    private static final String ROOT = "oracle.apmaas.agent.";

    private Trace() {
    }

    public static Logger getLogger(FunctionalArea area) {
        // Locale.ROOT keeps the lower-casing the same whatever the default locale is. For example,
        // HANDLER gives oracle.apmaas.agent.handler.
        return Logger.getLogger(ROOT + area.name().toLowerCase(Locale.ROOT));
    }

    public static Logger getLogger(FunctionalArea area, Technology technology) {
        // The name is a dotted child of the area's logger, e.g.
        // oracle.apmaas.agent.handler.servlet, so it takes the area's level unless set itself.
        return Logger.getLogger(ROOT + area.name().toLowerCase(Locale.ROOT) + "."
                + technology.name().toLowerCase(Locale.ROOT));
    }
}
