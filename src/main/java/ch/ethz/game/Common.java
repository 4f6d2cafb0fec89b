/*
 * Shared constants: the four-character tags that open each socket exchange, the name and version
 * of the master's status, and the player and master TCP ports.
 */
package ch.ethz.game;

public class Common {
	// Communication
	public static final String WOW = "WOW!";
	public static final String HEY = "HEY!";
	public static final String IAM  = "IAM!";
	public static final String BYE = "BYE!";
	public static final String COO = "COO!";
	
	// Master
	public static final String ONLINE = "Online";
	public static final String VERSION = "v0.2302";

	
	// Network Port for Master and Player
	public final static int PLAYERPORT = 6969;
	public final static int MASTERPORT = 6970;
}
