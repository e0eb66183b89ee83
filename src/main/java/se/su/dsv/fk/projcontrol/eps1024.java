package se.su.dsv.fk.projcontrol;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.TooManyListenersException;

import javax.comm.CommPort;
import javax.comm.CommPortIdentifier;
import javax.comm.PortInUseException;
import javax.comm.SerialPort;
import javax.comm.SerialPortEvent;
import javax.comm.SerialPortEventListener;
import javax.comm.UnsupportedCommOperationException;

	/**
		Provides control of an EPSON digital projector
		using the RS232 port for serial communications.

		@see CommPort
		@see CommPortIdentifier
		@see SerialPort
	*/
public class eps1024 implements Runnable, SerialPortEventListener {

	protected Enumeration portList;
	protected CommPortIdentifier portId;
	protected SerialPort serPort;
	protected OutputStream oStream;
	protected InputStream iStream;
	protected Thread readThread;

	/**
	 * Kept between parse() calls, so a reply split across several serial reads is still assembled
	 * correctly. State 1 means waiting for '!'.
	 */
	protected int parseState = 1;
	protected long SynchronizedCommandWait = 500; 	// milliseconds
	protected long SynchronizedCommandTimeout = 60000; // milliseconds

	protected char[] statusChars = new char[3];
	protected String statusString = null;

	protected char[] frequency = new char[3];
	protected String frequencyString = null;

	protected boolean osdOnKnown = false;
	protected boolean osdOnEnabled;

	protected char[] disconnectTimer = new char[3];
	protected String disconnectTimerString = null;

	// Can be any of the characters '0' through '9' and 'A', 'B' (either case).
	// These can also be "ERR" for "timer overflow".
	protected char[] lampTimer = new char[3];
	protected String lampTimerString = null;

	/**
	 * Set from the serial event callback and read by the polling loop in eps_SynchronizedCommand.
	 */
	protected volatile int last_response = EPS_NONE;
	
	// Possible responses to commands.
	public final static int EPS_NONE = 0;
	public final static int EPS_COMMAND_ACCEPTED = 1;
	public final static int EPS_COMMAND_REJECTED = 2;
	public final static int EPS_STATUS = 3;
	public final static int EPS_FREQUENCY = 4;
	public final static int EPS_OSD_ON = 5;
	public final static int EPS_OSD_OFF = 6;
	public final static int EPS_DISCONNECT_TIMER = 7;
	public final static int EPS_LAMP_TIMER = 8;
	public final static int EPS_ERROR_CHECK = 9;

	protected static String[] responseString = new String[10];

	/**
	 * Once set, an entry stays true. clearLastResponse does not reset it.
	 */
	protected boolean[] responseDetected = new boolean[10];

	protected boolean[] errorInformation = null;
	protected static String[] errorCodeString = new String[8];

	/*
		Remote key codes.
		n/a means not available on this model.
	*/

