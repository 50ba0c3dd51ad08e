/*
 * Converts between the five compression levels and their positions 0 to 4. Out-of-range numbers
 * and a null level fall back to Disabled.
 */
package com.valmenex.terminal.ssh;

public enum CompressionLevel
{
	Disabled, 
	Low, 
	Normal, 
	Good, 
	High;
	
	public static int getValue(CompressionLevel compressionLevel)
	{
		int value = 0;
				
		for (int i = 0; i < CompressionLevel.values().length; i++)
		{
			if (CompressionLevel.values()[i] == compressionLevel)
			{
				value = i;
				
				break;
			}
		}
		
		return value;
	}
	
	/**
	 * For example, getLevel(4) gives High and getLevel(9) gives Disabled.
	 */
	public static CompressionLevel getLevel(int intLevel) 
	{
		return intLevel < CompressionLevel.values().length && intLevel >= 0 ? CompressionLevel.values()[intLevel] : CompressionLevel.Disabled;
	}
}
