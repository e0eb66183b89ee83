/*
 * Shows a GUI frame for each Jini service that carries both a Name and a Location entry, and can
 * hide the frames that a shadow proxy gateway does not list for the current user. Discovery
 * listener callbacks wrap each add, change or remove in a pooled envelope, queue it and wake a
 * butler thread. The butler drains the queue and creates, re-enables, disables or drops a
 * svcMapEntry per service ID in svcMap. A second thread finds the shadow proxy, refreshes its list
 * of visible service IDs and enables or disables entries to match. The wantFilter, haveFilter and
 * newFilter flags, visibleSids and svcMap are shared between the GUI, the butler and the filter
 * threads.
 */
package se.su.dsv.fk.tipple;

import java.awt.Image;
import java.beans.BeanInfo;
import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JOptionPane;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.entry.Location;
import net.jini.lookup.entry.Name;
import net.jini.lookup.entry.ServiceType;

import se.su.dsv.fk.shadowproxy.ShadowProxyGatewayInterface;
import se.su.dsv.fk.util.Logger;

/**
 * One instance serves as the Runnable of both worker threads, and run picks the loop by comparing
 * the current thread with the two thread fields.
 */
public class TippleServiceMonitor implements Runnable {
   /**
    * The constructor only asks the GUI for its debug option while this is false.
    */
   protected boolean             debug        = true;
   protected Logger              log          = null;
   protected Tipple              tippleGUI;
   protected Thread              butlerThread, filterThread;
   /**
    * Maps ServiceID to svcMapEntry; iteration, put and remove are wrapped in synchronized
    * (svcMap), so applyFilter on the filter thread does not walk the values while the butler
    * changes them.
    */
   protected Map                 svcMap;
   /**
    * The queue carries envelopes in FIFO order from the listener callbacks to the butler, and the
    * pool keeps up to 16 used envelopes for reuse.
    */
   protected List                serviceEventQueue, serviceEventPool;
   protected ServiceDiscoveryManager svcDiscoMgr;
   protected LookupCache         svcCache, pxyCache;
   protected ServiceTemplate     locationTemplate, shadowTemplate;
   /**
    * The last view from the shadow proxy; null means no view, which keeps the filter unavailable.
    */
   protected ServiceID[]         visibleSids      = null;
   protected ShadowProxyGatewayInterface shadowProxy = null;
   public static final String    shadowClassName =
                           "se.su.dsv.fk.shadowproxy.ShadowProxyGatewayInterface";


   /**
    * Pairs an event kind with its ServiceItem so the butler can handle all three kinds from one
    * queue.
    */
   private class ServiceDiscoveryEventEnvelope {
      public static final int ADDED = 1, CHANGED = 2, REMOVED = 3;
      public int              message;
      public ServiceItem      item;


      public void setEnvelope(int what, ServiceItem svcItm) {
         message = what;
         item    = svcItm;
      }

      public ServiceDiscoveryEventEnvelope() { }

      public ServiceDiscoveryEventEnvelope(int what, ServiceItem svcItm) {
         setEnvelope(what, svcItm);
      }

      /**
       * Reads item.service, so the envelope must be filled before it is printed.
       */
      public String toString() {
         return new StringBuffer("<ServiceDiscoveryEventEnvelope"
                                ).append(" message=").append(message
                                ).append(" item.service=").append(item.service
                                ).append("/>"
                                ).toString();
      }
   }

   /**
    * Registered with the lookup cache in the constructor; each callback only queues the event and
    * wakes the butler, so frames are built on the butler thread and not on the thread that
    * delivers the event.
    */
   private class DesktopServiceListener implements ServiceDiscoveryListener {
      public DesktopServiceListener() {
      }

      public void serviceAdded(ServiceDiscoveryEvent e) {
         ServiceDiscoveryEventEnvelope env =
                 getEnvelope();
         env.setEnvelope( ServiceDiscoveryEventEnvelope.ADDED,
                          e.getPostEventServiceItem()
                        );
         if (debug)
            log.entry( new StringBuffer("<serviceAdded e=").append(e
                                       ).append(">").append(env
                                       ).toString()
                     );
         // The envelope is queued before notifyButler, so the woken butler finds it, and
         // suspendButler does not wait while the queue is non-empty.
         serviceEventQueue.add(env);
         notifyButler();
         if (debug)
            log.entry("</serviceAdded>");
      }

