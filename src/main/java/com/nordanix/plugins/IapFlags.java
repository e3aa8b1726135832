package com.nordanix.plugins;

public final class IapFlags {
	// no flags
	public static final int NONE = 0;

	// sent by onReceiptPending and its derivative calls
	// meaning that this receipt was requested in queryOwnedItems
	public static final int QUERIED = 1;

	// sent by the sandbox purchase flow
	public static final int SANDBOXED = 2;
}
