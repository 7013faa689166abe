package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;
import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;
import com.dalrevel.pinsafe.server.user.database.DatabaseManager;
import com.dalrevel.pinsafe.utility.CaseInsensitiveStringComparator;

import com.dalrevel.xmlrepository.Groups;
import com.dalrevel.xmlrepository.User;
import com.dalrevel.xmlrepository.UsersDocument;

import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import org.apache.commons.codec.binary.Base64;
import org.apache.xmlbeans.XmlCursor;
import org.apache.xmlbeans.XmlError;
import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.XmlOptions;
import org.apache.xmlbeans.XmlToken;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * A user repository stored in an XML file.
 *
 */
public class XmlRepository extends AbstractRepositoryBase
implements ReadWriteRepository
{
    /** EXPIRY_DATE_ATTR. */
    private static final String EXPIRY_DATE_ATTR = "expiryDate";
    /** The default filename to use. */
    private static final String DEFAULT_FILENAME = "repository";
    /** Logger. */
    private static final PINsafeLogger logger = PINsafeLogger
            .getLogger(XmlRepository.class);
    /** The Users namespace. */
    private static final String NAMESPACE =
        "declare namespace usr='http://dalrevel.com/xmlrepository';";
    /** The file we want to backup. */
    private File backup;
    /** The XML objects cursor. */
    private XmlCursor cursor;

    /**
     * hideRepository.
     */
    public static void hideRepository()
    {
        new XmlRepository()
        .hideThisRepository();
    }

    /** Last modification time of the repository file when last loaded or saved. */
    private long lastModified = 0;
    /** Size of the repository file when last loaded or saved. */
    private long lastSize = 0;
    /** The original file.  */
    private File orig;
    /** Guards access to the users document. */
    private final ReentrantReadWriteLock rwl;
    /** The users document.*/
    private UsersDocument usersDoc = null;

    /** The XML file to load the repository from. */
    private String filename;

    /** Disallowed filename characters. */
    private static final String ILLEGAL_FILE_CHARS =
        "[\"\'\\.,\\\\/\\+\\|\\*\\?<>]";

    /**
     * The Constructor.
     */
    public XmlRepository()
    {
        rwl = new ReentrantReadWriteLock();
        initialise();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadWriteRepository
     *        #addUser(java.lang.String, java.lang.String, java.lang.String)
     */
    public WriteableRepositoryUser addUser(
            final String username,
            final String password,
            final String pin)
    {
        XmlRepositoryUser user = null;
        if ((username != null) && (!"".equals(username)))
        {
            loadUsers();
            if ((usersDoc != null) && (username.indexOf('\"') < 0))
            {
                rwl.writeLock().lock();
                try
                {
                    String query = NAMESPACE
                    + "$this/usr:users/usr:user["
                    + getUsernameComparison(username)
                    + "]";
                    final XmlObject[] result = usersDoc.selectPath(query);
                    if (result.length == 0)
                    {
                        final User newUser
                        = usersDoc.getUsers().addNewUser();
                        newUser.setUsername(username);
                        newUser.addNewGroups();
                        newUser.addNewAgents();
                        saveRepositoryFile();
                        user = new XmlRepositoryUser(this, username, true);
                    }
                }
                finally
                {
                    rwl.writeLock().unlock();
                }
            }
        }
        return user;
    }

    /**
     * backupRepository.
     */
    private void backupRepository()
    {
        if (backup.isFile())
        {
            backup.delete();
        }
        if (!orig.renameTo(backup))
        {
            logger.error(
                "LOG_FILE_RENAME_FAILED",
                orig.getPath(),
                backup.getPath());
        }
    }

    /**
     * Recovers a four digit PIN from its hashed form by trying every value.
     * @param username The Username
     * @param encodedPin The encoded PIN
     * @return The decoded PIN value
     */
    private String bruteForcePin(final String username, final String encodedPin)
    {
        String result = "";
        try
        {
            MessageDigest digestEngine = MessageDigest.getInstance("SHA-1");
            for (int i = 0; i <= 9999; i++)
            {
                String password = String.format("%S%04d",
                        username, i);
                String passwordDigest =
                    new String(digestEngine.digest(password.getBytes("UTF8")),
                               "8859_1");
                String encodedPasswordDigest =
                    new String(Base64.encodeBase64(
                    passwordDigest.getBytes("UTF8")));
                if (encodedPasswordDigest.equals(encodedPin))
                {
                    result = String.format("%04d", i);
                    break;
                }
            }
        }
        catch (NoSuchAlgorithmException e)
        {
            logger.warn("LOG_DECRYPTING_PIN_FAILED", username, e);
        }
        catch (UnsupportedEncodingException e)
        {
            logger.warn("LOG_DECRYPTING_PIN_FAILED", username, e);
        }
        return result;
    }

    /**
     * checkPassword.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.Repository
     *        #checkPassword(java.lang.String, java.lang.String)
     */
    public boolean checkPassword(
            final String username,
            final String password)
    {
        boolean matches = false;
        String pwdAttribute = getPwdAttribute();
        if (pwdAttribute.length() > 0)
        {
            Map<String, String[]> result =
                getAttributes(username, new String[] { pwdAttribute });
            if (result.get(pwdAttribute) != null)
            {
                String sPassword = (result.get(pwdAttribute))[0];
                return password.equals(sPassword);
            }
        }
        if (password.equals(""))
        {
            matches = true;
        }
        return matches;
    }

    /**
     * Clears any values from the users initial credential attributes.
     * <p>
     * This method finds all the repositories 'user' nodes then finds all of the
     * nodes of type pinAttribute and pwdAttribute for that user and deletes
     * them.</p>
     */
    public void clearInitialCredentials()
    {
        loadUsers();
        if (usersDoc != null)
        {
            try
            {
                rwl.writeLock().lock();
                boolean save = false;
                String [] attributes = { getPinAttribute(), getPwdAttribute() };

                Node node =
                    find(usersDoc.getDomNode(), "user");
                while (node != null)
                {
                    List<Node> removeList =
                        findAllOf(node, attributes);
                    for (Node toRemove : removeList)
                    {
                        save = true;
                        node.removeChild(toRemove);
                    }
                    if (save)
                    {
                        saveRepositoryFile(false);
                    }
                    node = node.getNextSibling();
                }
            }
            finally
            {
                rwl.writeLock().unlock();
            }
        }
    }

    /**
     * Does nothing.
     */
    public void close()
    {
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadWriteRepository
     *        #commitUser(com.dalrevel.pinsafe.server.user
     *        .WriteableRepositoryUser)
     */
    public boolean commitUser(final WriteableRepositoryUser user)
    {
        return true;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.repository
     *        .AbstractRepository#configure(
     *        com.dalrevel.pinsafe.server.config.ConfigurationGroup)
     */
    @Override
    public void configure(final ConfigurationGroup cg)
    {
        setUserAttribute("username");
        setPinAttribute(cg.getString("pinattribute"));
        setPwdAttribute(cg.getString("pwdattribute"));

        Boolean bval = cg.getBoolean("markdeleted");
        setMarkAsDeleted(bval == null ? false : bval.booleanValue());

        bval = cg.getBoolean("parsephone");
        setParsePhoneNumber(bval == null ? false : bval.booleanValue());

        setPrefixToRemove(cg.getString("treposreplacefirst"));
        setDefaultCountryCode(cg.getString("treposreplacewith"));
        setQualifierFormat(cg.getChoice("reposQualOptions").getValue());
        setDomainQualifier(cg.getString("domainQualifier"));
        setFilename(cg.getString("filename"));

        bval = cg.getBoolean("importdisabled");
        setImportDisabledState(bval == null ? false : bval.booleanValue());

        bval = cg.getBoolean("importdisabledusers");
        setImportDisabledUsers(bval == null ? false : bval.booleanValue());
    }

    /**
     * contains.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #contains(java.lang.String)
     */
    public boolean contains(final String username)
    {
        loadUsers();
        if ((usersDoc != null) && (username.indexOf('\'') == -1))
        {
            rwl.writeLock().lock();
            try
            {
                final String path = NAMESPACE
                    + "$this/usr:users/usr:user["
                    + getUsernameComparison(username)
                    + "]";
                final XmlObject[] result = usersDoc.selectPath(path);
                return (result.length != 0);
            }
            finally
            {
                rwl.writeLock().unlock();
            }
        }
        else
        {
            return false;
        }
    }

    /**
     * Find the first occurance of a node with a specified name underneath the
     * supplied node, including the subject node itself.
     *
     * @param node
     *            The node to search.
     * @param name
     *            The name of the node to find.
     * @return The located node or null if it cannot be found.
     */
    private Node find(final Node node, final String name)
    {
        Node result = null;
        Node thisNode = node;
        while ((thisNode != null) && (result == null))
        {
            if (name.equals(thisNode.getNodeName()))
            {
                result = thisNode;
            }
            else
            {
                if (thisNode.hasChildNodes())
                {
                    result = find(thisNode.getFirstChild(), name);
                }
                thisNode = thisNode.getNextSibling();
            }
        }
        return result;
    }

    /**
     * Finds all nodes with names specified in the array of names provided.
     *
     * @param node
     *            The node to search.
     * @param names
     *            An array of names to find
     * @return A list of nodes with names contained in the array provided.
     */
    private List<Node> findAllOf(final Node node, final String [] names)
    {
        NodeList childNodes = node.getChildNodes();
        List<Node> result = new ArrayList<Node>(childNodes.getLength());
        for (int n = 0; n < childNodes.getLength(); n++)
        {
            Node thisNode = childNodes.item(n);
            for (String name : names)
            {
                boolean found = false;
                if (name.equals(thisNode.getNodeName()))
                {
                    result.add(thisNode);
                    found = true;
                }
                if (found)
                {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Find the first sibling of a specified node.
     *
     * @param node
     *            The node to find a sibling of
     * @param name
     *            The name of the sibling to find
     * @return the named node or null if it cannot be found.
     */
    private Node findSibling(final Node node, final String name)
    {
        Node result = null;
        Node thisNode = node;
        while (thisNode != null)
        {
            if (name.equals(thisNode.getNodeName()))
            {
                result = thisNode;
                break; /* found it */
            }
            else
            {
                thisNode = thisNode.getNextSibling();
            }
        }
        return result;
    }

    /**
     * Find a user from the repository.
     *
     * @param username
     *            The username of the user to find.
     *
     * @return The node containing the users details.
     */
    private Node findUser(final String username)
    {
        Node result = null;

        if (username != null)
        {
            Node node = find(usersDoc.getDomNode(), "user");
            while (node != null)
            {
                if (node.getNodeType() != Node.TEXT_NODE)
                {
                    Node user = find(node, "username");
                    if (user != null)
                    {
                        Node textNode = user.getFirstChild();
                        if (textNode != null)
                        {
                            String nodeval = textNode.getNodeValue();
                            if ((nodeval != null)
                                    && (!"".equals(nodeval))
                                    && (username.equalsIgnoreCase(nodeval)))
                            {
                                result = node;
                                break;
                            }
                        }
                    }
                }
                node = node.getNextSibling();
            }
        }
        return result;
    }

    /**
     * Forces the repository to be reloaded from its file.
     */
    public void flush()
    {
        loadUsers(true);
    }

    /**
     * getAttributeList.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.repository.Repository
     *        #getAttributeList()
     */
    public List<String> getAttributeList()
    {
        ArrayList<String> result = new ArrayList<String>(5);
        result.add("first-name");
        result.add("last-name");
        result.add("email");
        result.add("phone");
        result.add("custom");
        String pinattribute = getPinAttribute();
        if (pinattribute != null && !"".equals(pinattribute)
                && !pinattribute.startsWith("#"))
        {
            result.add(pinattribute);
        }
        String pwdattribute = getPwdAttribute();
        if (pwdattribute != null && !"".equals(pwdattribute)
                && !pwdattribute.startsWith("#"))
        {
            result.add(pwdattribute);
        }
        result.add(EXPIRY_DATE_ATTR);
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #getAttributes(java.lang.String, java.lang.String[])
     */
    public Map<String, String[]> getAttributes(
            final String username,
            final String[] attributes)
    {
        Map<String, String[]> result = new TreeMap<String, String[]>();
        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                Node user = findUser(username);
                if (user != null)
                {
                    List<Node> nodes =
                        findAllOf(user, attributes);
                    for (Node node : nodes)
                    {
                        String values[] = null;
                        String key = node.getNodeName();
                        Node textNode = node.getFirstChild();
                        if (textNode != null)
                        {
                            int oldLength = 0;
                            if (result.containsKey(key))
                            {
                                values = result.get(key);
                                oldLength = values.length;
                                String oldValues[] = values;
                                values = new String [oldLength + 1];
                                for (int i = 0; i < oldLength; i++)
                                {
                                    values[i] = oldValues[i];
                                }
                            }
                            else
                            {
                                values = new String [1];
                            }
                            values[oldLength] = textNode.getNodeValue();
                            if (key.equals(getPinAttribute())
                                    && (values[0].length() > 10))
                            {
                                values[0] = bruteForcePin(username, values[0]);
                            }
                        }
                        else if (result.containsKey(key))
                        {
                            values = result.get(key);
                        }
                        else
                        {
                            values = new String[] { };
                        }
                        result.put(key, values);
                    }
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * Users in the file are found by their username element only, so idAttrValue is taken as the
     * username whatever idAttrName says.
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #getAttributes(java.lang.String, java.lang.String, java.lang.String[])
     */
    public Map<String, String[]> getAttributes(
            final String idAttrName,
            final String idAttrValue,
            final String[] attributes)
    {
        return getAttributes(idAttrValue, attributes);
    }

    /**
     * getDefaultInitialPasswordAttribute.
     *
     * @return String
     */
    @Override
    protected String getDefaultInitialPasswordAttribute()
    {
        return "password";
    }

    /**
     * getDefaultInitialPinAttribute.
     *
     * @return String
     */
    @Override
    protected String getDefaultInitialPinAttribute()
    {
        return "pin";
    }

    /**
     * getExpiryDateAttribute.
     * @return String
     */
    public String getExpiryDateAttribute()
    {
        return EXPIRY_DATE_ATTR;
    }

    /**
     * Returns the filename of the loaded repository.
     * @return the filename of the loaded repository.
     */
    public String getFilename()
    {
        return filename;
    }

    /**
     * getGroupMembers.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #getGroupMembers(java.lang.String)
     */
    public HashSet<String> getGroupMembers(final String groupname)
    {
        HashSet<String> result = null;
        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                String query = NAMESPACE
                    + "$this/usr:users/usr:user[usr:groups/usr:group="
                    + xpathLiteral(groupname)
                    + "]/usr:username";
                XmlObject[] result2 = usersDoc.selectPath(query);
                result = new HashSet<String>(result2.length);
                for (int i = 0; i < result2.length; i++)
                {
                    XmlToken val = (XmlToken) result2[i];
                    result.add(val.getStringValue());
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * getGroups.
     * @param user The user node
     * @return HashSet of Strings
     */
    private HashSet<String> getGroups(final Node user)
    {
        HashSet<String> result = new HashSet<String>();
        Node group = findSibling(user.getFirstChild(), "groups");
        if (group != null)
        {
            Node groupNode =
                find(group.getFirstChild(), "group");
            while (groupNode != null)
            {
                Node textNode = groupNode.getFirstChild();
                if (textNode != null)
                {
                    String groupStr = textNode.getNodeValue();
                    if (groupStr != null && !"".equals(groupStr))
                    {
                        result.add(groupStr);
                    }
                }
                groupNode = findSibling(groupNode.getNextSibling(), "group");
            }
            group = findSibling(group, "agents");
            if (group != null)
            {
                Node agentNode = find(group.getFirstChild(), "agent");

                while (agentNode != null)
                {
                    Node textNode = agentNode.getFirstChild();
                    if (textNode != null)
                    {
                        String agentStr = textNode.getNodeValue();
                        if (agentStr != null && !"".equals(agentStr))
                        {
                            result.add(agentStr);
                        }
                    }
                    agentNode = findSibling(agentNode.getNextSibling(),
                            "agent");
                }
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #getGroups(java.lang.String)
     */
    public HashSet<String> getGroups(final String username)
    {
        HashSet<String> result = null;
        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                Node node = findUser(username);
                if (node != null)
                {
                    result = getGroups(node);
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.repository
     *        .AbstractRepositoryBase#getRequiredUserAttributes(
     *        java.lang.String)
     */
    @Override
    public List<String> getRequiredUserAttributes(final String username)
    {
        List<String> listObj = super.getRequiredUserAttributes(username);
        String expAttr = getExpiryDateAttribute();
        if (expAttr != null && !"".equals(expAttr))
        {
            listObj.add(expAttr);
        }
        return listObj;
    }

    /**
     * Return information about the state of this repository.
     * @return the state.
     */
    public RepositoryState getState()
    {
        return (isConfigured()) ? RepositoryState.OK
                                     : RepositoryState.NotConfigured;
    }

    /**
     * Returns a unique name for the repository that doesn't clash with the
     * filenames of the other XML repositories.
     * @return unique filename for the repository XML file.
     */
    private String getUniqueFilename()
    {
        String bestFilename = DEFAULT_FILENAME;
        int counter = 0;

        List<String> filenames = new LinkedList<String>();

        Collection<RepositoryServer> servers =
            RepositoryManager.getInstance().getServers();
        for (RepositoryServer server : servers)
        {
            ReadOnlyRepository repos = server.getRepository();
            if (repos != this && repos instanceof XmlRepository)
            {
                XmlRepository targetRepository = (XmlRepository) repos;
                String filename = targetRepository.getFilename();
                filenames.add(filename);
                if (bestFilename.equalsIgnoreCase(filename))
                {
                    counter++;
                    bestFilename = DEFAULT_FILENAME + counter;
                }

                boolean unique;
                do
                {
                    unique = true;
                    for (String existing : filenames)
                    {
                        if (bestFilename.equalsIgnoreCase(existing))
                        {
                            unique = false;
                            counter++;
                            bestFilename = DEFAULT_FILENAME + counter;
                            break;
                        }
                    }
                }
                while (!unique);
            }
        }
        return bestFilename;
    }


    /**
     * getUser.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #getUser(java.lang.String)
     */
    public WriteableRepositoryUser getUser(final String username)
    {
        WriteableRepositoryUser user = null;
        if (contains(username))
        {
            user = new XmlRepositoryUser(this, username, false);
        }
        return user;
    }

    /**
     * A user is dirty when its dirty element holds true.
     *
     * @see com.dalrevel.pinsafe.server.user.ReadWriteRepository#isDirty(java.lang.String)
     */
    public boolean isDirty(final String userId)
    {
        WriteableRepositoryUser user = getUser(userId);
        return user != null && Boolean.TRUE.equals(user.isDirty());
    }

    /**
     * Users edited on the console are marked dirty in the file.
     *
     * @see com.dalrevel.pinsafe.server.user.ReadWriteRepository#checkForDirty()
     */
    public boolean checkForDirty()
    {
        return true;
    }

    /**
     * Get the number of users in this repository.
     * @return The number of users in this repository.
     */
    public int getUserCount()
    {
        int result = 0;
        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                result = usersDoc.getUsers().sizeOfUserArray();
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * getUsernameComparison.
     *
     * @param username
     *            username
     * @return String
     */
    private String getUsernameComparison(final String username)
    {
        return DatabaseManager.getDatabase().isCaseSensitive()
            ? "usr:username="
                + xpathLiteral(username)
            : "lower-case(usr:username)="
                + xpathLiteral(username.toLowerCase());
    }

    /**
     * Builds an XPath string literal for the given value.
     *
     * @param value the value
     * @return the quoted literal
     */
    private static String xpathLiteral(final String value)
    {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Builds an XQuery string literal for the given value.
     *
     * @param value the value
     * @return the quoted literal
     */
    private static String xqueryLiteral(final String value)
    {
        return "'" + value.replace("&", "&amp;").replace("'", "''") + "'";
    }

    /**
     * Return usernames in a particular range.
     * @param start
     *            The index to start at.
     * @param limit
     *            The maximum number to return.
     * @param excludedGroups
     *            These groups should be skipped
     * @return The usernames
     */
    public SortedSet<String> getUsers(final int start, final int limit,
            final Collection<String> excludedGroups)
    {
        SortedSet<String> result = null;
        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                StringBuilder query = new StringBuilder(NAMESPACE);
                query.append("let $results := for $u in $this/usr:users/"
                        + "usr:user ");

                if (excludedGroups != null && excludedGroups.size() > 0)
                {
                    String andLabel = "where";
                    for (String group : excludedGroups)
                    {
                        query.append(andLabel);
                        query.append(" empty(index-of((" + "$u/usr:groups/usr:"
                                + "group/text()), ");
                        query.append(xqueryLiteral(group));
                        query.append(")) ");
                        andLabel = "and";
                    }
                }
                query.append("order by lower-case($u/usr:username) "
                        + "return $u/usr:username, $count := count($results), "
                        + "$max := " + (start + limit) + ", "
                        + "$end := if($count >= $max) then $max else $count "
                        + "for $i in " + (start + 1) + " to $end "
                        + "return $results[position()=$i]");

                XmlObject[] queryResult = usersDoc.execQuery(query.toString());
                result = new TreeSet<String>(
                            new CaseInsensitiveStringComparator());
                for (int i = 0; i < queryResult.length; i++)
                {
                    XmlToken val = (XmlToken) queryResult[i].changeType(XmlToken.type);
                    result.add(val.getStringValue());
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * hideThisRepository.
     */
    private void hideThisRepository()
    {
        String fileName = orig.getPath();
        File savedFile = new File(fileName + ".saved");
        if (savedFile.isFile())
        {
            savedFile.delete();
        }
        if (!orig.renameTo(savedFile))
        {
            logger.error(
                "LOG_FILE_RENAME_FAILED",
                fileName,
                savedFile.getPath());
        }
    }

    /**
     * Identify any duplicate usernames in this repository.
     * @return A set of duplicate usernames.
     */
    public SortedSet<String> identifyDuplicates()
    {
        SortedSet<String> duplicates = new TreeSet<String>();
        SortedSet<String> usernames = new TreeSet<String>();
        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                List<User> userList = usersDoc.getUsers().getUserList();
                for (User user : userList)
                {
                    String username = user.getUsername().toLowerCase();
                    if (duplicates.contains(username))
                    {
                        continue;
                    }
                    else if (usernames.contains(username))
                    {
                        duplicates.add(username);
                        usernames.remove(username);
                    }
                    else
                    {
                        usernames.add(username);
                    }
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return duplicates;
    }

    /**
     * initialise.
     */
    private void initialise()
    {
        if (!isConfigured())
        {
            return;
        }

        String fileName = PathStore.getPath(PathStore.Paths.RepositoryPath)
                        + getFilename()
                        + ".xml";
        orig = new File(fileName);
        backup = new File(fileName + ".old");
        if (orig.isFile() || backup.isFile())
        {
            loadUsers();
        }
        else
        {
            usersDoc = UsersDocument.Factory.newInstance();
            usersDoc.addNewUsers();
            newCursor();
            saveRepositoryFile();
        }
    }

    /**
     * isBrowseable.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #isBrowseable()
     */
    public boolean isBrowseable()
    {
        return false;
    }

    /**
     * isConfigured.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #isConfigured()
     */
    @Override
    public boolean isConfigured()
    {
        return (((filename != null) && (!"".equals(filename))));
    }

    /**
     * isDisabled.
     * {@inheritDoc}
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #isDisabled(java.lang.String)
     */
    public boolean isDisabled(final String username)
    {
        boolean disabled = false;
        String [] attributes = { "disabled" };
        Map<String, String[]> attribs = getAttributes(username, attributes);
        if ((attribs != null) && (attribs.containsKey("disabled")))
        {
            String [] values = attribs.get("disabled");
            if (values != null && values.length != 0)
            {
                try
                {
                    disabled = Boolean.valueOf(values[0]).booleanValue();
                }
                catch (IllegalArgumentException e)
                {
                    disabled = false;
                }
            }
        }
        return disabled;
    }

    /**
     * isIgnoreNameChange.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *        #isIgnoreNameChange()
     */
    public boolean isIgnoreNameChange()
    {
        return false;
    }

    /**
     * Load the repository from an XML file and validate it.
     * @param file The file to load the repository from.
     * @return success
     */
    private boolean loadRepositoryFile(final File file)
    {
        boolean success = false;
        try
        {
            usersDoc = UsersDocument.Factory.parse(file);
            newCursor();
            XmlOptions validationOptions = new XmlOptions();
            ArrayList<XmlError> errorList = new ArrayList<XmlError>();
            validationOptions.setErrorListener(errorList);
            if (!(success = usersDoc.validate(validationOptions)))
            {
                for (int i = 0; i < errorList.size(); i++)
                {
                    XmlError error = errorList.get(i);
                    logger.error(
                            "LOG_XML_VALIDATION_ERROR",
                            file.getPath(),
                            error.getMessage(),
                            String.valueOf(error.getLine()));
                    usersDoc = null;
                }
            }
        }
        catch (XmlException e)
        {
            logger.error("LOG_XML_REPOSITORY_LOAD_FAILED",
                         file.getPath(),
                         e);
            usersDoc = null;
        }
        catch (IOException e)
        {
            logger.error("LOG_XML_REPOSITORY_LOAD_FAILED",
                         file.getPath(),
                         e);
            usersDoc = null;
        }
        return success;
    }

    /**
     * loadUsers.
     */
    private void loadUsers()
    {
        loadUsers(false);
    }

    /**
     * loadUsers.
     * @param force
     *            Force the repository to be reloaded.
     */
    private void loadUsers(final boolean force)
    {
        boolean doLoad = force;

        if (usersDoc == null)
        {
            doLoad = true;
        }

        if (!doLoad)
        {
            rwl.readLock().lock();
            try
            {
                if (!orig.isFile()
                        || (orig.lastModified() > lastModified)
                        || (orig.length() != lastSize))
                {
                    doLoad = true;
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        if (doLoad)
        {
            logger.info("LOG_XML_REPOSITORY_LOAD");
            rwl.writeLock().lock();
            try
            {
                if (orig.isFile())
                {
                    lastModified = orig.lastModified();
                    lastSize = orig.length();
                    if (!loadRepositoryFile(orig))
                    {
                        if (backup.isFile())
                        {
                            loadRepositoryFile(backup);
                        }
                    }
                }
                else if (backup.isFile())
                {
                    if (loadRepositoryFile(backup))
                    {

                        if (backup.renameTo(orig))
                        {
                            lastModified = orig.lastModified();
                            lastSize = orig.length();
                        }
                        else
                        {
                            logger.error(
                                "LOG_FILE_RENAME_FAILED",
                                backup.getPath(),
                                orig.getPath());
                        }
                    }
                }
            }
            finally
            {
                rwl.writeLock().unlock();
            }
        }
    }

    /**
     * Make a new XML cursor and dispose the old one.
     */
    private void newCursor()
    {
        if (cursor != null)
        {
            cursor.dispose();
        }
        cursor = usersDoc.newCursor();
    }

    /**
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user
     * .ReadOnlyRepository#open()
     */
    public boolean open()
    throws RepositoryException
    {
        return true;
    }

    /**
     * RegisterConfiguration.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server
     *     .config.RegistersConfiguration#registerConfiguration()
     */
    @Override
    public void registerConfiguration()
    {
        /* do nothing, we don't use this method */
    }

    /**
     * registerConfiguration.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server
     *     .config.RegistersConfiguration#registerConfiguration(
     *     com.dalrevel.pinsafe.server.
     *     config.ConfigurationSection,
     *     java.lang.String)
     */
    @Override
    public void registerConfiguration(
            final ConfigurationSection parent,
            final String key)
    {
        super.registerConfiguration(parent, key);
        ConfigurationGroup configGroup = getConfigGroup();
        configGroup.registerString("filename", "");
        registerSyncSchedule(configGroup);
        registerAttributes(configGroup);
        registerPhoneOptions(configGroup);
        registerDomainConfiguration(configGroup);
        configGroup.registerBoolean("browseable", false, true);
    }

    /**
     * Registers the configuration for this component.
     *
     * {@inheritDoc}
     *
     * @param key The configuration key.
     */
    public void registerConfiguration(final String key)
    {
        registerConfiguration(
                ConfigurationStore.getSection("repository"), key);
    }

    /**
     * Removes the specified user from the repository file.
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user
     * .ReadWriteRepository#removeUser(java.lang.String)
     */
    public void removeUser(final String username)
    {
        loadUsers();
        if (usersDoc != null)
        {
            rwl.writeLock().lock();
            try
            {
                final String query = NAMESPACE
                        + "$this/usr:users/usr:user["
                        + getUsernameComparison(username)
                        + "]";
                runQuery(query);
                if (cursor.toNextSelection())
                {
                    cursor.removeXml();
                    saveRepositoryFile();
                }
            }
            finally
            {
                rwl.writeLock().unlock();
            }
            loadUsers(true);
        }
    }

    /**
     * runQuery.
     *
     * @param query the query to run.
     */
    private void runQuery(final String query)
    {
        if (cursor == null)
        {
            cursor = usersDoc.newCursor();
        }
        else
        {
            cursor.toStartDoc();
        }
        cursor.selectPath(query);
    }

    /**
     * saveRepositoryFile.
     */
    private void saveRepositoryFile()
    {
        saveRepositoryFile(true);
    }

    /**
     * saveRepositoryFile.
     * @param returnToMemory
     *            true : Keep the backup file ; false : Delete the backup
     *            file after saving to disk.
     */
    private void saveRepositoryFile(final boolean returnToMemory)
    {
        backupRepository();

        try
        {
            XmlOptions saveOptions = new XmlOptions();
            saveOptions.setSavePrettyPrint();
            saveOptions.setUseDefaultNamespace();
            usersDoc.save(orig, saveOptions);
            lastModified = orig.lastModified();
            lastSize = orig.length();
        }
        catch (IOException e)
        {
            logger.error(
                    "LOG_XML_REPOSITORY_SAVE_FAILED",
                    orig.getPath(),
                    e);
        }

        if (!returnToMemory)
        {
            if (!backup.delete())
            {
                logger.error("LOG_FILE_DELETE_FAILED", backup.getPath());
            }
        }
    }

    /**
     * Performs a users search on the surnames in the repository.
     *
     * @param surname
     *            partial surname
     * @param startsWith
     *            true to match the start of the surname, false to match
     *            anywhere in it
     * @param excludedGroups
     *            These groups are ignored
     * @return The list of usernames.
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *      #searchUsersBySurname(java.lang.String, boolean, java.util.Collection)
     */
    public SortedSet<String> searchUsersBySurname(
            final String surname,
            final boolean startsWith,
            final Collection<String> excludedGroups)
    {
        SortedSet<String> result = null;

        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                String searchString =
                    xqueryLiteral(surname.toLowerCase());

                final String compType =
                    startsWith ? "starts-with" : "contains";

                StringBuilder query = new StringBuilder(NAMESPACE);
                query.append("for $user in $this/usr:users/usr:user "
                        + "where $user/usr:last-name["
                        + compType
                        + "(lower-case(.),");
                query.append(searchString);
                query.append(")]");
                if (excludedGroups != null && excludedGroups.size() > 0)
                {
                    for (String group : excludedGroups)
                    {
                        query.append(" and not(index-of((usr:groups/usr:"
                                + "group), ");
                        query.append(xqueryLiteral(group));
                        query.append(")) ");
                    }
                }
                query.append("order by lower-case($user/usr:username) "
                        + "return $user/usr:username");

                XmlObject[] queryResult = usersDoc.execQuery(query.toString());
                result = new TreeSet<String>(
                            new CaseInsensitiveStringComparator());
                for (int i = 0; i < queryResult.length; i++)
                {
                    XmlToken val = (XmlToken) queryResult[i].changeType(XmlToken.type);
                    result.add(val.getStringValue());
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * Find all usernames that match the partial match supplied.
     *
     * @param username
     *            partial username
     * @param startsWith
     *            true to match the start of the username, false to match
     *            anywhere in it
     * @param excludedGroups
     *            These groups are ignored
     * @return The list of usernames.
     * @see com.dalrevel.pinsafe.server.user.ReadOnlyRepository
     *      #searchUsersByUsername(java.lang.String, boolean, java.util.Collection)
     */
    public SortedSet<String> searchUsersByUsername(
            final String username,
            final boolean startsWith,
            final Collection<String> excludedGroups)
    {
        SortedSet<String> result = null;

        loadUsers();
        if (usersDoc != null)
        {
            rwl.readLock().lock();
            try
            {
                String searchString =
                    xqueryLiteral(username.toLowerCase());

                final String compType =
                    startsWith ? "starts-with" : "contains";

                StringBuilder query = new StringBuilder(NAMESPACE);
                query.append("for $un in "
                        + "$this/usr:users/usr:user/usr:username["
                        + compType + "(lower-case(.),");
                query.append(searchString);
                query.append(")]");
                if (excludedGroups != null && excludedGroups.size() > 0)
                {
                    for (String group : excludedGroups)
                    {
                        query.append(" and not(index-of((usr:groups/usr:"
                                + "group), ");
                        query.append(xqueryLiteral(group));
                        query.append(")) ");
                    }
                }
                query.append(" order by lower-case($un) return $un");

                XmlObject[] queryResult = usersDoc.execQuery(query.toString());
                result = new TreeSet<String>(
                            new CaseInsensitiveStringComparator());
                for (int i = 0; i < queryResult.length; i++)
                {
                    XmlToken val = (XmlToken) queryResult[i].changeType(XmlToken.type);
                    result.add(val.getStringValue());
                }
            }
            finally
            {
                rwl.readLock().unlock();
            }
        }
        return result;
    }

    /**
     * setAttribute.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server
     *     .user.Repository#setAttribute(
     *         java.lang.String,
     *         java.lang.String,
     *         java.lang.String)
     */
    public boolean setAttribute(
            final String username,
            final String attribute,
            final String value)
    {
        boolean result = false;
        loadUsers();
        if (usersDoc != null)
        {
            rwl.writeLock().lock();
            try
            {
                final String query = NAMESPACE
                        + "$this/usr:users/usr:user[usr:username="
                        + xpathLiteral(username)
                        + "]/usr:" + attribute;
                runQuery(query);
                if (cursor.toNextSelection())
                {
                     cursor.setTextValue(value);
                     result = true;
                }
                else
                {
                    final String query2 = NAMESPACE
                            + "$this/usr:users/usr:user[usr:username="
                            + xpathLiteral(username)
                            + "]";
                    cursor.selectPath(query2);
                    if (cursor.toNextSelection())
                    {
                        cursor.toEndToken();
                        cursor.insertElementWithText(
                                attribute,
                                "http://dalrevel.com/xmlrepository",
                                value);
                        result = true;
                    }
                }
                if (result)
                {
                    saveRepositoryFile();
                }
            }
            finally
            {
                rwl.writeLock().unlock();
            }
        }
        return result;
    }

    /**
     * setFilename.
     *
     * @param value
     *            filename
     */
    private void setFilename(final String value)
    {
        if (value != null)
        {
            String sval = value.replaceAll(ILLEGAL_FILE_CHARS, "");
            if (sval == null || "".equals(sval))
            {
                if (filename == null || "".equals(filename))
                {
                    sval = getUniqueFilename();
                }
                else
                {
                    sval = filename;
                }
            }
            if (!sval.equals(value))
            {
                getConfigGroup().setString("filename", sval);
            }
            if (!sval.equals(filename))
            {
                filename = sval;
                initialise();
            }
        }
    }

    /**
     * setGroupMembers.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadWriteRepository
     *        #setGroupMembers(java.lang.String, java.util.Set)
     */
    public boolean setGroupMembers(final String groupname,
            final Set<String> members)
    {
        return false;
    }

    /**
     * setGroups.
     *
     * {@inheritDoc}
     *
     * @see com.dalrevel.pinsafe.server.user.ReadWriteRepository
     *        #setGroups(java.lang.String, java.util.Set)
     */
    public boolean setGroups(
            final String username,
            final Set<String> groups)
    {
        boolean result = false;
        loadUsers();
        if (usersDoc != null)
        {
            rwl.writeLock().lock();
            try
            {
                final String query = NAMESPACE +
                        "$this/usr:users/usr:user[usr:username="
                        + xpathLiteral(username)
                        + "]/usr:groups";
                XmlObject[] groupsElement = usersDoc.selectPath(query);
                if (groupsElement.length == 1)
                {
                    Groups usersGroups = (Groups) groupsElement[0];
                    usersGroups.setGroupArray(groups.toArray(
                            new String [groups.size()]));
                    saveRepositoryFile();
                    result = true;
                }
            }
            finally
            {
                rwl.writeLock().unlock();
            }
        }
        return result;
    }

    /**
     * showPasswordField.
     * {@inheritDoc}
     * @see com.dalrevel.pinsafe.server.user
     * .ReadOnlyRepository#showPasswordField()
     */
    public boolean showPasswordField()
    {
        return false;
    }
}
