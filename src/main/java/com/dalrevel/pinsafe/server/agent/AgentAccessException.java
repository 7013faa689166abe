package com.dalrevel.pinsafe.server.agent;

/**
 * Common exception for all issues with agent access.
 */
public class AgentAccessException extends Exception
{
	/**
	 * All serializable classes share a version ID, for classes that evolve 
	 * so they know whether an input stream is compatible with their definition.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * Constructor.
	 */
	public AgentAccessException()
	{
		super();
	}

	/**
	 * Constructor.
	 * @param message is the given message
	 */
	public AgentAccessException(String message)
	{
		super(message);
	}

	/**
	 * Constructor.
	 * @param message is the given message
	 * @param cause is the cause of the exception
	 */
	public AgentAccessException(String message, Throwable cause)
	{
		super(message,cause);
	}

	/**
	 * Constructor.
	 * @param cause is the cause of the exception
	 */
	public AgentAccessException(Throwable cause)
	{
		super(cause);
	}

}
