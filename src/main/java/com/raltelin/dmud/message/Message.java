/*
 * Pairs a connection id with message text. HEADER and FOOTER are the markers that frame message
 * text in the incoming byte stream. toString gives "id: 'content'", which is the form the test
 * output expects.
 */
package com.raltelin.dmud.message;

public class Message 
{
	public static final String HEADER = "<!start!>";
	public static final String FOOTER = "<#end#>";
	
	protected String sConnectionId;
	protected String sMessageContent;
	
	
	public Message(String sConnectionId, String sMessageContent)
	{
		this.sConnectionId = sConnectionId;
		this.sMessageContent = sMessageContent;
	}
	
	public String getConnectionId()
	{
		return sConnectionId;
	}

	public void setConnectionId(String sId)
	{
		sConnectionId = sId;
	}
	
	public String getContent()
	{
		return sMessageContent;
	}
	
	public void setContent(String sContent)
	{
		sMessageContent = sContent;
	}
	
	public byte[] getBytes()
	{
		// String.getBytes() uses the platform default charset, so the bytes for non-ASCII content
		// depend on it.
		return sMessageContent.getBytes();
	}
	
	public String toString()
	{
		// For example, id "0" with content "hi" gives 0: 'hi'.
		return sConnectionId + ": '" + sMessageContent + "'";
	}
}
