/*
 * Profile response from the backend. It holds the account's identity and contact details, its
 * licence state (subscription type, activation and expiry, renewal, purchase status, payment and
 * current plan) and its rewards. code and message carry the outcome of the call.
 */
package it.rawfish.virtualphone.api;

import com.google.gson.JsonObject;

import java.util.Arrays;

import org.joda.time.DateTime;

/**
 * The user's profile and licence. IAFYBackend.updateUserProfile reads dateExpiry, payment,
 * subscription and rewards without null checks.
 */
public class RespUserProfile implements RespInterface
{
	public int agentID;
	/**
	 * Outcome code, returned through getCode for the shared RespInterface handling.
	 */
	public int code;
	public String message;

	public int agentTypeID;
	public int active;
	public int completionPercentage;
	public String friendCode;
	public String eMail;
	public int eMailValidated;
	public String name;
	public String surname;
	public String mobile;
	public String gender;
	public DateTime birthDate;
	public String city;
	public String job;
	public String company;
	public String role;
	public String operatorName;
	public String avatar;
	public String endPoint;
	public String appVersionPortal;
	public String wsDataAudioURL;
	public String wsDataImagesURL;

	public int subscriptionType;
	public DateTime dateActivation;
	public DateTime dateExpiry;
	public int isRenewable;
	public int purchaseStatus;
	public Payment payment;
	public Subscription subscription;

	public int totalRewardDays;
	/**
	 * Rewards stay a raw JSON object rather than a mapped class.
	 */
	public JsonObject rewards;
	/**
	 * Each linked network carries only its Type number.
	 */
	public Social[] socialNetworks;

	@Override
	public int getCode()
	{
		return code;
	}

	/**
	 * Prints identity, licence and reward fields only; contact and job details, the avatar, the
	 * URLs and payment are left out.
	 */
	@Override
	public String toString()
	{
		return "RespUserProfile{" +
				"agentID=" + agentID +
				", code=" + code +
				", message='" + message + '\'' +
				", agentTypeID=" + agentTypeID +
				", active=" + active +
				", name='" + name + '\'' +
				", mobile='" + mobile + '\'' +
				", subscriptionType=" + subscriptionType +
				", dateActivation=" + dateActivation +
				", dateExpiry=" + dateExpiry +
				", isRenewable=" + isRenewable +
				", purchaseStatus=" + purchaseStatus +
				", subscription=" + subscription +
				", totalRewardDays=" + totalRewardDays +
				", rewards=" + rewards +
				", socialNetworks=" + Arrays.toString(socialNetworks) +
				'}';
	}
}
