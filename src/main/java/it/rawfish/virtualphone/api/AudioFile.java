/*
 * Holds the URLs of one recording in up to four formats, together with a timestamp and a length,
 * and picks a usable URL from them.
 */
package it.rawfish.virtualphone.api;

import android.text.TextUtils;

public class AudioFile
{
	@SuppressWarnings("unused")
	public String Mp3;
	@SuppressWarnings("unused")
	public String Threegp;
	@SuppressWarnings("unused")
	public String Flac;
	@SuppressWarnings("unused")
	public String Wav;

	@SuppressWarnings("unused")
	public long DateLocal;
	@SuppressWarnings("unused")
	public int Length;

	/**
	 * Returns the first non-empty URL in the order Mp3, Threegp, Flac, Wav, or null when all four
	 * are null or empty; e.g. an empty Mp3 and Threegp with a set Flac gives Flac.
	 */
	public String getValidUrl() {
		String ret = null;

		if (!TextUtils.isEmpty(Mp3))
			ret = Mp3;
		else if (!TextUtils.isEmpty(Threegp))
			ret = Threegp;
		else if (!TextUtils.isEmpty(Flac))
			ret = Flac;
		else if (!TextUtils.isEmpty(Wav))
			ret = Wav;

		return ret;
	}

	@Override
	public String toString()
	{
		return "AudioFile{" +
				"Mp3='" + Mp3 + '\'' +
				", Threegp='" + Threegp + '\'' +
				", DateLocal=" + DateLocal +
				", Length=" + Length +
				'}';
	}
}
