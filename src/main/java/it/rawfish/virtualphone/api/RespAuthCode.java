/*
 * Generic reply for many IAFYApi calls. It holds the result code that getCode exposes through
 * RespInterface, a message, agentID, and the IVRCode and phone strings.
 */
package it.rawfish.virtualphone.api;

public class RespAuthCode implements RespInterface
{
	@SuppressWarnings("unused")
	public int agentID;
	public int code;
	public String message;

	@SuppressWarnings("unused")
	public String IVRCode;
	@SuppressWarnings("unused")
	public String phone;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespAuthCode{" +
				"agentID=" + agentID +
				", code=" + code +
				", message='" + message + '\'' +
				", IVRCode='" + IVRCode + '\'' +
				", phone='" + phone + '\'' +
				'}';
	}
}
