/*
 * Checked exception reporting that incoming data from one connection was too large, keeping that
 * connection's id for the caller.
 */
package com.raltelin.dmud.message;

public class MessageTooLargeException extends Exception
{
	protected String sConnectionId;
	
	public MessageTooLargeException(String sId)
	{
		super("Incoming message was too large from connection " + sId + ".");
		sConnectionId = sId;
	}

	public String getConnectionId()
	{
		return sConnectionId;
	}	
}
