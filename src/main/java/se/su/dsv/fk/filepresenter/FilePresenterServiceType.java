/*
 * Jini ServiceType entry that gives service browsers a display name, a short description and two
 * icon sizes for a FilePresenter registration. The icons are loaded lazily from fixed URLs and
 * cached in the icon fields.
 */
package se.su.dsv.fk.filepresenter;

import java.awt.Image;
import java.beans.BeanInfo;
import java.net.MalformedURLException;
import java.net.URL;

import javax.swing.ImageIcon;

import net.jini.lookup.entry.ServiceType;

public class FilePresenterServiceType  extends ServiceType {

  protected boolean debug = false;

  /**
   * Public fields, because Jini entries carry and match their data through public fields; the
   * two-argument constructor overwrites these defaults.
   */
  public String displayName       = "FilePresenter";
  public String shortDescription  = "File presenter service";

  /**
   * Each stays null until the first getIcon request for its size.
   */
  public ImageIcon color16x16     = null;
  public ImageIcon color32x32     = null;



  public FilePresenterServiceType () {}
  public FilePresenterServiceType (
      String displayname,
      String shortdescription
      )
    { displayName = displayname; shortDescription = shortdescription; }



  /**
   * Handles only the 16x16 and 32x32 colour kinds, creating each icon on first use and reusing it
   * afterwards. Any other kind returns null.
   */
  public Image getIcon (int iconkind) {
    if (debug) System.out.println ("FileStarterServiceType."
        +"getIcon invoked");
    switch (iconkind) {
    case BeanInfo.ICON_COLOR_16x16:
      if (color16x16 == null) {
        try {
          color16x16 = new ImageIcon (
              new URL ("http://icons.example/jini/icons/FilePresenterColor16x16.gif")
            );
        } catch (MalformedURLException eh) {
          if (debug) eh.printStackTrace();
        }
      }
      return color16x16.getImage();
    case BeanInfo.ICON_COLOR_32x32:
      if (color32x32 == null) {
        try {
          color32x32 = new ImageIcon (
              new URL ("http://icons.example/jini/icons/FilePresenterColor32x32.gif")
            );
        } catch (MalformedURLException eh) {
          if (debug) eh.printStackTrace();
        }
      }
      return color32x32.getImage();
    }
    return null;
  }

  public String getDisplayName () {
    if (debug) System.out.println ("FilePresenterService.getDisplayName"
        +" () = '"+displayName+"'.");
    return displayName;
  }

  public String getShortDescription () {
    return shortDescription;
  }
}