      public void serviceChanged(ServiceDiscoveryEvent e) {
         ServiceDiscoveryEventEnvelope env =
                 getEnvelope();
         env.setEnvelope( ServiceDiscoveryEventEnvelope.CHANGED,
                          e.getPostEventServiceItem()
                        );
         if (debug)
            log.entry( new StringBuffer("<serviceChanged e=").append(e
                                       ).append(">").append(env
                                       ).toString()
                     );
         serviceEventQueue.add(env);
         notifyButler();
         if (debug)
            log.entry("</serviceChanged>");
      }

      public void serviceRemoved(ServiceDiscoveryEvent e) {
         ServiceDiscoveryEventEnvelope env =
                 getEnvelope();
         // A removal carries the pre-event item, because the post-event item of a removed service
         // is null and the butler needs its serviceID to find the entry.
         env.setEnvelope( ServiceDiscoveryEventEnvelope.REMOVED,
                          e.getPreEventServiceItem()
                        );
         if (debug)
            log.entry( new StringBuffer("<serviceRemoved e=").append(e
                                       ).append(">").append(env
                                       ).toString()
                     );
         serviceEventQueue.add(env);
         notifyButler();
         if (debug)
            log.entry("</serviceRemoved>");
      }
   }

   /**
    * Queues events exactly like DesktopServiceListener, without the debug logging.
    */
   private class ServiceListener implements ServiceDiscoveryListener {
      public ServiceListener() {
      }
      public void serviceAdded(ServiceDiscoveryEvent e) {
         ServiceDiscoveryEventEnvelope env =
                 getEnvelope();
         env.setEnvelope( ServiceDiscoveryEventEnvelope.ADDED,
                          e.getPostEventServiceItem()
                        );
         serviceEventQueue.add(env);
         notifyButler();
      }

      public void serviceChanged(ServiceDiscoveryEvent e) {
         ServiceDiscoveryEventEnvelope env =
                 getEnvelope();
         env.setEnvelope( ServiceDiscoveryEventEnvelope.CHANGED,
                          e.getPostEventServiceItem()
                        );
         serviceEventQueue.add(env);
         notifyButler();
      }

      public void serviceRemoved(ServiceDiscoveryEvent e) {
         ServiceDiscoveryEventEnvelope env =
                 getEnvelope();
         env.setEnvelope( ServiceDiscoveryEventEnvelope.REMOVED,
                          e.getPreEventServiceItem()
                        );
         serviceEventQueue.add(env);
         notifyButler();
      }
   }

   /**
    * Takes the head of the pool when one is there, else a new envelope; callers always overwrite
    * both fields with setEnvelope.
    */
   protected ServiceDiscoveryEventEnvelope getEnvelope() {
      if (0 < serviceEventPool.size()) {
         return (ServiceDiscoveryEventEnvelope) serviceEventPool.remove(0);
      } else {
         return new ServiceDiscoveryEventEnvelope();
      }
   }

   /**
    * Beyond 16 pooled envelopes, the extra one is simply dropped; a pooled envelope keeps its old
    * item until it is reused.
    */
   protected void poolEnvelope(ServiceDiscoveryEventEnvelope e) {
      if (serviceEventPool.size() < 16) {
         serviceEventPool.add(e);
      }
   }

   /**
    * Creating an entry has GUI effects: the constructor builds a TippleFrame labelled and iconed
    * from the item's attributes, adds it to the GUI and enables it.
    */
   public class svcMapEntry {
      protected boolean        debug   = false;
      protected Logger         log     = null;
      protected TippleFrame    frame;
      protected ServiceID      sid;
      protected ServiceItem    svcItem;
      protected boolean        enabled;

      public svcMapEntry(Tipple tplGui, ServiceID svcID, ServiceItem svcItm) {
         sid     = svcID;
         svcItem = svcItm;
         if (false == debug) {
            debug = tplGui.getDebugOption();
         }
         log   = tplGui.getLogger();
         frame = new TippleFrame(tplGui, getSvcName(svcItm),
                                 getSvcFrameIcon(svcItm),
                                 getSvcIcon(svcItm)
                                );
         if (debug)
            log.entry(new StringBuffer("<svcMapEntry svcItem.service="
                                      ).append(svcItem.service
                                      ).append(">"
                                      ).toString()
                     );
         frame.setSubref(svcItm.service);
         tplGui.addFrame(frame);
         enable(true);
         if (debug)
            log.entry("</svcMapEntry>");
      }

