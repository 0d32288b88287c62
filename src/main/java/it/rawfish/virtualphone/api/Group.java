/*
 * One group record as carried in RespGroups.groups: ids, a name, its numbers, a text and an
 * AudioFile message. TYPE_USER and TYPE_GROUP are the two named values, 0 and 1, declared for
 * Type; toString prints Numbers element by element through Arrays.toString.
 */
package it.rawfish.virtualphone.api;

import java.util.Arrays;

public class Group
{
	public static final int TYPE_USER = 0;
	public static final int TYPE_GROUP = 1;

	@SuppressWarnings("unused")
	public long GroupID;
	@SuppressWarnings("unused")
	public long AgentID;
	@SuppressWarnings("unused")
	public String Name;
	@SuppressWarnings("unused")
	public String[] Numbers;
	@SuppressWarnings("unused")
	public String Text;
	@SuppressWarnings("unused")
	public int Type;

	@SuppressWarnings("unused")
	public AudioFile AudioFile;

	@Override
	public String toString()
	{
		return "Group{" +
				"GroupID=" + GroupID +
				", AgentID=" + AgentID +
				", Name='" + Name + '\'' +
				", Numbers=" + Arrays.toString(Numbers) +
				", Text='" + Text + '\'' +
				", Type=" + Type +
				", AudioFile=" + AudioFile +
				'}';
	}
}
