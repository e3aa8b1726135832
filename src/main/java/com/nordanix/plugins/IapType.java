/*
 * Maps store item kinds to fixed integer codes passed to and from Unity. fromInt returns UNKNOWN
 * for any unmatched code, such as 2.
 */
package com.nordanix.plugins;

public enum IapType
{
	UNKNOWN(0), INAPPPURCHASE(1), INAPPPURCHASE_MANAGED(3), INAPPPURCHASE_UNMANAGED(5), SUBSCRIPTION(8);

	private final int value;

	private IapType(int type)
	{
		value = type;
	}

	public static IapType fromInt(int type)
	{
		for (IapType t : IapType.values())
			if (t.toInt() == type)
				return t;
		return IapType.UNKNOWN;
	}

	public int toInt()
	{
		return value;
	}
}
