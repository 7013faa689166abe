package com.dalrevel.pinsafe.server.rest.messages;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

/**
 * &lt;ParseError&gt;&lt;Result&gt;FAIL&lt;/Result&gt;&lt;Error&gt;..&lt;/Error&gt;&lt;/ParseError&gt;
 */
@XmlRootElement(name = "ParseError")
@XmlAccessorType(XmlAccessType.FIELD)
public class ParseErrorResponseMessage extends ResponseMessage {
    @XmlElement(name = "Result")
    private String result;

    @XmlElement(name = "Error")
    private String error;

    public String getError() {
        return error;
    }
}
