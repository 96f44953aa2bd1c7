// Stand-in for the WebSphere Application Server class of that name (the host application server),
// which no registry serves: the agent's WebSphere extractor reaches it only by class name.
package com.ibm.ws.webcontainer.srt;

import java.io.File;

/**
 * The web container's request, which maps paths of its web application to files.
 */
public class SRTServletRequest {
    private final String documentRoot;

    /** @param documentRoot the directory the web application is deployed in */
    public SRTServletRequest(String documentRoot) {
        this.documentRoot = documentRoot;
    }

    public String getRealPath(String path) {
        return new File(documentRoot, path).getPath();
    }
}
