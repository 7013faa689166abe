/*
 * Serves an admin page that shows and edits one group of the configuration store, and lets the
 * admin download the configuration file. Both handlers need an admin session and read the section
 * and group from the path as /section/group. The page is built by running the configuration file
 * through the template stylesheet with the base class's displayXml. A POST walks the form
 * parameters, whose dotted names encode the value type, the item and, for lists, an index and
 * field. It applies changed values through setItem or setListElement, deletes at most one list
 * element, then asks the group's listeners to reload. Several changes empty the shared stylesheet
 * cache so the stylesheets are compiled again on a later render.
 */
package com.dalrevel.pinsafe.ui;

import com.dalrevel.pinsafe.config.ConfigurationChoice;
import com.dalrevel.pinsafe.config.ConfigurationGroup;
import com.dalrevel.pinsafe.config.ConfigurationList;
import com.dalrevel.pinsafe.config.ConfigurationListener;
import com.dalrevel.pinsafe.config.ConfigurationSection;
import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.config.PathStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.xml.transform.stream.StreamSource;

import org.apache.log4j.NDC;

/**
 * Servlet that displays and applies changes to a configuration group.
 */

public class ConfigurationEditor extends InterfaceServlet {

	private final static PINsafeLogger logger;

	static {
		// Declare Log4j logging category
		logger = PINsafeLogger.getLogger(ConfigurationEditor.class);
	}

	//================================================
	// Private helper methods
	//================================================
	private void displayConfig(HttpServletRequest req, HttpServletResponse resp, String section, String group, String groupFriendly, String message) throws IOException {
		logger.debugEntering(req, resp, section, group, groupFriendly);

		// If the configuration group has no friendly name, use the group name
		if (groupFriendly == null || groupFriendly.length() == 0) {
			groupFriendly = group;
		}

		// Hashtable throws on null values, so section and group must be non-null here; callers
		// pass empty strings rather than null. The fallback above makes groupTranslationName
		// non-null whenever group is.
		Hashtable<String, Object> parameters = new Hashtable<String, Object>(3);
		parameters.put ("sectionName", section);
		parameters.put ("groupName", group);
		parameters.put ("groupTranslationName", groupFriendly);

		// The whole configuration file is the transform input; the stylesheet picks out the
		// section and group using the parameters above.
		File f = new File(PathStore.getPath("ConfigFile"));

		displayXml(req, resp, "ConfigTemplateFile", new StreamSource(f), parameters, message);

		logger.debugLeaving();
	}

	//================================================
	// HTTP event methods
	//================================================
	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		req.setCharacterEncoding("UTF8");
		// NDC is thread-local, and this pushes the address and later the username. Every exit path
		// below therefore ends with NDC.clear, so the entries are not carried into the next
		// request handled on this thread.
		NDC.push(req.getRemoteAddr());
		logger.debugEntering(req, resp);

		// A null result means there is no admin session, and the user is sent back to the
		// application root.
		String username = getAdmin(req);

