/*
 * HTTP GET client. Each setup method adds one identifying parameter, either "sessionid" or
 * "username", and selects the path "DCMessage", "SCImage" or "SCText". send then issues a GET to
 * whichever path was selected last. path starts out null, so a setup method has to run before
 * send.
 */
package com.dalrevel.pinsafe.client;

import com.dalrevel.utility.http.HttpRequest;

public class PINsafeRequest
        extends HttpRequest {

    private String path;

    public PINsafeRequest(String server) {
        super(server);
    }

    public void dualChannelMessageBySessionId(String sessionId) {
        this.addParameter("sessionid", sessionId);
        this.path = "DCMessage";
    }

    public void dualChannelMessageByUsername(String username) {
        this.addParameter("username", username);
        this.path = "DCMessage";
    }

    /**
     * Uses the fixed path "manage" regardless of any setup call.
     */
    protected boolean manage() {
        return this.get("manage");
    }

    public boolean send() {
        return this.get(this.path);
    }

    public void singleChannelImageBySessionId(String sessionId) {
        this.addParameter("sessionid", sessionId);
        this.path = "SCImage";
    }

    public void singleChannelImageByUsername(String username) {
        this.addParameter("username", username);
        this.path = "SCImage";
    }

    public void singleChannelTextBySessionId(String sessionId) {
        this.addParameter("sessionid", sessionId);
        this.path = "SCText";
    }

    public void singleChannelTextByUsername(String username) {
        this.addParameter("username", username);
        this.path = "SCText";
    }
}
