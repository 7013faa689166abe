package com.dalrevel.pinsafe.autoreset;

import com.dalrevel.pinsafe.config.ConfigurationStore;
import com.dalrevel.pinsafe.logging.PINsafeLogger;
import com.dalrevel.pinsafe.message.MessageDispatcher;
import com.dalrevel.pinsafe.user.Activity;
import com.dalrevel.pinsafe.user.Database;
import com.dalrevel.pinsafe.user.PINsafeUser;
import com.dalrevel.pinsafe.user.database.AbstractStorage;
import com.dalrevel.pinsafe.user.database.ConnectionPoolManager;
import com.dalrevel.pinsafe.user.database.DatabaseManager;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.LinkedHashSet;
import java.util.Properties;
import java.util.Set;

import org.quartz.Job;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;

public class ResetJob implements Job {

  private static final String SQL_SELECT_EXPIRED_USERS;
  static {
    StringBuilder sql = new StringBuilder();

    // Selects users with no set LOCKED or PIN_NEVER_EXPIRES flag whose last PIN change and last
    // PIN reset are both on or before the cutoff. Users with no such activity rows match too. The
    // joins use enum ordinals, so reordering Activity or PolicyFlag constants changes which rows
    // match.
    sql.append("SELECT ").append(AbstractStorage.USERS_USER_NAME).append(" FROM ").append(AbstractStorage.USERS).append(" U").append(" LEFT OUTER JOIN ")
       .append(AbstractStorage.ACTIVITY).append(" A1 ON A1.").append(AbstractStorage.ACTIVITY_USER_ID).append(" = U.").append(AbstractStorage.USERS_USER_ID).append(" AND A1.")
       .append(AbstractStorage.ACTIVITY_ACTIVITY).append(" = ").append(Activity.CHANGE_PIN.ordinal()).append(" LEFT OUTER JOIN ").append(AbstractStorage.ACTIVITY)
       .append(" A2 ON A2.").append(AbstractStorage.ACTIVITY_USER_ID).append(" = U.").append(AbstractStorage.USERS_USER_ID).append(" AND A2.")
       .append(AbstractStorage.ACTIVITY_ACTIVITY).append(" = ").append(Activity.PIN_RESET.ordinal()).append(" LEFT OUTER JOIN ")
       .append(AbstractStorage.POLICY_FLAGS).append(" P ON P.").append(AbstractStorage.POLICY_FLAGS_USER_ID).append(" = U.")
       .append(AbstractStorage.USERS_USER_ID).append(" AND P.").append(AbstractStorage.POLICY_FLAGS_TYPE).append(" = ")
       .append(PINsafeUser.PolicyFlag.LOCKED.ordinal()).append(" LEFT OUTER JOIN ")
       .append(AbstractStorage.POLICY_FLAGS).append(" PX ON PX.").append(AbstractStorage.POLICY_FLAGS_USER_ID).append(" = U.")
       .append(AbstractStorage.USERS_USER_ID).append(" AND PX.").append(AbstractStorage.POLICY_FLAGS_TYPE).append(" = ")
       .append(PINsafeUser.PolicyFlag.PIN_NEVER_EXPIRES.ordinal()).append(" WHERE (P.").append(AbstractStorage.POLICY_FLAGS_VALUE).append(" IS NULL OR P.")
       .append(AbstractStorage.POLICY_FLAGS_VALUE).append(" = 0)").append(" AND (PX.").append(AbstractStorage.POLICY_FLAGS_VALUE).append(" IS NULL OR PX.")
       .append(AbstractStorage.POLICY_FLAGS_VALUE).append(" = 0)").append(" AND (A1.").append(AbstractStorage.ACTIVITY_TIME).append(" IS NULL OR A1.").append(AbstractStorage.ACTIVITY_TIME)
       .append(" <= ?)").append(" AND (A2.").append(AbstractStorage.ACTIVITY_TIME).append(" IS NULL OR A2.").append(AbstractStorage.ACTIVITY_TIME)
       .append(" <= ?)");

    SQL_SELECT_EXPIRED_USERS = sql.toString();
  }

