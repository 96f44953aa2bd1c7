package oracle.apmaas.agent.probe.soa.handler;

import oracle.apmaas.agent.probe.soa.system.SoaHandlerUtils;
import oracle.apmaas.agent.runtime.handler.BaseInvocationHandler;
import oracle.apmaas.common.utility.UriCanonicalizer;

/**
 * This class ({@link SoaBaseHandler}) implements {@link SoaHandlerUtils} for SOA invocations.
 */
public class SoaBaseHandler extends BaseInvocationHandler implements SoaHandlerUtils {

    /**
     * Canonicalization host in URI. Normalize host part of URI.
     * @param uri input URI
     * @return canonicalized URI, or the input URI if it cannot be canonicalized.
     */
    @Override
    public String canonicalize(String uri) {
        // Any exception, not only a malformed URI, falls back to returning the input unchanged, so
        // callers always get a value back.
        try {
            return UriCanonicalizer.canonicalizeHost(uri);
        } catch (Exception e) {
            return uri;
        }
    }

}
