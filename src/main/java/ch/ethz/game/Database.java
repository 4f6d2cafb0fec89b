package ch.ethz.game;

import java.io.IOException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Vector;

public class Database {

	private static String url = "jdbc:mysql://localhost/ethGame?user=root&password=CHANGE_ME";
	private Connection con;
	private Statement sta;

	/**
	 * Loads the JDBC driver and sets up a new connection invoked when the
	 * database object is constructed
	 */
	public Database() {
		try {
			Class.forName("com.mysql.jdbc.Driver").newInstance();
			con = DriverManager.getConnection(url);
			sta = con.createStatement();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Test method which constructs one database object
	 * 
	 * @param args	not used
	 * @throws IOException
	 */
	public static void main(String[] args) throws IOException {
		new Database();
	}

	/**
	 * Inform the database that a user has logged out. The IP in "PlayerStates" is reset and the entry in "LociPlayers" is deleted
	 * @param username	the username of the user who have logged-out
	 * @param psw		the password of the user who has logged-out, or null to match the username only
	 */
	public void logout(String username, String psw) {
		try {
			// resetting CurrentIP column in PlayerStates table
			String query = "UPDATE PlayerStates SET CurrentIP = '0' "
					+ "WHERE PlayerID = (SELECT PlayerID " + "FROM Players "
					+ "WHERE Username = ? ";
			if (psw != null)
				query += "AND Password = ?";
			query += ")";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, username);
			if (psw != null)
				ps.setString(2, psw);
			ps.executeUpdate();
			ps.close();

			// deleting the positionof the user in LociPlayers table
			query = "DELETE FROM LociPlayers "
					+ "WHERE PlayerID = ( SELECT PlayerID FROM Players "
					+ "WHERE Username = ? ";
			if (psw != null)
				query += "AND Password = ?";
			query += ")";

			ps = con.prepareStatement(query);
			ps.setString(1, username);
			if (psw != null)
				ps.setString(2, psw);
			ps.execute();
			ps.close();

		} catch (Exception e) {
			System.err.println("Error : " + e);
		}
	}

	
	/**
	 * Locates the user in the database and returns his position as a Loci description
	 * @param username	user to be located
	 * @param psw		password of the user to be located
	 * @param ip		ip of the user to be located
	 * @param _aps		Access Point list to used to locate the user
	 * @return			description of the Loci the user is located at
	 */
	public String locate(String username, String psw, String ip, Vector _aps) {
		try {
			// first of all store the user's ip in the PlayerStates table
			String query = "UPDATE PlayerStates SET CurrentIP = ? "
					+ "WHERE PlayerID = (" + "SELECT PlayerID "
					+ "FROM Players " + "WHERE Username = ? "
					+ "AND Password = ?)";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, ip);
			ps.setString(2, username);
			ps.setString(3, psw);
			ps.executeUpdate();
			ps.close();

			// getting the current Loci using AccessPoints
			// if the user has already logged in he must be at something that is
			// defined by him
			// as an AccessPoint list (miniDomLoci)
			query = "SELECT CAP.Description FROM ("
				// current AccessPoint list of user - grouped by Loci ID, so
				// for each Loci is what was the user's AccessPoint list
				// describing
					+ "SELECT COUNT(*) C, L.Description, AP.MACAddress FROM "
					+ "  Locis L, LociAccessPoints LAP, AccessPoints AP "
					+ "WHERE L.LociID = LAP.LociID AND "
					+ "  AP.AccessPointID = LAP.AccessPointID AND "
					+ "(" + "AP.MACAddress = ? ";

			for (int i = 1; i < _aps.size(); i++) {
				query += "OR AP.MACAddress = ? ";
			}
			query += ") GROUP BY L.LOCIID" + ") CAP, "
			// AccessPoint list for each Loci
			+ "(SELECT COUNT(*) C, L.Description, AP.MACAddress FROM "
					+ "  Locis L, LociAccessPoints LAP, AccessPoints AP "
					+ "WHERE L.LociID = LAP.LociID AND "
					+ "  AP.AccessPointID = LAP.AccessPointID GROUP BY L.LociID"
					+ ") AAP "
					// clever comparison of the user's AccessPoint list with
					// Loci's AccessPoint list
					// If the quantity of elements in the user's list is equal
					// with the quantity of elements in
					// the Loci's list then they must be the same because the
					// user's list is inside the Loci's list
					+ "WHERE CAP.Description = AAP.Description AND CAP.C = AAP.C";

			ps = con.prepareStatement(query);
			for (int i = 0; i < _aps.size(); i++) {
				ps.setString(i + 1, String.valueOf(_aps.get(i)));
			}
			ResultSet rs = ps.executeQuery();

			// if something was found
			if (rs.next()) {
				String locis_desc = rs.getString("Description");
				ps.close();

				// store the current location of the user in LociPlayers table
				query = "DELETE FROM LociPlayers "
						+ "WHERE PlayerID = ( SELECT PlayerID FROM Players "
						+ "WHERE Username = ? "
						+ "AND Password = ?)";

				ps = con.prepareStatement(query);
				ps.setString(1, username);
				ps.setString(2, psw);
				ps.execute();
				ps.close();

				query = "INSERT INTO LociPlayers VALUES " + "("
						+ "(SELECT LociID FROM Locis "
						+ "WHERE Description = ?),"
						+ "(SELECT PlayerID FROM Players "
						+ "WHERE Username = ? AND Password = ?)" + ")";

				ps = con.prepareStatement(query);
				ps.setString(1, locis_desc);
				ps.setString(2, username);
				ps.setString(3, psw);
				ps.execute();
				ps.close();

				return locis_desc;
			}

			// if nothing have been found
			ps.close();
			return null;
		} catch (Exception e) {
			System.err.println("Error : " + e);
			return null;
		}
	}