  private static final PINsafeLogger logger = PINsafeLogger.getLogger(ResetJob.class);

  /**
   * Do a PIN reset for all users based on the last date since they changed their PIN.
   * 
   * @param days The number of days since the last PIN change.
   */
  private void doAutoReset(int days) {
    // Iterate through the set of returned users and perform the reset.
    Database database = DatabaseManager.getDatabase();
    Set<String> userNames = getExpiredUsers(database, days);
    if (userNames == null) {
      return;
    }
    for (String userName : userNames) {
      PINsafeUser user = null;
      try {
        user = database.getUser(userName);
        // The user is closed in finally even when sending credentials throws.
        MessageDispatcher.setAndSendCredentials(user);
      } finally {
        if (user != null) {
          user.close();
        }

      }
    }
  }

  /**
   * @see org.quartz.Job#execute(org.quartz.JobExecutionContext)
   */
  public void execute(JobExecutionContext execContext) throws JobExecutionException {
    // Read the lead days from autoreset.properties, defaulting to 2.
    int days = 2;

    InputStream in = null;
    try {
      Properties props = new Properties();
      in = getClass().getClassLoader().getResourceAsStream(
          "autoreset.properties");

      if (in != null) {
        props.load(in);
      }

      String lag = props.getProperty("auto-reset.lead-days");

      // A blank or non-numeric value falls back to 2 lead days.
      if (lag == null || "".equals(lag)) {
        days = 2;
      } else {
        try {
          days = Integer.parseInt(lag);
        } catch (NumberFormatException nfe) {
          days = 2;
        }

      }

    } catch (IOException e) {
    } finally {
      if (in != null) {
        try {
          in.close();
        } catch (IOException e) {
        }
      }
    }

    int expiry = ConfigurationStore.getSection("policy").getGroup("pin").getLong("pinexpirydays").intValue();

    // If the lead days are not less than the expiry days, do not proceed.
    if (expiry <= days) {
      return;
    }

    doAutoReset(expiry - days);
  }

  /**
   * Get the set of users that need PINs reset
   * 
   * @param leadDays The number of days since their last PIN change or reset
   * @return The set of User IDs which need the PIN resetting, or null on a database error
   */
  private Set<String> getExpiredUsers(Database database, int leadDays) {
    Set<String> result;
    try {
      Connection connection = database.getConnection();

      PreparedStatement st = null;
      ResultSet rs = null;
      try {
        st = connection.prepareStatement(SQL_SELECT_EXPIRED_USERS);

        Calendar c = new GregorianCalendar();
        // Cutoff is now minus leadDays, and the same date fills both placeholders.
        c.add(Calendar.DATE, -leadDays);
        Date startDate = new Date(c.getTimeInMillis());

        st.setDate(1, startDate);
        st.setDate(2, startDate);

        // The joins can return a user more than once. The set keeps the first occurrence in query
        // order.
        result = new LinkedHashSet<String>();

        rs = st.executeQuery();
        while (rs.next()) {
          result.add(rs.getString(1));
        }
      } finally {
        // Runs in finally, so the connection goes back to the pool even when the query fails.
        tidy(rs, st, connection);
      }
    } catch (Exception e) {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      result = null;
    }
    return result;
  }

  /**
   * Attempts to tidy up the given resources. If any parameter is null then the logic will ignore it
   * and continue with out an exception being thrown.
   * 
   * @param rs The resultset to close
   * @param st The statement to close
   * @param cn The connect to close or return to the pool
   */
  private void tidy(ResultSet rs, PreparedStatement st, Connection cn) {
    if (rs != null) {
      try {
        rs.close();
      } catch (SQLException e) {
        logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      }
    }

    if (st != null) {
      try {
        st.close();
      } catch (SQLException e) {
        logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
      }
    }

    try {
      if (cn != null) {
        // Commits before the connection is returned, so it does not go back to the pool with an
        // open transaction.
        if (!cn.getAutoCommit()) {
          cn.commit();
        }

        ConnectionPoolManager.getInstance().returnConnection(cn);
      }
    } catch (Exception e) {
      logger.error("LOG_PINSAFEDATABASE_EXCEPTION", e);
    }
  }
}