      protected String getSvcName(ServiceItem svcItm) {
         String svcName = null;
         String placeName = null;
         Entry e;

         for (int i = 0; i < svcItm.attributeSets.length; i++) {
            e = svcItm.attributeSets[i];
            if (debug)
               log.entry( new StringBuffer("getSvcName sit#").append(i
                                          ).append(" ").append(e
                                          ).toString()
                        );
            if (e instanceof ServiceType) {
               return ((ServiceType)e).getDisplayName();
            } else if (e instanceof Name) {
               if (debug)
                  log.entry("getSvcName: e is Name");
               if (null == svcName) {
                  svcName = ((Name)e).name;
               } else {
                  svcName = new StringBuffer(svcName
                                            ).append(".").append(((Name)e).name
                                            ).toString();
               }
            } else if (e instanceof Location) {
               if (debug)
                  log.entry("getSvcName: e is Location");
               Location loc = (Location)e;
               if (null != loc.building)
                  placeName = loc.building;
               if (null != loc.floor) {
                  if (placeName == null) {
                     placeName = loc.floor;
                  } else {
                     placeName = new StringBuffer(placeName
                                                 ).append(".").append(loc.floor
                                                 ).toString();
                  }
               }
               if (null != loc.room) {
                  if (placeName == null) {
                     placeName = loc.room;
                  } else {
                     placeName = new StringBuffer(placeName
                                                 ).append(".").append(loc.room
                                                 ).toString();
                  }
               }
            }
         }
         // With no Name found, a located service shows as "?@place".
         if (svcName == null) {
            svcName = "?";
         }
         if (placeName == null) {
            return svcName;
         } else {
            return new StringBuffer(svcName
                                   ).append("@").append(placeName
                                   ).toString();
         }
      }

      /**
       * Returns a 16x16 icon, preferring colour, from the first ServiceType that has one; a
       * ServiceType without one lets later ServiceType entries be tried, and null comes back when
       * none has an icon.
       */
      protected ImageIcon getSvcFrameIcon(ServiceItem svcItm) {
         ImageIcon img_icon = null;
         Image img = null;
         Entry e;
         for (int i = 0; i < svcItm.attributeSets.length; i++) {
            e = svcItm.attributeSets[i];
            if (e instanceof ServiceType) {
               img =                       ((ServiceType)e).getIcon(BeanInfo.ICON_COLOR_16x16);
               if (null == img)
                  img = ((ServiceType)e).getIcon(BeanInfo.ICON_MONO_16x16);
               if (null != img) {
                  /* success */
                  return new ImageIcon(img);
               }
            }
         }
         return img_icon;
      }

      /**
       * For each ServiceType it tries colour 32x32, mono 32x32, colour 16x16 and mono 16x16 in
       * that order, and stops at the first icon found.
       */
      protected ImageIcon getSvcIcon(ServiceItem svcItm) {
         ImageIcon img_icon = null;
         Image img = null;
         Entry e;
         for (int i = 0; i < svcItm.attributeSets.length; i++) {
            e = svcItm.attributeSets[i];
            if (e instanceof ServiceType) {
               img=                  ((ServiceType)e).getIcon(BeanInfo.ICON_COLOR_32x32);
               if (null == img)
               img=                  ((ServiceType)e).getIcon(BeanInfo.ICON_MONO_32x32);
               if (null == img)
               img=                  ((ServiceType)e).getIcon(BeanInfo.ICON_COLOR_16x16);
               if (null == img)
               img=                  ((ServiceType)e).getIcon(BeanInfo.ICON_MONO_16x16);
               if (null != img) {
                  /* success */
                  img_icon = new ImageIcon(img);
                  break;
               }
            }
         }
         if (debug)
            log.entry(new StringBuffer("TippleServiceMonitor.getSvcIcon: returning "
                                      ).append(img_icon
                                      ).toString()
                     );
         return img_icon;
      }

      public TippleFrame getGuiFrame() {
         return frame;
      }

      public void setGuiFrame(TippleFrame f) {
         frame = f;
      }

      public ServiceID getServiceID() {
         return sid;
      }

