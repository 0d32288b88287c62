/*
 * Reply of getTransferCodes: result code, message, agentID and a MobileOperator, whose own
 * toString is nested inside this one.
 */
package it.rawfish.virtualphone.api;

public class RespTransferCodes implements RespInterface
{
	@SuppressWarnings("unused")
	public int agentID;
	@SuppressWarnings("unused")
	public int code;
	@SuppressWarnings("unused")
	public String message;

	@SuppressWarnings("unused")
	public MobileOperator mobileOperator;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespTransferCodes{" +
				"code=" + code +
				", agentID=" + agentID +
				", message='" + message + '\'' +
				", mobileOperator=" + mobileOperator +
				'}';
	}
}
