package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.LanguageStore;
import com.dalrevel.pinsafe.license.LicenseStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.user.Mode;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.database.DatabaseManager;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.user.repository.RepositoryServer;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;
import java.net.InetAddress;
import java.text.DateFormat;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

/**
 * Responsible for displaying SIS status information to an external viewer. This
 * viewer is usually a browser.
 *
 *
 * @see javax.servlet.http.HttpServlet
 * @see javax.servlet.http.HttpServletRequest
 * @see javax.servlet.http.HttpServletResponse
 * @see javax.servlet.http.HttpSession
 * 
 */
public class Status extends InterfaceServlet {
	/**
	 * The logger.
	 */
	private static final PINsafeLogger logger = 
		PINsafeLogger.getLogger(Status.class);

	/**
	 * The RADIUS server configuration settings.
	 */
	private static ConfigurationGroup radiusGroup = 
		ConfigurationStore.getSection("radius").getGroup("server");

	/**
	 * Provides status information for the current mode of operation plus the
	 * name of the license holder and SIS version information.
	 *
	 * @param request
	 *            The ServletRequest object.
	 * @param response
	 *            The ServletResponse object.
	 * @throws IOException
	 *             An I/O exception is being thrown.
	 */
	public void doGet(
        final HttpServletRequest request,
        final HttpServletResponse response
    ) throws IOException {
        request.setCharacterEncoding("UTF8");

        NDC.push(request.getRemoteAddr());

        // Debug message
        logger.debugEntering(request, response);

		// Check for valid credentials
		String admin = getAdmin(request);

		if (admin == null) admin = getHelpDesk(request);

        if (admin == null)
            // No credentials, so redirect to the welcome page
            response.sendRedirect(request.getContextPath());

        else {
            NDC.push(admin);

            // Check whether RADIUS is enabled
            String radiusEnabled = "false";

            if (radiusGroup.getBoolean("enabled")) radiusEnabled = "true";

            // Translate the RADIUS enabled flag
            final String phrase = LanguageStore.getPhrase(radiusEnabled);

            // The local hostname
            String hostname = "";

            try {
                hostname = InetAddress.getLocalHost().getHostName();

                // Determine the local hostname
                if (hostname.equals("localhost") || hostname.equals("localhost.localdomain"))
                    hostname = request.getLocalName();
            } catch (Exception e) {
                // Ignore errors
            }

            // Create the status element
            final Element element = new Element(
                "status",
                new String[][]{{"xmlns", "http://dalrevel.com/status"}}
            );

            // Create the client name element
            element.addContent(
                new Element(
                    "item",
                    XmlEncoder.encode(LicenseStore.getClientName()),
                    new String[][] {{"name", "client_name"}}
                )
            );

            // Create the licensed user count element
            element.addContent(
                new Element(
                    "item",
                    Integer.valueOf(LicenseStore.getMaxClients()),
                    new String[][] {{"name", "licensed_user_count"}}
                )
            );

            // Add the license expiry date
            if (LicenseStore.isValid()) {
                // Get the license expiry date
                final Date expiryDate = LicenseStore.getExpiryDate();

                // Instantiate a date format
                final DateFormat dateInstance =
                        DateFormat.getDateInstance(DateFormat.MEDIUM);

                // Create the license expiry date element
                element.addContent(
                    new Element(
                        "item",
                        dateInstance.format(expiryDate),
                        new String[][] {{"name", "license_expiry_date"}}
                    )
                );
            }

            // Get the current mode
            final Mode mode = ModeManager.getMode();

            // Get the repository server
            final RepositoryServer server =
                    RepositoryManager.getInstance().getServerForUser(admin);
            int serverID = -1;
            if( server != null )
                serverID = server.getServerID();
            

            if (mode != null ) {
                // Create the user count element
                element.addContent(
                        new Element(
                                "item",
                                Integer.valueOf(mode.getTotalUserCount()),
                                new String[][] {{"name", "user_count"}}
                        )
                );

                // Create the locked user count element
                element.addContent(
                        new Element(
                                "item",
                                Integer.valueOf(mode.getLockedUserCount()),
                                new String[][]
                                        {
                                                {"name", "locked_user_count"},
                                                {"link", "users?filter=locked&amp;repository_server=*"}
                                        }
                        )
                );

                // Create the disabled user count element
                element.addContent(
                        new Element(
                                "item",
                                Integer.valueOf(mode.getDisabledUserCount()),
                                new String[][]
                                        {
                                                {"name", "disabled_user_count"},
                                                {"link", "users?filter=disabled&amp;repository_server=*"}
                                        }
                        )
                );
            } else {
                // Create the user count element
                element.addContent(
                        new Element(
                            "item",
                            Integer.valueOf(0),
                            new String[][] {{"name", "user_count"}}
                        )
                    );

                // Create the locked user count element
                element.addContent(
                        new Element(
                            "item",
                            Integer.valueOf(0),
                            new String[][]
                                    {
                                            {"name", "locked_user_count"},
                                            {"link", "users?filter=locked&amp;repository_server=*"}
                                    }
                            )
                    );

                // Create the disabled user count element
                element.addContent(
                        new Element(
                            "item",
                            Integer.valueOf(0),
                            new String[][]
                                    {
                                            {"name", "disabled_user_count"},
                                            {"link", "users?filter=disabled&amp;repository_server=*"}
                                    }
                            )
                    );

            }

            // Create the database name element
            element.addContent(
                new Element(
                    "item",
                    XmlEncoder.encode(DatabaseManager.getDatabaseName()),
                    new String[][] {{"name", "database_name"}}
                )
            );

            // Create the mode name element
            element.addContent(
                new Element(
                    "item",
                    XmlEncoder.encode(ModeManager.getModeName()),
                    new String[][] {{"name", "mode_name"}}
                )
            );
            
            if( mode != null && server != null && mode.hasRepository() ) {
                // Add the repository name
                element.addContent(
                    new Element(
                        "item",
                        XmlEncoder.encode(server.getRepositoryType()),
                        new String[][] {{"name", "repository_name"}}
                    )
                );
            }

            // Create the RADIUS enabled element
            element.addContent(
                new Element(
                    "item",
                    phrase,
                    new String[][] {{"name", "radius_enabled"}}
                )
            );

            // Create the IP address element
            element.addContent(
                new Element(
                    "item",
                    request.getLocalAddr(),
                    new String[][] {{"name", "ip_address"}}
                )
            );

            // Create the hostname element
            element.addContent(
                new Element(
                    "item",
                    XmlEncoder.encode(hostname),
                    new String[][] {{"name", "hostname"}}
                )
            );

            if( server != null ) {
                element.addContent(
                    new Element(
                        "item",
                        server.getServerName(),
                        new String[][]{{"name", "server_name"}}
                    ));

                // Create the serverID element
                element.addContent(
                    new Element(
                        "item",
                        Integer.valueOf(serverID),
                        new String[][] {{"name", "server_id"}}
                    )
                );
            } else {
                // Get the PINsafe user
                PINsafeUser user = null;

                try {
                    user = DatabaseManager.getDatabase().getUser(admin);

                    if( user != null ) {
                        element.addContent(
                            new Element(
                                "item",
                                user.getServerName(),
                                new String[][]{{"name", "server_name"}}
                            ));

                        // Create the serverID element
                        element.addContent(
                            new Element(
                                "item",
                                Integer.valueOf(user.getServerID()),
                                new String[][] {{"name", "server_id"}}
                            )
                        );
                    }
                } finally {
                    if (user != null) user.close();
                }
            }

            // Create the user name element
            element.addContent(
                new Element(
                    "item",
                    admin,
                    new String[][] {{"name", "user_name"}}
                )
            );

            // Add the configuration version
            element.addContent(
                new Element(
                    "item",
                    ConfigurationStore.getConfigVersion(),
                    new String[][]{{"name", "config_version"}}
                )
            );

            displayXml(
                request,
                response,
                "StatusTemplateFile",
                element.toXML("1.0", "UTF-8"),
                null,
                null
            );
        }

        // Debug message
        logger.debugLeaving();

        NDC.clear();
    }
}
