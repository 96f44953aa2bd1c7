package oracle.apmaas.common.utility;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

/**
 * Brings URIs that name the same endpoint to one form, so they map to one operation.
 */
public final class UriCanonicalizer {

    private UriCanonicalizer() {
    }

    /**
     * Host names are case-insensitive: the host is put in lower case, the rest of the URI (user
     * info, path, query) is kept as it was given.
     * @throws URISyntaxException when the text is not a URI
     */
    public static String canonicalizeHost(String uri) throws URISyntaxException {
        // The raw authority keeps percent escapes, so its length matches the text it is cut from.
        String authority = new URI(uri).getRawAuthority();
        if (authority == null) {
            // A URI without an authority, such as "mailto:x", has no host and is returned
            // unchanged.
            return uri;
        }
        // the authority follows the "//" that ends the scheme part
        int start = uri.indexOf("//") + 2;
        int host = authority.lastIndexOf('@') + 1;
        return uri.substring(0, start + host)
                + authority.substring(host).toLowerCase(Locale.ROOT)
                + uri.substring(start + authority.length());
    }
}