	/** Power on <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__POWER_KEY = 0x00;
	/** Select video source <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__VIDEO_KEY = 0x05;
	/** Switch to S-VHS input <span style="color:red;">(n/a)</span> */
	public final static int EPS__S_VHS_KEY = 0x0D;
	/** Switch to RGB1 input <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__RGB_1_KEY = 0x08;
	/** Switch to RGB2 input <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__RGB_2_KEY = 0x09;
	/** Merely a possiblity of allowing selection of signal source <span style="color:red;">(n/a)</span> */
	public final static int EPS__SOURCE_KEY = 0x10;
	/** Focus up command, not a toggle up-down <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__FOCUS_UP = 0x15;
	/** Focus down command, not a toggle up-down <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__FOCUS_DOWN = 0x16;
	/** Zoom up command, not a toggle setting <span style="color:red;">(n/a)</span>*/
	public final static int EPS__ZOOM_UP = 0x17;
	/** Zoom down command, not a toggle setting <span style="color:red;">(n/a)</span>*/
	public final static int EPS__ZOOM_DOWN = 0x18;
	/** Volume increase command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__VOLUME_UP = 0x51;
	/** Volume decrease command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__VOLUME_DOWN = 0x31;
	/** Displays a menu <span style="color:red;">(n/a)</span>*/
	public final static int EPS__MENU_KEY = 0x40;
	/** Displays a status screen <span style="color:red;">(n/a)</span>*/
	public final static int EPS__STATUS_KEY = 0x5A;
	/** Enter command from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__ENTER_KEY = 0x5B;
	/** Default key command from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__DEFAULT_KEY = 0x24;
	/** Audio mute on-off key command from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__MUTE_KEY = 0x32;
	/** Video mute on-off key command from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__V_MUTE_KEY = 0x2A;
	/** Indicate end of repeating operation <span style="color:red;">(n/a)</span>*/
	public final static int EPS__RESET_REPEATING = 0xFF;
	/** On-screen display menu up arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__UP_ARROW_KEY = 0x46;
	/** On-screen display menu down arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__DOWN_ARROW_KEY = 0x47;
	/** On-screen display menu right arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__RIGHT_ARROW_KEY = 0x48;
	/** On-screen display menu left arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__LEFT_ARROW_KEY = 0x49;
	/** On-screen display menu up-right arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__UP_RIGHT_ARROW_KEY = 0x72;
	/** On-screen display menu down-right arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__DOWN_RIGHT_ARROW_KEY = 0x74;
	/** On-screen display menu up-left arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__UP_LEFT_ARROW_KEY = 0x71;
	/** On-screen display menu down-left arrow key command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span>*/
	public final static int EPS__DOWN_LEFT_ARROW_KEY = 0x73;
	/** Continuous up arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__UP_REPEAT_KEY = 0xC6;
	/** Continuous down arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__DOWN_REPEAT_KEY = 0xC7;
	/** Continuous right arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__RIGHT_REPEAT_KEY = 0xC8;
	/** Continuous left arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__LEFT_REPEAT_KEY = 0xC9;
	/** Continuous up-right arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__UP_RIGHT_REPEAT_KEY = 0xF2;
	/** Continuous down-right arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__DOWN_RIGHT_REPEAT_KEY = 0xF4;
	/** Continuous up-left arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__UP_LEFT_REPEAT_KEY = 0xF1;
	/** Continuous down-left arrow key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__DOWN_LEFT_REPEAT_KEY = 0xF3;
	/** Continuous focus-up key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__FOCUS_UP_REPEAT = 0x95;
	/** Continuous focus-down key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__FOCUS_DOWN_REPEAT = 0x96;
	/** Continuous zoom-up key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__ZOOM_UP_REPEAT = 0x97;
	/** Continuous zoom-down key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__ZOOM_DOWN_REPEAT = 0x98;
	/** Continuous volume up key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__VOLUME_UP_REPEAT = 0xD1;
	/** Continuous volume down key command received from remote controller <span style="color:red;">(n/a)</span>*/
	public final static int EPS__VOLUME_DOWN_REPEAT = 0xB1;
	/** Power on command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__POWER_ON = 0x01;
	/** Power off command received from remote controller <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__POWER_OFF = 0x02;
	/** On-screen display command received from remote controller <span style="color:red;">(n/a)</span> */
	public final static int EPS__O_S_D = 0x0A;
	/** Allows selection of line input for RGB inputs 1 and 2 <span style="color:red;">(n/a)</span> */
	public final static int EPS__LINE_SELECT = 0x21;
	/** Magnifies image <i>x1</i>, <i>x4</i> and <i>x16</i> zoom toggle setting <span style="color:red;">(n/a)</span> */
	public final static int EPS__FORWARD = 0x41;
	/** Magnifies image <i>x16</i>, <i>x4</i> and <i>x1</i> zoom toggle settings <span style="color:red;">(n/a)</span> */
	public final static int EPS__BACK = 0x42;
	/** Magnifies <i>x1</i>, <i>x4</i> and <i>x16</i> zoom toggle setting repeating <span style="color:red;">(n/a)</span> */
	public final static int EPS__FORWARD_REPEAT = 0xC1;
	/** Magnifies <i>x16</i>, <i>x4</i> and <i>x1</i> zoom toggle settings repeating <span style="color:red;">(n/a)</span> */
	public final static int EPS__BACK_REPEAT = 0xC2;
	/** Displays service menu on the projection screen <span style="color:red;">(n/a)</span> */
	public final static int EPS__SERVICE_MENU = 0x0C;
	/** Displays picture menu on the projection screen <span style="color:red;">(n/a)</span> */
	public final static int EPS__PICTURE_MENU = 0x20;
	/** Displays position menu on the projection screen <span style="color:red;">(n/a)</span> */
	public final static int EPS__POSITION_MENU = 0x6D;
	/** Displays function menu on the projection screen <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__FUNCTION_MENU = 0x30;
	/** Displays screen menu on the projection screen <span style="color:red;">(n/a)</span> */
	public final static int EPS__SCREEN_MENU = 0x6E;
	/** Displays display menu on the projection screen <span style="color:red;">(n/a)</span> */
	public final static int EPS__DISPLAY_MENU = 0x6F;
	/** Displays audio menu on the projection screen <span style="color:red;">(n/a)</span> */
	public final static int EPS__AUDIO_MENU = 0x36;
	/** Displays lens function menu on the projection screen <span style="color:red;">(n/a)</span> */
	public final static int EPS__LENS_MENU = 0x11;
	/** Lens function menu item for focus toggle setting <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__FOCUS_ITEM = 0x12;
	/** Lens function menu item for zoom toggle setting <span style="color:red;">(n/a)</span> */
	public final static int EPS__ZOOM_ITEM = 0x13;
	/** Zoom and pan menu item for default position select <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__DEFAULT_POSITION = 0x2A;
	/** Zoom and pan menu item for XGA image at original size <span style="color:red;">(NOT RECOMMENDED)</span> */
	public final static int EPS__ZOOM_PAN_X1 = 0x2D;
	/** Zoom and pan menu item for XGA image at 2 X 2 size ratio <span style="color:red;">(n/a)</span> */
	public final static int EPS__ZOOM_PAN_X4 = 0x2E;
	/** Zoom and pan menu item for XGA image at 4 X 4 size ratio <span style="color:red;">(n/a)</span> */
	public final static int EPS__ZOOM_PAN_X16 = 0x2F;

