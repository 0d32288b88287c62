/*
 * Reply holding code, message and agentID, with getCode for RespInterface; IAFYApi's createGroup
 * methods are typed to RespGroups, not to this class.
 */
package it.rawfish.virtualphone.api;

public class RespCreateGroup implements RespInterface
{
	public int code;
	public String message;
	@SuppressWarnings("unused")
	public int agentID;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespAuthCode{" +
				"code=" + code +
				", message='" + message + '\'' +
				", agentID=" + agentID +
				'}';
	}
}
