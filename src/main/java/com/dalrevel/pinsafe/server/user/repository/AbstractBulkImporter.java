package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.logging.PINsafeLogger;
import com.dalrevel.pinsafe.server.user.ReadWriteRepository;
import com.dalrevel.pinsafe.server.user.WriteableRepositoryUser;

import java.io.IOException;
import java.io.Reader;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

public abstract class AbstractBulkImporter implements BulkImporter {

  protected PINsafeLogger logger;

  /**
   * Iterate all the users contained in the data and delete them.
   * <p>
   * @param repos The repository to delete users from.
   * @param reposName
   *          The name of the repository to delete users from.
   * @param data
   *          The stream of user data to be deleted.
   * @throws RepositoryException
   */
  @Override
  public int deleteData(final ReadWriteRepository repos, final String reposName, final Reader data,
                        final String adminUser, final String userContainer, final List<String> errors)
      throws IOException, RepositoryException
  {
    // Null entries from the iterator are skipped and not counted.
    int userCount = 0;
    try {
      if (repos.open()) {
        final Iterator<? extends WriteableRepositoryUser> userIter =
            this.iterateUsers(repos, data, userContainer, false, true, errors);
        while (userIter.hasNext()) {
          final WriteableRepositoryUser user = userIter.next();
          if (user != null) {
            repos.removeUser(user.getUsername());
            userCount++;
          }
        }
      }
    } finally {
      // Always closes the repository, even when open() returned false or an exception was thrown.
      repos.close();
    }
    return userCount;
  }

  /**
   * Iterate all the users contained in the data and save them to the
   * repository.
   * <p>
   * @param repos The repository to add users to.
   * @param reposName
   *          The name of the repository to add users to.
   * @param data
   *          The stream of user data to be imported.
   * @param userContainer
   *          The container (folder) to save new users to.
   * @param groupImportType
   *          The type of group import to perform.
   * @param importGroups
   *          Which groups to import for the fixed group form.
   * @param adminUser The admin user importing the data.
   * @throws RepositoryException
   */
  @Override
  public int importData(final ReadWriteRepository repos, final String reposName,
                        final Reader data, final String adminUser,
                        final String userContainer,
                        final GroupImportType groupImportType,
                        Set<String> importGroups,
                        final List<String> errors)
      throws IOException, RepositoryException
  {
    final Map<String, String> groupMap = RepositoryManager.getInstance().getPermittedGroups(adminUser, reposName);
    // TreeSet keeps the definitions sorted and free of duplicates.
    final Set<String> groupDefs = new TreeSet<String>();
    // In the FIXED mode, group names are mapped to the definitions of the groups this admin may
    // assign. Names with no definition, or an empty one, are dropped.
    if (groupImportType == GroupImportType.FIXED) {
      for (final String groupName : importGroups) {
        if (groupMap.containsKey(groupName)) {
          final String groupDef = groupMap.get(groupName);
          if (groupDef != null && ! "".equals(groupDef)) {
            groupDefs.add(groupDef);
          }
        }
      }
    }
    int userCount = 0;
    // When groups are not imported, every user is given the same groupDefs set. For modes other
    // than FIXED that set stays empty.
    final boolean areGroupsImported = (groupImportType == GroupImportType.IMPORTED);
    try {
      if (repos.open()) {
        final Iterator<? extends WriteableRepositoryUser> userIter =
            this.iterateUsers(repos, data, userContainer, areGroupsImported, false, errors);
        while (userIter.hasNext()) {
          final WriteableRepositoryUser user = userIter.next();
          if (areGroupsImported) {
            importGroups = user.getGroups();
            groupDefs.clear();
            if (user.getGroups() != null) {
              for (final String groupName : importGroups) {
                if (groupMap.containsKey(groupName)) {
                  final String groupDef = groupMap.get(groupName);
                  if (groupDef != null && ! "".equals(groupDef)) {
                    groupDefs.add(groupDef);
                  }
                }
              }
            }
          } else {
            user.setGroups(groupDefs);
          }
          // Only users the repository accepts are counted.
          if (repos.commitUser(user)) {
            userCount++;
          }
        }
      } else {
        // The repository could not be opened, so nothing is imported and 0 is returned.
        logger.error("IMPORT_USERS_REPOS_ERROR");
      }
    } finally {
      repos.close();
    }
    return userCount;
  }

  protected abstract Iterator<WriteableRepositoryUser> iterateUsers(ReadWriteRepository repos,
                                                                    Reader data,
                                                                    String userContainer,
                                                                    boolean areGroupsImported,
                                                                    boolean delete,
                                                                    List<String> errors)
      throws IOException;

}
