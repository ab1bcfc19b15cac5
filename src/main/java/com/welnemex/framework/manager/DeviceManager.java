package com.welnemex.framework.manager;

import com.welnemex.CollectionUtility;
import com.welnemex.framework.devices.VTDevice;
import com.welnemex.framework.node.interfaces.CommunicationController;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Collection object that is used to store devices.
 *
 * @param <T> device type.
 */
public class DeviceManager <T extends VTDevice> {
    /**
    * Set containing the device objects.
     */
    protected final Set<T> mDevices;

    /**
     * Default constructor.
     */
    public DeviceManager() {
        // HashSet keeps no fixed order, so every index-based method below uses the current
        // iteration order, which can change after any add or remove.
        // The wrapper locks each single call only; iterating mDevices, or combining contains with
        // add or remove, needs the mDevices lock held for the whole sequence.
        mDevices = Collections.synchronizedSet(new HashSet<>());
    }

    @NotNull
    public Set<T> all() {
        // Returns a copy, so callers can iterate or change it without touching the stored devices.
        synchronized (mDevices) {
            return new HashSet<>(mDevices);
        }
    }
    /**
     * Adds a device object into the collection.
     * @param instance - object to add to the collection.
     * @return Returns true if the object was added successfully, otherwise false.
     */
    public boolean add(@Nullable T instance) {
        boolean results = false;
        if (null == instance) {
            return results;
        }
        // HashSet.add keeps the existing element when an equal one is present, so the old instance
        // is removed first to let the new instance replace it.
        synchronized (mDevices) {
            if (!mDevices.contains(instance)) {
                results = mDevices.add(instance);
            }
            else {
                mDevices.remove(instance);
                mDevices.add(instance);
            }
        }

        // Returns false when an equal device was already stored, even though that stored instance
        // was replaced.
        return results;
    }
    /**
     * Returns the device object at the specified index.
     * @param   index   Index location of object.
     * @return  Return the device, if device with parameter is found otherwise null
     */
    @Nullable
    public T get(int index) {
        T item = null;
        // Only the upper bound is checked here; an index at or past size yields null.
        synchronized (mDevices) {
            if (index < mDevices.size()) {
                item = CollectionUtility.ElementAt(mDevices, index);
            }
        }
        return item;
    }
    /**
     * get a reference to a device from this list.
     * @param item the lightweight object
     * @return existing device if item was matched with one already in list,
     * otherwise the item passed in.
     */
    @NotNull
    public T get(T item) {
        T existing;
        synchronized (mDevices) {
            existing = CollectionUtility.GetElement(mDevices, item);
        }
        return existing != null ? existing : item;
    }
    /**
     * finds the element in the set, and returns its index.
     * @param item to find
     * @return -1 if not found, otherwise the first index of the device.
     */
    public int findFirstOccurrence(T item) {
        synchronized (mDevices) {
            return CollectionUtility.IndexOf(mDevices, item);
        }
    }
    /**
     * Removes the device at the given index.
     *
     * <p>This method only allows classes that inherit from this class to remove
     * items from collection.</p>
     *
     * @param index the index of the device to remove.
     * @return null if nothing is removed, otherwise returns the device that was removed.
     */
    @Nullable
    protected T removeAt(int index) {
        T item = null;
        synchronized (mDevices) {
            if (index < mDevices.size()) {
                item = CollectionUtility.RemoveAt(mDevices, index);
            }
        }
        return item;
    }
    /**
     * remove the given device.
     *
     * @param instance device to remove
     * @return true if the device was removed from collection, otherwise false.
     */
    boolean remove(@Nullable T instance) {
        boolean results = false;
        if (null != instance) {
            results = mDevices.remove(instance);
        }
        return results;
    }
    /**
     * removes every device one at a time. clears the collection.
     */
    void clear() {
        // remove from the end so that no element is skipped when indices shift
        synchronized (mDevices) {
            int i = mDevices.size() - 1;
            while( i >= 0) {
                removeAt(i);
                i--;
            }
        }
    }
    /**
     * Primary device object storage.
     *
     * @return collection shallow copy of the set.
     */
    public @NotNull Set<T> deviceSet() { synchronized (mDevices) { return new HashSet<>(mDevices); } }

    @NotNull
    public Set<T> findFromChannel(CommunicationController source) {
        Set<T> devicesFound = new HashSet<T>();
        synchronized (mDevices) {
            for (T entry : mDevices) {
                // A null source never matches, and devices without a controller are skipped.
                if ((entry.getCommunicationController() != null) && (entry.getCommunicationController().equals(source))) {
                    devicesFound.add(entry);

                }
            }
        }
        return devicesFound;
    }

    /**
     * Returns the device collection element count.
     * @return Returns the number of devices stored in mDevices.
     */
    public int size() {
        return mDevices.size();
    }
    /**
     * Finds a device with the passed in Name.
     * @param name  asset name associated with the device.
     * @return      if asset found, return it otherwise null
     */
    @Nullable
    public T findFromName(String name) {
        T foundDevice = null;
        synchronized (mDevices) {
            for (T entry : mDevices) {
                // Every stored device needs a non-null name; a null argument matches nothing, and
                // with duplicate names the first in iteration order wins.
                if (entry.getName().equals(name)) {
                    foundDevice = entry;
                    break;
                }
            }
        }
        return foundDevice;
    }

    /**
     * Finds a device by address.
     * @param addr communications address for device
     * @return reference to the device or null.
     */
    @Nullable
    public T findFromAddress(String addr) {
        T foundDevice = null;
        synchronized (mDevices) {
            for (T entry : mDevices) {
                // Every stored device needs a non-null address; with duplicate addresses the first
                // in iteration order wins.
                if (entry.getAddress().equals(addr)) {
                    foundDevice = entry;
                    break;
                }
            }
        }
        return foundDevice;
    }

    /**
     * Returns any device which is flagged as connected or disconnected.
     * @param connected connection status to match
     * @return devices whose connection status matches
     */
    @NotNull
    public List<T> findByConnectionStatus(boolean connected) {
        List<T> devices = new ArrayList<>();
        synchronized (mDevices) {
            for (T entry : mDevices) {
                if (entry.isConnected() == connected) {
                    devices.add(entry);
                }
            }
        }
        return devices;
    }

}
