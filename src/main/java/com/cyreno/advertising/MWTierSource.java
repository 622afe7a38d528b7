package com.cyreno.advertising;

/**
 * A source of a tier with its weight; weightLimit is the running total of the tier's weights up to
 * and including this source.
 */
public class MWTierSource
{
	public MWAdNetAdapter adapter;
	public int weight;
	/**
	 * For example, weights 2, 3 and 5 give limits 2, 5 and 10.
	 */
	public int weightLimit;

	public MWTierSource( MWAdNetAdapter adapter, int weight, int weightLimit )
	{
		this.adapter = adapter;
		this.weight = weight;
		this.weightLimit = weightLimit;
	}
}