      public ServiceItem getServiceItem() {
         return svcItem;
      }

      public boolean isEnabled() {
         return enabled;
      }

      /**
       * Keeps the flag and the frame in step; it is called from the butler and from applyFilter on
       * the filter thread.
       */
      public void enable(boolean ena) {
         enabled = ena;
         frame.enableFrame(ena);
      }
   }


   /**
    * The queue and pool are built before the lookup cache, since its listener may fire as soon as
    * the cache exists and uses both. The worker threads start last, after every field they read is
    * set.
    */
   public TippleServiceMonitor(Tipple gui) throws IOException,
                                                  RemoteException
   {
      tippleGUI = gui;
      if (false == debug) {
         debug = tippleGUI.getDebugOption();
      }
      log = tippleGUI.getLogger();
      svcMap    = new Hashtable();
      serviceEventQueue = Collections.synchronizedList(new LinkedList());
      serviceEventPool  = Collections.synchronizedList(new LinkedList());
      // The Name and Location entries with all fields null are wildcards, so the template matches
      // any service that has an entry of each of those two classes.
      locationTemplate  = new ServiceTemplate( null, null,
                                              new Entry[] {new Name(null),
                                              new Location(null,
                                                           null,
                                                           null
                                                          )
                                                          }
                                             );
      // When the class cannot be loaded, the user sees a dialog and shadowClass stays null, so
      // shadowTemplate matches on its entries alone; filterManager still checks each found service
      // with instanceof.
      Class[] shadowClass = null;
      try {
         shadowClass = new Class[] {Class.forName(shadowClassName)};
      } catch (ClassNotFoundException e) {
         log.entry(e);
      }
      if (null == shadowClass) {
         JOptionPane.showMessageDialog(
                     tippleGUI,
                     "TippleServiceMonitor: " + shadowClassName + " not found."
                  );
      }
      // Matches a service named "ShadowProxy" whose Location room is the user reported by the GUI.
      shadowTemplate         = new ServiceTemplate(null, shadowClass,
                                                 new Entry[]{
                                                             new Name("ShadowProxy"),
                                                             new Location(null,
                                                                          null,
                                                                          gui.getUser()
                                                                         )
                                                            }
                                                );
      svcDiscoMgr = new ServiceDiscoveryManager(null, null);
      svcCache =
        svcDiscoMgr.createLookupCache(locationTemplate,
                                      null,
                                      new DesktopServiceListener()
                                     );
      // run tells the two threads apart by identity, so each field is assigned before its thread
      // starts.
      butlerThread = new Thread(this);
      butlerThread.start();
      filterThread = new Thread(this);
      filterThread.start();
   }

   /**
    * wantFilter is the user's choice, haveFilter says whether entries are currently filtered, and
    * newFilter marks a fresh view not yet applied.
    */
   protected boolean haveFilter = false, wantFilter = false, newFilter = false;

   /**
    * Wakes the filter thread so the choice takes effect at once, if that thread is in
    * suspendFilterManager; otherwise the next pass of its loop picks it up.
    */
   public void setFilter(boolean wantFilter) {
      this.wantFilter = wantFilter;
      notifyFilterManager();
   }

   /**
    * Enabling first disables every entry and then re-enables those listed in visibleSids, skipping
    * IDs that have no entry. For example, entries {A,B,C} and view {B,D} leave only B enabled.
    * With a null view, nothing changes and the flags stay as they were.
    */
   protected void applyFilter(boolean enable) {
      if (enable) {
         if (null != visibleSids) {
            // disable svcMap entries that are not mentioned in the visibleSids array.
            synchronized (svcMap) {
               Iterator it = svcMap.values().iterator();
               svcMapEntry entry = null;
               while (it.hasNext()) {
                  entry = (svcMapEntry)(it.next());
                  entry.enable(false);
               }
               for (int i = 0; i < visibleSids.length; i++) {
                  if (svcMap.containsKey(visibleSids[i])) {
                     entry = (svcMapEntry)(svcMap.get(visibleSids[i]));
                     entry.enable(true);
                  }
               }
            }
            newFilter = false;
            haveFilter = true;
         }
      } else {
         // re-enable all entries.
         synchronized (svcMap) {
            Iterator it = svcMap.values().iterator();
            svcMapEntry entry = null;
            while (it.hasNext()) {
               entry = (svcMapEntry)(it.next());
               entry.enable(true);
            }
         }
         haveFilter = false;
      }
   }

