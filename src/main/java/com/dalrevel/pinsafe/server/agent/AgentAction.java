/*
 * Maps each agent action name to one ActionDispatch method, so a caller holding an AgentAction can
 * run the matching operation without a switch statement. Each constant overrides the abstract
 * dispatch method with a single call that passes the request and parser straight through and
 * returns the dispatcher's string result. The 23 constants and the 23 interface methods pair
 * one-to-one. No method is reached twice and none is left out. The enum holds no state of its own,
 * so the same constant can be used by any number of requests at once; any state lives in the
 * ActionDispatch implementation that is passed in. Constant names are all lower case, and
 * Enum.valueOf matches names exactly, so a lookup by name succeeds only for lower-case text such
 * as "changepin".
 */
package com.dalrevel.pinsafe.server.agent;

import javax.servlet.http.HttpServletRequest;

public enum AgentAction
{
	/**
	 * Each constant body is an anonymous subclass, so the dispatch target is fixed when the class
	 * loads and cannot be swapped at runtime.
	 */
	changepin
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.changePin(request, parser);
		}

	},
	checkpassword
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.checkPassword(request, parser);
		}
	},
	generateclaim
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.generateClaim(request, parser);
		}
	},
	generatessoclaim
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.generateSSOClaim(request, parser);
		}
	},
	exists
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.exists(request, parser);
		}
	},
	existsbyattribute
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.existsByAttribute(request, parser);
		}
	},
	/**
	 * The constant is all lower case while the target method keeps the upper-case URL in its name.
	 */
	getprovisionurl
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.getProvisionURL(request, parser);
		}
	},	
	hascachedpassword
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.hasCachedPassword(request, parser);
		}
	},
	login
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.login(request, parser);
		}
	},
	loginbyattribute
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.loginbyattribute(request, parser);
		}
	},
	oathsync
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.oathSync(request, parser);
		}
	},
	/**
	 * The constant name differs from its target: ocraverify runs oathVerify, and there is no
	 * constant named oathverify.
	 */
	ocraverify
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.oathVerify(request, parser);
		}
	},
	ping
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.ping(request, parser);
		}
	},
	provision
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.provision(request, parser);
		}
	},
	/**
	 * The constant name differs from its target: provisioncode runs quickProvision.
	 */
	provisioncode
	{

		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.quickProvision(request, parser);
		}
	},
	reset
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.reset(request, parser);
		}
	},
	resetcode
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.resetCode(request, parser);
		}
	},
	securitystrings
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.securityStrings(request, parser);
		}
	},
	sessionstart
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.sessionStart(request, parser);
		}
	},
	transportindex
	{
		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.transportIndex(request, parser);
		}
	},
	/**
	 * Unlike the constants above, this one and the two after it were appended after
	 * transportindex, so ordinal values follow declaration order, not the order of the interface.
	 */
	getuserattribute
	{

		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.getUserAttribute(request, parser);
		}

	},
	getusernamebyattribute
	{

		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.getUsernameByAttribute(request, parser);
		}

	},
	/**
	 * The semicolon after this constant ends the list; a new constant must go before it and must
	 * override dispatch, or the enum will not compile.
	 */
	checklicense
	{

		@Override
		public String dispatch(ActionDispatch dispatcher,
				HttpServletRequest request, AgentRequestParser parser)
		{
			return dispatcher.checkLicense(request, parser);
		}

	};

	/**
	 * Implementations return the dispatcher's string unchanged; the constant adds no checks, so a
	 * null request or parser is passed on as is.
	 */
	public abstract String dispatch(ActionDispatch dispatcher,
			HttpServletRequest request, AgentRequestParser parser);
}
