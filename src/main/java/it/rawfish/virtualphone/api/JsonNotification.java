/*
 * One notification record, as held in RespNotifications.notifications, with its text, the nested
 * Call, its read, deleted, blocked and postponement state, and an AudioFile. The state fields are
 * ints rather than booleans, and toString prints every field, nesting the toString of Call and
 * AudioFile.
 */
package it.rawfish.virtualphone.api;

public class JsonNotification
{
	@SuppressWarnings("unused")
	public long NotificationID;
	@SuppressWarnings("unused")
	public String Text;
	@SuppressWarnings("unused")
	public Call Call;
	@SuppressWarnings("unused")
	public int InPostpone;
	@SuppressWarnings("unused")
	public int Blocked;
	@SuppressWarnings("unused")
	public int Pushed;

	@SuppressWarnings("unused")
	public long DatePushedLocal;
	@SuppressWarnings("unused")
	public long DatePostponementLocal;
	@SuppressWarnings("unused")
	public int NumberPostponements;

	@SuppressWarnings("unused")
	public int Read;
	@SuppressWarnings("unused")
	public int Deleted;

	/**
	 * A usable URL comes from AudioFile.getValidUrl, which picks the first non-empty format.
	 */
	@SuppressWarnings("unused")
	public AudioFile AudioFile;

	@Override
	public String toString()
	{
		return "JsonNotification{" +
				"NotificationID=" + NotificationID +
				", Text='" + Text + '\'' +
				", Call=" + Call +
				", InPostpone=" + InPostpone +
				", Blocked=" + Blocked +
				", Pushed=" + Pushed +
				", DatePushedLocal=" + DatePushedLocal +
				", DatePostponementLocal=" + DatePostponementLocal +
				", NumberPostponements=" + NumberPostponements +
				", Read=" + Read +
				", Deleted=" + Deleted +
				", AudioFile=" + AudioFile +
				'}';
	}
}
