/*
 * Profile values to send: nine fields, including a Joda DateTime birth date; toString lists all
 * nine.
 */
package it.rawfish.virtualphone.api;

import com.google.gson.annotations.SerializedName;

import org.joda.time.DateTime;

public class PostUserProfile
{
	public String name;
	public String surname;
	public String eMail;
	public String gender;
	public String city;
	public String job;
	public String company;
	public String role;
	/**
	 * Gson writes and reads this field under the key birthdate, whatever field naming policy is
	 * set.
	 */
	@SerializedName("birthdate")
	public DateTime birthDate;

	@Override
	public String toString()
	{
		return "PostUserProfile{" +
				"name='" + name + '\'' +
				", surname='" + surname + '\'' +
				", eMail='" + eMail + '\'' +
				", gender='" + gender + '\'' +
				", city='" + city + '\'' +
				", job='" + job + '\'' +
				", company='" + company + '\'' +
				", role='" + role + '\'' +
				", birthDate=" + birthDate +
				'}';
	}
}
