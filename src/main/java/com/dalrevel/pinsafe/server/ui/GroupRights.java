package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationList;
import com.dalrevel.pinsafe.server.config.ConfigurationListener;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.user.repository.GroupRightsManagement;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>Servlet to define which help desk groups may manage each user group.<p>
 */
public class GroupRights extends InterfaceServlet {
	
	private static final long serialVersionUID = 1L;


	private void displayGroupsXml(HttpServletRequest request, HttpServletResponse response, List<String> errors) {
		Hashtable<String, Object> parameters = new Hashtable<String, Object>();

		List<String> helpdeskGroups = new LinkedList<String>(),
				     userGroups = new LinkedList<String>();
		getGroups(userGroups, helpdeskGroups);
		
		GroupRightsManagement mgmtType = RepositoryManager.getInstance().getGroupRightsManagementType();
		Map<String,Set<String>> rights = getGroupRights(mgmtType, userGroups, helpdeskGroups);
		
		String xml = groupsXml(userGroups, helpdeskGroups, rights);
		
		displayXml(request, response, PathStore.Paths.GroupRightsTemplateFile, xml, parameters, errors);
	}

	
	@Override
	public void executeGet(HttpServletRequest request, HttpServletResponse response,
			               String admin, String helpdesk) throws IOException {
		this.displayGroupsXml(request, response, null);
	}




	@Override
	public void executePost(HttpServletRequest request, HttpServletResponse response,
            					String admin, String helpdesk) throws IOException {
		List<String> errors = new LinkedList<String>();
		
		Map<String, Set<String>> rights = new TreeMap<String, Set<String>>();

		String rightsType = request.getParameter("management-type");
		
		// Get the current values
		List<String> userGroups = new LinkedList<String>(),
				     helpdeskGroups = new LinkedList<String>();
		getGroups(userGroups, helpdeskGroups);
		
		// What has been selected?
		for (String userGroup : userGroups) {
			Set<String> rightsSet = new TreeSet<String>();
			for (String helpdeskGroup : helpdeskGroups) {
				// An unchecked box is not sent, so a missing parameter means no right. Every user
				// group gets an entry, even an empty one, so its stored entries are kept or
				// deleted as a whole.
				String fieldName = "chk_" + userGroup + "_" + helpdeskGroup;
				if (request.getParameter(fieldName) != null) {
					rightsSet.add(helpdeskGroup);
				}
			}
			rights.put(userGroup, rightsSet);
		}
		// Save the changes
		setGroupRights(rightsType, rights);

		// Tell the listeners to reload the group rights
		ConfigurationGroup configGroup = ConfigurationStore.getSection("repository")
				                                           .getGroup("grouprights");
		// Listeners reload after the save so the new rights apply without a restart. Their
		// messages are shown on the redisplayed page.
		for (ConfigurationListener listener : configGroup.getListeners()) {
			listener.reloadConfiguration(configGroup, errors, null);
		}
		
		this.displayGroupsXml(request, response, errors);
	}

	
	/**
	 * <p>Get the rights for all the groups.</p>
	 */
	private Map<String,Set<String>> getGroupRights(GroupRightsManagement mgmtType, 
			                                            List<String> userGroups, List<String> helpdeskGroups) {
		ConfigurationList rightsList = ConfigurationStore.getSection("repository")
				.getGroup("grouprights")
		        .getList("grouprights");
		Map<String, Set<String>> rights = new TreeMap<String, Set<String>>();

		// What are we doing? If it's helpdesk managed, read the configured rights
		// into the rights table. Otherwise, derive them from the management type.
		switch (mgmtType) {
			case HELPDESK_MANAGED:
				for (int idx = 0; idx < rightsList.length(); idx++) {
					String userGroup = rightsList.getString(idx, "usergroup"),
						   helpdeskGroup = rightsList.getString(idx, "helpdeskgroup");
				
					// If both are known groups add it to the rights set
					if ( (userGroup != null) && (helpdeskGroup != null) &&
							userGroups.contains(userGroup) && helpdeskGroups.contains(helpdeskGroup))  {
						Set<String> allowedGroups = rights.get(userGroup);
						if (allowedGroups == null) {
							allowedGroups = new TreeSet<String>();
							rights.put(userGroup, allowedGroups);
						}
						allowedGroups.add(helpdeskGroup);
					}
				
				}
				break;
			case ADMIN_AND_HELPDESK:
				for (String userGroup : userGroups) {
					Set<String> allowedGroups = new TreeSet<String>();
					for (String helpdeskGroup : helpdeskGroups) {
						allowedGroups.add(helpdeskGroup);
					}
					rights.put(userGroup, allowedGroups);
				}
				break;
			case HELPDESK_USERS_ONLY:
				for (String userGroup : userGroups) {
					Set<String> allowedGroups = new TreeSet<String>();
					
					// Help desk groups are themselves user groups. In this mode no help desk group
					// may manage them.
					if ( ! helpdeskGroups.contains(userGroup)) {
						// Normal (non-help desk) group
						for (String helpdeskGroup : helpdeskGroups) {
							allowedGroups.add(helpdeskGroup);
						}
					}
					rights.put(userGroup, allowedGroups);
				}
				break;
			default:
				// Set them all to empty.
				for (String userGroup : userGroups) {
					Set<String> allowedGroups = new TreeSet<String>();
					rights.put(userGroup, allowedGroups);
				}
				break;
		}

		return rights;
	}
	
	
	/**
	 * <p>Get the configured groups for users and help desk groups.</p>
	 */
	private void getGroups(List<String> userGroups, List<String> helpdeskGroups) {
		ConfigurationList groupList = ConfigurationStore.getSection("repository")
				.getGroup("groups")
                .getList("groups");
		for (int idx = 0; idx < groupList.length(); idx++) {
			String name = groupList.getString(idx, "name");
			boolean isAdmin = groupList.getBoolean(idx, "admin");
			boolean isHelpdesk = groupList.getBoolean(idx, "helpdesk");
			
			// If it's not the administrator group add it.
			if (! isAdmin) {
				// If the help desk group add it.
				if (isHelpdesk) {
					helpdeskGroups.add(name);
				}
				
				userGroups.add(name);
			}
		}
	}
	
