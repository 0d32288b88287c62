package it.rawfish.virtualphone.api;

/**
 * personalAuthKey is returned after registration; toString, which goes into logs, only says whether it is set.
 */
public class RespRegistrationRequest implements RespInterface
{
	public int agentID;
	public int agentTypeID;
	public String personalAuthKey;
	public String IVRCode;
	public String phone;

	public int code;
	public String message;

	@Override
	public int getCode()
	{
		return code;
	}

	@Override
	public String toString()
	{
		return "RespRegistrationRequest{" +
				"agentID=" + agentID +
				", agentTypeID=" + agentTypeID +
				"\', personalAuthKey=" + (personalAuthKey == null ? null : "(set)") +
				", IVRCode='" + IVRCode + '\'' +
				", phone='" + phone + '\'' +
				", code=" + code +
				", message='" + message + '\'' +
				'}';
	}
}
