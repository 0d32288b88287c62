/*
 * Operator record received inside RespTransferCodes from getTransferCodes: identification strings
 * (MCC, MNC, ISO, Country, Network) followed by code strings. The code strings form four groups,
 * Busy, NoReply, Unreachable and Anyway, each with Enable, Disable and Check variants, plus a lone
 * CodeAllDisable. Nothing here interprets them; the class only holds them and prints them.
 */
package it.rawfish.virtualphone.api;

public class MobileOperator
{
	@SuppressWarnings("unused")
	public int OperatorID;
	@SuppressWarnings("unused")
	public String MCC;
	@SuppressWarnings("unused")
	public String MNC;
	@SuppressWarnings("unused")
	public String ISO;
	@SuppressWarnings("unused")
	public String Country;
	@SuppressWarnings("unused")
	public String Network;
	/**
	 * Twelve strings run from here to CodeAnywayCheck, in the same Enable, Disable, Check order
	 * for each group.
	 */
	@SuppressWarnings("unused")
	public String CodeBusyEnable;
	@SuppressWarnings("unused")
	public String CodeBusyDisable;
	@SuppressWarnings("unused")
	public String CodeBusyCheck;
	@SuppressWarnings("unused")
	public String CodeNoReplyEnable;
	@SuppressWarnings("unused")
	public String CodeNoReplyDisable;
	@SuppressWarnings("unused")
	public String CodeNoReplyCheck;
	@SuppressWarnings("unused")
	public String CodeUnreachableEnable;
	@SuppressWarnings("unused")
	public String CodeUnreachableDisable;
	@SuppressWarnings("unused")
	public String CodeUnreachableCheck;
	@SuppressWarnings("unused")
	public String CodeAnywayEnable;
	@SuppressWarnings("unused")
	public String CodeAnywayDisable;
	@SuppressWarnings("unused")
	public String CodeAnywayCheck;
	/**
	 * The only code with no Enable or Check counterpart.
	 */
	@SuppressWarnings("unused")
	public String CodeAllDisable;

	@Override
	public String toString()
	{
		// Every field is printed, and string values are wrapped in quotes, so a missing code shows
		// as 'null' and an empty one as ''.
		return "MobileOperator{" +
				"OperatorID=" + OperatorID +
				", MCC='" + MCC + '\'' +
				", MNC='" + MNC + '\'' +
				", ISO='" + ISO + '\'' +
				", Country='" + Country + '\'' +
				", Network='" + Network + '\'' +
				", CodeBusyEnable='" + CodeBusyEnable + '\'' +
				", CodeBusyDisable='" + CodeBusyDisable + '\'' +
				", CodeBusyCheck='" + CodeBusyCheck + '\'' +
				", CodeNoReplyEnable='" + CodeNoReplyEnable + '\'' +
				", CodeNoReplyDisable='" + CodeNoReplyDisable + '\'' +
				", CodeNoReplyCheck='" + CodeNoReplyCheck + '\'' +
				", CodeUnreachableEnable='" + CodeUnreachableEnable + '\'' +
				", CodeUnreachableDisable='" + CodeUnreachableDisable + '\'' +
				", CodeUnreachableCheck='" + CodeUnreachableCheck + '\'' +
				", CodeAnywayEnable='" + CodeAnywayEnable + '\'' +
				", CodeAnywayDisable='" + CodeAnywayDisable + '\'' +
				", CodeAnywayCheck='" + CodeAnywayCheck + '\'' +
				", CodeAllDisable='" + CodeAllDisable + '\'' +
				'}';
	}
}
