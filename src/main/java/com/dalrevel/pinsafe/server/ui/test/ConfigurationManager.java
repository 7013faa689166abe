/*
 * Lets tests read and write configuration settings, run sync jobs or write a checkpoint line to
 * the log, all over HTTP. GET requests are passed to doPost, and executePost copies every request
 * parameter into static fields while holding the class lock. It then picks an Action by the
 * upper-cased "action" parameter. The nested enums take no arguments and read those static fields
 * instead, so they only see one request's values while that lock is held. Whatever the chosen
 * handler returns is written to the response through its toString.
 */
package com.dalrevel.pinsafe.server.ui.test;

import com.dalrevel.pinsafe.server.config.ConfigurationChoice;
import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationSetResult;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.peer.PeerSyncJob;
import com.dalrevel.pinsafe.server.ui.InterfaceServlet;
import com.dalrevel.pinsafe.server.user.mode.UserSyncJob;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.pinsafe.server.user.repository.RepositoryServer;

import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Web interface for tests: manage configuration data.
 */
public class ConfigurationManager extends InterfaceServlet {

	/**
	 * Each constant handles one upper-cased "action" value; an unknown name makes valueOf throw
	 * IllegalArgumentException.
	 */
	private enum Action {

		GET {
			@Override
			Object execute() {
				// Picks the Field by "type" and returns the current value of setting "name" in the
				// resolved group.
				return Field.valueOf(pType).get();
			}
		},

		JOB {
			@Override
			Object execute() {
				return Job.valueOf(pJob).execute();
			}
		},

		LOG {
			@Override
			Object execute() {
				// The checkpoint text goes to the log at info level, and the reply is always
				// SUCCEEDED.
				logger.info(pCheckpoint);
				return ConfigurationSetResult.SUCCEEDED;
			}
		},

		SET {
			@Override
			Object execute() {
				// The value is stored first, then every listener of the group reloads it with a
				// fresh error list; the reply is the result of the set, not of the reloads.
				Object result = Field.valueOf(pType).set();
				List<String> errors = new LinkedList<>();
				for (ConfigurationListener listener : cGroup.getListeners()) {
					listener.reloadConfiguration(cGroup, errors, null);
				}
				return result;
			}
		};

		abstract Object execute();
	}

	/**
	 * One constant per setting type; set parses the "value" text into that type before storing it.
	 */
	private enum Field {

		BOOLEAN {
			@Override
			Object get() {
				return cGroup.getBoolean(pName);
			}

			@Override
			Object set() {
				// Boolean.parseBoolean gives true only for "true" in any case, so a missing or
				// misspelt value stores false.
				return cGroup.setBoolean(pName, Boolean.parseBoolean(pValue));
			}
		},

		CHOICE {
			@Override
			Object get() {
				ConfigurationChoice choice = cGroup.getChoice(pName);
				// Index "SELECTED" returns the chosen value; any other index, or none, returns the
				// choice object itself.
				if ("SELECTED".equals(pIndex)) {
					return choice.getValue();
				} else {
					return choice;
				}
			}

			@Override
			Object set() {
				ConfigurationChoice choice = cGroup.getChoice(pName);
				return choice.setValue(pValue);
			}
		},

		ENCRYPTED {
			@Override
			Object get() {
				return cGroup.getEncrypted(pName);
			}

			@Override
			Object set() {
				return cGroup.setEncrypted(pName, pValue);
			}
		},

		LIST {
			@Override
			Object get() {
				ConfigurationList list = cGroup.getList(pName);
				// For "ALL", each element's field is rendered by the subtype, giving "[x, y, z]"
				// for three elements or "[]" for none; any other index is parsed as a number.
				if (pIndex.equals("ALL")) {
					StringBuffer buffer = new StringBuffer("[");
					ListField field = ListField.valueOf(pSubtype);
					for (int index = 0, total = list.length(); index < total; index++) {
						buffer.append(field.get(list, index));
						// No separator after the last element, so two elements give "[a, b]".
						if (index < total - 1) {
							buffer.append(", ");
						}
					}
					buffer.append("]");
					return buffer.toString();
				} else {
					return ListField.valueOf(pSubtype).get(list, Integer.parseInt(pIndex));
				}
			}

			@Override
			Object set() {
				return ListField.valueOf(pSubtype)
						.set(cGroup.getList(pName), Integer.parseInt(pIndex));
			}
		},

		LONG {
			@Override
			Object get() {
				return cGroup.getLong(pName);
			}

			@Override
			Object set() {
				// A non-numeric value makes Long.parseLong throw NumberFormatException.
				return cGroup.setLong(pName, Long.parseLong(pValue));
			}
		},

		STRING {
			@Override
			Object get() {
				return cGroup.getString(pName);
			}

			@Override
			Object set() {
				return cGroup.setString(pName, pValue);
			}
		};

		abstract Object get();

