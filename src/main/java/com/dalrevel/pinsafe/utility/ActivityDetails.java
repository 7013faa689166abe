/*
 * Holds one activity record read from a JDBC row by column position, and exposes it through
 * getters or as label/value string pairs. setDetails copies columns 1 to 7 in a fixed order into
 * the fields, and getAttributes turns all of them except the user id into six labelled strings.
 */
package com.dalrevel.pinsafe.utility;

import com.dalrevel.pinsafe.server.user.Activity;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Date;

public class ActivityDetails {
  private static final String ACTIVITY_NAME = "Activity";
  private static final String ADDRESS_NAME = "Address";
  private static final String DETAIL_NAME = "Detail";
  private static final String REPOSITORY_NAME = "Repository";
  private static final String TIME_NAME = "Time";
  private static final String USERNAME_NAME = "Name";

  private Activity activity;
  private String address;
  private String detail;
  private String repository;
  private Date timestamp;
  private int userid;
  private String username;

  public ActivityDetails() {
  }

  /**
   * Fills the fields from the row the cursor is on now, so the caller must have advanced the
   * ResultSet first.
   */
  public ActivityDetails(ResultSet rs) throws SQLException {
    setDetails(rs);
  }

  public Activity getActivity() {
    return activity;
  }

  public String getAddress() {
    return address;
  }

  /**
   * Each row is a two-element {label, value} pair, and the user id is left out. The time is
   * milliseconds since the epoch, so a timestamp of 1970-01-01T00:00:01Z gives "1000". Activity
   * and timestamp must be non-null, which an object built with the no-argument constructor does
   * not meet.
   */
  public String[][] getAttributes() {
    String[][] attrs = new String[6][];
    attrs[0] = new String[] {ACTIVITY_NAME, getActivity().toString()};
    attrs[1] = new String[] {ADDRESS_NAME, getAddress()};
    attrs[2] = new String[] {DETAIL_NAME, getDetail()};
    attrs[3] = new String[] {REPOSITORY_NAME, getRepository()};
    attrs[4] = new String[] {TIME_NAME, Long.toString(getTimestamp()
        .getTime())};
    attrs[5] = new String[] {USERNAME_NAME, getUsername()};

    return attrs;
  }

  public String getDetail() {
    return detail;
  }

  public String getRepository() {
    return repository;
  }

  public Date getTimestamp() {
    return timestamp;
  }

  public int getUserid() {
    return userid;
  }

  public String getUsername() {
    return username;
  }

  /**
   * Columns are read by index, so the query's select list must be ordered as activity code,
   * address, detail, repository, time, user id, user name.
   */
  public void setDetails(ResultSet resultset) throws java.sql.SQLException {

    activity = Activity.getActivity(resultset.getInt(1));
    address = resultset.getString(2);
    detail = resultset.getString(3);
    repository = resultset.getString(4);
    // The value is a java.sql.Timestamp, a Date subclass, and is null for SQL NULL.
    timestamp = resultset.getTimestamp(5);
    // getInt yields 0 for SQL NULL.
    userid = resultset.getInt(6);
    username = resultset.getString(7);
  }
}
