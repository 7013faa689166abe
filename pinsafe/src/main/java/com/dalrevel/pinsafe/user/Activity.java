package com.dalrevel.pinsafe.user;

/**
 * Kinds of account event; UserIdleActivity keys its per-user timestamps by these.
 */
public enum Activity{
		USER_LOGIN,
		CHANGE_PIN,
		SELF_RESET,
		ACCOUNT_CREATED,
		ACCOUNT_UNLOCKED,
		ACCOUNT_LOCKED,
		PIN_RESET,			
		PASSWORD_RESET,		
		ACCOUNT_DISABLED,	
		ACCOUNT_ENABLED
}
