/*
 * Declares a JAX-WS SOAP endpoint with one operation, sendSMS, which takes the message text,
 * mobile number, user name and password as separate parameters and returns nothing. The request
 * and response wrapper annotations name the JAXB classes that carry these parameters on the wire.
 */
package com.dalrevel.pinsafe.server.transport.emcservice;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.jws.WebService;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.ws.RequestWrapper;
import javax.xml.ws.ResponseWrapper;

/**
 * JAX-WS service endpoint interface for sending SMS messages.
 * 
 */
@WebService(name = "ServiceSoap", targetNamespace = "http://tempuri.org/")
@XmlSeeAlso({
    // Registers ObjectFactory so the JAXB context built for this interface also knows the wrapper
    // element classes it creates.
    ObjectFactory.class
})
public interface ServiceSoap {


    /**
     * 
     * @param mobileNo
     * @param password
     * @param userName
     * @param textMessage
     */
    @WebMethod(action = "http://tempuri.org/sendSMS")
    @RequestWrapper(localName = "sendSMS", targetNamespace = "http://tempuri.org/", className = "org.tempuri.SendSMS")
    @ResponseWrapper(localName = "sendSMSResponse", targetNamespace = "http://tempuri.org/", className = "com.dalrevel.pinsafe.server.transport.emcservice.SendSMSResponse")
    public void sendSMS(
        @WebParam(name = "textMessage", targetNamespace = "http://tempuri.org/")
        String textMessage,
        @WebParam(name = "mobileNo", targetNamespace = "http://tempuri.org/")
        String mobileNo,
        @WebParam(name = "userName", targetNamespace = "http://tempuri.org/")
        String userName,
        @WebParam(name = "password", targetNamespace = "http://tempuri.org/")
        String password);

}