   /**
    * Filters when available, wanted, and either not yet filtered or a new view has arrived;
    * removes the filter when it is in place but no longer wanted or no longer available. The GUI
    * is told the availability on every call.
    */
   protected void setFilterAvailable(boolean avail) {
      if ( avail ) { //filter is available
         if ( wantFilter ) {
            if ( !haveFilter || newFilter ) {
               applyFilter(true);
            }
         } else if (haveFilter) {
            applyFilter(false);
         }
      } else if ( haveFilter ) {
         applyFilter(false);
      }
      tippleGUI.setFilterAvailable(avail);
   }

   /**
    * Loops between two states. With no proxy, it looks up as many as 5 matches, keeps the first
    * that implements the gateway interface and answers getServiceView, and sleeps 15 s if none
    * does. With a proxy, it refreshes a missing or stale view, sets the availability, then waits
    * up to 60 s or until notified.
    */
   protected void filterManager() {
      long timeNow      = System.currentTimeMillis();
      long timeElapsed  = 0L;
      if (debug)
         log.entry("Entering filter manager.");
      ServiceItem[] shadowSvcs = null;
      ServiceDiscoveryManager svcDiscoMgr = this.svcDiscoMgr;
      if (null == svcDiscoMgr) {
         log.entry("Filter manager failed to secure a ServiceDiscoveryManager.");
      }
      while (true) { // main loop
         if (null == shadowProxy) {
            setFilterAvailable(false);
            shadowSvcs = svcDiscoMgr.lookup( shadowTemplate,
                                             5, //maxMatches
                                             null //filter
                                           );
            for (int i = 0; i < shadowSvcs.length; i++) {
               ServiceItem svcitm = shadowSvcs[i];
               if (svcitm.service instanceof ShadowProxyGatewayInterface) {
                  shadowProxy = (ShadowProxyGatewayInterface) svcitm.service;
                  if (debug)
                     log.entry( new StringBuffer("Fltr.mgr:Shadow proxy:sid="
                                                ).append(svcitm.serviceID
                                                ).toString()
                              );
                  try {
                     visibleSids = shadowProxy.getServiceView();
                     // Marks when the view was fetched, for the 60 s age check below.
                     timeNow     = System.currentTimeMillis();
                  } catch (RemoteException re) {
                     if (debug)
                        log.entry(re);
                     // A remote failure drops this candidate, and the loop tries the next one.
                     shadowProxy = null;
                  }
               } else if (debug) {
                  log.entry( new StringBuffer("Shadow proxy instance not recognized:\n  svcitm: "
                                             ).append(svcitm
                                             ).append("\n  svcitm.service: "
                                             ).append(svcitm.service
                                             ).append("\n  svcitm.attributeSets: "
                                             ).append(svcitm.attributeSets
                                             ).append("\n  svcitm.serviceID: "
                                             ).append(svcitm.serviceID
                                             ).toString()
                           );
               }
               if (null != shadowProxy) { //found a shadow proxy
                  break;
               }
            } //end for
            if (null == shadowProxy) {
               try {
                  Thread.currentThread().sleep(15000L);
               } catch (InterruptedException ie) {
               }
            }
         } else {
            if (null != shadowProxy) {
               // A view fetched 61 s ago is fetched again, while one fetched 59 s ago is reused.
               timeElapsed = System.currentTimeMillis() - timeNow;
               if (null == visibleSids || 60000L < timeElapsed) { //requery the Shadow proxy
                  try {
                     visibleSids = shadowProxy.getServiceView();
                  } catch (RemoteException re) {
                     log.entry( "Error while talking to Shadow proxy: "
                                + re.getMessage()
                              );
                     if (debug)
                        log.entry(re);
                     // Clearing the proxy makes the next pass look one up again, and clearing the
                     // view stops its filter at once.
                     shadowProxy = null;
                     visibleSids = null;
                  }
                  if (null == visibleSids) {
                     // With no view, setFilterAvailable(false) below removes any filter that is in
                     // place.
                     newFilter = false;
                     log.entry("No view from the Shadow proxy.");
                  } else {
                     // Forces setFilterAvailable to apply the fresh view even when a filter is
                     // already in place.
                     newFilter = true;
                     timeNow = System.currentTimeMillis();
                     if (debug) {
                        StringBuffer buf = new StringBuffer("Fltr.mgr:visible sids=");
                        for (int i = 0; i < visibleSids.length; i++) {
                           buf.append("\n").append(visibleSids[i]);
                        }
                        log.entry(buf.toString());
                     }
                  }
               }
            }
            if (null != visibleSids) { //we heard from the Shadow proxy
               setFilterAvailable(true);
            } else {
               setFilterAvailable(false);
            }
            // Ends early when notifyFilterManager is called, such as after setFilter.
            suspendFilterManager(60000L);
         } //else shadowProxy branch
      } //end while
   }

