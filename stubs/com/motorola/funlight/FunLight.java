package com.motorola.funlight;

/**
 * Stand-in for the Motorola FunLight device API, which no registry serves: only what Light calls.
 * The emulator has no lights, so a region only keeps the colour it is given.
 */
public class FunLight
{
	private static Region[] regions = new Region[8];

	public static Region getRegion(int id)
	{
		if (regions[id] == null)
		{
			regions[id] = new Region();
		}
		return regions[id];
	}
}
