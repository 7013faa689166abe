/*
 * Serves peer XML requests: the body is parsed by PeerRequestParser, the caller is identified from
 * its remote address and shared secret, and the action decides the reply. A getusers action
 * returns one repository server's users, while setusers hands the users the peer sent to
 * PeerManager. Each handled path, including parse failures, ends in a PeerResponse document with
 * version 1.0 and PASS or FAIL, written by writeResponseXML.
 */
package com.dalrevel.pinsafe.server.peer;

import com.dalrevel.pinsafe.server.config.LanguageStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.server.utility.AbstractXmlServlet;
import com.dalrevel.utility.xml.Element;
import com.dalrevel.utility.xml.XmlEncoder;

import java.io.IOException;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.log4j.NDC;
import org.xml.sax.SAXException;

public class PeerXML extends AbstractXmlServlet {

    public static final String PEER_ERROR_XML = "PEER_ERROR_XML";
    private static final PINsafeLogger LOGGER = PINsafeLogger.getLogger(PeerXML.class);

    private static final String PEER_VERSION = "1.0";

    @Override
    protected void processRequest(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

        PeerRequestParser parser = new PeerRequestParser();
        String xml = null;

        try {
            parser.parse(getRequestXML(req));

            // A null name means the address and secret pair matched no known peer, so the request
            // is refused.
            String peer = PeerManager.getInstance().getPeerName(req.getRemoteAddr(), parser.getSecret());
            if (peer == null) {
                xml = failXML("PEER_ERROR_UNAUTHORIZED");
                LOGGER.warn("LOG_PEER_XML_ERROR", LanguageStore.getPhrase("PEER_ERROR_UNAUTHORIZED"));
            } else {

                // Tags later log entries for this request with the peer name.
                NDC.push(peer);

                String action = parser.getAction();
                // Action names match ignoring case, so GetUsers and GETUSERS both reach the same
                // branch.
                if (action.equalsIgnoreCase("getusers")) {
                    boolean sensitive = DatabaseManager.getDatabase().isCaseSensitive();
                    xml = getUsers(parser, sensitive);
                } else if (action.equalsIgnoreCase("setusers")) {
                    xml = setUsers(peer, parser);
                } else {
                    xml = failXML("PEER_ERROR_ACTION_TYPE");
                    LOGGER.warn("LOG_PEER_XML_ERROR", LanguageStore.getPhrase("PEER_ERROR_ACTION_TYPE"));
                }
            }
        } catch (ParserConfigurationException e) {
            xml = failXML("PEER_ERROR_XML");
            LOGGER.warn("LOG_PEER_XML_ERROR", e);
        } catch (SAXException e) {
            xml = failXML("PEER_ERROR_XML");
            LOGGER.warn("LOG_PEER_XML_ERROR", e);
        } catch (IllegalArgumentException e) {
            // An empty or missing body.
            xml = failXML("PEER_ERROR_XML");
            LOGGER.warn("LOG_PEER_XML_ERROR", e);
        }

        // Each handled path above has set xml before this write.
        writeResponseXML(resp, xml);
    }

    /**
     * Builds a FAIL reply; the argument is a phrase key such as PEER_ERROR_XML, not translated
     * text, and a null or empty key leaves out the Error element.
     */
    private String failXML(String error) {
        Element root = new Element("PeerResponse");
        root.addContent(new Element("Version", PEER_VERSION));
        root.addContent(new Element("Result", "FAIL"));

        if (error != null && error.length() > 0) {
            root.addContent(new Element("Error", XmlEncoder.encode(error)));
        }

        return root.toXML("1.0", "UTF-8");
    }

    private String getUsers(PeerRequestParser parser, boolean sensitive) {
        // The casesensitive attribute tells the caller whether names should be compared exactly;
        // PeerResponseParser reads it the same way.
        Element element = new Element("Users", new String[][] { {"casesensitive", sensitive + ""} });

        RepositoryServer server = null;
        // With no mode set, the reply is still PASS, carrying an empty Users element.
        if (ModeManager.getMode() != null) {
            String serverName = parser.getServer();
            if (serverName == null || serverName.equals("")) {
                // should go for default repository server
                server = RepositoryManager.getInstance().getDefaultServer();
            } else {
                // should go for the server specified
                server = RepositoryManager.getInstance().getServer(serverName);
            }

            // An unknown server name or a missing default gives a null server, and ID 0 is queried
            // instead.
            Set<String> users = ModeManager.getMode().getUsers((server != null) ? server.getServerID() : 0);
            if (users == null) {
                // No error key is given, so this FAIL reply has no Error element.
                return failXML(null);
            }
            for (String username : users) {
                element.addContent(new Element("User", XmlEncoder.encode(username)));
            }
        }
        return passXML(element.toString());
    }

    private String passXML(String xml) {
        Element root = new Element("PeerResponse");
        root.addContent(new Element("Version", PEER_VERSION));
        root.addContent(new Element("Result", "PASS"));

        if (xml != null) {
            // The content is inserted unescaped, so callers must pass well-formed XML that is
            // already encoded; getUsers encodes each name first.
            root.addRaw(xml);
        }

        return root.toXML("1.0", "UTF-8");
    }

    private String setUsers(String peer, PeerRequestParser parser) {
        String xml = null;

        Set<String> users = parser.getUsers();
        boolean sensitive = parser.getSensitivity();
        // The case flag comes from the peer's own request, not from the local database.
        if (PeerManager.setPeerUsers(peer, sensitive, users)) {
            xml = passXML(null);
        } else {
            xml = failXML(null);
        }

        return xml;
    }
}