   /**
    * Waits on the filterThread object's monitor, the same lock notifyFilterManager uses; an
    * interrupt or monitor error only ends the wait early, and the loop goes on.
    */
   protected void suspendFilterManager(long millis) {
      synchronized (filterThread) {
         try {
            filterThread.wait(millis);
         } catch (InterruptedException ie) {
            // FALL THROUGH...
         } catch (IllegalMonitorStateException im) {
            // FALL THROUGH...
         }
      }
   }

   /**
    * A notify with no thread waiting is lost; the filter thread then sees the new wantFilter on
    * its next pass.
    */
   protected void notifyFilterManager() {
      synchronized (filterThread) {
         try {
            filterThread.notify();
         } catch (IllegalMonitorStateException e) { ; }
      }
   }

   public void run() {
      if (Thread.currentThread() == butlerThread) {
         butler();
      } else if (Thread.currentThread() == filterThread) {
         filterManager();
      }
   }

   /**
    * Waits, then drains the queue in FIFO order. ADDED or CHANGED builds an entry and frame for a
    * new ID; a new entry starts enabled even while a filter is in place, and is hidden only when
    * applyFilter next runs. REMOVED disables and forgets a known ID and ignores an unknown one.
    * Every envelope goes back to the pool once it has been handled.
    */
   protected void butler() {
      while (true) {
         suspendButler();
         while (0<serviceEventQueue.size()) {
            ServiceDiscoveryEventEnvelope item = (ServiceDiscoveryEventEnvelope)
                                                  serviceEventQueue.remove(0);
            if ( item.message == ServiceDiscoveryEventEnvelope.ADDED ||
                 item.message == ServiceDiscoveryEventEnvelope.CHANGED ) {
               if (svcMap.containsKey(item.item.serviceID)) {
                  svcMapEntry entry = (svcMapEntry)
                                      (svcMap.get(item.item.serviceID));
                  // A known service ID is only re-enabled, unless the filter hides it. Its frame
                  // keeps the name and icons built from the first item seen.
                  if (false == entry.isEnabled() && !haveFilter)
                     entry.enable(true);
               } else {
                  svcMapEntry entry =
                     new svcMapEntry(tippleGUI, item.item.serviceID, item.item);
                  synchronized (svcMap) {
                     svcMap.put(item.item.serviceID, entry);
                  }
               }
            } else if ( item.message == ServiceDiscoveryEventEnvelope.REMOVED &&
                        svcMap.containsKey(item.item.serviceID)) {
               // Once the ID is forgotten, a later ADDED for it builds a fresh entry and frame
               // from the new item.
               svcMapEntry entry = (svcMapEntry)
                                   (svcMap.get(item.item.serviceID));
               if (entry.isEnabled())
                  entry.enable(false);
               synchronized (svcMap) {
                  svcMap.remove(item.item.serviceID);
               }
            }
            poolEnvelope(item);
         }
      }
   }

   /**
    * Waits on this object's monitor, paired with notifyButler, and only while the queue is empty,
    * so an event queued before the wait is not missed. An interrupt also ends the wait, and the
    * queue is then drained as usual.
    */
   protected synchronized void suspendButler() {
      try {
         if (0 == serviceEventQueue.size())
            wait();
      } catch (InterruptedException e) {
         // FALL THROUGH...
      } catch (IllegalMonitorStateException ie) {
         // FALL THROUGH...
      }
   }

   /**
    * Uses the same monitor as suspendButler; callers queue their envelope first, so the butler
    * either finds the queue non-empty or receives this notify.
    */
   protected synchronized void notifyButler() {
      notify();
   }
}
