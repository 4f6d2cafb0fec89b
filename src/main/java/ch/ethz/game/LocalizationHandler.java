/*
 * Serves one accepted master connection on its own thread. It reads a UTF request tag, then a
 * serialized object whose classes must pass isPermittedClass, and dispatches on the tag. IAM
 * locates the player through Master.db and replies with a Loci, then pushes Loci updates to
 * players at the new and the previous location. BYE logs the player out and notifies those left
 * behind, HEY refreshes the sender's location and relays the message, and COO returns an access
 * point's coordinates. notifyUser and forwardMessage open outbound connections to the player port
 * and log out any recipient they cannot reach.
 */
package ch.ethz.game;

import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.Iterator;
import java.util.Vector;

/**
 * This class is responsible to localize players registering with ETHGame. 
 *
 */
public class LocalizationHandler extends Thread {
	private Socket socket = null;
	/**
	 * Read timeout in milliseconds for outbound connections to players.
	 */
	private final int TIMEOUT = 2000;
	/**
	 * The caller's address; locate stores it as the player's current IP, and getIP later uses it
	 * to reach that player.
	 */
	private String ip = null;

	/**
	 * Creates a handler for one request of a player and remembers the player's ip address.
	 * @param socket	Socket with the player as the client talking over the I/O streams.
	 */
	public LocalizationHandler(Socket socket) {
		super("LocalizationHandler");
		this.socket = socket;
		ip = socket.getInetAddress().getHostAddress();

	}

