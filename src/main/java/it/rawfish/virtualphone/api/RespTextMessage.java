/*
 * Reply of getText: the result code and message, agentID, and the requested type with its text.
 */
package it.rawfish.virtualphone.api;

public class RespTextMessage implements RespInterface
{
	/**
	 * Named values 1 and 2 for type; any other int the server sends is kept as it is in the field.
	 */
	public static final int TEXT_SHARE_SOCIAL = 1;
	public static final int TEXT_FRIEND_CODE = 2;
	public int code;
	public String message;
	@SuppressWarnings("unused")
	public int agentID;
	@SuppressWarnings({"WeakerAccess", "unused"})
	public int type;
	@SuppressWarnings("unused")
	public String text;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespTextMessage{" +
				"code=" + code +
				", agentID=" + agentID +
				", message='" + message + '\'' +
				", type=" + type +
				", text='" + text + '\'' +
				'}';
	}
}
