/*
 * Simulates a projector in memory behind the ProjControllable interface, with no device behind it.
 * Each command sleeps for a fixed delay, 3000 ms by default, and then updates integer fields that
 * the getters return directly. Power and mute start at -1 until a power command sets them:
 * power-off sets mute back to -1, and mute changes only take effect while power is 1. Debug output
 * goes to standard output, prefixed with a tag built from the constructor's address.
 */
package se.su.dsv.fk.projcontrol;

public class projSimulator implements ProjControllable
{
    // ************** Class variables and initialisation **********************

    protected static String [] inputs = new String[4];

    static {
	// The four simulated source names; setVideoSource accepts only indexes 0 to 3 into this array.
	inputs[0] = "SIM0";
	inputs[1] = "SIM1";
	inputs[2] = "SIM2";
	inputs[3] = "SIM3";
    }

    // ************************** Instance variables **************************
    protected boolean debug = false;
    /**
     * Prefix for every debug line and also the description text; for example, addr "lab1" gives
     * "PROJSIM@lab1 ".
     */
    protected String me;
    /**
     * Milliseconds that every command sleeps before it changes any state.
     */
    protected long standardDelay = 3000;
    /**
     * Stays -1 until the first power command, then 1 after setPowerOn and 0 after setPowerOff.
     */
    protected int powerOn = -1;
    /**
     * Is -1 before power-on and again after power-off; it is 0 or 1 only while power is 1.
     */
    protected int vmuteOn = -1;
    /**
     * Current source index, which starts at 0 without any command.
     */
    protected int input = 0;

    // ********************* Protected instance functions *********************
    protected void delay (long t)
    {
	try
	  {
	      // This pauses the calling thread, so a caller of any command blocks for the whole delay.
	      Thread.currentThread().sleep(t);
	  }
	catch (InterruptedException e)
	  {
	      // An interrupt cuts the delay short, but the caller still goes on to change state; it is
	      // only reported in debug mode.
	      if (debug)
		{
		  System.out.println(me + "INTERRUPTED IN DELAY " + t + ":");
		  e.printStackTrace();
		}
	  }
    }

    protected void delay ()
    {
	delay (standardDelay);
    }

    // ************************* Constructor(s) *******************************
    public projSimulator(String addr)
    {
	me="PROJSIM@" + addr + " ";
	if (debug)
	    System.out.println (me + " SIMULATION STARTED");
    }

    // *********************** Standard transitions ***************************
    // (Implement the methods defined in ProjControllable.java)
    public void setPowerOn()
    {
	if (debug)
	    System.out.println (me + "POWER ON received");
	delay ();

	// Powering on always leaves the projector unmuted, whatever the mute state was before.
	powerOn = 1;
	vmuteOn = 0;
    }

    public void setPowerOff()
    {
	if (debug)
	    System.out.println (me + "POWER OFF received");
	delay ();

	powerOn = 0;
	// Mute has no meaning while off, so it returns to -1.
	vmuteOn = -1;
    }

    public void setVideoMuteOn()
    {
	if (debug)
	    System.out.println (me + "VIDEO MUTE ON received");
	delay ();
	// No need to affect the state during power off!
	if (powerOn == 1)
	    vmuteOn = 1;
    }

    public void setVideoMuteOff()
    {
	if (debug)
	    System.out.println (me + "VIDEO MUTE OFF received");
	delay ();
	// No need to affect the state during power off!
	if (powerOn == 1)
	    vmuteOn = 0;
    }

    public void setVideoSource(int in)
    {
	if (debug)
	    System.out.println (me + "SET VIDEO SOURCE [" + in + "] received");
	delay ();

	// An out-of-range index such as -1 or 4 still costs the delay but leaves the source unchanged.
	if (0 <= in && in < inputs.length)
	    input = in;
    }

    public String [] getVideoSources()
    {
	if (debug)
	    {
		System.out.println (me + "GET VIDEO SOURCES received");
		System.out.println (me + "    VIDEO SOURCES = [");
		for (int i=0; i < inputs.length; i++)
		    System.out.print ((0 < i ? " " : "") + inputs[i]);
		System.out.println ("]");
	    }
	// Returns the static array itself, so a caller that writes into it changes the names for every
	// simulator.
	return inputs;
    }

    public String getProjectorDescriptionText ()
    {
	if (debug)
	    System.out.println (me + "GET PROJ DESC TEXT received");

	// The description is the debug prefix itself, including its trailing space.
	return me;
    }

    public int getPowerState ()
    {
	if (debug)
	    {
		System.out.println (me + "GET POWER STATE received");
		System.out.println (me + "    POWER STATE = " + powerOn);
	    }

	return powerOn;
    }

    public int getVMuteState ()
    {
	if (debug)
	    {
		System.out.println (me + "GET VMUTE STATE received");
		System.out.println (me + "    VMUTE STATE = " + vmuteOn);
	    }

	return vmuteOn;
    }

    public int getSourceState ()
    {
	if (debug)
	    {
		System.out.println (me + "GET SOURCE STATE received");
		System.out.println (me + "    SOURCE STATE = " + input);
	    }

	return input;
    }

    /**
     * With no device to query, refreshing only logs and changes no state.
     */
    public void refreshStateInformation ()
    {
	if (debug)
	    System.out.println (me + "REFRESH STATE received");
    }
}