		abstract Object set();
	}

	/**
	 * Jobs run in the request thread with a null argument and report SUCCEEDED once they return.
	 */
	private enum Job {

		PEERSYNC {
			@Override
			Object execute() {
				new PeerSyncJob().execute(null);
				return ConfigurationSetResult.SUCCEEDED;
			}
		},

		USERSYNC {
			@Override
			Object execute() {
				// One UserSyncJob per repository server, each created from that server's name.
				for (RepositoryServer server : RepositoryManager.getInstance().getServers()) {
					new UserSyncJob(server.getServerName()).execute(null);
				}
				return ConfigurationSetResult.SUCCEEDED;
			}
		};

		abstract Object execute();
	}

	/**
	 * Addresses field "id" of the list element at the given index; MAP also keys the entry by
	 * "server".
	 */
	private enum ListField {

		BOOLEAN {
			@Override
			Object get(ConfigurationList list, int index) {
				return list.getBoolean(index, pId);
			}

			@Override
			Object set(ConfigurationList list, int index) {
				return list.setBoolean(index, pId, Boolean.parseBoolean(pValue));
			}
		},

		CHOICE {
			@Override
			Object get(ConfigurationList list, int index) {
				return list.getChoice(index, pId);
			}

			@Override
			Object set(ConfigurationList list, int index) {
				return list.getChoice(index, pId).setValue(pValue);
			}
		},

		ENCRYPTED {
			@Override
			Object get(ConfigurationList list, int index) {
				return list.getEncrypted(index, pId);
			}

			@Override
			Object set(ConfigurationList list, int index) {
				return list.setEncrypted(index, pId, pValue);
			}
		},

		LONG {
			@Override
			Object get(ConfigurationList list, int index) {
				return list.getLong(index, pId);
			}

			@Override
			Object set(ConfigurationList list, int index) {
				return list.setLong(index, pId, Long.parseLong(pValue));
			}
		},

		MAP {
			@Override
			Object get(ConfigurationList list, int index) {
				return list.getMapString(index, pId, pServer);
			}

			@Override
			Object set(ConfigurationList list, int index) {
				return list.setMapString(index, pId, pServer, pValue);
			}
		},

		STRING {
			@Override
			Object get(ConfigurationList list, int index) {
				return list.getString(index, pId);
			}

			@Override
			Object set(ConfigurationList list, int index) {
				return list.setString(index, pId, pValue);
			}
		};

		abstract Object get(ConfigurationList list, int index);

		abstract Object set(ConfigurationList list, int index);
	}

	private static final PINsafeLogger logger = PINsafeLogger.getLogger(ConfigurationManager.class);
	/**
	 * Holds one request's state; every request overwrites these, so executePost reads and uses
	 * them only while holding the class lock.
	 */
	private static ConfigurationGroup cGroup;
	private static ConfigurationSection cSection;
	private static String pAction;
	private static String pCheckpoint;
	private static String pId;
	private static String pIndex;
	private static String pJob;
	private static String pName;
	private static String pServer;
	private static String pSubtype;
	private static String pType;
	private static String pValue;

	@Override
	protected void executeGet(HttpServletRequest request, HttpServletResponse response,
			String admin, String helpdesk) throws IOException, ServletException {
		doPost(request, response);
	}

	@Override
	protected void executePost(HttpServletRequest request, HttpServletResponse response,
			String admin, String helpdesk) throws IOException, ServletException {
		// Requests are handled one at a time, because the enum constants read the shared static
		// fields set here.
		synchronized (ConfigurationManager.class) {
			String param;
			cSection = (param = request.getParameter("section")) != null
					? ConfigurationStore.getSection(param) : null;
			// The group is looked up only if the section was found; otherwise it stays null and
			// any Field access fails.
			cGroup = (param = request.getParameter("group")) != null && cSection != null
					? cSection.getGroup(param) : null;
			pAction = upperParameter(request, "action");
			pCheckpoint = request.getParameter("checkpoint");
			pId = request.getParameter("id");
			pIndex = upperParameter(request, "index");
			pJob = upperParameter(request, "job");
			pName = request.getParameter("name");
			pSubtype = upperParameter(request, "subtype");
			pType = upperParameter(request, "type");
			pValue = request.getParameter("value");
			pServer = request.getParameter("server");
			// Because the name is upper-cased, "get" selects GET; a missing action makes valueOf
			// throw NullPointerException.
			response.getWriter().write(Action.valueOf(pAction).execute().toString());
		}
	}

	@Override
	protected boolean requiresHelpdesk() {
		return false;
	}

	/**
	 * Returns null when the parameter is absent, so callers that pass it to valueOf fail for
	 * missing parameters.
	 */
	private String upperParameter(HttpServletRequest request, String name) {
		if ((name = request.getParameter(name)) != null) {
			name = name.toUpperCase();
		}
		return name;
	}
}
