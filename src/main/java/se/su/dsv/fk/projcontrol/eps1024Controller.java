package se.su.dsv.fk.projcontrol;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Drives the projector through the eps1024 object P. Every operation opens the connection, reads
 * the current state, acts and disconnects, so no connection is held between calls. State codes are
 * -1 for unknown, 0 for off and 1 for on.
 */
public class eps1024Controller implements ProjControllable {
  // **************************** Class variables ******************************
  protected static final int PWROFF=1;
  protected static final int PWR_ON=2;
  protected static final int MUTOFF=3;
  protected static final int MUT_ON=4;
  protected static final int SET_IN=5;

  protected eps1024 P = null;

  /**
   * The index into this array is the param that setVideoSource passes to SET_IN, and projSource
   * uses the same range.
   */
  protected static String [] inputs = new String[4];

  static {
    inputs[0] = "VIDEO";
    inputs[1] = "S-VIDEO";
    inputs[2] = "RGB1";
    inputs[3] = "RGB2";
  }

  // ***************************** Instance variables **************************
  protected int projIsOn;
  protected int projIsMuted;
  protected int projSource;
  protected String description;

  // *************************** Protected instance methods ********************
  protected void classifyCurrentState () {

    // Assumption when calling this function is that the projector is
    // already connected!!!
    // Get power status
    projIsOn = -1;   // Default to STATE UNKNOWN
    // The projector must already be connected. Any status other than "000" and "101" counts as
    // powered on and not muted.
    projIsMuted = -1;
    P.eps_w_RequestStatus();

    String status = P.getStatus();
    if (status.compareTo("000")==0)
      {// TRUE if projector is NOT on
	projIsOn=0;
	projIsMuted=-1;    // Always -1 if NOT on
      }
    else
      {// Projector IS on
	projIsOn=1;
	if (status.compareTo("101")==0)
	  {// TRUE if projection OFF
	    projIsMuted=1;
	  }
	else
	  {// TRUE if projection ON
	    projIsMuted=0;
	  }
      }

    // Now detect input source
    projSource=-1;
    // projSource stays -1 if the projector reports no source.
    P.eps_w_RequestFrequency();

    String source = P.getSource();
    if ( source!= null)
      projSource=Integer.parseInt(source);
  }

// **************************** Constructor(s) *********************************

  public eps1024Controller (String port) throws Exception {
    super();
    P=new eps1024(port);

    // Connect to projector & find actual STATE
    P.eps_w_Connect();
    // The state is read once so the getters have values before any command is sent.
    classifyCurrentState();
    P.eps_w_Disconnect();

    // Construct description
    String host="(unknown)";
    // If the host name lookup fails, the description uses "(unknown)" instead of aborting the
    // constructor.
    try {
      host = InetAddress.getLocalHost().getHostName();
    }
    catch (UnknownHostException ex){}
    description= new StringBuffer().
			append("ELECTROHOME EPS-1024 on port ").
			append(port).
			append(" of host ").
			append(host).toString();
  }

  // ****************************** Protected instance method **************
  protected void projAction(int action, int param) {

    // Connect to projector & find actual STATE
    P.eps_w_Connect();
    // The state is read before acting because the mute cases need the current state. It is not
    // read again afterwards, so the getters show the state from before the action until
    // refreshStateInformation is called.
    classifyCurrentState();

    // Do operation
    switch (action)
      {
      case PWROFF : P.eps_w_Remote(eps1024.EPS__POWER_OFF);
	break;
      case PWR_ON : P.eps_w_Remote(eps1024.EPS__POWER_ON);
	break;

      // The same command is sent for both mute directions, so it is sent only when the state
      // differs from the one wanted. When the state is -1 (off or unknown), nothing is sent.
      case MUTOFF : if (projIsMuted==1)
	P.eps_w_Remote(eps1024.EPS__V_MUTE_KEY);  // currently MUTED is SWITCHED to UN-MUTED
	break;
      case MUT_ON : if (projIsMuted==0)
	P.eps_w_Remote(eps1024.EPS__V_MUTE_KEY);
	    break;

      case SET_IN : switch (param)
	{
	case  0 : P.eps_w_Remote(eps1024.EPS__VIDEO_KEY);
	  break;
	case  1 : P.eps_w_Remote(eps1024.EPS__S_VHS_KEY);
	  break;
	case  2 : P.eps_w_Remote(eps1024.EPS__RGB_1_KEY);
	  break;
	case  3 : P.eps_w_Remote(eps1024.EPS__RGB_2_KEY);
	  break;
	// A source index outside 0..3 sends nothing.
	default : break;
	}
	break;
      default : ;
      }
    P.eps_w_Disconnect();
  }

  // **************************** Standard transitions ***************************
  // (Implement the methods defined in ProjControllable.java)
  public void setPowerOn() {
    projAction(PWR_ON, 0);
  }

  public void setPowerOff() {
    projAction(PWROFF, 0);
  }

  public void setVideoMuteOn() {
    projAction(MUT_ON, 0);
  }

  public void setVideoMuteOff() {
    projAction(MUTOFF, 0);
  }

  public void setVideoSource(int i){
    projAction(SET_IN,i);
  }

  public String [] getVideoSources() {
    return inputs;
  }

  public String getProjectorDescriptionText() {
    return description;
  }

  /**
   * These getters return the values cached by the last classifyCurrentState.
   */
  public int getPowerState () {
    return projIsOn;
  }

  public int getVMuteState () {
    return projIsMuted;
  }

  public int getSourceState () {
    return projSource;
  }

  public void refreshStateInformation () {
    // Connect to projector & find actual STATE
    P.eps_w_Connect();
    classifyCurrentState();
    P.eps_w_Disconnect();
  }
}
