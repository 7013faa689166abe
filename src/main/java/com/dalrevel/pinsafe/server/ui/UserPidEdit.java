/*
 * Admin page for viewing and managing the devices tied to one user in the PID database. A GET
 * renders the user's devices as XML through the admin template. A POST does one of three things,
 * then re-renders the page: it cancels back to the session's user list, registers a new device and
 * sends its registration key to the user, or deletes each device named by a "delete.<id>"
 * parameter. Each request opens its own PID database through the configuration singleton. A
 * missing username or unknown user sends the browser back to the user list URL kept in the
 * session.
 */
package com.dalrevel.pinsafe.server.ui;

import com.pelnotor.pid.Device;
import com.pelnotor.pid.PidConfiguration;
import com.pelnotor.pid.PidDatabase;
import com.pelnotor.pid.SubDevice;
import com.pelnotor.pid.User;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.message.MessageDispatcher;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.mode.ModeManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.NDC;

public class UserPidEdit extends InterfaceServlet
{
	private static final PINsafeLogger logger = PINsafeLogger.getLogger(UserPidEdit.class);

	/**
	 * Looks the user up by name and renders them. It redirects to the session's "UserList" URL
	 * when the name is null or the database has no such user.
	 */
	private void displayPid(HttpServletRequest request, HttpServletResponse response, String username) throws IOException
	{
		PidDatabase pidDatabase = PidConfiguration.getInstance().createPidDatabase();
		User pidUser = pidDatabase.getUser(username);

		if (username != null && pidUser != null)
		{
			displayPid(request, response, pidUser);
		}
		else
		{
			response.sendRedirect( (String) request.getSession().getAttribute("UserList") );
		}
	}

	/**
	 * Builds the device XML and hands it to the shared template renderer with no extra parameters
	 * or errors.
	 */
	private void displayPid(HttpServletRequest request, HttpServletResponse response, User pidUser)
	{
		String xml = pidXml(pidUser);
		displayXml(request, response, PathStore.Paths.PidUserAdminTemplateFile, xml, null, null);
	}

	public void executeGet(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws ServletException, IOException
	{
	  displayPid(request, response, getUsername(request));
	}

	public void executePost(HttpServletRequest request, HttpServletResponse response, String admin, String helpdesk) throws ServletException, IOException
	{
		String username = getUsername(request);
		PidDatabase pidDatabase = PidConfiguration.getInstance().createPidDatabase();
		User pidUser = pidDatabase.getUser(username);
		String userList = (String)request.getSession().getAttribute("UserList");

		// Cancel wins over any other button. After redirecting, this branch clears log4j's nested
		// diagnostic context for the thread.
		if (request.getParameter("cancel") != null || username == null || pidUser == null)
		{
			response.sendRedirect(userList);
			NDC.clear();
		}
		else if (request.getParameter("register") != null)
		{
		  PINsafeUser user = null;
			try
			{
				// addDevice may return null, in which case nothing is associated or sent and the
				// page is simply shown again.
				Device d = pidDatabase.addDevice();
				if (d != null)
				{
					pidUser.associateDevice(d);
					// The PINsafe user is loaded only to address the key message, and the finally
					// block closes it even if dispatching throws.
					user = ModeManager.getMode().getUser(username);
					MessageDispatcher.sendDeviceKey(user, d.generateRegistrationKey());
					logger.info("LOG_DEVICE_ALLOCATED", username, String.valueOf(d.getID()));
				}
			}
			finally
			{
			  if (user != null) user.close();
			}
			displayPid(request, response, pidUser);
		}
		else
		{
			// Deletion buttons are named "delete.<id>", so every submitted parameter is scanned.
			// For example, "delete.42" splits into "delete" and "42", and device 42 is detached
			// from the user and then removed from the database. Names without a dot give one part
			// and are ignored.
			Map<String, String[]> paramMap = request.getParameterMap();
			Set<String> paramKeys = paramMap.keySet();

			for (String name : paramKeys)
			{
				String value = getParameter(paramMap, name);

				if (value != null)
				{
					String nameParts[] = name.split("\\.", 2);

					if (nameParts.length == 2)
					{
						if (nameParts[0].equals("delete"))
						{
							// A non-numeric id after the dot makes Integer.valueOf throw
							// NumberFormatException.
							Device device = pidDatabase.getDevice(Integer.valueOf(nameParts[1]), true);
							if (device != null)
							{
								pidUser.disassociateDevice(device);
								pidDatabase.removeDevice(device);
								logger.info("LOG_DEVICE_DELETED", username, nameParts[1]);
							}
						}
					}
				}
			}
			displayPid(request, response, pidUser);
		}
	}

	/**
	 * Serialises the user as a pid-user document with one device element per device holding its
	 * id. Under each device there is one sub-device element per entry of its sub-device map,
	 * holding the entry's name and its name/value attribute pairs, with values wrapped as CDATA.
	 */
	private String pidXml(User pidUser)
	{
		Element xml = new Element("pid-user", new String[][] {new String[] {"xmlns", "http://dalrevel.com/pid-user"}});
		xml.addContent(new Element("username", pidUser.getUsername()));
		Set<? extends Device> devices = pidUser.getDevices();
		Map<String, ? extends SubDevice> subDevices;
		Map<String, String> attributes;
		Element deviceElement;
		Element subDeviceElement;

		for (Device device : devices)
		{
			xml.addContent(deviceElement = new Element("device").addContent(new Element("id", String.valueOf(device.getID()))));

			subDevices = device.getSubDevices();
			if (subDevices != null && subDevices.size() > 0)
			{
				for (SubDevice subDevice : subDevices.values())
				{
					deviceElement.addContent(subDeviceElement = new Element("sub-device").addContent(new Element("id", subDevice.getName())));
					attributes = subDevice.getAttributes();
					if (attributes != null)
					{
						for (Map.Entry<String,String> attr : attributes.entrySet())
						{
							subDeviceElement.addContent(
								new Element("attribute").addContent(
									new Element("name", attr.getKey())
								)
								.addContent(
									new Element("value").addCData(attr.getValue())
								)
							);
						}
					}
				}
			}
			else
			{
				// Devices without sub-devices are not yet registered, so show their key
				deviceElement.addContent(new Element("key", device.getRegistrationKey()));
			}
		}

		return xml.toXML("1.0", "UTF-8");
	}

	/**
	 * Only administrators may reach this page.
	 */
	protected boolean requiresAdmin()
	{
		return true;
	}
}
