/*
 * Shows the duplicate-user page for a chosen user repository. GET and POST behave the same way.
 * Each reads the "repository_server" parameter, looks the name up in RepositoryManager, and keeps
 * the repository only if it is read-write. usersXml then lists every read-write repository,
 * marking the chosen one as selected. When one was chosen, it also lists the usernames that the
 * repository's identifyDuplicates reports. The result is rendered through the user-fix template.
 */
package com.dalrevel.pinsafe.server.ui;

import com.dalrevel.pinsafe.server.config.PathStore;
import com.dalrevel.pinsafe.server.user.ReadOnlyRepository;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.repository.RepositoryManager;
import com.dalrevel.utility.xml.Element;

import java.io.IOException;
import java.util.Hashtable;
import java.util.List;
import java.util.SortedSet;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class FixUsers extends InterfaceServlet {

    private void displayUsers(HttpServletRequest request, HttpServletResponse response, ReadWriteRepository repos) {
        // Passed to the template empty; every value the page uses comes from the XML.
        Hashtable<String, Object> parameters = new Hashtable<String, Object>();
        String xml = usersXml(repos);
        displayXml(request, response, PathStore.Paths.UserFixTemplateFile, xml, parameters, null);
    }

    /**
     * Response to an HTTP "GET".
     */
    @Override
    public void executeGet(HttpServletRequest request,
            HttpServletResponse response,
            String adminUser, String helpdeskUser)
            throws IOException {
        ReadWriteRepository repos = null;
        String reposName = request.getParameter("repository_server");
        // With no parameter, repos stays null and the page lists repositories but has no users
        // element.
        if (reposName == null) {
            reposName = "";
        } else {
            ReadOnlyRepository roRepos = RepositoryManager.getInstance().getRepositoryInstance(reposName);
            // An unknown name, or a repository that is read-only, leaves repos null exactly as a
            // missing parameter does.
            if (roRepos != null && roRepos instanceof ReadWriteRepository) {
                repos = (ReadWriteRepository) roRepos;
            }
        }

        displayUsers(request, response, repos);
    }

    /**
     * Response to an HTTP "POST"
     */
    @Override
    public void executePost(HttpServletRequest request,
            HttpServletResponse response,
            String adminUser,String helpdeskUser)
            throws IOException {
        // POST reads the same parameter and renders the same page as GET; it changes nothing in
        // the repository.
        ReadWriteRepository repos = null;
 
        String reposName = request.getParameter("repository_server");
        if (reposName == null) {
            reposName = "";
        } else {
            ReadOnlyRepository roRepos = RepositoryManager.getInstance().getRepositoryInstance(reposName);
            if (roRepos != null && roRepos instanceof ReadWriteRepository) {
                repos = (ReadWriteRepository) roRepos;
            }
        }

        displayUsers(request, response, repos);
    }

    /**
     * Fix users page requires admin rights.
     */
    @Override
    protected boolean requiresAdmin() {
        return true;
    }

    /**
     * Duplicate users XML.
     */
    private String usersXml(ReadWriteRepository repos) {
        // Make the XML.
        Element xml = new Element("userfix",
                new String[][]{
                    {"xmlns", "http://dalrevel.com/userfix"}
                });

        // Repositories.
        Element reposElem = new Element("repositories");
        // Only read-write repositories appear in the list, so a read-only one can never be
        // selected.
        List<String> reposNames = RepositoryManager.getInstance().getServerNames();
        for (String reposName : reposNames) {
            ReadOnlyRepository roRepos = RepositoryManager.getInstance().getRepositoryInstance(reposName);
            if (roRepos != null && roRepos instanceof ReadWriteRepository) {
                Element elem = new Element("repository");
                elem.addAttribute("name", reposName);
                // A repository is marked selected only when its server name equals the chosen
                // repository's getName().
                if (repos != null && reposName.equals(repos.getName())) {
                    elem.addAttribute("selected", "true");
                }
                reposElem.addContent(elem);
            }
        }
        xml.addContent(reposElem);

        // Users if any.
        if (repos != null) {
            Element usersElem = new Element("users");
            // If identifyDuplicates returns null or an empty set, the users element is added with
            // no children. The page can thus tell "repository chosen, no duplicates" (empty
            // element) apart from "no repository chosen" (no element).
            SortedSet<String> users = repos.identifyDuplicates();
            // Place in sorted order.
            if (users != null) {
                for (String username : users) {
                    Element user = new Element("user",
                            new String[][]{
                                {"name", username}
                            });
                    usersElem.addContent(user);
                }
            }
            xml.addContent(usersElem);
        }

        // Turn the Element tree into an XML string.
        return xml.toXML("1.0", "UTF-8");
    }
}
