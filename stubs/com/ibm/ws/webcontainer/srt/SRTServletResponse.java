// Stand-in for the WebSphere Application Server class of that name (the host application server),
// which no registry serves: the agent's WebSphere extractor reaches it only by class name.
package com.ibm.ws.webcontainer.srt;

/**
 * The web container's response.
 */
public class SRTServletResponse {
    private int statusCode = 200;

    public void setStatus(int statusCode) {
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }
}
