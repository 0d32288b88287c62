/*
 * Seven payment fields, package-private and with no methods, so only this package or reflection
 * reads them.
 */
package it.rawfish.virtualphone.api;

public class Payment
{
	int Type;
	String CCfullName;
	String CClast4Digits;
	String CCexpirationMonth;
	String CCexpirationYear;
	String PPeMail;
	String BTTRN;
}
