/*
 * Collects which reports to request as flags. asElement then turns them into one Report element
 * with one child per flag, in a fixed order: Locked, Disabled, Idle, AllUsers, AllUsersDetailed,
 * History, CountUsers. No method here clears a flag, so one instance can ask for several reports
 * and is appended through BaseAdminXmlRequest.report.
 */
package com.dalrevel.pinsafe.client.admin;

import com.dalrevel.pinsafe.server.user.Activity;
import com.dalrevel.utility.xml.Element;

import java.text.DateFormat;
import java.util.Date;

public class PINsafeReport {

    private boolean locked = false;
    private boolean disabled = false;
    private boolean history = false;
    private boolean idle = false;
    private boolean allUsers = false;
    private boolean allUsersDetailed = false;
    private boolean countUsers = false;
    private Date sinceDate = null;
    private String repository = null;
    private String username;
    private Activity activity;
    private int count;

    public Element asElement() {
        Element elem = new Element(AdminAPI.REPORT);

        // The repository attribute is added only for a non-null, non-empty name, so the report
        // otherwise carries no repository restriction.
        if ((repository != null) && (!repository.equals(""))) {
            elem.addAttribute(new String[]{AdminAPI.ATTR_REPOSITORY, repository});
        }
        if (locked) {
            elem.addContent(new Element(AdminAPI.LOCKED));
        }
        if (disabled) {
            elem.addContent(new Element(AdminAPI.DISABLED));
        }
        if (idle) {
            // The date is formatted in the JVM's default locale and default date style, so the
            // exact text sent depends on where this runs.
            DateFormat format = DateFormat.getDateInstance();
            String sDate = format.format(sinceDate);

            elem.addContent(new Element(AdminAPI.IDLE, new String[][]{{AdminAPI.ATTR_IDLE_SINCE_DATE, sDate}}));
        }
        if (allUsers) {
            elem.addContent(new Element(AdminAPI.ALL_USERS));
        }
        if (allUsersDetailed) {
            elem.addContent(new Element(AdminAPI.ALL_USERS_DETAILED));
        }
        // Carries the username, the activity's toString value and the count in decimal. For
        // example, a count of 25 is sent as "25".
        if (history) {
            elem.addContent(new Element(AdminAPI.HISTORY, new String[][]{{AdminAPI.ATTR_USER_NAME, username},
                {AdminAPI.ATTR_HISTORY_TYPE, activity.toString()},
                {AdminAPI.ATTR_HISTORY_COUNT, Integer.toString(count)}}));
        }
        if (countUsers){
            elem.addContent(new Element(AdminAPI.COUNT_USERS));            
        }
        return elem;
    }

    public void requestDisabled() {
        disabled = true;
    }

    /**
     * A later call replaces the previous username, type and count, so one report asks for a single
     * history.
     */
    public void requestHistory(String username, Activity type, int count) {
        history = true;
        this.username = username;
        this.activity = type;
        this.count = count;
    }

    public void requestIdle(Date sinceDate) {
        idle = true;
        this.sinceDate = sinceDate;
    }

    public void requestLocked() {
        locked = true;
    }

    public void requestAllUsers() {
        allUsers = true;
    }

    public void requestAllUsersDetailed() {
        allUsersDetailed = true;
    }

    public void countAllUsers() {
        countUsers = true;
    }

    public void setRepository(String repository) {
        this.repository = repository;
    }

}
