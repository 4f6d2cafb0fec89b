package ch.ethz.game;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.TexturePaint;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.awt.geom.RoundRectangle2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.imageio.ImageIO;

import org.placelab.core.BeaconMeasurement;
import org.placelab.core.Measurement;
import org.placelab.core.WiFiReading;
import org.placelab.spotter.Spotter;
import org.placelab.spotter.SpotterException;
import org.placelab.spotter.SpotterListener;
import org.placelab.spotter.WiFiSpotter;

/**
 * A player
 */
class Player extends Frame implements SpotterListener {

    private static final long serialVersionUID = 3978425840617010489L;

    /**
     * How fast are no more visible APs forgotten?
     */
    private final int DECREASE = 12; // per scan

    private final int THRESHOLD = 25;

    /**
     * The players IP-address
     */
    private String _ip;

    /**
     * The players name
     */
    private String _name;

    /**
     * The players password
     */
    private String _password;

    /**
     * The current location/loci
     */
    private Loci _loci;

    /**
     * List of messages received
     */
    private Vector _messages = new Vector();
    
    /**
     * Unread messages?
     */
    private boolean _unread = false;

    /**
     * The masters IP-address
     */
    private String _masterip;

    /**
     * The Spotter
     */
    private Spotter _spotter;

    /**
     * The backdrop picture
     */
    private BufferedImage _back;

    /**
     * The access points seen
     */
    private Vector _aps;

    /**
     * Messaging states
     */
    private int messagingState = 0; // 0 -> Recipient, 1 -> Message

    /**
     * Message
     */
    private String message = "";

    /**
     * Recipient
     */
    private String recipient = "";

    /**
     * The coordinates of observed APs
     */
    private Map _coordinates = Collections.synchronizedMap(new HashMap());

    /**
     * The access points seen and their frequency
     */
    private Map appearances = Collections.synchronizedMap(new HashMap());

    /**
     * Get name
     */
    public String getName() {
        return _name;
    }

    /**
     * Set name
     */
    public void setName(String name) {
        _name = name.toLowerCase(); // support case-insensitive user names for now.
    }

    /**
     * Get password
     */
    public String getPassword() {
        return _password;
    }

    /**
     * Set password
     */
    public void setPassword(String password) {
        _password = password;
    }

    /**
     * Get loci
     */
    public Loci getLoci() {
        return _loci;
    }

    /**
     * Set loci
     */
    public void setLoci(Loci loci) {
        _loci = loci;
        if (_loci != null && _loci.getNeighbours() != null) {
            _loci.getNeighbours().remove(_name); // remove myself as neighbour...
        }
        update();
    }

    /**
     * Messages waiting?
     */
    public boolean hasMessages() {
        return _messages.size() != 0;
    }
    
    /**
     * A message from player x?
     */
    public boolean hasMessagesFrom(String sender) {
        for(Iterator iterator = ((Vector) _messages.clone()).iterator(); iterator.hasNext();) {
            
            Message message = (Message)iterator.next();
            if(message.getSender().getName().equalsIgnoreCase(sender))
                return true;
        }
        return false;
    }
    
    /**
     * Get last message from player x
     */
    public Message getLastMessageFrom(String sender) {
        
        Message message = null;
        
        for(Iterator iterator = ((Vector) _messages.clone()).iterator(); iterator.hasNext();) {
            
            Message m = (Message)iterator.next();
            if(m.getSender().getName().equalsIgnoreCase(sender))
                message = m;
        }
        return message;
    }

    /**
     * Messages waiting?
     */
    public boolean isMessagePending() {
        return _unread;
    }

    /**
     * Messages
     */
    public Vector getMessages() {
        return _messages;
    }

    /**
     * Get last message
     */
    public Message getLastMessage() {
        _unread = false;
        return (Message) _messages.lastElement();
    }

    /**
     * Add received message
     */
    public void addMessage(Message message) {
        _unread = true;
        _messages.add(message);
        update();
    }

    /**
     * Get APs
     */
    public Vector getAPs() {
        return _aps;
    }

    /**
     * Players listener thread
     */
    private static class PlayersListener extends Thread {

        /**
         * The player this listener is for
         */
        private Player _of;

        /**
         * Contructor
         */
        public PlayersListener(Player of) {

            super("Players listener of " + of.getName());
            _of = of;
        }

