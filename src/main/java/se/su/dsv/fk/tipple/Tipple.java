/*
 * Runs the desktop client: main reads the command line, sets up logging and the user name,
 * installs an RMI security manager and opens the main window. The window is a desktop pane that
 * holds TippleFrame internal frames; the File menu adds frames and the Window menu tiles them or
 * switches the view filter. The filter state lives in filterIsOn and is passed to the
 * TippleServiceMonitor, while filterMenuItem shows the action the next click will take.
 */
package se.su.dsv.fk.tipple;

import java.awt.Dimension;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.rmi.RMISecurityManager;
import java.rmi.RemoteException;

import javax.swing.JComponent;
import javax.swing.JDesktopPane;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JSeparator;

import se.su.dsv.fk.util.CmdlnOption;
import se.su.dsv.fk.util.Commandline;
import se.su.dsv.fk.util.Logger;

public class Tipple extends JFrame {

    protected String user;
    /**
     * Starts false, which matches the initial DisabledViewFilterMenuText label; only
     * enableViewFiltering changes it.
     */
    protected boolean filterIsOn = false;
    /**
     * The label names the action a click performs, so while the filter is on the item offers to
     * disable it.
     */
    protected static final String EnabledViewFilterMenuText
	= "Disable View Filter";
    protected static final String DisabledViewFilterMenuText
	= "Enable View Filter";
    protected JMenuItem filterMenuItem;
    protected Logger log;
    protected boolean debug = false;
    JDesktopPane desktop;
    protected TippleServiceMonitor tpMon;

    public Tipple(String user, boolean debug, Logger l)
    throws IOException, RemoteException {
	super("Tipple");
	this.user = user;
	this.debug = debug;
	log = l;
	log.entry("*** Starting ***");

	// Leaves a 50 pixel margin on every side; on a 1920x1080 screen the bounds become (50, 50,
	// 1820, 980).
	final int inset = 50;

	Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
	setBounds(inset, inset,
		  screenSize.width  - inset*2,
		  screenSize.height - inset*2);

	// Closing the window ends the JVM directly, without the log entry that the Exit menu item
	// writes.
	addWindowListener(new WindowAdapter() {
		public void windowClosing(WindowEvent e) {
		    System.exit(0);
		}
	    });
	addWindowListener(new WindowAdapter() {
		public void windowDeiconified(WindowEvent e) {
		    show(); // gain focus
		}
	    });

	desktop = new JDesktopPane(); //a specialized layered pane
	setContentPane(desktop);
	setJMenuBar(createMenuBar());

	//Make dragging a little faster but perhaps uglier.
	desktop.putClientProperty("JDesktopPane.dragMode", "outline");

	// Created last, after the menu bar has set filterMenuItem, because enableViewFiltering and
	// setFilterAvailable both use that item.
	tpMon = new TippleServiceMonitor(this);

    }

