package com.dalrevel.pinsafe.server.rest.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * &lt;AdminResponse&gt;&lt;CheckPassword&gt;&lt;User name=".."&gt;&lt;Result/&gt;&lt;/User&gt;&lt;/CheckPassword&gt;&lt;/AdminResponse&gt;
 */
@XmlRootElement(name = "AdminResponse")
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckPasswordResponseMessage extends ResponseMessage {
    @XmlElementWrapper(name = "CheckPassword")
    @XmlElement(name = "User")
    private List<UserMessage> users = new ArrayList<UserMessage>();

    public List<UserMessage> getUsers() {
        return users;
    }
}