	/**
	 * errorCodeString[n] describes bit n of the error-check flags. responseString[n] matches the
	 * EPS_ response constant with value n.
	 */
	static
	{
		errorCodeString[0] = "Lamp lid cover is not installed correctly";
		errorCodeString[1] = "Lamp does not light";
		errorCodeString[2] = "Lamp module overheating";
		errorCodeString[3] = "Excessive internal temperature";
		errorCodeString[4] = "Air filter is not installed correctly";
		errorCodeString[5] = "Fan stopped";
		errorCodeString[6] = "Lens retract sensor state";
		errorCodeString[7] = "Power-Up Time over";

		responseString[0] = "none";
		responseString[1] = "command accepted";
		responseString[2] = "command rejected";

		responseString[3] = "status";
		responseString[4] = "frequency";
		responseString[5] = "OSD on";
		responseString[6] = "OSD off";
		responseString[7] = "disconnect timer";
		responseString[8] = "lamp timer";

		responseString[9] = "error check";
	} // end static

	/** Constructor takes name of serial port to use for communications. */
	public eps1024(String pName) throws PortInUseException, IOException, UnsupportedCommOperationException, TooManyListenersException {

		// Scans every port and opens each serial port whose name matches pName, ignoring case. If
		// none matches, nothing is opened, no thread is started, and serPort and both streams stay
		// null.
		portList = CommPortIdentifier.getPortIdentifiers();

		while (portList.hasMoreElements())
		{
			portId = (CommPortIdentifier)portList.nextElement();

			if (portId.getPortType() == CommPortIdentifier.PORT_SERIAL)
			{
				if (portId.getName().equalsIgnoreCase(pName))
				{
					// The 30000 is the open timeout in milliseconds. "serWriter" is the owner name
					// recorded for the port.
					serPort = (SerialPort) portId.open("serWriter", 30000);
					oStream = serPort.getOutputStream();
					iStream = serPort.getInputStream();
					serPort.addEventListener(this);
					serPort.notifyOnDataAvailable(true);
					// The link runs at 4800 baud, 8 data bits, 1 stop bit, no parity and no flow
					// control.
					serPort.setSerialPortParams(4800, SerialPort.DATABITS_8, SerialPort.STOPBITS_1, SerialPort.PARITY_NONE);
					serPort.setFlowControlMode(SerialPort.FLOWCONTROL_NONE);
					// Incoming data is handled in serialEvent, called by the port's event
					// mechanism. This thread only runs run(), which ends after 20 seconds.
					readThread = new Thread(this);
					readThread.start();
				}
			}
		}
	}

	public void close() {
		serPort.close();
	}

	/** Companion thread that only sleeps for a while. */
	public void run() {
		try
		{
			// Sleeps 20000 ms and then ends. An interrupt ends it early with no other effect.
			Thread.sleep(20000);
		}
		catch (InterruptedException e)
		{
		}
	}

	protected void seNfy(String s) {
		System.out.println("Serial event : " + s);
	}

