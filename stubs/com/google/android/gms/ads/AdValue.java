// Stand-in for the Google Mobile Ads SDK's AdValue (not the real SDK): the value of a paid event.
// The stand-ins know no price, so they report a zero value of unknown precision and no currency.
package com.google.android.gms.ads;

public final class AdValue
{
	public interface PrecisionType
	{
		int UNKNOWN = 0;
	}

	private final int precisionType;
	private final String currencyCode;
	private final long valueMicros;

	public AdValue( int precisionType, String currencyCode, long valueMicros )
	{
		this.precisionType = precisionType;
		this.currencyCode = currencyCode;
		this.valueMicros = valueMicros;
	}

	public int getPrecisionType()
	{
		return precisionType;
	}

	public String getCurrencyCode()
	{
		return currencyCode;
	}

	public long getValueMicros()
	{
		return valueMicros;
	}
}
