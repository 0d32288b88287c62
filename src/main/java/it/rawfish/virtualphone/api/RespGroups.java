/*
 * Reply type of every group call in IAFYApi, carrying the result code, message, agentID and the
 * Group array; toString prints groups element by element, or null when the array is absent.
 */
package it.rawfish.virtualphone.api;

import java.util.Arrays;

public class RespGroups implements RespInterface
{
	@SuppressWarnings("unused")
	public int agentID;
	public int code;
	public String message;

	@SuppressWarnings("unused")
	public Group[] groups;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespGroups{" +
				"agentID=" + agentID +
				", code=" + code +
				", message='" + message + '\'' +
				", groups=" + Arrays.toString(groups) +
				'}';
	}
}
