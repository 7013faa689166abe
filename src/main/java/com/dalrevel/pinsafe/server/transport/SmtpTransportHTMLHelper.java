/*
 * Wraps a message in an HTML element, keeping markup that already has a head or body and otherwise
 * adding an empty-titled head and a body with line breaks.
 */
package com.dalrevel.pinsafe.server.transport;

import com.dalrevel.utility.xml.Element;

public class SmtpTransportHTMLHelper {

    protected String getStringAsFormattedHtml(String message) {

        Element htmlElement = new Element("HTML");

        // The check ignores case, so "<head>" also matches.
        if (message.toUpperCase().contains("<HEAD>")) {
            htmlElement.addRaw(message);
        }
        else {
            htmlElement.addContent(new Element("HEAD").addContent(new Element("TITLE", "")));

            // This prefix check is case-sensitive, so "<body>" or leading whitespace takes the
            // wrapping branch.
            if (!message.startsWith("<BODY>")) {
                // Only CRLF pairs become line breaks; a lone "\n" is left as it is.
                htmlElement.addContent(new Element("BODY").addRaw(message.replaceAll("\r\n", "<br />")));
            }
            else {
                htmlElement.addRaw(message);
            }
        }

        return htmlElement.toString();
    }
}
