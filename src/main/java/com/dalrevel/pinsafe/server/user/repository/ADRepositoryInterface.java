/*
 * Extends the LDAP repository contract with port-option registration, the dummy-SSL flag and the
 * expired-or-reset-password allowance.
 */
package com.dalrevel.pinsafe.server.user.repository;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.user.LDAPRepository;

interface ADRepositoryInterface extends LDAPRepository {

  void registerPortSettings(ConfigurationGroup configGroup);
  boolean useDummySSL();
  boolean isAllowExpiredOrToResetPassword();

}
