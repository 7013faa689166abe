/*
 * Base for XML-over-HTTP requests. A root element is set through setRequest or by the first
 * addContent, and later addContent calls nest under that root. send posts the root's XML to the
 * fixed path given at construction. Subclasses decide what success means through actionSucceeded.
 */
package com.dalrevel.pinsafe.client;

import com.dalrevel.utility.http.HttpRequest;
import com.dalrevel.utility.xml.Element;

public abstract class AbstractXmlRequest
        extends HttpRequest {

    private final String path;
    private Element request;

    protected AbstractXmlRequest(String server, String path) {
        this(server, path, null);
    }

    protected AbstractXmlRequest(String server, String path, String protocolName) {
        super(server, protocolName);
        this.path = path;
    }

    public abstract boolean actionSucceeded();

    /**
     * The first element added becomes the root itself, and later ones become its children.
     */
    protected void addContent(Element content) {
        if (this.request == null) {
            this.request = content;
        } else {
            this.request.addContent(content);
        }
    }

    protected void deleteContents() {
        this.request.deleteContents();
    }

    public boolean send() {
        return this.post(this.path, this.request.toXML());
    }

    protected void setContent(Element content) {
    }

    protected void setRequest(Element element) {
        this.request = element;
    }

    public String toString() {
        return this.request.toString();
    }
}
