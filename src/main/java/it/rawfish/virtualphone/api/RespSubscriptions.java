/*
 * Reply of getSubscriptions: result code, message, agentID and an array of Subscription entries,
 * with getCode serving RespInterface so callers can check the code.
 */
package it.rawfish.virtualphone.api;

public class RespSubscriptions implements RespInterface
{
	public int code;
	@SuppressWarnings("unused")
	public int agentID;
	public String message;
	@SuppressWarnings("unused")
	public Subscription[] subscriptions;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespSubscriptions{" +
				"code=" + code +
				", agentID=" + agentID +
				", message='" + message + '\'' +
				", subscriptions=" + subscriptions +
				'}';
	}
}