		if (username == null) {
			resp.sendRedirect(req.getContextPath());
		} else {
			// Add username to the log
			NDC.push(username);
			String section = "";
			String group = "";
			String groupFriendly = "";

			// Any value of download, even an empty one, serves the file instead of the editor
			// page.
			if (req.getParameter("download") != null) {
				// We have a file to download, so get its path
				String filePath = PathStore.getPath("ConfigFile");

				// Open the configuration file as a Java File object
				File file = new File(filePath);

				// Set MIME content definitions
				resp.setContentType("text/xml; charset=UTF-8");
				resp.setContentLength((int)file.length());
				resp.setHeader("Content-Disposition", "attachment; filename=\"config.xml\"");

				// Copies the file in 1 KB chunks; the finally block closes the file input even if
				// writing to the client throws.
				byte[] buffer = new byte[1024];
				int bytesRead;

				// Read the file and write it to the response
				ServletOutputStream out = resp.getOutputStream();
				DataInputStream dis = new DataInputStream(new FileInputStream(file));
				try {
					while (dis != null && (bytesRead = dis.read(buffer)) != -1) {
						out.write(buffer, 0, bytesRead);
					}
				} finally {
					dis.close();
				}
				out.flush();
				out.close();
				logger.info("LOG_CONFIG_DOWNLOAD");
			} else {
				if (req.getPathInfo() != null) {
					// Limit 4 keeps anything after the group in a fourth element. For example,
					// "/server/language" splits to ["", "server", "language"], giving section
					// server and group language. With fewer than three parts both names stay
					// empty, and getGroup rejects them.
					String[] params = req.getPathInfo().split("/", 4);

					if (params.length >= 3) {
						section = params[1];
						group = params[2];
					}

					ConfigurationGroup configGroup = getGroup(section, group);

					// An unknown section or group goes to the status page. The log and NDC are
					// closed here because the return skips the shared exit at the end of the
					// method.
					if (configGroup == null) {
						// Section and group must exist
						resp.sendRedirect(req.getContextPath() + "/status");
						logger.debugLeaving();
						NDC.clear();
						return;
					}

					// Get the group's FriendlyName
					groupFriendly = configGroup.getTranslationName();
				} else {
					// Configuration editor cannot be called without both section and group parameters, so redirect to the status page
					resp.sendRedirect(req.getContextPath() + "/status");
					logger.debugLeaving();
					NDC.clear();
					return;
				}

				displayConfig(req, resp, section, group, groupFriendly, null);
			}
		}