        /**
         * Listening...
         */
        public void run() {

            ServerSocket ss = null;
            try {
                ss = new ServerSocket(Common.PLAYERPORT);
            } catch (IOException e) {
                System.err.println("Couldn't set up players listener at port " + Common.PLAYERPORT);
                return;
            }

            try {
                System.out.println("Players listener for " + _of.getName() + " is active and listening...");

                while (true)
                    receive(ss.accept());

            } catch (IOException e) {

                e.printStackTrace();
                try {
                    ss.close();
                } catch (IOException e1) {
                    e1.printStackTrace();
                }
                return;
            }
        }

        /**
         * Someone connected
         */
        void receive(Socket s) {

            try {

                ObjectOutputStream oos = new ObjectOutputStream(s.getOutputStream());
                ObjectInputStream ois = new ObjectInputStream(s.getInputStream()) {
                    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
                        if (!LocalizationHandler.isPermittedClass(desc.getName()))
                            throw new InvalidClassException(desc.getName(), "Unexpected serialized class");
                        return super.resolveClass(desc);
                    }
                };

                String type = ois.readUTF();
                if (type.equals(Common.HEY)) {

                    Message m = (Message) ois.readObject();
                    _of.addMessage(m);
                    System.out.println("New message received: " + m.getContent().toString());

                } else if (type.equals(Common.WOW)) {

                    Loci l = (Loci) ois.readObject();
                    _of.setLoci(l);
                    System.out.println("New crowd at Loci " + l.getName() + "...");
                }

                oos.close();
                ois.close();
                s.close();

            } catch (Exception e) {
                e.printStackTrace();
                try { s.close(); } catch (IOException e1) { }
            }
        }
    }

    /**
     * Coordinates requester thread
     */
    private static class CoordinatesUpdater extends Thread {

        /**
         * The player this updater is for
         */
        private Player me = null;

        /**
         * The mac address to get the coordinates for
         */
        private String mac;

        /**
         * Contructor
         */
        public CoordinatesUpdater(Player me, String mac) {

            super("CoordinatesUpdater");
            this.me = me;
            this.mac = mac;
        }

        /**
         * Requesting...
         */
        public void run() {

            System.out.println("Request coordinates of " + mac + "...");

            Socket s = null;
            ObjectOutputStream oos = null;
            ObjectInputStream ois = null;
            Vector coordinates = null;
            try {
                s = new Socket(me._masterip, Common.MASTERPORT);
                s.setSoTimeout(1000);
                oos = new ObjectOutputStream(s.getOutputStream());
                ois = new ObjectInputStream(s.getInputStream());
            } catch (IOException e) {
                System.err.println("Couldn't establish connection with server!");
            }

            try {
                oos.writeUTF(Common.COO);
                oos.writeObject(mac);
                coordinates = (Vector) ois.readObject();
                me._coordinates.put(mac, coordinates);
                me.update();
                oos.close();
                ois.close();
                s.close();
            } catch (Exception e) {
                e.printStackTrace();
                try { if (s != null) s.close(); } catch (IOException e1) { }
            }

            System.out.println("Receive coordinates for "+mac+": "+coordinates);
        }
    }

    /**
     * Contructor
     */
    public Player(String name, String password, String masterip) {

        setName(name);
        setPassword(password);
        _masterip = masterip;

        System.out.println("ETHGame Player " + Common.VERSION);

        // Get our own IP
        try {
            _ip = InetAddress.getLocalHost().getHostAddress();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Start listening for incoming messages
        new PlayersListener(this).start();

        // Prepare and display GUI
        prepareDisplay();

        // Start spotting APs
        _spotter = new WiFiSpotter();
        try {
            _spotter.open();
        } catch (SpotterException e) {
            e.printStackTrace();
        }

        // Say "Hello!" to master-server
        hello();

        _spotter.addListener(this);
        _spotter.startScanning();
    }

    /**
     * Prepare GUI
     */
    private void prepareDisplay() {

        // Add key listener
        addKeyListener(new KeyListener() {

            public void keyPressed(KeyEvent e) {
            }

            public void keyReleased(KeyEvent e) {

                // Keys such as Shift, arrows or Backspace add nothing to what is typed
                boolean printable = !Character.isISOControl(e.getKeyChar()) && e.getKeyChar() != KeyEvent.CHAR_UNDEFINED;

                if (e.getKeyChar() == KeyEvent.VK_ESCAPE) {

                    bye();
                    System.exit(0);
                } else if(messagingState == 0) {
                    
                    if (!recipient.equals("") 
                            && e.getKeyChar() == KeyEvent.VK_ENTER) {
                    
                        messagingState++;
                        message = "";
                    } else if (printable) {
                        
                        recipient += String.valueOf(e.getKeyChar());
                    }
                    
                } else if(messagingState == 1) {
                    
                    if (e.getKeyChar() == KeyEvent.VK_ENTER) {
                        
                        sendMessage(recipient, message);
                        recipient = "";
                        message = "";
                        messagingState = 0;
                    } else if (printable) {
                        
                        message += String.valueOf(e.getKeyChar());
                    }
                }
                repaint(710, 365, 246, 124); //@todo do this more precisely!
            }

            public void keyTyped(KeyEvent e) {
            }
        });

        // Get rid of botton decoration
        setUndecorated(true);

        // Basic colors and fonts
        setFont(Styles.BASICFONT);
        setBackground(Color.BLACK);
        setForeground(Color.WHITE);

        // Switch to full screen mode
        GraphicsEnvironment env = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice device = env.getDefaultScreenDevice();
        device.setFullScreenWindow(this);

        // Backdrop image loaded?
        try {
            _back = ImageIO.read(new File("back.jpg"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * On
     */
    public static void main(String[] args) {

        if (args.length > 2)
            new Player(args[0], args[1], args[2]);
    }

    /**
     * (Re-)painting
     */
    private void update() {
        repaint();
    }

    /**
     * Send message to another player
     */
    private void sendMessage(String receiver, Object message) {

        Socket s = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        try {
            s = new Socket(_masterip, Common.MASTERPORT);
            oos = new ObjectOutputStream(s.getOutputStream());
            ois = new ObjectInputStream(s.getInputStream());
        } catch (IOException e) {
            System.err.println("Couldn't establish connection with server!");
        }

        try {
            oos.writeUTF(Common.HEY);
            oos.writeObject(new Message(new Iam(_name, _password, _aps), receiver, message));
            oos.close();
            ois.close();
            s.close();
            System.out.println("Sent message '" + message + "' to " + receiver + "...");
        } catch (Exception e) {
            e.printStackTrace();
            try { if (s != null) s.close(); } catch (IOException e1) { }
        }
    }

    /**
     * Say "Bye!" to server
     */
    private void bye() {
        sendIam(Common.BYE);
    }

    /**
     * Say "IAm!" and get loci
     */
    private void hello() {
        sendIam(Common.IAM);
    }

    /**
     * Get coordinates of Access Points
     */
    private Vector getCoordinates(String macaddress, boolean request) {

        Vector result = null;

        // Do we know the coordinates already?        
        if (_coordinates.containsKey(macaddress)) {

            result = (Vector) _coordinates.get(macaddress);
            System.out.println("Receive coordinates for "+macaddress+": "+result);
        }
        else if (request) {

            new CoordinatesUpdater(this, macaddress).start();
        }
        return result;
    }

    /**
     * Send access points seen to server Master and receive my current loci.
     */
    private void updateLoci() {
        Loci loci = sendIam(Common.IAM);
        if (loci != null)
            setLoci(loci);
    }

    /**
     * Send "Iam!" to server
     */
    private Loci sendIam(String mode) {

        System.out.println("Send " + mode + " to Master...");

        Socket s = null;
        ObjectOutputStream oos = null;
        ObjectInputStream ois = null;
        Loci loci = null;
        try {
            s = new Socket(_masterip, Common.MASTERPORT);
            oos = new ObjectOutputStream(s.getOutputStream());
            ois = new ObjectInputStream(s.getInputStream());
        } catch (IOException e) {
            System.err.println("Couldn't establish connection with server!");
        }
        try {
            oos.writeUTF(mode);
            if (_loci != null)
                oos.writeObject(new Iam(_name, _password, _aps, _loci.getName()));
            else
                oos.writeObject(new Iam(_name, _password, _aps));
            loci = (Loci) ois.readObject();
            oos.close();
            ois.close();
            s.close();
        } catch (Exception e) {
            e.printStackTrace();
            try { if (s != null) s.close(); } catch (IOException e1) { }
        }
        return loci;
    }

    /**
     * Got a measurement!
     */
    public void gotMeasurement(Spotter spotter, Measurement measurement) {

        boolean listHasNotChanged = true;
        BeaconMeasurement bm = (BeaconMeasurement) measurement;

        // Do we know yet the measured APs?
        if (bm.numberOfReadings() > 0) {

            for (int i = 0; i < bm.numberOfReadings(); i++) {

                WiFiReading wr = (WiFiReading) bm.getReading(i);
                listHasNotChanged &= incAppearance(wr.getId(), wr.getNormalizedSignalStrength());
            }
        }
        
        // Age the appearance list
        listHasNotChanged &= agingAppearances();

        // Send new list to server
        if(!listHasNotChanged) {

            // Write to new list
            Vector aps = new Vector();
            String message = "Available access points:";
            for (int i = 0; i < bm.numberOfReadings(); i++) {

                WiFiReading wr = (WiFiReading) bm.getReading(i);
                aps.add(wr.getId());
                
                message = message + "\n  "+wr.getId();
            }
            System.out.println(message);

            // Register this list 
            _aps = aps;

            // Send to server
            updateLoci();
        }
    }

    /**
     * Exception thrown
     */
    public void spotterExceptionThrown(Spotter spotter, SpotterException e) {
        e.printStackTrace();
    }

    /**
     * Increase the appearance frequency of a tuple contained in the current
     * list of known APs.
     * 
     * @return true if list has not changed
     */
    private boolean incAppearance(String macaddress, int signal) {

        boolean hasChanged = false;
        Integer input = (Integer) appearances.get(macaddress);
        if (input == null) {

            input = new Integer(0);
            hasChanged = true;
        }

        signal /= DECREASE;
        signal *= 100;
        int content = input.intValue() + signal + 13; // 12 is decreased in every ageing process.
        if (content > 100)
            content = 100;

        appearances.put(macaddress, new Integer(content));

        return !hasChanged;
    }

    /**
     * Age the appearance list and recreate list of seen APs.
     * 
     * @return true if list hasn't changed.
     */
    private boolean agingAppearances() {

        boolean changedList = false;

        try {
        
            for (Iterator i = appearances.keySet().iterator(); i.hasNext();) {
    
                String n = (String) i.next();
                Integer input = (Integer) appearances.get(n);
                Integer decreased = new Integer(input.intValue() - DECREASE);
                if (decreased.intValue() < 0) {
    
                    i.remove();
                    changedList = true;
                } else {
    
                    appearances.put(n, decreased);
                }
            }
        } catch(RuntimeException e) {
            
            System.out.print("!");      // Concurrent modification of the appearance list
        }
        return !changedList;
    }

    /**
     * GUI
     */
    public void paint(Graphics g) {

        // Size-relation for different circles-sizes
        double r = 200;
        double min = r - 110;
        double radius = 120;
        double ph = 60;
        double r2 = radius * 2;
        double bh = 90; // bubble height
        double x = 1024 / 2;// get by dividing width by two...
        double y = 362;

        // the graphics context to draw on
        Graphics2D cg = (Graphics2D) g;

        // Draw background image
        if (_back != null) {

            Rectangle2D area = new Rectangle2D.Float(0, 0, _back.getWidth(), _back.getHeight());
            Rectangle2D anchor = new Rectangle2D.Double(0, 0, _back.getWidth(), _back.getHeight());
            cg.setPaint(new TexturePaint(_back, anchor));
            cg.fill(area);
        }

        // Make graphics softer
        RenderingHints rh = new RenderingHints(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        rh.put(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        cg.setRenderingHints(rh);

        // Draw access points' coverages
        cg.setPaint(Styles.AREACOLOR);
        cg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Styles.AREAALPHA));
        cg.setStroke(new BasicStroke(8));
        if (_aps != null) {

            for (Iterator a = _aps.iterator(); a.hasNext();) {

                // Get coordinates of AP
                Vector coordinates = getCoordinates((String) a.next(), true);

                if (coordinates != null) {

                    // Draw area, where this AP is seen
                    Rectangle2D.Double area = new Rectangle2D.Double(((Integer) coordinates.get(0)).intValue() - 20, ((Integer) coordinates.get(1)).intValue() - 20, 20, 20);
                    cg.draw(area);
                }
            }
        }

        // GUI originally
        AffineTransform transform0 = cg.getTransform();

        // Tick-Maximum: Add all neighbours
        int tickMax = 1;
        Vector neighbours = null;
        if (_loci != null && _loci.getNeighbours() != null) {

            tickMax += _loci.getNeighbours().size();
            neighbours = (Vector) _loci.getNeighbours().clone();
            neighbours.remove(_name); // prevents neighbour from having same name as me, also removes one MY record in the case I'm in the neighbour table
        }

        // Draw line beneath current loci
        cg.setPaint(Styles.TITLELINECOLOR);
        cg.setStroke(new BasicStroke(8));
        cg.draw(new Line2D.Double(0d, 40d, 1024d, 40d));

        // Draw current loci
        cg.setStroke(new BasicStroke(2));
        cg.setPaint(Styles.TITLECOLOR);
        cg.setFont(Styles.TITLEFONT);
        if (_loci != null && _loci.getName() != null)
            cg.drawString(_loci.getName(), 15, 24);

        // Draw two circles
        cg.setPaint(Styles.CIRCLECOLOR);

        cg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Styles.CIRCLEALPHA));
        cg.fill(new Ellipse2D.Double(x - r, y - r, r * 2, r * 2));

        cg.setPaint(Styles.CIRCLECENTERCOLOR);

        cg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Styles.CIRCLECENTERALPHA));
        cg.fill(new Ellipse2D.Double(x - min, y - min, min * 2, min * 2));

        cg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
        cg.setStroke(new BasicStroke(1));

        // Prepare transform. Move the Canvas center, because all circles are
        // drawed out of the center
        cg.translate(x, y);

        // Loop ticks
        int tick = 0;

        if (tickMax > 0) {

            // prepare transform
            AffineTransform atr = new AffineTransform();

            // Calculate step. The canvas is rotated 360/tickMax degree
            atr.rotate(Math.toRadians(360.0 / tickMax));

            for (; tick < tickMax; tick++) {

                // Now print all players' names and bubbles, if there are messages waiting
                if (tick != 0)
                    cg.setPaint(Styles.NEIGHBOURSCOLOR);
                else
                    cg.setPaint(Styles.GAMERCOLOR);

                cg.fill(new RoundRectangle2D.Double(min - 10, -ph / 2, 20 + r - min, ph, 30, 30));

                cg.setPaint(Styles.USERNAMECOLOR);
                cg.setFont(Styles.USERNAMEFONT);

                if(tick != 0) // Print name, beneath it a bubble with the last waiting message, if it exists
                    cg.drawString((String)neighbours.get(tick-1), (int) min + 6, 7);
                else if(_name != null) 
                    cg.drawString(_name, (int) min + 6, 7);
                
                // Draw bubble, if there are (waiting) messages from one of the neighbours or if this client is sending a message itself
                boolean hasBubble = (tick == 0 && !recipient.equals(""));
                if(tick > 0)
                    hasBubble = hasMessagesFrom((String)neighbours.get(tick-1));
                
                if(hasBubble) {
                    
                    cg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, Styles.BUBBLEALPHA));
                    cg.setPaint(Styles.BUBBLECOLOR);
                    int[] xP = {(int) r, (int) r + 12, (int) r + 46};
                    int[] yP = {5, (int) ph / 2, (int) ph / 2};
                    cg.fill(new Polygon(xP, yP, 3));
                    cg.fill(new RoundRectangle2D.Double(r + 2, ph / 2, r2, bh, 30, 30));
                    cg.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
                    cg.setStroke(new BasicStroke(2));
                    cg.setPaint(Styles.USERNAMECOLOR);
                    cg.setFont(Styles.BASICFONT);
                    if(tick > 0) // Display last message from certain neighbour player
                        cg.drawString(getLastMessageFrom((String)neighbours.get(tick-1)).getContent().toString(), (int) r + 6 + 16, (int) ph / 2 + 7 + 16);
                    else { // Display message being typed
                        
                        if(!recipient.equals(""))
                            cg.drawString("To: "+recipient, (int) r + 6 + 16, (int) ph / 2 + 7 + 16);
                        if(!message.equals(""))
                            cg.drawString("Message: "+message, (int) r + 6 + 16, (int) ph / 2 + 7 + 16 + 24);
                    }
                }
                
                // actual transform
                cg.transform(atr);
            }
        }
        cg.setTransform(transform0);
    }
}
