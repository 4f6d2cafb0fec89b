package ch.ethz.game;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Main class for the acting server. It listens to the server's port, and opens a connection to the db on the localhost.
 * Furthermore it takes calls the LocalizationHandler if something comes in to the server's port
 */
public class Master {	
	public static Database db;
	private static boolean logStat = false;
	public static boolean debug = false;
	public static boolean report = false;
	private static final long REPORTINTERVAL = 20000;
	public static String ip;
	
	
	private static class ObservingReporter extends Thread {
		public ObservingReporter() {
			super("Observing Reporter");
		}
		
		public void run(){
			try{
				while (true) {
					Thread.sleep(REPORTINTERVAL);
					System.out.println("i Report\n"+
							"    players online:   "+db.usersOnline()+"\n"+
							"    Locis with players: "+db.locisAccessed());
				}
			}catch(Exception e){
			}
		}
	}
	
	public static void main(String[] args) throws IOException {
		for (int i = 0; i < args.length; i++) {
			logStat |= args[i].equalsIgnoreCase("-stats");
			debug |= args[i].equalsIgnoreCase("-debug");
			debug |= args[i].equalsIgnoreCase("-verbose");
			report |= args[i].equalsIgnoreCase("-report");
		}
		
		ServerSocket serverSocket = null;

		System.out.println("ETHGame Master "+Common.VERSION);
		if (logStat) System.out.println("  Emit time measurements.");
		if (debug) System.out.println("  Emit debug information.");
		if (report) System.out.println("  Emit reports regularly.");
		
		// Create Database object (constructor)
		db = new Database();

		// Create ServerSocket object
		try {
			serverSocket = new ServerSocket(Common.MASTERPORT);
		} catch (IOException e) {
			System.err.println("e Could not create Master on port " + Common.MASTERPORT);
			System.exit(-1);
		}
		
		try{
			ip = InetAddress.getLocalHost().getHostAddress();
		}catch(Exception e){
			e.printStackTrace();
		}
		
		if(report){
			new ObservingReporter().start();
		}
		
		long timeBeforeAccept, timeAfterAccept = System.currentTimeMillis();
		long requestCount = 0; 
		
		// create LocalizationHandler threads to handle requests to the ServerSocket
		System.out.println("  Master at "+ip+" is active and listening...");
		while (true) {
			timeBeforeAccept = timeAfterAccept;
			
			Socket client = serverSocket.accept();
			timeAfterAccept = System.currentTimeMillis();
			new LocalizationHandler(client).start();
			
			if (logStat) System.out.println("i Statistics:\n"+
									"    time between requests:      "+(timeAfterAccept-timeBeforeAccept)+" msec\n"+
									"    number of requests handled: "+(++requestCount));
		}
	}
}
