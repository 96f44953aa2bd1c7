package oracle.apmaas.agent.probe.servlet.system;

/**
 * What the servlet instrumentation calls on its handler for each request.
 */
public interface IServletHandler {

    /** @return false when the request is not traced */
    boolean proceed(ServletInvocationInfo info);

    /**
     * Writes into the info it is given and returns nothing.
     */
    void updateOperationName(ServletInvocationInfo info);
}
