package ch.ethz.game;

import java.io.Serializable;
import java.util.Vector;

/**
 * This class represents a contact at the master's side from a player to the master. Player and server
 * communicate with each other via instances of this class.
 * 
 */
class Iam implements Serializable {
	private static final long serialVersionUID = 3616443510107090992L;
	private Vector _aps;
	private String _name, _password, _oldLociName;

	/**
	 * Constructs a Iam object representing a new contact with the server.
	 * 
	 * @param name	player's name as String
	 * @param psw	player's password as String
	 * @param aps	a Vector containing all access points that are in player's wlan signal range
	 */
	public Iam(String name, String psw, Vector aps) {
		this._name = name.toLowerCase();
		_password = psw;
		if (_password == null) _password = "";
		this._aps = aps;
	}

	/**
	 * Constructs a Iam object representing the update of a player's location.
	 * 
	 * @param name 			player's name as String
	 * @param psw 			player's password as String
	 * @param aps 			a Vector containing all access points that are in player's wlan signal range
	 * @param oldLociName 	a String containing the name of the Loci where the player used to be.
	 */
	public Iam(String name, String psw, Vector aps, String oldLociName) {
		this(name, psw, aps);
		_oldLociName = oldLociName;
	}

	public String getName() {
		return _name;
	}

	public String getPassword() {
		return _password;
	}

	public Vector getAPs() {
		return _aps;
	}
	
	public String getOldLociName() {
		return _oldLociName;
	}
	
	public String toString() {
		return "IAM: name="+_name+", password="+_password+", oldloci="+_oldLociName+", aps="+_aps;
	}
	
}
