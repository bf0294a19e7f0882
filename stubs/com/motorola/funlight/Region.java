package com.motorola.funlight;

/**
 * Stand-in for a FunLight region (see FunLight): keeps its colour; getControl always grants it.
 */
public class Region
{
	public int color;

	public void setColor(int color)
	{
		this.color = color;
	}

	public int getControl()
	{
		return 0;
	}
}