	public void serialEvent(SerialPortEvent e) {
		// Determine type of event.
		switch (e.getEventType())
		{
		    case SerialPortEvent.DATA_AVAILABLE:
			byte[] inBuff = new byte[20];
			try
			{
				// Reads at most 20 bytes at a time and keeps going while bytes remain. Each chunk
				// is fed to parse with the count that read returned.
				while (0 < iStream.available()) {
					parse(iStream.read(inBuff), inBuff);
				}
			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
			} // end try and catch
			break;
		} // end switch
	} // end serialEvent()

	/**
		Gets the last response received from the projector,
		or 0 if none.
	*/
	public int getLastResponse() {
		return last_response;
	}

	public String getResponseString(int responseCode) {
		// Valid codes are 0 to 9, matching the EPS_ constants. Other values throw
		// ArrayIndexOutOfBoundsException.
		return responseString[responseCode];
	}
	
	/**
		Clears the last response so that 0 will be returned
		by {@link #getLastResponse()} until the next response is received.
	*/
	public void clearLastResponse() {
		last_response = EPS_NONE;
	}

	/**
	 * responseCode must be 0 to 9. A larger value throws ArrayIndexOutOfBoundsException.
	 */
	protected void setLastResponse(int responseCode) {
		// Save it...
		last_response = responseCode;
		// And say we've seen it...
		responseDetected[responseCode] = true;
	}

	public boolean getResponseDetected(int responseCode) {
		return responseDetected[responseCode];
	}

	/**
		Command succeeded.
		Response key '1'
		Response "!P@S"
	*/
	protected void eps1024_CommandAccepted() {
		setLastResponse(EPS_COMMAND_ACCEPTED);
	}

	/**
		Command rejected or not understood.
		Response key '2'
		Response "!PNG"
	*/
	protected void eps1024_CommandRejected() {
		setLastResponse(EPS_COMMAND_REJECTED);
	}

	/**
		Error check response.
		Response key '9'
	*/
	protected void eps1024_ErrorCheck(char flags) {
		// Bit x of the character's code sets errorInformation[x], lowest bit first. For example,
		// 'A' is 65, binary 01000001, so entries 0 and 6 are true and the others false.
		int workVal = (int)flags;

		// A new array is built for each error check. An array returned earlier by
		// getErrorCheckCodes keeps the older values.
		errorInformation = new boolean[8];

		for (int x = 0; x < 8; ++x)
		{
			errorInformation[x] = (1 == (workVal % 2));
			workVal /= 2;
		} // end for x

		setLastResponse(EPS_ERROR_CHECK);
	}

	/**
		Error conditions found by the projector.
		Returns only values set in the most recent error check table,
		so previously true values now false are no longer included.
	*/
	public boolean[] getErrorCheckCodes() {
		return errorInformation;
	}

	/**
		Returns the lens retract sensor state from the most recent
		error check, or false if none received.
	*/
	public boolean getLensRetractSensor() {
		if (errorInformation != null)
			return errorInformation[6];
		return false;
	}

	public String getErrorCodeString(int n) {
		if ((0 <= n) && (n < 8))
			return errorCodeString[n];
		else
			return null;
	}

	/**
		Status response (partial builder).
		Response key '3'
		Receives one character (argument1)
		out of three (argument2, 1 to 3).
	*/
	protected void eps1024_Status(int nCharIndex, char eachChar) {
		// Characters 1 and 2 are only stored. Only the third publishes statusString and sets the
		// last response, so a partial reply never replaces the previous status. The other
		// three-character builders work the same way.
		if (nCharIndex == 1) {
			statusChars[0] = eachChar;
		} else if (nCharIndex == 2) {
			statusChars[1] = eachChar;
		} else if (nCharIndex == 3) {
			statusChars[2] = eachChar;
			statusString = new String(statusChars);
			setLastResponse(EPS_STATUS);
		}
	}

	/**
		Returns the three-character status string contained in a
		'!PSTxyz' response, or <code>null</code>
		if no entire status response has been received.
	*/
	public String getStatus() {
		return statusString;
	}

	/**
		Frequency response (partial builder).
		Response key '4'
		Receives one character (argument1)
		out of three (argument2, 1 to 3).
	*/
	protected void eps1024_Frequency(int nCharIndex, char eachChar) {
		if (nCharIndex == 1)
		{
			frequency[0] = eachChar;
		}
		else if (nCharIndex == 2)
		{
			frequency[1] = eachChar;
		}
		else if (nCharIndex == 3)
		{
			frequency[2] = eachChar;
			frequencyString = new String(frequency);
			setLastResponse(EPS_FREQUENCY);
		} // end if else
	}

	/** Returns the frequency string formed from a '!PFVxyz' response, or <code>null</code> if none. */
	public String getFrequency() {
		return frequencyString;
	}