	/**
	 * Retrieves the users 'close' to the 'place' specified in 'description' 
	 * @param description	Loci where to search for neighbours
	 * @return				Vector of String containing all the neighbours
	 */
	public Vector neighbours(String description) {
		try {
			String query = "SELECT Username FROM Players "
					+ "WHERE PlayerID IN ( SELECT PlayerID FROM LociPlayers "
					+ "	                  WHERE LociID = ("
					+ "               SELECT LociID FROM Locis "
					+ "               WHERE Description = ?))";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, description);
			ResultSet rs = ps.executeQuery();
			Vector aux = new Vector();

			while (rs.next()) {
				aux.add(rs.getString("Username"));
			}
			ps.close();

			return aux;
		} catch (Exception e) {
			System.err.println("Error : " + e);
			return null;
		}
	}

	/**
	 * Queries the database for the last IP of player 'username'.
	 * @param username	String containing the username of the player whose IP is to be found
	 * @return			String representing the IP where the user logged last in
	 */
	public String getIP(String username) {
		try {
			String query = "SELECT PS.CurrentIP FROM Players P, PlayerStates PS "
					+ "WHERE P.PlayerID = PS.PlayerID " + "AND P.Username = ?";

			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, username);
			ResultSet rs = ps.executeQuery();

			// if something was found
			if (rs.next()) {
				String currentIP = rs.getString("CurrentIP");
				ps.close();
				return currentIP;
			}

			// if nothing was found
			ps.close();
			return null;

		} catch (Exception e) {
			System.err.println("Error : " + e);
			return null;
		}
	}

	
	public Vector getCoordinates(String _ap){
		try{
			String query = "SELECT Latitude, Longitude, Altitude "+
					"FROM AccessPoints WHERE MACAddress = ?";
			
			PreparedStatement ps = con.prepareStatement(query);
			ps.setString(1, _ap);
			ResultSet rs = ps.executeQuery();
			
			if(rs.next()){
				Vector aux = new Vector();
				
				aux.add(new Integer(rs.getInt("Latitude")));
				aux.add(new Integer(rs.getInt("Longitude")));
				aux.add(new Integer(rs.getInt("Altitude")));
				
				ps.close();
				return aux;
			}
			ps.close();
			
		}catch(Exception e){
			e.printStackTrace();
		}
		
		return null;
	}
	
	
	public int usersOnline(){
		try{
			String query = "SELECT COUNT(*) C FROM PlayerStates WHERE CurrentIP != '0'";
			
			ResultSet rs = sta.executeQuery(query);
			
			if(rs.next()){
				return rs.getInt("C");
			}
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return 0;
	}
	
	public Vector locisAccessed(){
		try{
			Vector aux = new Vector();
			String query = "SELECT Description "+
					"FROM Locis "+
					"WHERE LociID IN (SELECT LociID FROM LociPlayers GROUP BY LociID)";
			
			ResultSet rs = sta.executeQuery(query);
			
			while(rs.next()){
				aux.add(rs.getString("Description"));
			}
			
			return aux;
			
		}catch(Exception e){
			e.printStackTrace();
		}
		return null;
	}
}
