package it.rawfish.virtualphone.api;

/**
 * A social network linked to the profile, mapped from JSON by field name.
 */
public class Social
{
	@SuppressWarnings("unused")
	public int Type;

	@Override
	public String toString()
	{
		return "Social{" +
				"Type=" + Type +
				'}';
	}
}
