package se.su.dsv.fk.projcontrol;

/**
 * A projector controlling interface. Defines the
 * methods available to perform power and component
 * state changes as well as getting current state info,
 * for a physical projector device.
 *
 */
public interface ProjControllable
{
    
    /**
     * Turns the projector on.
     */
    public void setPowerOn();
    
    /**
     * Turns the projector off.
     */
    public void setPowerOff();
    
    /**
     * Turns the video mute function on.
     */
    public void setVideoMuteOn();
    
    /**
     * Turns the video mute function off.
     */
    public void setVideoMuteOff();
    
    /**
     * Sets the input video source. Match source index to the position
     * in the array returned from {@link #getVideoSources}.
     * @param index the video source index
     */
    public void setVideoSource(int index);
    
    /**
     * Gets an array of video sources available on the projector.
     * @return string array containing all video sources available
     */
    public String[] getVideoSources();
    
    /**
     * Gets the projector description text.
     * @return the projector description
     */
    public String getProjectorDescriptionText();
    
    /**
     * Gets the current state of the projector power.
     * @return the current power state
     */
    public int getPowerState();
    
    /**
     * Gets the current state of the video mute function.
     * @return the current video mute state
     */
    public int getVMuteState();
    
    /**
     * Gets the current used video source index.
     */
    public int getSourceState();
    
    /**
     * Updates the internal state information of this interface.
     */
    public void refreshStateInformation();
}
