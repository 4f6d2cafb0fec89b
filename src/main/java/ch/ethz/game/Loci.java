package ch.ethz.game;

import java.io.Serializable;
import java.util.Vector;

/**
 * One of the main classes of the ETH Game. A Loci describes a location of a player. Using
 * the Access Point list that a player detects, his location is described as a set of
 * AccessPoints and Lociis described as sets of AccessPoints to. Hierarchical locations
 * are nested sets of Locis. Final Loci, together with the player's contact name, mirrors
 * a position in real world.
 *
 */
class Loci implements Serializable {
	private static final long serialVersionUID = 3258134665209460537L;
	private String _name;
	private Vector _neighbours;
	private int _x;
	private int _y;
	private int _z;
	
	/**
	 * Constructs a Loci with an empty neighbourhood.
	 * 
	 * @param name
	 * 			position descript as String
	 */
	public Loci(String name) {
		_name = name;
		_neighbours = new Vector();
		_x = _y = _z = Integer.MAX_VALUE;
	}
	
	public Loci(String name, Vector neighbours, int x, int y, int z) {
		_name = name;
		_neighbours = neighbours;
		_x = x;
		_y = y;
		_z = z;
	}

	/**
	 * Accesses the neighbourhood of this Loci.
	 * 
	 * @return names of neighbouring contacts
	 */
	public Vector getNeighbours() {
		return _neighbours;
	}
	
	/**
	 * Accesses the name of this Loci.
	 * 
	 * @return this Loci's name
	 */
	public String getName() {
		return _name;
	}
	
	public int getX() {
		return _x;
	}
	
	public int getY() {
		return _y;
	}
	
	public int getZ() {
		return _z;
	}

	public String toString() {
		return _name+" with "+(_neighbours.size() == 0 ? "no" : ""+_neighbours.size())+" neighbour(s)"+
			(_x == Integer.MAX_VALUE ? "" : " at ("+_x+", "+_y+", "+_z+")");
	}
}
