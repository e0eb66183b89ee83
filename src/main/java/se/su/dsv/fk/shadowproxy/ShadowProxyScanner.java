/*
 * Mirrors Jini lookup events for PutFileInterface services into the shadow API, limited to
 * services whose Location attribute has the application's user as its building. The constructor
 * builds a lookup cache whose ServiceListener turns each added, changed or removed service into a
 * DMLMessage. The listener appends that message to a synchronized queue and wakes the worker
 * thread started at the end of the constructor. run drains the queue oldest first, applies each
 * message to shadow through workOnMessage, and returns the message object to a bounded pool that
 * getNewDMLMessage reuses. Listener callbacks and the worker share the queue, the pool and the
 * scanner's monitor.
 */
package se.su.dsv.fk.shadowproxy;

import java.io.IOException;
import java.rmi.RemoteException;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.NoSuchElementException;

import net.jini.core.entry.Entry;
import net.jini.core.lookup.ServiceID;
import net.jini.core.lookup.ServiceItem;
import net.jini.core.lookup.ServiceTemplate;
import net.jini.lookup.LookupCache;
import net.jini.lookup.ServiceDiscoveryEvent;
import net.jini.lookup.ServiceDiscoveryListener;
import net.jini.lookup.ServiceDiscoveryManager;
import net.jini.lookup.ServiceItemFilter;
import net.jini.lookup.entry.Location;

import se.su.dsv.fk.util.Logger;
import se.su.dsv.martinj.shadowapi.ShadowAPIInterface;

public class ShadowProxyScanner implements Runnable {

    protected boolean debug;
    protected Logger log;
    /**
     * Upper bound on pooled messages; a message freed after the pool reaches this size is not
     * kept.
     */
    protected static final int MSGPOOLMAX = 16;
    protected ShadowProxy application;
    protected ShadowAPIInterface shadow;
    protected List dmlMessageQueue;
    protected List dmlMessagePool;
    protected ServiceDiscoveryManager svcDiscoMgr;
    protected ServiceTemplate svcTemplate;
    protected LookupCache scanCache;

    /**
     * Reusable command record. setMessage overwrites all four fields, so a pooled instance carries
     * nothing over from its last use. Every listener callback in this class passes null for xml.
     */
    protected class DMLMessage {
        public static final int NOOP = 0;
        public static final int INSERT = 1;
        public static final int UPDATE = 2;
        public static final int DELETE = 3;
        protected int cmd;
        protected ServiceID sid;
        protected String user;
        protected String xml;

        public void setMessage(int cmd, ServiceID sid, String user, String xml) {
            this.cmd = cmd;
            this.sid = sid;
            this.user = user;
            this.xml = xml;
        }

        public DMLMessage() { }

        public int getCommand() {
            return cmd;
        }

        public ServiceID getServiceID() {
            return sid;
        }

        public String getUser() {
            return user;
        }

        public String getXML() {
            return xml;
        }
    }

    /**
     * Reuses the oldest pooled message, or creates one when the pool is empty; the caller must
     * call setMessage before queueing it.
     */
    protected DMLMessage getNewDMLMessage() {
        DMLMessage message;
        if (dmlMessagePool.size() == 0) { // Create new message
            message = new DMLMessage();
        } else { // Pull first item off the FIFO
            message = (DMLMessage) dmlMessagePool.remove(0);
        }
        return message;
    }

    protected synchronized void freeDMLMessage(DMLMessage msg) {
        if (dmlMessagePool.size() < MSGPOOLMAX) { // Keep the pool bounded
            dmlMessagePool.add(msg);
        }
    }

    protected class ServiceListener implements ServiceDiscoveryListener {

        public ServiceListener() { }

        /**
         * Returns the building of the first Location attribute whose building is non-null. If
         * there is no such attribute, or the array is empty, it returns null.
         */
        protected String findUser(Entry[] attrSets) {
            String user = null;
            for (int i = 0; i < attrSets.length; i++) {
                if (attrSets[i] instanceof Location) {
                    Location attrSet = (Location) attrSets[i];
                    user = attrSet.building;
                    if (user != null) return user;
                }
            }
            return user;
        }

        /**
         * Added and changed services use the post-event item. serviceRemoved uses the pre-event
         * item, because after a removal only the pre-event item describes the service.
         */
        public void serviceAdded(ServiceDiscoveryEvent sde) {
            ServiceItem svcItem = sde.getPostEventServiceItem();
            DMLMessage message = getNewDMLMessage();
            message.setMessage(DMLMessage.INSERT, svcItem.serviceID,
                    findUser(svcItem.attributeSets), null);
            // The message is queued before notifyWorker is called, so a worker woken by the notify
            // finds it. If the worker is busy draining at the time, it still sees the message on
            // its next size check.
            dmlMessageQueue.add(message);
            notifyWorker();
        }