    protected JMenuBar createMenuBar() {
	JMenuBar menuBar = new JMenuBar();
	
	JMenu menu = new JMenu("File");
	menu.setMnemonic(KeyEvent.VK_F);
	JMenuItem menuItem = new JMenuItem("New");
	menuItem.setMnemonic(KeyEvent.VK_N);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    //Create and show frame.
		    createFrame(); 
		}
	    });
	menu.add(menuItem);

	menu.add(new JSeparator());

	menuItem = new JMenuItem("Exit");
	menuItem.setMnemonic(KeyEvent.VK_X);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    log.entry("Exiting on menu command.");
		    System.exit(0); 
		}
	    });
	menu.add(menuItem);

	menuBar.add(menu);

	menu = new JMenu("Window");
	menu.setMnemonic(KeyEvent.VK_W);
	menuItem = new JMenuItem("Tile");
	menuItem.setMnemonic(KeyEvent.VK_T);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    tileFrames();
		}
	    });
	menu.add(menuItem);

	menuItem = new JMenuItem(DisabledViewFilterMenuText);
	menuItem.setMnemonic(KeyEvent.VK_F);
	menuItem.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    // Flips the current state; enableViewFiltering then updates the monitor and relabels
		    // this same item.
		    if (!filterIsOn)
			enableViewFiltering(true);
		    else
			enableViewFiltering(false);
		}
	    });
	// Kept so enableViewFiltering and setFilterAvailable can later change this item's text and
	// enabled state.
	filterMenuItem = menuItem;
	menu.add(menuItem);

	menuBar.add(menu);

	return menuBar;

    }

    public String getUser() {
	return user;
    }

    public Logger  getLogger() {
	return log;
    }

    public boolean getDebugOption() {
	return debug;
    }

    /**
     * The new frame gets the default numbered label and icons and starts without a service
     * reference.
     */
    protected void createFrame() {
	JComponent frame = new TippleFrame(this);
	frame.setVisible(true);
	desktop.add(frame);
    }

    // the tile option is a bit lame. Make it nicer.
    protected void tileFrames() {

	// Places showing frames left to right in rows and skips hidden ones. A frame wraps to a new
	// row when it is wider than the space left, unless it is first in its row. The new row starts
	// below the tallest frame placed so far. With a width of 1000 and three frames 400 wide and
	// 100 high, they land at (0,0), (400,0) and (0,100).
	JInternalFrame[] frames = desktop.getAllFrames();
	int offsetx = 0;
	int offsety = 0;
	int availh  = this.getWidth();
	int availv  = this.getHeight();
	int maxoffv = 0;

	for (int ii = 0; ii < frames.length; ii++) {
	    JInternalFrame frame = frames[ii];
	    if (frame.isShowing()) {
		if (0 < offsetx && availh < frame.getWidth()) {
		    // new line
		    offsetx = 0;
		    offsety = maxoffv;
		    availh = this.getWidth();
		}
		frame.setLocation(offsetx, offsety);
		offsetx += frame.getWidth();
		availh -=  frame.getWidth();
		if (maxoffv < (offsety + frame.getHeight()))
		    maxoffv = offsety + frame.getHeight();
	    }
	}
    }

    public void addFrame(TippleFrame tf) {
	tf.setVisible(true);
	desktop.add(tf);
    }


    public void enableViewFiltering(boolean onOff) {
	filterIsOn = onOff;
	tpMon.setFilter(filterIsOn);
	if (filterIsOn)
	    filterMenuItem.setText(EnabledViewFilterMenuText);
	else
	    filterMenuItem.setText(DisabledViewFilterMenuText);
    }

    /**
     * Turning availability off greys the item only while the filter is off, so an active filter
     * can always be switched off.
     */
    public void setFilterAvailable(boolean onOff) {
	if (onOff) {
	    filterMenuItem.setEnabled(true);
	} else {
	    if (!filterIsOn)
		filterMenuItem.setEnabled(false);
	}
    }

    static public void main(String[] args) throws IOException, RemoteException {
	String user = System.getProperty("user.name"); // platform independent?
	boolean debug = false;
	Logger  log;

	// Options
	final int Help  = 0;
	// These indices must match the order of the entries in opts.
	final int Debug = 1;
	final int User  = 2;
	final int Log   = 3;

	CmdlnOption opts[] = {
	    new CmdlnOption("-help"), 
	    new CmdlnOption("-debug"), 
	    new CmdlnOption("-user", 6),
	    new CmdlnOption("-log", 2)};

	// Parse optional args
	if ( Commandline.parseArgs(System.out, args, opts) == null ) System.exit(1);

	if (opts[Help].getIsSet() ) {
	    System.out.println("Usage: [-user user][-debug][-log [logfile]]");
	    System.out.print(" where user is the name of the user ");
	    if (user != null)
		System.out.println("(default = '" + user + "').");
	    else 
		System.out.println("(no default)");
	    System.out.println(" -debug turns on debugging mode.");
	    System.out.println(" -log turns on logging. A an optional argument");
	    System.out.println("may be used to specify a logfile, otherwise the");
	    System.out.println("log will be placed in the current directory and");
	    System.out.println("be named 'Tipple21345.log' or something similar.");
	    System.exit(0);
	}

	debug = opts[Debug].getIsSet();
	// With a value, -log writes to that file; with no value, the log goes to the current directory
	// under a Tipple name; without -log, the default Logger is used.
	if ( opts[Log].getIsSet()) {
	    String tmp = opts[Log].getValue();
	    if (tmp != null)
		log = new Logger(tmp, true);
	    else
		log = new Logger(".", "Tipple");
	} else 
	    log = new Logger();

	// An explicit -user replaces the user.name system property.
	if (opts[User].getIsSet()) {
	    user = opts[User].getValue(); 
	}


	if (user == null) {
	    System.out.println("No user detected: please supply -user username");
	    System.exit(1);
	}

	// Installed before the window is built, because the window creates the service monitor that
	// makes the RMI calls.
	System.setSecurityManager(new RMISecurityManager());

	//Create a new Tipple object and make it visible.
	Tipple tpl = new Tipple(user, debug, log);
	tpl.setVisible(true);

    }

}
