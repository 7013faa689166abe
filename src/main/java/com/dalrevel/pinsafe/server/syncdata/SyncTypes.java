/*
 * Lists the three sync modes. Each mode's value is a phrase looked up in LanguageStore, so stored
 * choices and comparisons use the localized text.
 */
package com.dalrevel.pinsafe.server.syncdata;

import com.dalrevel.pinsafe.server.config.LanguageStore;

/**
 * Default sync types
 */
public enum SyncTypes {
	
	Manual {
		public String getValue() {
			return LanguageStore.getPhrase("synctype_manual");
		}
	},

	Automatic {
		public String getValue() {
			return LanguageStore.getPhrase("synctype_automatic");
		}
	},

	No {
		public String getValue() {
			return LanguageStore.getPhrase("synctype_no");
		} 
	};
	/**
	 * Get the name of the type
	 * @return	string name of the type
	 */
	public abstract String getValue();

    /**
     * Returns the phrases in declaration order: Manual, Automatic, then No.
     */
    public static String[] getTypes() {
        String[] types = new String[SyncTypes.values().length];
        SyncTypes[] syncTypes = SyncTypes.values();
        for(int i = 0; i < SyncTypes.values().length; i++) {
            types[i] = syncTypes[i].getValue();
        }
        return types;
    }
}
