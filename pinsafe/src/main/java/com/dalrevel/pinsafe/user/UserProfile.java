package com.dalrevel.pinsafe.user;

import com.dalrevel.pinsafe.user.PINsafeUser.UserRight;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.EnumSet;

/**
 * Value object used to store the important details of a user.
 */
public class UserProfile implements Comparable
{
    /**
     * The natural ordering is by this name, so it must be non-null before compareTo is used.
     */
    private String                    name;
    private EnumSet<UserRight> rights;
    boolean                              locked;
    boolean                              disabled;

    /**
     * Construct an empty UserProfile.
     */
    public UserProfile()
    {
        // An empty name sorts ahead of any non-empty name.
        name = "";
        rights = EnumSet.noneOf(UserRight.class);
        locked = false;
        disabled = false;
    }

    /**
     * Construct a UserProfile and store the username.
     *
     * @param     name the name of the user attached to this profile
     */
    public UserProfile(String name)
    {
        this.name = name;
        rights = EnumSet.noneOf(UserRight.class);
        locked = false;
        disabled = false;
    }

    /**
     * Construct a UserProfile and store the username.
     *
     * @param     name the name of the user attached to this profile
     *
     * @param     rights the rights associated with the username
     *
     * @param     locked the locked status of the username
     *
     * @param     disabled the disabled status of the username
     */
    public UserProfile(String name, EnumSet<UserRight> rights, boolean locked,
               boolean disabled)
    {
        this.name = name;
        // Stores the caller's set itself, so later changes to that EnumSet show up in this
        // profile. A null set makes hasRight and addRight throw.
        this.rights = rights;
        this.locked = locked;
        this.disabled = disabled;
    }

    /**
     * Builds a profile from the current row. A right is granted whenever its column is non-null,
     * whatever value it holds, and no column here grants RADIUS.
     */
    public UserProfile(ResultSet set, int lockLimit)
        throws SQLException
    {
        name = set.getString("NAME");
        rights = EnumSet.noneOf(UserRight.class);
        if(set.getObject("SC") != null) rights.add(UserRight.SINGLE);
        if(set.getObject("DC") != null) rights.add(UserRight.DUAL);
        if(set.getObject("PINLESS") != null) rights.add(UserRight.PINLESS);
        if(set.getObject("SWIVLET") != null) rights.add(UserRight.SWIVLET);
        if(set.getObject("ADMIN") != null) rights.add(UserRight.ADMIN);
        if(set.getObject("HELPDESK") != null)rights.add(UserRight.HELPDESK);

        // SQL NULL in ISLOCKED reads as not locked.
        locked = (set.getObject("ISLOCKED") != null) && set.getBoolean("ISLOCKED");
        int lockCount = set.getInt("LOCKCOUNT");
        // A lockLimit of zero or less turns off count-based locking. With a limit of 3 and
        // LOCKCOUNT 3, the profile is locked even if ISLOCKED is false.
        if(lockLimit > 0)
        {
            if(lockCount >= lockLimit) locked = true;
        }
        disabled = (set.getObject("ISDISABLED") != null) && set.getBoolean("ISDISABLED");
    }

    /**
     * Add a right to this UserProfile.
     *
     * @param     right the id of the right to be added
     */
    public void addRight(int right)
    {
        // right is an ordinal into UserRight.values(): 0 is SINGLE and 6 is PINLESS. Anything
        // outside 0 to 6 throws ArrayIndexOutOfBoundsException.
        rights.add(UserRight.values()[right]);
    }

    /**
     * Add a right to this UserProfile.
     *
     * @param     right the right to be added
     */
    public void addRight(UserRight right)
    {
        rights.add(right);
    }

    /**
     * @see java.lang.Comparable#compareTo(java.lang.Object)
     */
    public int compareTo(Object obj)
    {
        // Throws ClassCastException for anything other than a UserProfile.
        return name.compareTo(((UserProfile)obj).getName());
    }

    /**
     * Retrieve the name of the user attached to this UserProfile.
     *
     * @return         the name of the user attached to this UserProfile.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Return the rights associated with this username.
     *
     * @return         an array containing the user's rights
     */
    public UserRight[] getRights()
    {
        // Returns a new array in enum declaration order, so changes to it do not affect the
        // profile.
        return rights.toArray(new UserRight[0]);
    }

    /**
     * Returns whether this right has been set in this user's access profile.
     *
     * @param     right the right to be checked
     *
     * @return         a flag indicating whether this right has been set in this
     *                 user's access profile
     */
    public boolean hasRight(UserRight right)
    {
        return rights.contains(right);
    }

    /**
     * Retrieve the disabled status for this user profile.
     *
     * @return     the disabled status
     */
    public boolean isDisabled()
    {
        return disabled;
    }

    /**
     * Retrieve the locked status for this user profile.
     *
     * @return         the locked status
     */
    public boolean isLocked()
    {
        return locked;
    }

    /**
     * Set the disabled status for this user profile.
     *
     * @param     disabled the disabled status
     */
    public void setDisabled(boolean disabled)
    {
        this.disabled = disabled;
    }

    /**
     * Set the locked status for this user profile.
     *
     * @param     locked the locked status
     */
    public void setLocked(boolean locked)
    {
        this.locked = locked;
    }

    /**
     * Set the user's name for this UserProfile.
     *
     * @param     name the name of the user attached to this UserProfile
     */
    public void setName(String name)
    {
        this.name = name;
    }
}
