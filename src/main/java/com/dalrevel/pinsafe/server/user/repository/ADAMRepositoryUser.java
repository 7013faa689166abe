package com.dalrevel.pinsafe.server.user.repository;

/**
 * Represents an ADAM (AD in LDAP mode) user.
 *  
 */
public class ADAMRepositoryUser extends WriteableLDAPUser
{
  /**
   * Create a new ADAM user instance using the given LdapEntry to get
   * its initial attributes.
   *
   * @param repos The {@link ADAMRepository} instance to which this user
   * belongs
   * @param user An {@link LdapEntry} object containing the user's
   * attributes
   * @throws RepositoryException If required attributes are not
   * available from the given entry
   */
  public ADAMRepositoryUser(ADAMRepository repos, LdapEntry user,
      String[] attrsToRead) throws RepositoryException
  {
    super(repos, user, attrsToRead);
  }

  /**
   * Create a new ADAM user instance representing a user which will
   * subsequently be created.
   *
   * @param repos The {@link ADAMRepository} instance to which this user
   * belongs
   * @param username The name to assign to the user
   * @param container The fqdn of the container in which the new user
   * will live
   */
  public ADAMRepositoryUser(ADAMRepository repos, String username, String container)
  {
    this(repos, username, username, container);
  }

  /**
   * Create a new ADAM user instance representing a user which will
   * subsequently be created.
   *
   * @param repos The {@link ADAMRepository} instance to which this user
   * belongs
   * @param username The name to assign to the user
   * @param userid The id of the new user. This is a unique identifier
   * with the repository and so may be the username, mobile number, or
   * any other attribute which the repository guarantees is unique
   * @param container The fqdn of the container in which the new user
   * will live
   */
  public ADAMRepositoryUser(ADAMRepository repos, String username, String userid,
      String container)
  {
    super(repos, username, userid, container);
  }
}
