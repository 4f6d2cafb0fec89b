/*
 * These tests check the Master that RunningMaster runs once in this JVM, talking to it over its
 * port with request() as a Player would. They check its replies, what it prints and what its
 * database records. Tests that expect notifications bind the players' port themselves and take
 * each one with receive(), since players logged in from this host are recorded at 127.0.0.1.
 * Printed output piles up across tests, so checks either match text that appears once or count
 * occurrences before and after.
 */
package ch.ethz.game;

import static ch.ethz.game.RunningMaster.*;
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Arrays;
import java.util.Date;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;

public class MasterTest {

	/**
	 * start() launches the Master only on its first call, but every call logs alice, bob and carol
	 * out, so no test sees another test's logins.
	 */
	@Before
	public void startMaster() throws Exception {
		RunningMaster.start();
	}

	/**
	 * The five-second timeout makes receive() fail with SocketTimeoutException instead of hanging
	 * when no notification comes. Callers close the socket with try-with-resources so that the
	 * next test can bind the port again.
	 */
	private static ServerSocket players() throws Exception {
		ServerSocket players = new ServerSocket(Common.PLAYERPORT);
		players.setSoTimeout(5000);
		return players;
	}

	/**
	 * Runs a main class in a fresh JVM with the same classpath and stderr merged into stdout, and
	 * returns "exitstatus:output", e.g. "0:" for a silent normal exit; all output is read before
	 * waitFor so the child never blocks on a full pipe.
	 */
	private static String run(String mainClass) throws Exception {
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), mainClass).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes());
		return p.waitFor() + ":" + output;
	}

	@Test
	public void startPrintsItsOptionsAndExitsWhenThePortIsTaken() throws Exception {
		assertTrue(printed().contains("ETHGame Master v0.2302\n  Emit time measurements.\n"
				+ "  Emit debug information.\n  Emit reports regularly.\n"));
		assertTrue(printed().matches("(?s).*  Master at \\S+ is active and listening\\.\\.\\..*"));

		// The port is already held by the running Master, so the test expects the second one to
		// print its banner and an error line and then exit with status 255.
		String second = run("ch.ethz.game.Master");
		assertTrue(second, second.startsWith("255:ETHGame Master v0.2302\n"));
		assertTrue(second, second.contains("e Could not create Master on port 6970"));
	}

	@Test
	public void loginAnswersTheOnlineLoci() throws Exception {
		Loci online = (Loci) request(Common.IAM, new Iam("Alice", "wonder", null));
		assertEquals(Common.ONLINE, online.getName());
		assertTrue(printed().contains("+ alice enters the game..."));
	}

	@Test
	public void locateFindsTheLociAllOfWhoseAccessPointsAreSeen() throws Exception {
		// Seeing AP3 and AP2 together places bob at Hall, and the reply lists him as its only
		// neighbour.
		Loci hall = (Loci) request(Common.IAM, new Iam("bob", "builder", aps(AP3, AP2)));
		assertEquals("Hall", hall.getName());
		assertEquals(Arrays.asList(850, 650, 0), Arrays.asList(hall.getX(), hall.getY(), hall.getZ()));
		assertEquals(aps("bob"), hall.getNeighbours());
		assertEquals("127.0.0.1", Master.db.getIP("bob"));
		assertEquals(aps("bob"), Master.db.neighbours("Hall"));

		// AP2 alone matches no Loci, so the reply has a null name and no neighbours.
		Loci none = (Loci) request(Common.IAM, new Iam("carol", "singer", aps(AP2)));
		assertNull(none.getName());
		assertTrue(none.getNeighbours().isEmpty());

		// With a wrong password alice is expected to stay logged out, with IP "0", and Lab stays
		// empty.
		request(Common.IAM, new Iam("alice", "wrong", aps(AP1)));
		assertEquals("0", Master.db.getIP("alice"));
		assertTrue(Master.db.neighbours("Lab").isEmpty());
	}

	@Test
	public void locateNotifiesThePlayersAtTheNewAndThePreviousLoci() throws Exception {
		// These logins come before the players' port is bound, so any notification they cause
		// finds no listener and is never taken by receive().
		request(Common.IAM, new Iam("carol", "singer", aps(AP1)));
		request(Common.IAM, new Iam("bob", "builder", aps(AP2, AP3)));
		try (ServerSocket players = players()) {
			// "Hall" is alice's previous Loci; the two receive calls assume the new Loci, Lab, is
			// notified before the previous one.
			request(Common.IAM, new Iam("alice", "wonder", aps(AP1), "Hall"));

			Object[] atNew = receive(players);
			assertEquals(Common.WOW, atNew[0]);
			assertEquals("Lab", ((Loci) atNew[1]).getName());
			assertTrue(((Loci) atNew[1]).getNeighbours().containsAll(aps("alice", "carol")));
			Object[] atPrevious = receive(players);
			assertEquals("Hall", ((Loci) atPrevious[1]).getName());
			assertEquals(aps("bob"), ((Loci) atPrevious[1]).getNeighbours());
		}
	}

	@Test
	public void logoutAnswersAndNotifiesThePlayersLeftAtTheOldLoci() throws Exception {
		request(Common.IAM, new Iam("alice", "wonder", aps(AP1)));
		try (ServerSocket players = players()) {
			request(Common.IAM, new Iam("carol", "singer", aps(AP1)));
			// This takes the notification that carol's entry sends to alice, so the next receive
			// gets the one caused by the BYE.
			receive(players);

			Loci left = (Loci) request(Common.BYE, new Iam("carol", "singer", aps(AP1), "Lab"));
			assertEquals("Lab", left.getName());
			assertEquals(aps("alice"), left.getNeighbours());
			Object[] notified = receive(players);
			assertEquals(Common.WOW, notified[0]);
			assertEquals(aps("alice"), ((Loci) notified[1]).getNeighbours());
		}
		assertEquals("0", Master.db.getIP("carol"));
		assertEquals(aps("alice"), Master.db.neighbours("Lab"));
	}

	@Test
	public void aMessageReachesItsRecipientOrThrowsHimOut() throws Exception {
		request(Common.IAM, new Iam("bob", "builder", aps(AP2, AP3)));
		try (ServerSocket players = players()) {
			// The delivered message names "bob" although it was sent to "Bob ", so the recipient
			// is expected to come out trimmed and lower-cased.
			request(Common.HEY, new Message(new Iam("alice", "wonder", null), "Bob ", "hello"));
			Object[] got = receive(players);
			assertEquals(Common.HEY, got[0]);
			assertEquals("bob", ((Message) got[1]).getRecipient());
			assertEquals("hello", ((Message) got[1]).getContent());
		}
		// Nothing listens on the players' port any more, so delivery to bob fails and the Master
		// is expected to throw him out; waitUntil polls for up to ten seconds.
		request(Common.HEY, new Message(new Iam("alice", "wonder", null), "bob", "anybody there?"));
		waitUntil(() -> printed().contains("- Throw out bob."));
		assertEquals("0", Master.db.getIP("bob"));
	}

	@Test
	public void coordinatesOfAnAccessPoint() throws Exception {
		assertEquals(Arrays.asList(850, 650, 0), request(Common.COO, AP3));
		// request returns null both for no reply within three seconds and for a null reply, so
		// this cannot tell the two apart.
		assertNull(request(Common.COO, "00:00:00:00:00:00"));
	}

	@Test
	public void aRequestWithAnUnexpectedClassIsCanceled() throws Exception {
		int before = count(printed(), "Communication with 127.0.0.1 canceled.");
		Vector aps = aps(AP1);
		// A Date inside the access-point list is expected to make the Master cancel the exchange
		// without a reply, print the cancel line exactly once more and leave alice logged out.
		aps.add(new Date());
		assertNull(request(Common.IAM, new Iam("alice", "wonder", aps)));
		assertEquals(before + 1, count(printed(), "Communication with 127.0.0.1 canceled."));
		assertEquals("0", Master.db.getIP("alice"));
	}

	@Test
	public void optionsPrintStatisticsDebugAndReportsAgainAndAgain() throws Exception {
		request(Common.IAM, new Iam("carol", "singer", aps(AP1)));
		assertTrue(printed().matches("(?s).*i Statistics:\n    time between requests:      \\d+ msec\n"
				+ "    number of requests handled: \\d+\n.*"));
		assertTrue(printed().contains("  Neighbours: [carol]\n"));
		assertTrue(printed().contains("  Notify neighbours at new Loci Lab...\n"));
		// Waits up to sixty seconds for two reports; reports printed during earlier tests count
		// too, so the loop may end at once.
		for (int i = 0; i < 60 && count(printed(), "i Report\n") < 2; i++)
			Thread.sleep(1000);
		assertTrue(count(printed(), "i Report\n") >= 2);
		assertTrue(printed().matches("(?s).*i Report\n    players online:   \\d+\n    Locis with players: \\[.*"));
	}

	@Test
	public void theConnectionCheckIsQuietUnlessTheDatabaseIsDown() throws Exception {
		// With the database reachable, the check prints nothing and exits with status 0.
		assertEquals("0:", run("ch.ethz.game.Database"));

		// Reflection swaps the static url, and the finally block restores it even if the
		// constructor throws.
		Field url = Database.class.getDeclaredField("url");
		url.setAccessible(true);
		Object running = url.get(null);
		url.set(null, "jdbc:mysql://localhost:1/ethGame"); // as with MariaDB stopped
		try {
			new Database();
		} finally {
			url.set(null, running);
		}
		// The constructor must not throw here, because nothing catches it; the failure is expected
		// only in the printed output.
		assertTrue(printed().contains("Communications link failure"));
	}
}