	/**
	 * <p>Produce the XML for the group rights.</p>
	 */
	private String groupsXml(List<String> userGroups, List<String> helpdeskGroups,
			                 Map<String,Set<String>> rights ) {
		Element xml = new Element("group-rights", 
				new String[][] { { "xmlns", "http://dalrevel.com/group-rights" } });

		Element grmTypes = new Element("management-types");
		GroupRightsManagement grm = RepositoryManager.getInstance().getGroupRightsManagementType();
		for (GroupRightsManagement g : GroupRightsManagement.values()) {
			grmTypes.addContent(new Element("management-type", new String[][] {
				{"name",     g.toString()},
				{"selected", (g == grm) ? "selected" : ""}}));
		}
		xml.addContent(grmTypes);

		Element groups = new Element("helpdesk-groups");
		for (String group : helpdeskGroups) {
			groups.addContent(new Element("group", group));
		}
		xml.addContent(groups);
		
		groups = new Element("rights");
		for (String group : userGroups) {
			Element groupElem = new Element("user-group", new String[][] {{"name", group}});
			// If there are no rights then all the groups are not allowed.
			Set<String> allowedGroups = rights.get(group);
			// Columns always follow helpdeskGroups order, so every row has the same cells.
			if (allowedGroups == null) {
				for (String hdGroup : helpdeskGroups) {
					groupElem.addContent(new Element("helpdesk-group", new String[][] {
						{"name",    hdGroup},
						{"allowed", "false"}}));
				}
			} else {
				for (String hdGroup : helpdeskGroups) {
					groupElem.addContent(new Element("helpdesk-group", new String[][] {
						{"name",    hdGroup},
						{"allowed", allowedGroups.contains(hdGroup) ? "true" : "false"}}));
				}
			}
			groups.addContent(groupElem);
		}
		xml.addContent(groups);
		
		return xml.toXML("1.0", "UTF-8");
	}
	
	
	@Override
	protected boolean requiresAdmin() {
		return true;
	}


	/**
	 * Stores the management type, then makes the stored list match the rights map: entries no
	 * longer wanted are deleted and missing ones are appended. The sets in the map are emptied as
	 * they are matched, so the caller's map is changed by this call.
	 */
	private void setGroupRights(String managementType, Map<String, Set<String>> rights) {
		ConfigurationGroup rightsGroup = ConfigurationStore.getSection("repository")
		                                                   .getGroup("grouprights");
		rightsGroup.getChoice("rightstype").setValue(managementType);
		
		ConfigurationList rightsList = rightsGroup.getList("grouprights");
		int idx = 0;
		// The index is not advanced after a delete, because the loop relies on the next entry
		// moving down into this index. For example, with stored (A,H1),(A,H2) and A={H1,H3},
		// (A,H1) is kept, (A,H2) is deleted and H3 is appended at index 1.
		while (idx < rightsList.length()) {
			String userGroup = rightsList.getString(idx, "usergroup");
			String helpdeskGroup = rightsList.getString(idx, "helpdeskgroup");
			
			// Does it still exist?
			Set<String> groupRights = rights.get(userGroup);
			// This is a user group that is no longer configured, or an admin group.
			if (groupRights == null) {
				// It was removed from the config list.
				// Delete this entry in the repository rights list.
				rightsList.deleteElement(idx);
			} else {
				if (groupRights.contains(helpdeskGroup)) {
					// Okay - move on to the next
					groupRights.remove(helpdeskGroup);		// So we don't process this again
					idx++;
				} else {
					// It was removed from the group rights so remove it
					rightsList.deleteElement(idx);
				}
			}
		}
		
		// Now we have a leftover set of new group rights that need adding to the list.
		for (Map.Entry<String, Set<String>> entry : rights.entrySet()) {
			String userGroup = entry.getKey();
			for (String helpdeskGroup : entry.getValue()) {
				// Writes start at the end of the kept entries, and idx moves on once per pair.
				rightsList.setString(idx, "usergroup", userGroup);
				rightsList.setString(idx++, "helpdeskgroup", helpdeskGroup);
			}
		}
	}

}