	/**
		Returns the first parameter from a '!PFVxyz' response providing source information.
		Returns whatever's in the 'x' position of the '!PFVxyz' response,
		or <code>null</code> if none.
	*/
	public String getSource() {
		// For a frequency string of "A12", this returns "A" and getFrequencyCode returns "12".
		if (frequencyString != null)
			return frequencyString.substring(0, 1);
		else
			return null;
		
	}

	/**
		Returns the second and third parameters from a '!PFVxyz' response,
		or <code>null</code> if none.
	*/
	public String getFrequencyCode() {
		if (frequencyString != null)
			return frequencyString.substring(1);
		else
			return null;
	}

	/**
		Display ON/OFF response.
		Response key '5' and '6'
	*/
	protected void eps1024_OSDon(boolean bOnScreenDisplayOn) {
		osdOnEnabled = bOnScreenDisplayOn;
		if (bOnScreenDisplayOn)
		{
			setLastResponse(EPS_OSD_ON);
		}
		else
		{
			setLastResponse(EPS_OSD_OFF);
		}
	}

	/*
		Returns whether the On-Screen display is enabled.
		false may also mean that OSD state info has not
		yet been received.
	*/
	public boolean getOnScreenDisplayEnabled() {
		return osdOnEnabled;
	}

	/**
		DISCONNECT_TIMER response (partial builder).
		Response key '7'
		Receives one character (argument1)
		out of three (argument2, 1 to 3).
	*/
	protected void eps1024_DisconnectTimer(int nCharIndex, char eachChar) {
		if (nCharIndex == 1) {
			disconnectTimer[0] = eachChar;
		} else if (nCharIndex == 2) {
			disconnectTimer[1] = eachChar;
		} else if (nCharIndex == 3) {
			disconnectTimer[2] = eachChar;
			disconnectTimerString = new String(disconnectTimer);
			setLastResponse(EPS_DISCONNECT_TIMER);
		}
	}

	/** Returns the three-character string from a '!PCK...' response, or <code>null</code> if none. */
	public String getDisconnectTimer() {
		return disconnectTimerString;
	}

	/**
		Returns the disconnection timer in minutes, or
		-1 if no valid timer data received.
	*/
	public int getDisconnectTimerMinutes() {
		// The three characters are read as hex. For example, "0FF" gives 255. Text that is not
		// hex, or no reply at all, gives -1.
		int tv = -1;
		if (disconnectTimerString != null)
		{
			try
			{
				// the value is read as a hexadecimal number
				tv = Integer.parseInt(disconnectTimerString, 16);
			}
			catch (NumberFormatException nfe)
			{
				tv = -1;
			} // end try catch
		}
		else
		{
			tv = -1;
		} // end if else
		return tv;
	}

	/**
		Lamp timer response (partial builder).
		Response key '8'
		Lamp timer value in hours.
		Arrives as a three-character hex number, or "ERR"
		on timer overflow.
	*/
	protected void eps1024_LampTimer(int nCharIndex, char eachChar) {
		if (nCharIndex == 1) {
			lampTimer[0] = eachChar;
		} else if (nCharIndex == 2) {
			lampTimer[1] = eachChar;
		} else if (nCharIndex == 3) {
			lampTimer[2] = eachChar;
			lampTimerString = new String(lampTimer);
			setLastResponse(EPS_LAMP_TIMER);
		}
	}

	/** Returns the three-character string from a '!PLM...' response, or <code>null</code> if none. */
	public String getLampTimer() {
		return lampTimerString;
	}

	/**
		Returns the lamp timer in hours, or
		-1 if no valid timer data received (including "ERR").
	*/
	public int getLampTimerHours() {
		// "1A0" gives 416 hours. "ERR" fails to parse as hex and gives -1.
		int tv = -1;
		if (lampTimerString != null)
		{
			try
			{
				// the value is read as a hexadecimal number
				tv = Integer.parseInt(lampTimerString, 16);
			}
			catch (NumberFormatException nfe)
			{
				tv = -1;
			} // end try catch
		}
		else
		{
			tv = -1;
		} // end if else
		return tv;
	}

	/** "ERR" code response for lamp timer overflow. */
	protected void eps1024_LampTimerOverflow(boolean bLampTimerOverflow) {
		// The overflow is passed through the normal three-character builder. As a result,
		// getLampTimer returns "ERR" and the last response becomes EPS_LAMP_TIMER.
		eps1024_LampTimer(1, 'E');
		eps1024_LampTimer(2, 'R');
		eps1024_LampTimer(3, 'R');
	}

