/*
 * These tests check the Player that runs in this JVM as alice, against the shared Master. Scans
 * are fed by writing lines to a pipe that replaces System.in, and the WiFiSpotter reads them on a
 * thread of its own. The tests therefore wait with waitUntil for their effects. Screen checks
 * paint the Player into an offscreen image and sample pixels at fixed spots. One static Player
 * serves every test, so bob and carol may still be logged in from an earlier test.
 */
package ch.ethz.game;

import static ch.ethz.game.RunningMaster.*;
import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GraphicsEnvironment;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.ObjectOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.util.Date;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The one Player that fits in the JVM, alice at the Lab; its scans come through the Place Lab stand-in.
 */
public class PlayerTest {
	/**
	 * TYPE_INT_RGB pixels come back from getRGB with full alpha, and so does Color.BLACK.getRGB(),
	 * so the two compare equal.
	 */
	private static final int BLACK = Color.BLACK.getRGB();
	private static PipedOutputStream scans;
	private static Player player;

	/**
	 * System.in is replaced before the Player is built, so the spotter reads its scans from the
	 * pipe; the first scan must place alice at Lab before any test runs.
	 */
	@BeforeClass
	public static void startPlayer() throws Exception {
		RunningMaster.start();
		scans = new PipedOutputStream();
		System.setIn(new PipedInputStream(scans));
		player = new Player("alice", "wonder", "localhost");
		scan(AP1 + "=50");
		waitUntil(() -> player.getLoci() != null && "Lab".equals(player.getLoci().getName()));
	}

	/**
	 * The spotter reads whole lines, so each scan needs its newline, and the flush hands it to the
	 * reader at once.
	 */
	private static void scan(String line) throws Exception {
		scans.write((line + "\n").getBytes());
		scans.flush();
	}

	/**
	 * The pixel coordinates used in the tests assume this 1024 by 768 size.
	 */
	private static BufferedImage screen() {
		BufferedImage screen = new BufferedImage(1024, 768, BufferedImage.TYPE_INT_RGB);
		player.paint(screen.createGraphics());
		return screen;
	}

	/**
	 * Whether a line of white text stands on the screen at this height, right of x.
	 */
	private static boolean textAt(BufferedImage screen, int x, int baseline) {
		// Searches a box 150 pixels wide and eleven tall; a pixel counts as white when each colour
		// channel has its top three bits set, so 0xf0f0f0 matches but 0xc0c0c0 does not.
		for (int i = x; i < x + 150; i++)
			for (int j = baseline - 10; j <= baseline; j++)
				if ((screen.getRGB(i, j) & 0xe0e0e0) == 0xe0e0e0)
					return true;
		return false;
	}

	/**
	 * Each character goes straight to the first key listener's keyReleased with VK_UNDEFINED,
	 * bypassing the event queue.
	 */
	private static void type(String keys) {
		for (int i = 0; i < keys.length(); i++)
			player.getKeyListeners()[0].keyReleased(new KeyEvent(player, KeyEvent.KEY_RELEASED,
					System.currentTimeMillis(), 0, KeyEvent.VK_UNDEFINED, keys.charAt(i)));
	}

	@Test
	public void startOpensTheFullScreenWindowAndSaysIamToTheMaster() throws Exception {
		assertTrue(player.isShowing());
		assertSame(player, GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow());
		assertTrue(printed().contains("Players listener for alice is active and listening..."));
		assertTrue(printed().contains("+ alice enters the game..."));
		BufferedImage screen = screen();
		assertNotEquals(BLACK, screen.getRGB(900, 40)); // the title line
		assertNotEquals(BLACK, screen.getRGB(512, 200)); // the circle
		assertEquals(Styles.GAMERCOLOR.getRGB(), screen.getRGB(712, 382)); // the green box
		assertTrue(textAt(screen, 600, 368)); // with the player's name

		// A second Player started in the same JVM is expected to open no further window.
		int frames = Frame.getFrames().length;
		Player.main(new String[] { "bob", "builder" });
		assertEquals(frames, Frame.getFrames().length);
	}

	@Test
	public void aScanSendsIamOnlyWhenTheSeenAccessPointsChange() throws Exception {
		int before = count(printed(), "Send IAM! to Master...");
		// Adding an unknown access point changes the seen set, so exactly one IAM is expected.
		scan(AP1 + "=50 00:00:00:00:00:09=40");
		waitUntil(() -> player.getAPs().size() == 2);
		// Seven scans without the new access point keep it in the set, so no further IAM is sent;
		// the sleep lets the spotter thread handle them before counting.
		for (int i = 0; i < 7; i++)
			scan(AP1 + "=50"); // the other access point ages, but is still seen
		Thread.sleep(1000);
		assertEquals(before + 1, count(printed(), "Send IAM! to Master..."));

		scan(AP1 + "=60"); // the eighth scan without it drops it
		waitUntil(() -> count(printed(), "Send IAM! to Master...") == before + 2);
		assertEquals(aps(AP1), player.getAPs());
		assertEquals("Lab", player.getLoci().getName());
	}

