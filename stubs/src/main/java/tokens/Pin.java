/*
 * Stand-in for the card-token library's Pin (package tokens), which is not served: the answer of
 * the card repository for one card and security string, sent on to the card reader as a
 * serialized object. Status 1 means the repository answered; a new Pin is blank (status 0).
 */
package tokens;

import java.io.Serializable;

public class Pin implements Serializable
{
	private static final long serialVersionUID = 1L;

	private int status;
	private byte[] data = new byte[0];

	public int getStatus()
	{
		return status;
	}

	public Pin()
	{
	}

	public Pin(int status, byte[] data)
	{
		this.status = status;
		this.data = data;
	}
}
