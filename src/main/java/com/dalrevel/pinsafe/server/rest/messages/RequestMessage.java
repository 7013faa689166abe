package com.dalrevel.pinsafe.server.rest.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;

/**
 * Base for all request message classes: every request carries the agent secret.
 */
@XmlAccessorType(XmlAccessType.FIELD)
public abstract class RequestMessage {
    @XmlAttribute(name = "secret")
    private String secret;

    public void setSecret(String secret) {
        this.secret = secret;
    }
}
