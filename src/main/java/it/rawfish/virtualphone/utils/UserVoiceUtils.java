/*
 * Declares an empty utility class that has no members or behaviour.
 */
package it.rawfish.virtualphone.utils;

public class UserVoiceUtils {
}
