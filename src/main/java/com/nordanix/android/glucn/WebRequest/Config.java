package com.nordanix.android.glucn.WebRequest;

/**
 * Process-wide state of the code redemption: the game's goods receiver and the server's last reply.
 */
public class Config {
	static GameSenderInterface m_goodsSender = null;
	static String m_strServerText = "";
}
