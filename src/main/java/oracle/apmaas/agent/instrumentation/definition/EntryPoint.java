package oracle.apmaas.agent.instrumentation.definition;

/**
 * Entry points whose URL paths the path format configuration rewrites.
 */
public enum EntryPoint {
    /**
     * This is the sole constant, so every formatUrlPath call with an entry point names JAX-RS.
     */
    JAXRS
}
