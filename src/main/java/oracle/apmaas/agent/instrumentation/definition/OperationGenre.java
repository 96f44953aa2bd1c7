package oracle.apmaas.agent.instrumentation.definition;

/**
 * Kind of invocation a flow context or invocation info stands for.
 */
public enum OperationGenre {
    /**
     * Set once at construction of an InvocationInfo; subclasses pass it through unchanged.
     */
    SERVLET, AKKA_HTTP, HTTP, JAXRS, JMS, SOA_EDN, SOA_MEDIATOR, OSB_PROXY, OSB_BUSINESS, OSB_SPLITJOIN,
    OSB_JCA
}