	/**
	 * Only 0-9, A, B, a and b pass this test. Any other character inside a lamp timer reply,
	 * including the hex letters C to F, resets the parser and the reply is dropped.
	 */
	protected boolean isLampTimerDigit(char theChar) {
		String digits = "0123456789ABab";
		return (digits.indexOf(theChar) > -1);
	}

	protected void resetParser() {
		parseState = 1;
	}

	/**
	 * Byte-level state machine for projector replies, driven by parseState. Every reply starts
	 * "!P". The third character picks the reply: '@' leads to "S" (accepted) or "T" plus one flag
	 * character (error check). 'N' then 'G' means rejected. "ST", "FV" and "CK" are each followed
	 * by three characters. 'O' is followed by 'N' or 'F'. "LM" is followed by three timer digits
	 * or "ERR". Any unexpected character drops the partial reply and returns to state 1, and that
	 * character is not re-tested as a '!'.
	 */
	protected void parse(int cnt, byte[] b) {
		String s = new String(b, 0, cnt);
		for (int i = 0; i < cnt; ++i)
		{
			char cmd = s.charAt(i);

			switch (parseState)
			{
			    case 1:
				if ('!' == cmd)
					parseState = 2;
				break;

			    case 2:
				if ('P' == cmd)
					parseState = 3;
				else
					parseState = 1;
				break;

			    case 3:
				switch (cmd)
				{
				    case '@':
					parseState = 4;
					break;

				    case 'S':
					parseState = 8;
					break;

				    case 'F':
					parseState = 12;
					break;

				    case 'O':
					parseState = 16;
					break;

				    case 'C':
					parseState = 17;
					break;

				    case 'L':
					parseState = 21;
					break;

				    case 'N':
					parseState = 7;
					break;

				    default:
					parseState = 1;
				} // end select
				break;

			    case 4:
				if ('S' == cmd)
				{
					eps1024_CommandAccepted();
					parseState = 6;
				}
				else
				{
					if ('T' == cmd)
						parseState = 5;
					else
						parseState = 1;
				} // end if else
				break;

			    // The character after "!P@T" is used whole as the error bit flags. It is not read
			    // as a hex digit.
			    case 5:
				eps1024_ErrorCheck(cmd);
				parseState = 6;			
				break;

			    // Each complete reply ends here. The single character after it, such as the CR
			    // terminator, is discarded before state 1 looks for a new '!'.
			    case 6:
				parseState = 1;
				break;

			    case 7:
				if ('G' == cmd)
				{
					eps1024_CommandRejected();
					parseState = 6;
				}
				else
				{
					parseState = 1;
				} // end if else
				break;

			    case 8:
				if ('T' == cmd)
					parseState = 9;
				else
					parseState = 1;
				break;

			    case 9:
				eps1024_Status(1, cmd);
				parseState = 10;
				break;

			    case 10:
				eps1024_Status(2, cmd);
				parseState = 11;
				break;

			    case 11:
				eps1024_Status(3, cmd);
				parseState = 6;
				break;

			    case 12:
				if ('V' == cmd)
					parseState = 13;
				else
					parseState = 1;
				break;

			    case 13:
				eps1024_Frequency(1, cmd);
				parseState = 14;
				break;

			    case 14:
				eps1024_Frequency(2, cmd);
				parseState = 15;
				break;

			    case 15:
				eps1024_Frequency(3, cmd);
				parseState = 6;
				break;

			    case 16:
				if ('N' == cmd)
				{
					eps1024_OSDon(true);
					parseState = 6;
				}
				else
				{
					if ('F' == cmd)
					{
						eps1024_OSDon(false);
						parseState = 6;
					}
					else
					{
						parseState = 1;
					} // end if else
				} // end if else
				break;

			    case 17:
				if ('K' == cmd)
				{
					parseState = 18;
				}
				else
				{
					parseState = 1;
				} // end if else
				break;

			    case 18:
				eps1024_DisconnectTimer(1, cmd);
				parseState = 19;
				break;

			    case 19:
				eps1024_DisconnectTimer(2, cmd);
				parseState = 20;
				break;

			    case 20:
				eps1024_DisconnectTimer(3, cmd);
				parseState = 6;
				break;

			    case 21:
				if ('M' == cmd)
					parseState = 22;
				else
					parseState = 1;
				break;

			    // An 'E' here starts the "ERR" overflow reply. Because of that, 'E' is never taken
			    // as the first timer digit.
			    case 22:
				if ('E' == cmd)
				{
					parseState = 25;
				}
				else
				{
					if (isLampTimerDigit(cmd))
					{
						eps1024_LampTimer(1, cmd);
						parseState = 23;
					}
					else
					{
						parseState = 1;
					} // end if else
				} // end if else
				break;

			    case 23:
				if (isLampTimerDigit(cmd))
				{
					eps1024_LampTimer(2, cmd);
					parseState = 24;
				}
				else
				{
					parseState = 1;
				} // end if else
				break;

			    case 24:
				if (isLampTimerDigit(cmd))
				{
					eps1024_LampTimer(3, cmd);
					parseState = 6;
				}
				else
				{
					parseState = 1;
				} // end if else
				break;

			    case 25:
				if ('R' == cmd)
					parseState = 26;
				else
					parseState = 1;
				break;

			    case 26:
				if ('R' == cmd)
				{
					eps1024_LampTimerOverflow(true);
					parseState = 6;
				}
				else
				{
					parseState = 1;
				} // end if else
				break;
			} // end select
		} // end for i
	}

