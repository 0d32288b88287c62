/*
 * Reply of each notification call in IAFYApi, blocking or async: code, message, agentID and the
 * JsonNotification array, which toString prints element by element.
 */
package it.rawfish.virtualphone.api;

import java.util.Arrays;

public class RespNotifications implements RespInterface
{
	public int agentID;
	public int code;
	public String message;

	public JsonNotification[] notifications;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespNotifications{" +
				"agentID=" + agentID +
				", code=" + code +
				", message='" + message + '\'' +
				", notifications=" + Arrays.toString(notifications) +
				'}';
	}
}
