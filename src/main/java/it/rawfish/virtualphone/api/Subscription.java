package it.rawfish.virtualphone.api;

/**
 * A subscription plan, mapped from JSON by field name. PriceCent is the price in cents; StockType
 * and PaymentType are filled only in the profile's current subscription.
 */
public class Subscription
{
	@SuppressWarnings("unused")
	public int Type;
	@SuppressWarnings("unused")
	public String Name;
	@SuppressWarnings("unused")
	public String Description;
	@SuppressWarnings("unused")
	public String Price;
	@SuppressWarnings("unused")
	public int PriceCent;
	@SuppressWarnings("unused")
	public String Currency;
	@SuppressWarnings("unused")
	public String URLPP;
	@SuppressWarnings("unused")
	public int StockType;
	@SuppressWarnings("unused")
	public int PaymentType;

	@Override
	public String toString()
	{
		return "Subscription{" +
				"Type=" + Type +
				", Name='" + Name + '\'' +
				", Price='" + Price + '\'' +
				", PriceCent=" + PriceCent +
				", Currency='" + Currency + '\'' +
				", StockType=" + StockType +
				", PaymentType=" + PaymentType +
				'}';
	}
}