	/** Sends the given String to the projector. */
	protected void epsWrite(String s) {
		try
		{
			// Commands are plain ASCII and are encoded with the platform default charset. Write
			// failures are only printed, so callers cannot detect them.
			oStream.write(s.getBytes());
		}
		catch (IOException ioe)
		{
			ioe.printStackTrace();
		} // end try catch
	}

	/** Sends the given String to the projector, automatically adding CR. */
	protected void epsWriteln(String s) {
		epsWrite(s + "\r");
	}

	/**
	 * Sends a command and then polls until any reply arrives or the timeout passes. It returns
	 * quietly in both cases, so the caller must check getLastResponse(), which is still EPS_NONE
	 * after a timeout. The reply that ends the wait may be of any kind, not only the one the
	 * command asks for.
	 */
	protected void eps_SynchronizedCommand(String commandToEcho) {
		long nStart = System.currentTimeMillis();
		// Cleared before writing so that a reply to an earlier command cannot end this wait at
		// once.
		clearLastResponse();
		epsWriteln(commandToEcho);
		while (getLastResponse() == EPS_NONE)
		{
			// No response yet. sleep and try again later.
			try
			{
				Thread.sleep(SynchronizedCommandWait);
			}
			catch (InterruptedException ie)
			{
			}
			// With the defaults of 500 ms and 60000 ms, this allows about 120 polls. Because the
			// check runs after the sleep, the real wait can overrun the timeout by up to one wait
			// interval.
			if (System.currentTimeMillis() - nStart > SynchronizedCommandTimeout)
				break;
		} // end while (no repsonse)
	}

	public long getSynchronizedCommandWait() {
		return SynchronizedCommandWait;
	}

	public void setSynchronizedCommandWait(long waitMillis) throws IllegalArgumentException {
		// Zero or negative values are rejected and the previous value is kept. The timeout setter
		// follows the same rule.
		if (0 < waitMillis)
		{
			SynchronizedCommandWait = waitMillis;
		}
		else
		{
			throw new IllegalArgumentException("Wait interval must be greater than zero.");
		} // end if else
	}

	public long getSynchronizedCommandTimeout() {
		return SynchronizedCommandTimeout;
	}

	public void setSynchronizedCommandTimeout(long timeoutMillis) throws IllegalArgumentException {
		if (0 < timeoutMillis)
		{
			SynchronizedCommandTimeout = timeoutMillis;
		}
		else
		{
			throw new IllegalArgumentException("Timeout interval must be greater than zero.");
		} // end if else
	}

	protected String eps_s_Connect() {
		return "!P@G";
	}

	/**
		Starts, or connects to, the serial interface.
	*/
	public void eps_Connect() {
		// Resets the parser before connecting, so a partial reply left over from earlier bytes
		// cannot swallow the start of the connect reply.
		resetParser();
		String s = eps_s_Connect();
		epsWriteln(s);
	}

