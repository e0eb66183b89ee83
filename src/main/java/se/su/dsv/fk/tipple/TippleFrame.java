/*
 * Shows one service as an internal frame holding a labelled icon button over a progress bar.
 * setSubref supplies the service; only a PutFileInterface makes the frame active. Clicking the
 * button calls clickedOnce, and dropping files on it sends each file with putFile. Each action
 * runs as a clickedOnTask on its own thread while the button is disabled. A one second Swing timer
 * moves the bar by elapsed time and re-enables the button once the task sets its done flag, so
 * clickTask and taskIsDone are shared between the event thread, the timer and the worker.
 */
package se.su.dsv.fk.tipple;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.datatransfer.DataFlavor;
import java.awt.dnd.DnDConstants;
import java.awt.dnd.DropTarget;
import java.awt.dnd.DropTargetDragEvent;
import java.awt.dnd.DropTargetDropEvent;
import java.awt.dnd.DropTargetEvent;
import java.awt.dnd.DropTargetListener;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.List;
import java.util.ListIterator;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;
import javax.swing.Timer;

import se.su.dsv.fk.putfile.PutFileInterface;
import se.su.dsv.fk.util.Logger;

public class TippleFrame extends JInternalFrame 
implements ActionListener {
	
    /**
     * Shared by every frame: it numbers default labels and sets the cascade position.
     */
    static int openFrameCount = 0;
    static final int xOffset = 30, yOffset = 30;
    /**
     * Loaded lazily on first use and shared by all frames.
     */
    protected static ImageIcon defaultFrameIcon = null;
    protected static ImageIcon defaultButtonIcon = null;
    protected JButton btn;
    protected boolean debug = false;
    protected Tipple gui = null;
    protected Logger log = null;
    protected Object subref;
    protected PutFileInterface myPutFileFace;
    protected Timer clickedOnTimer;
    protected JProgressBar progressBar;
    protected clickedOnTask clickTask;
    protected DropTarget dropTarget;
    protected DropTargetListener dtListener;

    protected int acceptDropActions = DnDConstants.ACTION_MOVE | 
	DnDConstants.ACTION_COPY;


    public static ImageIcon getDefaultFrameIcon() {
	if (defaultFrameIcon == null) {
	    defaultFrameIcon = new ImageIcon("fr_tipple.gif");
	    if (defaultFrameIcon == null) {
		try {
		    defaultFrameIcon  = new ImageIcon(new URL(
			"http://icons.example/jini/icons/fr_tipple.gif"));
		} catch (MalformedURLException e) {
		}
	    }
	}
	return defaultFrameIcon;
    }

    public static ImageIcon getDefaultButtonIcon() {
	if (defaultButtonIcon == null) {
	    defaultButtonIcon = new ImageIcon("tipple.gif");
	}
	return defaultButtonIcon;
    }

    /**
     * The counter has not been incremented yet, so the first frame is labelled "Unlabelled service
     * #1".
     */
    public TippleFrame(Tipple t) {
	this(t, 
	     "Unlabelled service #"+(openFrameCount+1),
	     getDefaultFrameIcon(), 
	     getDefaultButtonIcon());
    }

    public TippleFrame(Tipple t, String s, ImageIcon fi, ImageIcon bi) {
        super(s, 
              true, //resizable
              false, //closable
              false, //maximizable
              false);//iconifiable
	gui = t;

	// The field is still false here, so the debug setting always comes from the main window.
	if (!debug)
	    debug = gui.getDebugOption();

	log = gui.getLogger();

        // Incremented before positioning, so the first frame sits at (30, 30). Positions repeat
        // every ten frames: the tenth goes to (0, 0) and the eleventh to (30, 30).
        openFrameCount++;

	if (debug)
	    log.entry("new TippleFrame (title ='" + s + 
		      "', frameIcon =" + fi + ", buttonIcon =" +
		      bi);

	if (fi == null)
	    fi = getDefaultFrameIcon();

	if (bi == null)
	    bi = getDefaultButtonIcon();

	btn = new JButton();
	btn.setContentAreaFilled(false);
	btn.setVerticalTextPosition(AbstractButton.BOTTOM);
	btn.setHorizontalTextPosition(AbstractButton.CENTER);
	btn.setFont(new Font("SansSerif", Font.PLAIN, 10));
	btn.setIcon(bi);
	btn.setText(s);
	// actionPerformed only acts on this command.
	btn.setActionCommand("openGUI");
	btn.addActionListener(this);
	btn.setToolTipText("Open "+s);


	dtListener = new DTListener();
	// Only the button accepts drops, and only for move or copy actions; the final true makes the
	// target active at once.
	btn.setDropTarget(new DropTarget(btn, acceptDropActions,
					 dtListener, true));

	this.setFrameIcon(fi);

	progressBar = new JProgressBar();
	progressBar.setValue(0);
	progressBar.setStringPainted(true);
	progressBar.setBorderPainted(true);
	progressBar.setMaximumSize(new Dimension(256, 32));

	getContentPane().setLayout(new BorderLayout());
	getContentPane().add(btn, BorderLayout.NORTH);
	getContentPane().add(progressBar, BorderLayout.SOUTH);

	//...Then set the window size or call pack...
	pack();

	//Set the window's location.
	setLocation(xOffset*(openFrameCount%10),yOffset*(openFrameCount%10));

	// Runs on the event thread every 1000 ms and reads whichever clickTask was started last. The
	// bar's default range is 0 to 100, which getCurrent's modulo keeps within.
	clickedOnTimer = new Timer(1000, new ActionListener() {
		public void actionPerformed(ActionEvent e) {
		    progressBar.setValue(clickTask.getCurrent());
		    if (clickTask.done()) {
			clickedOnTimer.stop();
			btn.setEnabled(true);
			progressBar.setValue(progressBar.getMinimum());
		    }
		}
	    });

    }

    public void enableFrame(boolean onOff) {
	this.setVisible(onOff);
    }

    public void setSubref(Object pfi) {
	subref = pfi;
	// Cleared first, so a reference that is not a PutFileInterface, or null, leaves clicks and
	// drops with no effect.
	myPutFileFace = null;
	if (subref instanceof PutFileInterface) {
	    myPutFileFace = (PutFileInterface) subref;
	    if (debug)
		log.entry(subref + " is a PutFileInterface.");
	} else {
	    if (debug)
		log.entry(subref + " is not a PutFileInterface ");
	}
    }

    public Object getSubref() {
	return subref;
    } 

    /**
     * A one-shot worker: the constructor used decides between a click call and a file upload.
     */
    private class clickedOnTask implements Runnable {
	public final static int 
	    CLICKED = 1, 
	    DROPPED = 2;

	protected List lst;
	protected int command;
	protected boolean taskIsDone = false;
	protected long startMs;
	protected String clickedOnArgument;

        public clickedOnTask(String pfInterfaceArgument) {
	    command = CLICKED;
	    clickedOnArgument = pfInterfaceArgument;
	    startMs = System.currentTimeMillis();
        }

	public clickedOnTask(List lst) {
	    command = DROPPED;
	    this.lst = lst;
	    startMs = System.currentTimeMillis();
	}

        public int getCurrent() {
	    // Gives whole seconds since start, wrapped at 100; for example, 125000 ms gives 125, then
	    // 25.
	    return (int) (((System.currentTimeMillis() - startMs) / 1000)%100);
        }

        public boolean done() {
            return taskIsDone;
        }

        public void runClicked() {
	    Object answer = null;
	    try {
		// RemoteException is a subclass of IOException, so it is caught by the first handler.
		// Either failure becomes a text answer shown like any other string.
		answer = myPutFileFace.clickedOnce(clickedOnArgument);
	    } catch (RemoteException e) {
		answer = "Remote call failed: " + e.getMessage();
		if (debug)
		    log.entry(e);
	    } catch (IOException io) {
		answer = "Remote call failed: " + io.getMessage();
		if (debug)
		    log.entry(io);
	    }
	    // Set before the blocking dialog, so the timer restores the button while the dialog is
	    // still open. A failed call shows its message.
	    taskIsDone = true;
	    if (answer != null) {
		if (answer instanceof String) {
		    JOptionPane.showMessageDialog(gui, answer);
		} else 
		    JOptionPane.showMessageDialog(gui, "Remote object returned "+
				  answer);
	    } else {
		JOptionPane.showMessageDialog(gui, "Remote object returned null.");
	    }
	}

        /**
         * Reads each dropped file fully into a buffer sized by its length and sends it with the
         * user name and the file's short name. A non-null answer is shown after each file. Any
         * Throwable stops the rest of the list, is shown and is logged. The task is marked done in
         * every case, including when no interface is set.
         */
        public void runDropped() {
	    ListIterator it = lst.listIterator();
	    Object answer;
	    if (myPutFileFace != null) {
		try {
		    while (it.hasNext()) {
			answer = null;
			File file = (File)it.next();
			String path = file.getAbsolutePath();
			long fileSize = file.length();
			FileInputStream fis = new FileInputStream(file);
			byte [] fb = new byte[(int)fileSize];
			int readb;
			try {
			    readb = fis.read(fb);
			} finally {
			    // Closes the stream even when the read throws.
			    fis.close();
			}
			answer = myPutFileFace.putFile(gui.getUser(), file.getName(), fb);
			if (answer != null) {
			    JOptionPane.showMessageDialog(gui, answer);
			}
		    }
		} catch (Throwable t) {
		    JOptionPane.showMessageDialog(gui, t.getMessage());
		    log.entry(t);
		}
	    }
	    taskIsDone = true;
	}
	public void run() {
	    if (command == CLICKED ) { runClicked(); }
	    else if (command == DROPPED ) { runDropped(); }
	    else taskIsDone = true;
	}
    }

    /**
     * A click does nothing until a PutFileInterface is set. Disabling the button keeps a second
     * task from starting while one runs. With exactly Ctrl and Alt held, "SHUTDOWN" is sent
     * instead of the user name.
     */
    public void actionPerformed(ActionEvent e) {
	if (e.getActionCommand().equals("openGUI") && myPutFileFace != null) {
	    btn.setEnabled(false);
	    if(debug)
		log.entry(e.paramString() + ": mods=" + e.getModifiers());
	    if(e.getModifiers() == (ActionEvent.ALT_MASK | ActionEvent.CTRL_MASK)) {
		clickTask = new clickedOnTask("SHUTDOWN");
	    } else {
		clickTask = new clickedOnTask(gui.getUser());
	    }

	    new Thread(clickTask).start();
	    clickedOnTimer.start();
	}
    }

    protected class DTListener implements DropTargetListener {

	private boolean isDragFlavorSupported(DropTargetDragEvent e) {
	    boolean ret = false;
	    if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		ret = true;
	    }
	    return ret;
	}

	private DataFlavor chooseDropFlavor(DropTargetDropEvent e) {
	    DataFlavor chosen = null;
	    if (e.isDataFlavorSupported(DataFlavor.javaFileListFlavor)) {
		chosen = DataFlavor.javaFileListFlavor;
	    }
	    return chosen;
	}

	/**
	 * A drag is accepted only for a file list, only for a move or copy action, only while no task
	 * has the button disabled, and only when a PutFileInterface is set.
	 */
	private boolean isDragOk(DropTargetDragEvent e) {
	    if (!isDragFlavorSupported(e))
		return false;

	    if ((e.getDropAction() & acceptDropActions) == 0)
		return false;

	    if (!btn.isEnabled())
		return false;

	    if (subref == null)
		return false;

	    if (myPutFileFace == null)
		return false;

	    return true;
	}

	public void dragEnter(DropTargetDragEvent e) {
	    if (!isDragOk(e)) {
		e.rejectDrag();
		return;
	    }
	    e.acceptDrag(e.getDropAction());
	}

	public void dragOver(DropTargetDragEvent e) {
	    if (!isDragOk(e)) {
		e.rejectDrag();
		return;
	    }
	    e.acceptDrag(e.getDropAction());
	}

	public void dropActionChanged(DropTargetDragEvent e) {
	    if (!isDragOk(e)) {
		e.rejectDrag();
		return;
	    }
	    e.acceptDrag(e.getDropAction());
	}

	public void dragExit(DropTargetEvent e) {
	}

	/**
	 * Accepts the drop before reading the transfer data, which drag-and-drop requires. Null data
	 * is turned into an exception so it takes the same failure path and reports
	 * dropComplete(false). A file list starts an upload task, and the drop is reported complete at
	 * once, before the upload finishes.
	 */
	public void drop(DropTargetDropEvent e) {
	    DataFlavor chosen = null;
	    Object transferObject; // could have used List;

	    chosen = chooseDropFlavor(e);
	    if (chosen == null) {
		e.rejectDrop();
		return;
	    }

	    int dropAction = e.getDropAction();
	    if ((e.getSourceActions() & acceptDropActions) == 0) {
		e.rejectDrop();
		return;
	    } 

	    // accept the drop

	    try {
		e.acceptDrop(dropAction);
		transferObject = e.getTransferable().getTransferData(chosen);
		if (transferObject == null) {
		    throw new NullPointerException();
		}
	    } catch (Throwable t) {
		log.entry("DTListener.drop: could not get transfer data " +
			  t.getMessage());
		log.entry(t);
		e.dropComplete(false);
		return;
	    }

	    // Service the drop.

	    if (transferObject instanceof List) {
		btn.setEnabled(false);
		clickTask = new clickedOnTask((List)
					  transferObject);
		new Thread(clickTask).start();
		clickedOnTimer.start();
		e.dropComplete(true);
	    } else {
		e.dropComplete(false);
	    }

	}

    }

}
