/*
 * Lets callers read the numeric result code from any Resp class here.
 */
package it.rawfish.virtualphone.api;

public interface RespInterface
{
	int getCode();
}