	/** Starts, or connects to, the serial interface and waits for response. */
	public void eps_w_Connect() {
		resetParser();
		String s = eps_s_Connect();
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_Disconnect() {
		return "!P@Q";
	}

	/**
		Ends, or disconnects, the serial interface.
	*/
	public void eps_Disconnect() {
		String s = eps_s_Disconnect();
		epsWriteln(s);
	}

	/** Ends, or disconnects, the serial interface and waits for response. */
	public void eps_w_Disconnect() {
		String s = eps_s_Disconnect();
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_Remote(int remoteKeyCode) {
		// Upper-case hex, padded to two digits. For example, 0x05 becomes "!PRM05" and 0xFF
		// becomes "!PRMFF". Values above 0xFF give three or more digits.
		String s = Integer.toHexString(remoteKeyCode).toUpperCase();
		if (s.length() < 2)
			s = "0" + s;

		return "!PRM" + s;
	}

	/**
		Sends a remote control key code.
	*/
	public void eps_Remote(int remoteKeyCode) {
		String s = eps_s_Remote(remoteKeyCode);
		epsWriteln(s);
	}

	/** Sends a remote control key code and waits for response. */
	public void eps_w_Remote(int remoteKeyCode) {
		String s = eps_s_Remote(remoteKeyCode);
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_RequestStatus() {
		return "!PST";
	}

	/** Requests a status report. */
	public void eps_RequestStatus() {
		String s = eps_s_RequestStatus();
		epsWriteln(s);
	}

	/** Requests a status report and waits for response. */
	public void eps_w_RequestStatus() {
		String s = eps_s_RequestStatus();
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_RequestFrequency() {
		return "!PFV";
	}

	/** Requests current frequency information. */
	public void eps_RequestFrequency() {
		String s = eps_s_RequestFrequency();
		epsWriteln(s);
	}

	/** Requests current frequency information and waits for response. */
	public void eps_w_RequestFrequency() {
		String s = eps_s_RequestFrequency();
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_OnScreenDisplayOn() {
		return "!PON";
	}

	/** Enables the On-Screen display. */
	public void eps_OnScreenDisplayOn() {
		String s = eps_s_OnScreenDisplayOn();
		epsWriteln(s);
	}

	/** Enables the On-Screen display and waits for response.*/
	public void eps_w_OnScreenDisplayOn() {
		String s = eps_s_OnScreenDisplayOn();
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_OnScreenDisplayOff() {
		return "!POF";
	}

	/** Disables the On-Screen display. */
	public void eps_OnScreenDisplayOff() {
		String s = eps_s_OnScreenDisplayOff();
		epsWriteln(s);
	}

	/** Disables the On-Screen display and waits for response. */
	public void eps_w_OnScreenDisplayOff() {
		String s = eps_s_OnScreenDisplayOff();
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_RequestOsdStatus() {
		return "!POS";
	}

	/** Requests information regarding the On-Screen display. */
	public void eps_RequestOsdStatus() {
		String s = eps_s_RequestOsdStatus();
		epsWriteln(s);
	}

	/** Requests information regarding the On-Screen display and waits for response. */
	public void eps_w_RequestOsdStatus() {
		String s = eps_s_RequestOsdStatus();
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_AdjustConnectionTimer(int minutes) throws IllegalArgumentException {
		String s;
		// -1 is the only value outside 0 to 999 that is accepted, and it sends "TIM". Other values
		// are written as zero-padded decimal, so 5 becomes "!PCK005" and 999 becomes "!PCK999".
		// Anything else throws IllegalArgumentException before anything is sent.
		if (minutes != -1)
		{
			if ((0 <= minutes) && (minutes <= 999))
			{
				s = Integer.toString(minutes);
				while (s.length() < 3)
					s = "0" + s;
			}
			else
			{
				throw new IllegalArgumentException("Connection timer value must be 999 minutes or less.");
			} // end if else
		}
		else
		{
			// -1 sends "!PCKTIM" instead of a number of minutes.
			s = "TIM";
		} // end if else

		return "!PCK" + s;
	}

	/**
		Sets the disconnect timer to the given number of minutes (0 to 999),
		sent as three digits after '!PCK'. A value of -1 sends '!PCKTIM' instead.
	*/
	public void eps_AdjustConnectionTimer(int minutes) throws IllegalArgumentException {
		String s = eps_s_AdjustConnectionTimer(minutes);
		epsWriteln(s);
	}

	/** Sets the disconnect timer and waits for response. */
	public void eps_w_AdjustConnectionTimer(int minutes) throws IllegalArgumentException {
		String s = eps_s_AdjustConnectionTimer(minutes);
		eps_SynchronizedCommand(s);
	}

	protected String eps_s_RequestLampTimer() {
		return "!PLM";
	}

	/** Requests the lamp timer report. */
	public void eps_RequestLampTimer() {
		String s = eps_s_RequestLampTimer();
		epsWriteln(s);
	}

	/** Requests the lamp timer report and waits for response. */
	public void eps_w_RequestLampTimer() {
		String s = eps_s_RequestLampTimer();
		eps_SynchronizedCommand(s);
	}
	
}
