/*
 * Holds the username, destination and retry count that message subclasses share, and logs entry
 * and exit of the constructor, accessors and mutators through one class-wide logger. Subclasses
 * fix the username at construction; the destination can later be replaced, and the retry count
 * starts at zero and only rises through incrementRetryCount.
 */
package com.dalrevel.pinsafe.message;

import com.dalrevel.pinsafe.logging.PINsafeLogger;

import java.io.Serializable;

public abstract class AbstractMessage implements PINsafeMessage, Serializable {

  private static PINsafeLogger logger = PINsafeLogger.getLogger(AbstractMessage.class);

  /**
   * These empty-string defaults are always overwritten by the constructor, which stores whatever
   * it is passed, null included.
   */
  private String _destination="",
                 _username="";
  private int    _retryCount=0;

  /**
   * Constructor, allowing subclasses to set the destination.
   *
   * @param username String username
   * @param destination String destination
   */
  protected AbstractMessage(String username, String destination) {
    logger.debugEntering(username, destination);

    _username=username;
    _destination=destination;

    logger.debugLeaving();
  }

  /*
   * Accessor methods
   */

  public String getDestination() {
    logger.debugEntering();

    logger.debugLeaving(_destination);
    return _destination;
  }

  public int getRetryCount() {
    logger.debugEntering();

    logger.debugLeaving(_retryCount);
    return _retryCount;
  }

  public String getUsername() {
    logger.debugEntering();

    logger.debugLeaving(_username);
    return _username;
  }

  /*
   * Mutators
   */

  public void incrementRetryCount() {
    logger.debugEntering();

    // No upper bound is checked here.
    _retryCount++;

    logger.debugLeaving();
  }

  public void setDestination(String destination) {
    logger.debugEntering();

    _destination=destination;

    logger.debugLeaving(_destination);
  }

  /**
   * String representation of the message.
   */
  public String toString() {
    StringBuffer value=new StringBuffer();

    // A fresh message for user "bob" to "x" renders as "Retry Count: 0, Username: bob,
    // Destination: x".
    value.append("Retry Count: ").append(_retryCount);
    value.append(", Username: ").append(_username);
    value.append(", Destination: ").append(_destination);

    return value.toString();
  }
}
