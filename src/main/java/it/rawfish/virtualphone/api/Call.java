/*
 * Holds the ANI string and the AniPrivate int of the call attached to a JsonNotification.
 */
package it.rawfish.virtualphone.api;

public class Call
{
	@SuppressWarnings("unused")
	public String ANI;
	@SuppressWarnings("unused")
	public int AniPrivate;

	@Override
	public String toString()
	{
		return "Call{" +
				"ANI='" + ANI + '\'' +
				", AniPrivate=" + AniPrivate +
				'}';
	}
}