	/**
	 * Handles a single request upon starting thread.
	 */
	public void run() {
		try {
			// The output stream is built before the input stream because the ObjectInputStream
			// constructor blocks until it reads the peer's stream header.
			ObjectOutputStream out = new ObjectOutputStream(socket
					.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(socket
					.getInputStream()) {
				// Each class descriptor in the stream is checked here before the class is loaded,
				// so nested objects such as Vector contents and a Message's sender are covered
				// too.
				protected Class resolveClass(ObjectStreamClass desc)
						throws IOException, ClassNotFoundException {
					String className = desc.getName();
					if (!isPermittedClass(className)) {
						throw new InvalidClassException(className, "Unexpected serialized class");
					}
					return super.resolveClass(desc);
				}
			};

			// The tag always comes before the object; an unrecognised tag gets no reply and the
			// connection is just closed.
			String request = in.readUTF();
			Loci whereAmI = null;
			Iam iam = null;

			if (request.equals(Common.IAM)) {
				iam = (Iam) in.readObject();

				// A null access point list marks the first login: the reply is a fixed Online Loci
				// with no neighbours and MAX_VALUE coordinates, which Loci.toString treats as
				// unknown, and the database is not touched.
				if (iam.getAPs() == null) {
					// special message for intitial login
					System.out.println("+ "+iam.getName()+" enters the game...");
					whereAmI = new Loci(Common.ONLINE, new Vector(), Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
					out.writeObject(whereAmI);
				} else {
					// standard Loci request
					System.out.println("? "+iam.getName()+" requests Loci information...");
					
					// locate stores the caller's IP, moves the player to the matching Loci and
					// returns its description, or null if none matches.
					String newLocisDescription = Master.db.locate(iam.getName(), iam.getPassword(), ip, iam.getAPs());
					Vector newNeighbours = Master.db.neighbours(newLocisDescription);
					// Coordinates are looked up only when a Loci was found, using the first access
					// point in the player's list.
					Vector newCoordinates = newLocisDescription == null ? null : Master.db.getCoordinates((String) iam.getAPs().firstElement());
					
					if (newCoordinates != null) {
						// getCoordinates gives either null or three Integers in latitude,
						// longitude, altitude order, which become x, y, z.
						if (newCoordinates.size() > 2) 
							whereAmI = new Loci(newLocisDescription, newNeighbours, ((Integer) newCoordinates.get(0)).intValue() , ((Integer) newCoordinates.get(1)).intValue(),((Integer) newCoordinates.get(2)).intValue());
						else
							whereAmI = new Loci(newLocisDescription, newNeighbours, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
					}
					else whereAmI = new Loci(newLocisDescription, newNeighbours, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
									
					// This block only logs.
					if (newNeighbours != null) {
						if (iam.getName() != null || Master.debug) {
							if (Master.debug) System.out.println("  ------------------------------------------------------");
							System.out.println("  Loci:       " + whereAmI);
							if (Master.debug && whereAmI.getNeighbours().size() > 0) {
								System.out.println("  Neighbours: " + whereAmI.getNeighbours());
							}
							if (Master.debug) System.out.println("  ------------------------------------------------------");
						}
					}
					
					// send response to player
					out.writeObject(whereAmI);

					// Neighbours are notified only when the Loci changed. A null old name never
					// equals a description, so a player's first located request always notifies.
					if (iam != null && newLocisDescription != null && !newLocisDescription.equals(iam.getOldLociName())) {
						if (Master.debug) System.out.println("  Notify neighbours at new Loci "+newLocisDescription+"...");
						Iterator neighbourIterator = null; 
						if (newNeighbours != null) {
							neighbourIterator = newNeighbours.iterator();
							String name = null;
							while (neighbourIterator.hasNext()) {
								name = (String) neighbourIterator.next();
								// The requester is in the list because locate has just inserted
								// them, so they are skipped.
								if (!name.equals(iam.getName())) {
									notifyUser(name, whereAmI);									
								}
							}
						}						
						
						if (iam.getOldLociName() != null) {
							if (Master.debug) System.out.println("  Notify neighbours at previous Loci "+iam.getOldLociName()+"...");
							// Queried after locate moved the player, so this lists only those
							// still at the previous Loci.
							Vector oldNeighbours = Master.db.neighbours(iam.getOldLociName());
							Loci oldLoci = new Loci(iam.getOldLociName(), oldNeighbours, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
							neighbourIterator = oldNeighbours.iterator();
							String name = null;
							while (neighbourIterator.hasNext()) {
								name = (String) neighbourIterator.next();
								if (!name.equals(iam.getName())) {
									notifyUser(name, oldLoci);
								}
							}
						}
					}
				}
			} else if (request.equals(Common.BYE)) {
				String oldLociName;
				String name;
				Iam quitter = (Iam) in.readObject();

				// The Loci being left comes from the client's own Iam, not from the database.
				oldLociName = quitter.getOldLociName();
				String psw = quitter.getPassword();
				if (psw == null) psw = "";
				// Logout runs first: it sets CurrentIP to '0', which usersOnline counts as
				// offline, and deletes the player's LociPlayers row.
				Master.db.logout(quitter.getName(), psw);

				Vector neighbours = Master.db.neighbours(oldLociName);
				Iterator iterator;

				System.out.println("- "+quitter.getName()+" has left the game...");
				
				Loci oldLoci = new Loci(oldLociName, neighbours, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
				// The quitter gets the old Loci with its remaining neighbours as acknowledgement.
				out.writeObject(oldLoci);

				if (neighbours != null) {
					iterator = neighbours.iterator();
					while (iterator.hasNext()) {
						name = (String) iterator.next();
						if (!name.equals(quitter.getName())) {
							// inform all remaining neighbours of this user
							notifyUser(name, oldLoci);
						}
					}
				}
			} else if (request.equals(Common.HEY)) {
				Message m = (Message) in.readObject();
				iam = m.getSender();

				// The sender's IP and Loci are refreshed first and the result is discarded. Only
				// the recipient's stored IP matters for delivery.
				Master.db.locate(iam.getName(), iam.getPassword(), ip, iam.getAPs());
				// now forward message to receiver using some table in database
				System.out.println("> Forward message to "+m.getRecipient()+"...");
				forwardMessage(m);
			} else if (request.equals(Common.COO)) {
				// The COO payload is a single MAC address string. The reply is the coordinate
				// Vector, or null if the address is unknown.
				String ap = (String) in.readObject();
				
				Vector coords = Master.db.getCoordinates(ap);
				if (Master.debug) System.out.println("Coordinates are: " + coords);
				out.writeObject(coords);
			}

			out.close();
			in.close();
			socket.close();
		} catch (Exception e) {
			// Any failure ends the exchange without a reply, including a rejected class, a bad
			// cast or an I/O error.
			System.out.println("  Communication with "+ip+" canceled.");
			try { socket.close(); } catch (IOException e1) { }
		}
	}
	
	/**
	 * Tells whether objects of the given class may be read from a player's request or the Master's notification.
	 * @param className	the fully qualified name of the class
	 * @return			true if the class belongs to the game's messages or their contents
	 */
	static boolean isPermittedClass(String className) {
		// Allows the game package, String, Vector with its Object[] backing array, and the boxed
		// primitives with their Number superclass, which deserialization resolves along with
		// Integer.
		return className.startsWith("ch.ethz.game.")
				|| className.equals("java.lang.String")
				|| className.equals("java.util.Vector")
				|| className.equals("[Ljava.lang.Object;")
				|| className.equals("[Ljava.lang.String;")
				|| className.equals("java.lang.Number")
				|| className.equals("java.lang.Integer")
				|| className.equals("java.lang.Long")
				|| className.equals("java.lang.Short")
				|| className.equals("java.lang.Byte")
				|| className.equals("java.lang.Double")
				|| className.equals("java.lang.Float")
				|| className.equals("java.lang.Boolean")
				|| className.equals("java.lang.Character");
	}

	/**
	 * Establishes a communication link to a player and sends out an update of his neighbourhood. 
	 * @param name 	the name of the player to be notified.
	 * @param loci	the new location
	 */
	private void notifyUser(String name, Loci loci) {
		System.out.println("! Notify "+name+"...");
		Socket socket = null;
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		try {
			// connect to client
			socket = new Socket(Master.db.getIP(name), Common.PLAYERPORT);
			socket.setSoTimeout(TIMEOUT);
			// The input stream is opened even though nothing is read. Its constructor waits for
			// the player's header, so a silent player times out after TIMEOUT and is logged out
			// below.
			out = new ObjectOutputStream(socket.getOutputStream());
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			System.err.println("  Could not connect to "+name+". \n- Throw out "+name+".");
			// A null password makes logout match on the username alone.
			Master.db.logout(name, null);
			try { if (socket != null) socket.close(); } catch (IOException e1) { }
			return;
		}
		
		try {
			// The WOW tag followed by the Loci mirrors the tag-then-object framing this handler
			// reads.
			out.writeUTF(Common.WOW);
			out.writeObject(loci);
			out.close();
			in.close();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Works like notifyUser but sends the HEY tag with the whole Message. The recipient name was
	 * already lowercased and trimmed by Message, as Iam does for player names.
	 */
	private void forwardMessage(Message m) {
		Socket socket = null;
		ObjectOutputStream out = null;
		ObjectInputStream in = null;
		
		try {
			// connect to client
			socket = new Socket(Master.db.getIP(m.getRecipient()), Common.PLAYERPORT);
			socket.setSoTimeout(TIMEOUT);
			out = new ObjectOutputStream(socket.getOutputStream());
			in = new ObjectInputStream(socket.getInputStream());
		} catch (IOException e) {
			System.err.println("  Could not connect to "+m.getRecipient()+". \n- Throw out "+m.getRecipient()+".");
			// An unreachable recipient is logged out, and the message is dropped without telling
			// the sender.
			Master.db.logout(m.getRecipient(), null);
			try { if (socket != null) socket.close(); } catch (IOException e1) { }
			return;
		}

		try {
			if (Master.debug) System.out.println("  "+m);
			out.writeUTF(Common.HEY);
			out.writeObject(m);
			out.close();
			in.close();
			socket.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