		logger.debugLeaving(null);
		NDC.clear();
	}

    @Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String section = null;
		String group = null;
		String message = null;
		// This must run before getParameterMap reads the request body, or the posted values are
		// decoded with the container's default charset.
		req.setCharacterEncoding("UTF8");

		NDC.push(req.getRemoteAddr());
		logger.debugEntering(req, resp);

		String username = getAdmin(req);

		if (username == null) {
			resp.sendRedirect(req.getContextPath());
		} else {
			// Add username to the log
			NDC.push(username);
			ConfigurationGroup configGroup = null;
			section = "";
			group = "";

			if (req.getPathInfo() != null) {
				// The path is parsed the same way as in doGet, e.g. "/server/language" gives
				// section server and group language.
				String[] params = req.getPathInfo().split("/", 4);

				if (params.length >= 3) {
					section = params[1];
					group = params[2];
				}

				configGroup = getGroup(section, group);

				if (configGroup == null) {
					resp.sendRedirect(req.getContextPath() + "/status");
					logger.debugLeaving();
					NDC.clear();
					return;
				}
			}


			// This is logged even when there is no path info and nothing will be changed.
			logger.info("LOG_CONFIG_EDITOR_APPLY", section, group);

			// configGroup is null only when the request had no path info; then nothing is changed
			// and the page is rendered with an empty section and group.
			if (configGroup != null) {
				Map<String, String[]> map = req.getParameterMap();
				Set<String> set = map.keySet();
				String value;

				// A name "type.item" (two parts) goes to setItem, and "type.list.index.field"
				// (four parts) goes to setListElement. Names with any other part count are ignored
				// here. getParameter returns null for a parameter with zero or several values, so
				// those are skipped.
				for(String param : set) {
					value = getParameter(map, param);

					if (value != null) {
						String[] splitParam = param.split("\\.");

						if (splitParam.length == 2) {
							setItem(username, configGroup, splitParam, value);
						} else if (splitParam.length == 4) {
							setListElement(username, configGroup, splitParam, value);
						}
					}
				}

				// Deletion runs after all updates, so indexes in the update names refer to list
				// positions before any element is removed. A name like "delete.servers.2" removes
				// element 2 of the servers list if it exists. Because of the break, only the first
				// delete name found in the key set's iteration order is handled.
				for(String param : set) {
					String[] splitParam = param.split("\\.");

					if (splitParam.length == 3 && splitParam[0].equals("delete")
							&& configGroup.containsList(splitParam[1])) {
						ConfigurationList cfgList = configGroup.getList(splitParam[1]);
						int index = Integer.valueOf(splitParam[2]).intValue();

						if (index < cfgList.length()) {
							cfgList.deleteElement(index);

							if (splitParam[1].equals("servers") == true) {
								clearTransformerCache();
							}
						}

						break;
					}
				}

				// Every listener is asked to reload. message keeps the first non-null text any of
				// them returns, and the page shows it as the error string.
				for (ConfigurationListener configListener : configGroup.getListeners()) {
					String reloadMessage = configListener.reloadConfiguration(configGroup);

					if (message == null) {
						message = reloadMessage;
					}
				}
			}

			// The cache is cleared only after rendering, so this page still uses the cached
			// stylesheets and the next render compiles them again.
			displayConfig(req, resp, section, group, configGroup != null ? configGroup.getTranslationName() : null, message);

			if(message != null) {
				clearTransformerCache();
			}
		}

		logger.debugLeaving(null);
		NDC.clear();
	}

	/**
	 * Returns the group only when both names are non-empty and present in the store, otherwise
	 * null; both handlers treat null as a request to send to the status page.
	 */
	private ConfigurationGroup getGroup(String section, String group) {
		ConfigurationGroup result = null;
		logger.debugEntering(section, group);

		// Check if section is defined and if it contains the specified group
		if (section.length() > 0 && ConfigurationStore.containsSection(section)) {
			ConfigurationSection configSection = ConfigurationStore.getSection(section);

			if (group.length() > 0 && configSection.containsGroup(group)) {
				result = configSection.getGroup(group);
			}
		}

		logger.debugLeaving(result);
		return result;
	}

	/**
	 * Applies one top-level value, where splitParam[0] is the type and splitParam[1] the item
	 * name. For example "checkbox.enabled" with value "on" becomes setBoolean("enabled", true).
	 * Except for choices, a value is written only when the item already has a non-null value that
	 * differs. The change is logged only when the store returns SUCCEEDED, and unknown types are
	 * ignored.
	 */
	private void setItem(String username, ConfigurationGroup configGroup, String[] splitParam, String newValue) {
		logger.debugEntering(configGroup, splitParam, newValue);

		if (splitParam[0].equals("boolean")) {
			Boolean oldValue = configGroup.getBoolean(splitParam[1]);
			// Only the exact text "true" gives true; "TRUE" or "1" give false.
			boolean newBoolean = newValue.equals("true");

			if (oldValue != null && oldValue.booleanValue() != newBoolean) {
				// Update the value
				if(configGroup.setBoolean(splitParam[1], newBoolean) == ConfigurationStore.SetResult.SUCCEEDED) {
					// Log the change
					logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[1], oldValue.toString(), String.valueOf(newBoolean));
				}
			}
		} else if (splitParam[0].equals("checkbox")) {
			Boolean oldValue = configGroup.getBoolean(splitParam[1]);
			// Compared to "on" ignoring case; any other text, such as "off", gives false.
			boolean newBoolean = newValue.equalsIgnoreCase("on");

			if (oldValue != null && oldValue.booleanValue() != newBoolean) {
				// Update the value
				if(configGroup.setBoolean(splitParam[1], newBoolean) == ConfigurationStore.SetResult.SUCCEEDED) {
					// Log the change
					logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[1], oldValue.toString(), String.valueOf(newBoolean));
				}
			}
		} else if (splitParam[0].equals("long")) {
			Long oldValue = configGroup.getLong(splitParam[1]);
			long newLong;

			// A value that does not parse as a long, such as "10s", is dropped silently and the
			// stored value stays as it was.
			try {
				newLong = Long.valueOf(newValue).longValue();

				if (oldValue != null && oldValue.longValue() != newLong) {
					// Update the value
					if (configGroup.setLong(splitParam[1], newLong) == ConfigurationStore.SetResult.SUCCEEDED) {
						// Log the change
						logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[1], oldValue.toString(), String.valueOf(newLong));
					}
				}
			} catch (Exception e) {
			}
		} else if (splitParam[0].equals("string")) {
			String oldValue = configGroup.getString(splitParam[1]);

			if (oldValue != null && oldValue.equals(newValue) == false) {
				// Update the value
				if (configGroup.setString(splitParam[1], newValue) == ConfigurationStore.SetResult.SUCCEEDED) {
					// Log the change
					logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[1], oldValue, newValue);
				}
			}
		} else if (splitParam[0].equals("secret")) {
			// Secret and encrypted changes log "xxxx" for both the old and the new value, so
			// neither text is written to the log.
			String oldValue = configGroup.getSecret(splitParam[1]);

			if (oldValue != null && oldValue.equals(newValue) == false) {
				// Update the value
				if (configGroup.setSecret(splitParam[1], newValue) == ConfigurationStore.SetResult.SUCCEEDED) {
					// Log the change
					logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[1], "xxxx", "xxxx");
				}
			}
		} else if (splitParam[0].equals("choice")) {
			if (configGroup.containsChoice(splitParam[1])) {
				ConfigurationChoice configChoice = configGroup.getChoice(splitParam[1]);
				String oldValue = configChoice.getValue();

				// Unlike the other types, a choice with no current value (null) is still set.
				if (oldValue == null || oldValue.equals(newValue) == false) {
					// Update the value
					ConfigurationStore.SetResult setResult = configChoice.setValue(newValue);

					// The cache is cleared for these three choices whether or not the set
					// succeeded.
					if (splitParam[1].equals("mode") == true || splitParam[1].equals("repository") == true || splitParam[1].equals("database") == true) {
						clearTransformerCache();
					}

					if (setResult == ConfigurationStore.SetResult.SUCCEEDED) {
						// Log the change
						logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[1], oldValue, newValue);
					}
				}
			}
		} else if (splitParam[0].equals("encrypted")) {
			String oldValue = configGroup.getEncryptedText(splitParam[1]);

			if (oldValue != null && oldValue.equals(newValue) == false) {
				// Update the value
				if (configGroup.setEncrypted(splitParam[1], newValue) == ConfigurationStore.SetResult.SUCCEEDED) {
					// Log the change
					logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[1], "xxxx", "xxxx");
				}
			}
		}

		logger.debugLeaving();
	}

	/**
	 * Applies one field of one list element. For "string.servers.1.host" the list is servers, the
	 * index is 1 and the field is host. The same exists-and-differs rule as setItem applies, and
	 * the log line names the list, index and field.
	 */
	private void setListElement(String username, ConfigurationGroup configGroup, String[] splitParam, String newValue) {
		logger.debugEntering(configGroup, splitParam, newValue);

		if (configGroup.containsList(splitParam[1])) {
			ConfigurationList cfgList = configGroup.getList(splitParam[1]);
			int index = Integer.valueOf(splitParam[2]).intValue();

			if (index <= cfgList.length()) {
				if (splitParam[0].equals("boolean")) {
					Boolean oldValue = cfgList.getBoolean(index, splitParam[3]);
					boolean newBoolean = newValue.equals("true");

					if (oldValue != null && oldValue.booleanValue() != newBoolean) {
						// Update the value
						if (cfgList.setBoolean(index, splitParam[3], newBoolean) == ConfigurationStore.SetResult.SUCCEEDED) {
							// Log the change
							logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST", splitParam[1], splitParam[2], splitParam[3], oldValue.toString(), String.valueOf(newBoolean));
						}
					}
				} else if (splitParam[0].equals("checkbox")) {
					Boolean oldValue = cfgList.getBoolean(index, splitParam[3]);
					boolean newBoolean = newValue.equalsIgnoreCase("on");

					if (oldValue != null && oldValue.booleanValue() != newBoolean) {
						// Update the value
						if (cfgList.setBoolean(index, splitParam[3], newBoolean) == ConfigurationStore.SetResult.SUCCEEDED) {
							// Log the change
							logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST", splitParam[1], splitParam[2], splitParam[3], oldValue.toString(), String.valueOf(newBoolean));
						}
					}
				} else if (splitParam[0].equals("long")) {
					Long oldValue = cfgList.getLong(index, splitParam[3]);
					long newLong;

					try {
						newLong = Long.valueOf(newValue).longValue();

						if (oldValue != null && oldValue.longValue() != newLong) {
							// Update the value
							if (cfgList.setLong(index, splitParam[3], newLong) == ConfigurationStore.SetResult.SUCCEEDED) {
								// Log the change
								logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST", splitParam[1], splitParam[2], splitParam[3], oldValue.toString(), String.valueOf(newLong));
							}
						}
					} catch (Exception e) {
					}
				} else if (splitParam[0].equals("string")) {
					String oldValue = cfgList.getString(index, splitParam[3]);

					if (oldValue != null && oldValue.equals(newValue) == false) {
						// Update the value
						ConfigurationStore.SetResult result = cfgList.setString(index, splitParam[3], newValue);

						// A string change in the servers list, or in any field named group, clears
						// the stylesheet cache whatever the set result.
						if (splitParam[3].equals("group") || splitParam[1].equals("servers")) {
							clearTransformerCache();
						}
						if (result == ConfigurationStore.SetResult.SUCCEEDED) {
							// Log the change
							logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST", splitParam[1], splitParam[2], splitParam[3], oldValue, newValue);
						}
					}
				} else if (splitParam[0].equals("map")) {
					// "attrs$mail" splits into map name attrs and key mail; the dollar sign is
					// escaped because split takes a regular expression.
					String[] splitMapId = splitParam[3].split("\\$");
					String oldValue = cfgList.getMapString(index, splitMapId[0], splitMapId[1]);

					if (oldValue != null && oldValue.equals(newValue) == false) {
						// Update the value
						if (cfgList.setMapString(index, splitMapId[0], splitMapId[1], newValue) == ConfigurationStore.SetResult.SUCCEEDED) {
							// Log the change
							logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST", splitParam[1], splitParam[2], splitParam[3], oldValue, newValue);
						}
					}
				} else if (splitParam[0].equals("secret")) {
					String oldValue = cfgList.getSecret(index, splitParam[3]);

					if (oldValue != null && oldValue.equals(newValue) == false) {
						// Update the value
						if (cfgList.setSecret(index, splitParam[3], newValue) == ConfigurationStore.SetResult.SUCCEEDED) {
							// Log the change
							logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST", splitParam[1], splitParam[2], splitParam[3], "xxxx", "xxxx");
						}
					}
				} else if (splitParam[0].equals("encrypted")) {
					String oldValue = cfgList.getEncryptedText(index, splitParam[3]);

					if (oldValue != null && oldValue.equals(newValue) == false) {
						// Update the value
						if (cfgList.setEncrypted(index, splitParam[3], newValue) == ConfigurationStore.SetResult.SUCCEEDED) {
							// Log the change
							logger.info("LOG_CONFIG_EDITOR_CHANGE_LIST", splitParam[1], splitParam[2], splitParam[3], "xxxx", "xxxx");
						}
					}
				} else if (splitParam[0].equals("choice")) {
					if (index <= cfgList.length())
					{
						// With false, getChoice can return null for an element that has no such
						// choice, and oldValue then becomes "-".
						ConfigurationChoice configChoice = cfgList.getChoice(index, splitParam[3], false);
						String oldValue = configChoice == null ? "-" : configChoice.getValue();

						//If the value is missing and the item is nas eap type, use the default value of none.
						if ("nas".equals(splitParam[1]) && "eaptype".equals(splitParam[3])) {
							if ("".equals(oldValue) || "-".equals(oldValue)) {
								oldValue = "none";
							}
						}

						if (oldValue != null && oldValue.equals(newValue) == false) {
							// A missing choice is fetched again through the two-argument getChoice
							// before the new value is set on it.
							if (configChoice == null) {
								configChoice = cfgList.getChoice(index, splitParam[3]);
							}
							// Update the value
							if (configChoice.setValue(newValue) == ConfigurationStore.SetResult.SUCCEEDED) {
								// Log the change
								logger.info("LOG_CONFIG_EDITOR_CHANGE_ITEM", splitParam[3], oldValue, newValue);
							}
						}
					}
				}
			}
		}

		logger.debugLeaving();
	}
}
