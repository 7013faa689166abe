/*
 * Names of the elements, attributes and values used in the sync XML protocol. SYNC_XML_VERSION
 * matches the version written by AbstractXmlSerialiser. The four ATTR_*_SESSION values match the
 * Session type attributes the serialisers write and SessionDataActuator checks.
 */
package com.dalrevel.pinsafe.server.sync;

import com.dalrevel.pinsafe.client.agent.AgentAPI;

public final class SyncAPI
  extends AgentAPI
{
  public static final String SYNC_XML_FAIL = "FAIL";
  public static final String SYNC_XML_PASS = "PASS";
  public static final String SYNC_XML_VERSION = "3.9";
  public static final String PATH_SYNC_XML = "SyncXML";
  public static final String CHANNEL = "Channel";
  public static final String CREATION_TIME = "Created";
  public static final String DELIVERED = "Delivered";
  public static final String ENDPOINT = "Endpoint";
  public static final String NEW = "New";
  public static final String PINLESS = "Pinless";
  public static final String SESSION = "Session";
  public static final String SESSION_DATA = "Data";
  public static final String SYNC_REQUEST = "SyncRequest";
  public static final String SYNC_RESPONSE = "SyncResponse";
  public static final String ATTR_SESSION_TYPE = "type";
  public static final String SECURITY_STRING = "SecurityString";
  public static final String SINGLE = "Single";
  public static final String DUAL = "Dual";
  public static final String TOKEN = "Token";
  public static final String ONETOUCH = "OneTouch";
  public static final String ATTR_AUTH_SESSION = "Authentication";
  public static final String ATTR_DELETED_SESSION = "Deleted";
  public static final String ATTR_RESET_SESSION = "Reset";
  public static final String ATTR_PROVISION_SESSION = "Provision";
}