        public void serviceChanged(ServiceDiscoveryEvent sde) {
            ServiceItem svcItem = sde.getPostEventServiceItem();
            DMLMessage message = getNewDMLMessage();
            message.setMessage(DMLMessage.UPDATE, svcItem.serviceID,
                    findUser(svcItem.attributeSets), null);
            dmlMessageQueue.add(message);
            notifyWorker();
        }

        public void serviceRemoved(ServiceDiscoveryEvent sde) {
            ServiceItem svcItem = sde.getPreEventServiceItem();
            DMLMessage message = getNewDMLMessage();
            message.setMessage(DMLMessage.DELETE, svcItem.serviceID,
                    findUser(svcItem.attributeSets), null);
            dmlMessageQueue.add(message);
            notifyWorker();
        }
    }

    protected class ServiceFilter implements ServiceItemFilter {

        public ServiceFilter() { }

        public boolean check(ServiceItem item) {
            return true;
        }
    }

    public ShadowProxyScanner(ShadowProxy application, ShadowAPIInterface shadow)
            throws ClassNotFoundException, IOException, RemoteException {
        this.application = application;
        this.shadow = shadow;
        // debug becomes true when the application's debug option is set; otherwise it keeps the
        // field's default, false.
        this.debug = application.getDebugOption() ? true : debug;
        this.log = application.getLogger();
        this.svcDiscoMgr = new ServiceDiscoveryManager(null, null);
        // The template matches any service ID, any service implementing PutFileInterface, and a
        // Location with wildcard floor and room and a building equal to the application's user.
        // The interface is loaded by name, so if it is absent the constructor throws
        // ClassNotFoundException.
        this.svcTemplate = new ServiceTemplate(null,
                new Class[]{Class.forName("se.su.dsv.fk.putfile.PutFileInterface")},
                new Entry[]{new Location(null, null,
                    application.getUser())});
        // Both lists are synchronized wrappers because listener callbacks and the worker thread
        // use them concurrently.
        this.dmlMessageQueue = Collections.synchronizedList(new LinkedList());
        this.dmlMessagePool = Collections.synchronizedList(new LinkedList());
        // Events can be queued as soon as the cache exists, before the worker first waits;
        // suspendWorker's empty-queue check keeps those messages from being missed.
        scanCache = svcDiscoMgr.createLookupCache(svcTemplate, null, new ServiceListener());
        new Thread(this).start();
    }

    public void run() {
        while (true) {
            suspendWorker();
            // The worker drains the whole queue before suspending again, so several events
            // delivered during one wake-up are all handled.
            while (0 < dmlMessageQueue.size()) {
                DMLMessage msg = null;
                try {
                    // remove(0) takes the oldest message, so events reach shadow in arrival order.
                    // An exception from an empty list is swallowed and the loop simply rechecks
                    // the size.
                    msg = (DMLMessage) dmlMessageQueue.remove(0);
                    workOnMessage(msg);
                    // Only messages whose handling finished without throwing are returned to the
                    // pool.
                    freeDMLMessage(msg);
                } catch (NoSuchElementException nsee) {
                } catch (IndexOutOfBoundsException iobe) {
                }
            }
        }
    }

    protected void workOnMessage(DMLMessage msg) {
        switch (msg.getCommand()) {
            // The user field is only logged; shadow receives just the service ID and the XML.
            case DMLMessage.INSERT:
                shadow.addService(msg.getServiceID(), msg.getXML(), -1);
                if (debug) {
                    log.entry("Message: INSERT sid = " + msg.getServiceID().toString() +
                            " user = " + msg.getUser() + " XML = " + msg.getXML());
                }
                break;
            case DMLMessage.UPDATE:
                shadow.updateService(msg.getServiceID(), msg.getXML(), -1);
                if (debug) {
                    log.entry("Message: UPDATE sid = " + msg.getServiceID().toString() +
                            " user = " + msg.getUser() + " XML = " + msg.getXML());
                }
                break;
            case DMLMessage.DELETE:
                shadow.deleteService(msg.getServiceID());
                if (debug) {
                    log.entry("Message: DELETE sid = " + msg.getServiceID().toString() +
                            " user = " + msg.getUser() + " XML = " + msg.getXML());
                }
                break;
            // No listener in this class queues NOOP, and a command value outside the four cases
            // passes through the switch with no effect.
            case DMLMessage.NOOP:
                if (debug) {
                    log.entry("Message: NOOP msg = " + msg);
                }
                break;
        }
    }

    /**
     * Must be synchronized so that wait() holds the scanner's monitor. It waits only while the
     * queue is empty, so a message queued before the wait is not missed. An interrupt just wakes
     * the worker to drain the queue.
     */
    protected synchronized void suspendWorker() {
        try {
            if (dmlMessageQueue.size() == 0)
                wait();
        } catch (java.lang.InterruptedException ie) {
        } catch (java.lang.IllegalMonitorStateException imse) {
        }
    }

    /**
     * notify wakes at most one waiting thread; the worker started by the constructor is the only
     * thread in this class that waits on this monitor.
     */
    protected synchronized void notifyWorker() {
        notify();
    }
}
