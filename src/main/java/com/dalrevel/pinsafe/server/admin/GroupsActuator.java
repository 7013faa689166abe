package com.dalrevel.pinsafe.server.admin;

import com.dalrevel.pinsafe.server.user.GroupRightsService;
import com.dalrevel.pinsafe.server.user.PINsafeUser;
import com.dalrevel.pinsafe.server.user.UserRight;
import com.dalrevel.utility.xml.Element;

import java.util.Arrays;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Actuator for a "Groups" element in an admin request
 *
 */
public class GroupsActuator extends AbstractUserFunctionActuator
{
    private static final Collection<String> SUPPORTED_ATTRIBUTES = Arrays.asList();
    /**
     * A set, so repeated group names count once.
     */
    protected Set<String> groups = new HashSet<String>();

    /**
     * Constructor.
     * Sets the element name for this type of actuator to be "Groups"
     */
    public GroupsActuator()
    {
        super("Groups", SUPPORTED_ATTRIBUTES);
    }

    /**
     * Constructor - use this to provide an alternative element name, such as "Agents"
     * @param elementName the name of the element that the element actuator handles
     * @param attributes a collection of attributes that this element may accept (attributes found in an admin
     * request that do not appear in this collection will cause a SAXException when parsing the request
     */
    public GroupsActuator(String elementName, Collection<String> attributes)
    {
        super(elementName, attributes);
    }

    /**
     * Set up the configuration for the specified {@link PINsafeUser}.
     *
     * @param id The the database Id of the repository that owns this user.
     * @return An element containing the result of the operation
     */
    @Override
    Element action(int id)
    {
        // Rights are set before agents, and only the setAgents outcome is reported in the tag.
        super.action(id);
        assignGroupsRightsToTheUser();
        return tag(user.getUser().setAgents(groups));
    }

    /**
     * Set the user's rights to the combined rights of all the given groups
     */
    private void assignGroupsRightsToTheUser()
    {
        // Rights are replaced with the union of the listed groups' rights, so an empty Groups
        // element leaves the user with no rights.
        Set<UserRight> rights = EnumSet.noneOf(UserRight.class);
        for (String nameGroup : groups)
        {
            rights.addAll(GroupRightsService.getInstance().getGroupRights(nameGroup));
        }
        user.getUser().setRights(rights);
    }

    /**
     * Lets subclasses run only the base action, without the group and rights updates above.
     */
    protected Element actionAbstractActuator(int id)
    {
        return super.action(id);
    }

    public void addMembership(String group)
    {
        groups.add(group);
    }

    @Override
    AbstractActuator getActuator(String child)
    {
        // Only Group children are accepted; any other name returns null.
        return child.equals("Group") ? new GroupActuator(this) : null;
    }

    @Override
    void processAttributes(Attributes attributes)
    {
        // we don't allow any attributes, so nothing to do here
    }

    @Override
    public Element read(PINsafeUser u)
    {
        // Setting required makes Groups appear in every user read.
        required = true; // to force this to occur whenever we read a user
        Element e = tag(true);
        // Each of the user's agents is reported as a Group element.
        for (String agent : u.getAgents()) {
            e.addContent(new Element("Group", new String[][]{{"name", agent}}));
        }
        return e;
    }

}
