package ch.ethz.game;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Arrays;
import java.util.Vector;
import java.util.function.BooleanSupplier;
import java.util.regex.Pattern;

/**
 * The real Master, started once in the test JVM on the sample database (src/main/sql/ethGame.sql),
 * and all that the JVM prints.
 */
class RunningMaster {
	static final String AP1 = "00:11:22:33:44:01", AP2 = "00:11:22:33:44:02", AP3 = "00:11:22:33:44:03";
	private static ByteArrayOutputStream printed;

	/**
	 * Starts the Master unless it runs, and logs all sample players out.
	 */
	static synchronized void start() throws Exception {
		if (printed == null) {
			printed = new ByteArrayOutputStream();
			System.setOut(tee(System.out));
			System.setErr(tee(System.err));
			Thread master = new Thread() {
				public void run() {
					try {
						Master.main(new String[] { "-stats", "-debug", "-report" });
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			master.setDaemon(true);
			master.start();
			waitUntil(() -> printed().contains("is active and listening..."));
		}
		String[] players = { "alice", "bob", "carol" };
		for (int i = 0; i < players.length; i++)
			Master.db.logout(players[i], null);
	}

	private static PrintStream tee(final PrintStream original) {
		return new PrintStream(new OutputStream() {
			public void write(int b) {
				original.write(b);
				printed.write(b);
			}
		}, true);
	}

	static String printed() {
		return printed.toString();
	}

	static int count(String text, String part) {
		return text.split(Pattern.quote(part), -1).length - 1;
	}

	static void waitUntil(BooleanSupplier condition) throws InterruptedException {
		for (int i = 0; i < 100 && !condition.getAsBoolean(); i++)
			Thread.sleep(100);
		assertTrue(condition.getAsBoolean());
	}

	static Vector aps(String... macs) {
		return new Vector(Arrays.asList(macs));
	}

	/**
	 * Sends a request to the Master as a Player does, who waits for no reply to a message.
	 * @return	the Master's reply, or null where it sends none within three seconds or drops the connection
	 */
	static Object request(String type, Object object) throws Exception {
		try (Socket s = new Socket("localhost", Common.MASTERPORT)) {
			s.setSoTimeout(3000);
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			out.writeUTF(type);
			out.writeObject(object);
			return type.equals(Common.HEY) ? null : in.readObject();
		} catch (EOFException | SocketException | SocketTimeoutException e) {
			return null;
		}
	}

	/**
	 * Takes one notification on the players' port as a Player does.
	 * @return	its type and its object
	 */
	static Object[] receive(ServerSocket players) throws Exception {
		try (Socket s = players.accept()) {
			new ObjectOutputStream(s.getOutputStream());
			ObjectInputStream in = new ObjectInputStream(s.getInputStream());
			return new Object[] { in.readUTF(), in.readObject() };
		}
	}
}
