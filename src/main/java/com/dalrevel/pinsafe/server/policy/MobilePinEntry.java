/*
 * Holds the mobile client settings for the policy section and exposes them as typed getters.
 * getInstance hands out one shared object. registerConfiguration must be called on it first,
 * because it creates the "mobileclient" group and registers every key with a default. Each getter
 * then reads one key from that group.
 */
package com.dalrevel.pinsafe.server.policy;

import com.dalrevel.pinsafe.server.config.ConfigurationGroup;
import com.dalrevel.pinsafe.server.config.ConfigurationSection;
import com.dalrevel.pinsafe.server.config.ConfigurationStore;

/**
 * Helper class to read mobile client policy configuration
 */
public final class MobilePinEntry {
	/**
	 * Created on the first getInstance call and reused after that.
	 */
	private static MobilePinEntry instance = null;
	/**
	 * Null until registerConfiguration runs, so any getter called before then throws
	 * NullPointerException.
	 */
	ConfigurationGroup mobileClientGroup;
	
	public static final MobilePinEntry getInstance() {
		if (instance == null) {
			instance = new MobilePinEntry();
		}

		return instance;
	}

	/**
	 * register parameters used by mobile client
	 */
	public void registerConfiguration() {
		// Each boolean key defaults to false, and the three string keys are registered with
		// empty-string defaults.
		ConfigurationSection sec = ConfigurationStore.getSection("policy");
		
		mobileClientGroup = sec.registerGroup("mobileclient");
		mobileClientGroup.registerBoolean("mobileallowpin", false);
		mobileClientGroup.registerBoolean("mobileallowuserchoose", false);
		mobileClientGroup.registerBoolean("mobileallowuserbrowse", false);
		mobileClientGroup.registerBoolean("provisioncodenumber", false);
		mobileClientGroup.registerBoolean("showsettings", false);
		mobileClientGroup.registerBoolean("syncindex", false);
		mobileClientGroup.registerString("supportemailaddress", "");
		mobileClientGroup.registerString("supportphonenumber", "");
		mobileClientGroup.registerString("vpnurlscheme", "");
	}

	/**
	 * Reads "mobileallowpin" on each call, so it reflects the value currently in the group.
	 */
	public boolean canEnterPin() {
		return mobileClientGroup.getBoolean("mobileallowpin");
	}
	
	public boolean canChoosePinEntryMethod() {
		return mobileClientGroup.getBoolean("mobileallowuserchoose");
	}
	
	public boolean canBrowseStrings() {
		return mobileClientGroup.getBoolean("mobileallowuserbrowse");
	}
	
	public boolean canShowSettings() {
		return mobileClientGroup.getBoolean("showsettings");
	}
	
	public boolean canSyncIndex() {
		return mobileClientGroup.getBoolean("syncindex");
	}
	
	/**
	 * Reads "provisioncodenumber".
	 */
	public boolean isProvisionCodeTypeNumber() {
		return mobileClientGroup.getBoolean("provisioncodenumber");
	}

	public String getSupportEmailAddress() {
		return mobileClientGroup.getString("supportemailaddress");
	}

	public String getSupportPhoneNumber() {
		return mobileClientGroup.getString("supportphonenumber");
	}
	
	/**
	 * Reads "vpnurlscheme" on each call.
	 */
	public String getVpnUrlScheme() {
		return mobileClientGroup.getString("vpnurlscheme");
	}
}