	@Test
	public void theCrowdAtThePlayersLociChangesOnScreen() throws Exception {
		request(Common.IAM, new Iam("bob", "builder", aps(AP1)));
		waitUntil(() -> player.getLoci().getNeighbours().contains("bob"));
		// bob's arrival reaches alice as a notification and draws his box in the neighbours'
		// colour.
		assertEquals(Styles.NEIGHBOURSCOLOR.getRGB(), screen().getRGB(322, 342)); // the neighbour's box

		// bob moves from Lab to Hall, so Lab's notification no longer lists him and his box
		// disappears.
		request(Common.IAM, new Iam("bob", "builder", aps(AP2, AP3), "Lab"));
		waitUntil(() -> !player.getLoci().getNeighbours().contains("bob"));
		assertEquals("Lab", player.getLoci().getName());
		assertNotEquals(Styles.NEIGHBOURSCOLOR.getRGB(), screen().getRGB(322, 342));
	}

	@Test
	public void aMessageInStandsInABubbleBesideItsSender() throws Exception {
		request(Common.IAM, new Iam("carol", "singer", aps(AP1)));
		waitUntil(() -> player.getLoci().getNeighbours().contains("carol"));
		// Before any message arrives, the spot where the bubble will stand is still black.
		assertEquals(BLACK, screen().getRGB(212, 262));

		request(Common.HEY, new Message(new Iam("carol", "singer", aps(AP1)), "alice", "hello alice"));
		waitUntil(() -> player.hasMessagesFrom("carol"));
		assertEquals("hello alice", player.getLastMessageFrom("carol").getContent());
		assertNotEquals(BLACK, screen().getRGB(212, 262)); // the bubble

		request(Common.BYE, new Iam("carol", "singer", aps(AP1), "Lab"));
		waitUntil(() -> player.getLoci().getNeighbours().isEmpty());

		// A raw connection sends a message whose content is a Date. The Player is expected to
		// refuse the class, which shows in the output, and to keep carol's earlier message as the
		// last one.
		int refused = count(printed(), "InvalidClassException: java.util.Date");
		try (Socket s = new Socket("localhost", Common.PLAYERPORT)) {
			ObjectOutputStream out = new ObjectOutputStream(s.getOutputStream());
			out.writeUTF(Common.HEY);
			out.writeObject(new Message(new Iam("carol", "singer", aps(AP1)), "alice", new Date()));
			out.flush();
		} catch (SocketException e) { // the Player may drop the connection before all is written
		}
		waitUntil(() -> count(printed(), "InvalidClassException: java.util.Date") > refused);
		assertEquals("hello alice", player.getLastMessageFrom("carol").getContent());
	}

	@Test
	public void aTypedMessageGoesThroughTheMasterToItsRecipient() throws Exception {
		request(Common.IAM, new Iam("bob", "builder", aps(AP2, AP3)));
		// The newline ends the recipient; after it, only the "To:" line shows and the message line
		// is still empty.
		type("B" + KeyEvent.CHAR_UNDEFINED + "ob\n"); // Shift is released after the B
		assertTrue(textAt(screen(), 734, 415)); // "To: bob"
		assertFalse(textAt(screen(), 734, 439));
		type("hi bob");
		assertTrue(textAt(screen(), 734, 439)); // "Message: hi bob"

		type("\n");
		waitUntil(() -> player.hasMessagesFrom("alice")); // bob is on this machine, where alice listens
		assertEquals("bob", player.getLastMessageFrom("alice").getRecipient());
		assertEquals("hi bob", player.getLastMessageFrom("alice").getContent());
		// Once the message is sent, the entry lines are cleared from the screen.
		assertFalse(textAt(screen(), 734, 415));
	}

	@Test
	public void paintingAsksTheMasterOnceForTheCoordinatesOfEachAccessPoint() throws Exception {
		// The Robot samples the real screen, so this checks what the Player paints on its own, not
		// through screen().
		Robot robot = new Robot();
		scan(AP1 + "=50 " + AP3 + "=50");
		// the square of the access point at (850, 650) on the window
		waitUntil(() -> robot.getPixelColor(830, 640).getRGB() != BLACK);
		assertTrue(printed().contains("Coordinates are: [850, 650, 0]"));
		// Painting again must not ask for AP3 a second time, which shows the coordinates are kept
		// after the first reply.
		int asked = count(printed(), "Request coordinates of " + AP3);
		screen();
		assertEquals(asked, count(printed(), "Request coordinates of " + AP3));

		// Eight scans without AP3 drop it again, so later tests see only AP1.
		for (int i = 0; i < 8; i++)
			scan(AP1 + "=50"); // until it is dropped
		waitUntil(() -> player.getAPs().size() == 1);
	}
}
