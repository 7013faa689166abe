package com.dalrevel.pinsafe.server.rest.messages;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlElementWrapper;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * &lt;AdminRequest secret=".."&gt;&lt;CheckPassword&gt;&lt;User name=".."&gt;&lt;Password&gt;..&lt;/Password&gt;&lt;/User&gt;&lt;/CheckPassword&gt;&lt;/AdminRequest&gt;
 */
@XmlRootElement(name = "AdminRequest")
@XmlAccessorType(XmlAccessType.FIELD)
public class CheckPasswordRequestMessage extends RequestMessage {
    @XmlElementWrapper(name = "CheckPassword")
    @XmlElement(name = "User")
    private List<UserMessage> users = new ArrayList<UserMessage>();

    public List<UserMessage> getUsers() {
        return users;
    }
}
