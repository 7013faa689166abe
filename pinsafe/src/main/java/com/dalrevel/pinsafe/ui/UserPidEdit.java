/*
 * Lets a help-desk user view and manage one user's PID devices: GET renders the device list, and
 * POST registers a new device, deletes devices or cancels back to the saved user list. Each POST
 * looks up the user in a PID database created from PidConfiguration, applies the action and then
 * redisplays the page through pidXml and the PID template. When the username is missing or
 * unknown, both handlers redirect to the list URL that UserList stored in the session.
 */
package com.dalrevel.pinsafe.ui;

import com.pelnotor.pid.DeviceImpl;
import com.pelnotor.pid.PidConfiguration;
import com.pelnotor.pid.PidDatabaseImpl;
import com.pelnotor.pid.SubDevice;
import com.pelnotor.pid.UserImpl;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.mode.ModeManager;
import com.dalrevel.pinsafe.utility.Element;
import com.dalrevel.pinsafe.utility.XmlEncoder;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Iterator;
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
   * Looks the user up and redirects to the saved user list when the username is null or unknown.
   */
  private void displayPid(final HttpServletRequest request, final HttpServletResponse response, final String username) throws IOException
  {
    logger.debugEntering(request, response, username);

    final PidDatabaseImpl pidDatabase = PidConfiguration.getInstance().createPidDatabaseImpl();
    final UserImpl user = pidDatabase.getUser(username);

    if (username == null || user == null)
      response.sendRedirect((String) request.getSession().getAttribute("UserList"));
    else
      displayPid(request, response, user);

    logger.debugLeaving();
  }


  private void displayPid(final HttpServletRequest request, final HttpServletResponse response, final UserImpl user)
  {
    logger.debugEntering(request, response, user);

    displayXml(request, response, "PidUserAdminTemplateFile", pidXml(user), null, null);

    logger.debugLeaving();
  }


  public void doGet(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException, MalformedURLException
  {
    request.setCharacterEncoding("UTF-8");
    NDC.push(request.getRemoteAddr());
    logger.debugEntering(request, response);

    final String admin = getHelpDesk(request);
    if (admin == null)
      response.sendRedirect(request.getContextPath());
    else
    {
      NDC.push(admin);

      displayPid(request, response, getUsername(request));
    }

    logger.debugLeaving();
    NDC.clear();
  }


  public void doPost(final HttpServletRequest request, final HttpServletResponse response) throws ServletException, IOException
  {
    request.setCharacterEncoding("UTF-8");
    NDC.push(request.getRemoteAddr());
    logger.debugEntering(request, response);

    final String admin = getHelpDesk(request);
    if (admin == null)
      response.sendRedirect(request.getContextPath());
    else
    {
      NDC.push(admin);

      final String username = getUsername(request);
      final PidDatabaseImpl pidDatabase = PidConfiguration.getInstance().createPidDatabaseImpl();
      final UserImpl user = pidDatabase.getUser(username);
      final String userList = (String) request.getSession().getAttribute("UserList");

      // Cancel redirects and returns at once, doing its own log and diagnostic-context cleanup, so
      // the page is not redisplayed.
      if (request.getParameter("cancel") != null || username == null || user == null)
      {
        response.sendRedirect(userList);

        logger.debugLeaving();
        NDC.clear();
        return;
      }
      else if (request.getParameter("register") != null)
      {
        // Registration creates a device, links it to the user and sends the device's registration
        // key to the user; any failure is logged and the page is still shown.
        PINsafeUser pinsafeUser = null;
        try
        {
          // Allocate and associate a new device ....
          final DeviceImpl device = pidDatabase.addDevice();
          user.associateDevice(device);

          // Send the registration key to the user ...
          pinsafeUser = ModeManager.getMode().getUser(username);
          MessageDispatcher.sendDeviceKey(pinsafeUser, device.generateRegistrationKey());

          logger.info("LOG_DEVICE_ALLOCATED", username, String.valueOf(device.getID()));
        }
        catch (final Exception e)
        {
          logger.error("LOG_DEVICE_ALLOCATION_FAILED", username, e);
        }
        finally
        {
          // The PINsafe user record is closed whether or not sending succeeded.
          if (pinsafeUser != null)
            pinsafeUser.close();
        }
      }
      else
      {
        // ... loop around all parameters to find which button has been pressed ...
        final Map<String, String[]> parameters = request.getParameterMap();
        final Iterator<String> parameterNames = parameters.keySet().iterator();
        // There is no break, so every delete button present in the request is processed.
        while (parameterNames.hasNext())
        {
          final String parameter = parameterNames.next();
          final String value = getParameter(parameters, parameter);
          if (value != null)
          {
            // Delete buttons are named "delete.<deviceID>"; a split limit of 2 keeps any further
            // dots in parts[1], so "delete.12" gives ["delete", "12"].
            final String[] parts = parameter.split("\\.", 2);
            if (parts.length == 2)
            {
              if (parts[0].equals("delete"))
              {
                try
                {
                  // A non-numeric ID throws, and the catch below logs it.
                  final DeviceImpl device = pidDatabase.getDevice(Integer.valueOf(parts[1]), true);
                  // The device is removed only if it belongs to this user, so a posted ID cannot
                  // remove another user's device.
                  if (device != null && isUserDevice(user, device))
                  {
                    user.disassociateDevice(device);
                    pidDatabase.removeDevice(device);
                    logger.info("LOG_DEVICE_DELETED", username, parts[1]);
                  }
                }
                catch (final Exception e)
                {
                  logger.error("LOG_DEVICE_DELETION_FAILED", username, e);
                }
              }
            }
          }
        }
      }

      displayPid(request, response, user);
    }

    logger.debugLeaving();
    NDC.clear();
  }


  /**
   * Matches by ID, compared as strings, against each of the user's devices; the double cast lets
   * the loop treat the device set's elements as DeviceImpl.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private boolean isUserDevice(final UserImpl user, final DeviceImpl device)
  {
    final String id = String.valueOf(device.getID());
    for (final DeviceImpl userDevice : (Set<DeviceImpl>) (Set) user.getDevices())
      if (id.equals(String.valueOf(userDevice.getID())))
        return true;
    return false;
  }


  /**
   * Builds the pid-user XML: each device lists its sub-devices with their attributes, or shows its
   * registration key when it has none.
   */
  @SuppressWarnings({ "unchecked", "rawtypes" })
  private String pidXml(final UserImpl user)
  {
    logger.debugEntering(user);

    final Element pidUser = new Element("pid-user", new String[][] { { "xmlns", "http://dalrevel.com/pid-user" } });
    pidUser.addContent(new Element("username", XmlEncoder.encode(user.getUsername())));

    for (final DeviceImpl device : (Set<DeviceImpl>) (Set) user.getDevices())
    {
      final Element deviceElement = new Element("device").addContent(new Element("id", device.getID()));
      pidUser.addContent(deviceElement);

      final Map<String, SubDevice> subDevices = device.getSubDevices();
      // A device whose sub-device map is null or empty shows its key instead.
      if (subDevices != null && subDevices.size() > 0)
        for (final SubDevice subDevice : subDevices.values())
        {
          final Element subDeviceElement = new Element("sub-device").addContent(new Element("id", XmlEncoder.encode(subDevice.getName())));
          deviceElement.addContent(subDeviceElement);

          final Map<String, String> attributes = subDevice.getAttributes();
          if (attributes != null)
          {
            final Set<String> attributeNames = attributes.keySet();
            // Values are wrapped in CDATA and each "]]>" is split across two sections, so "a]]>b"
            // is written as "a]]]]><![CDATA[>b" inside the wrapper and parses back to "a]]>b"; a
            // null value becomes the text "null".
            for (final String name : attributeNames)
              subDeviceElement.addContent(new Element("attribute").addContent(new Element("name", XmlEncoder.encode(name))).addContent(
                  new Element("value", "<![CDATA[" + String.valueOf(attributes.get(name)).replace("]]>", "]]]]><![CDATA[>") + "]]>")));
          }
        }
      else
        deviceElement.addContent(new Element("key", device.getRegistrationKey()));
    }

    final String xml = pidUser.toXML("1.0", "UTF-8");
    logger.debugLeaving(xml);
    return xml;
  }

}
