package com.dalrevel.pinsafe.server.rest.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlAttribute;
import javax.xml.bind.annotation.XmlElement;

/**
 * One user in a request (name and password) or in a response (name and result; an empty result is a pass).
 */
@XmlAccessorType(XmlAccessType.FIELD)
public class UserMessage {
    @XmlAttribute(name = "name")
    private String username;

    @XmlElement(name = "Password")
    private String password;

    @XmlElement(name = "Result")
    private String result;

    public void setUsername(String username) {
        this.username = username;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getResult() {
        return result;
    }
}
