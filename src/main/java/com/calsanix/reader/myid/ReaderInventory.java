package com.calsanix.reader.myid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.hardware.usb.UsbDevice;
import android.util.Log;

import com.calsanix.reader.myid.readers.SmartcardReader;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * MyID library reader inventory for maintaining readers (add, remove, check inventory count, get readers).
 * 
 */
class ReaderInventory {
	/**
	 * The readers map is static, so every ReaderInventory instance shares the same names and
	 * entries.
	 */
	private final static String TAG = "MyID_ReaderInventory";
	
	// Connected smart card readers by reader name
	private static HashMap<String, Object> readers = new HashMap<String, Object>();

	private MyIDListener myidListener;
	
	/**
	 * Create a name for the reader that is not yet used in the inventory,
	 * based on the reader's own name
	 * 
	 * @param readerObject SmartcardReader to create the name for
     * @return Name for reader
	 */
	private synchronized String getAvailableReaderName(SmartcardReader readerObject) {
		String readerName = null;
		int idx = 0;
		
		if (null == readerObject) {
			return null;
		}
		
		String prefixName = readerObject.getReaderName();
		if (null == prefixName || prefixName.equals("")) {
			return null;
		}

		// Appends " " plus an index starting at 0 and takes the first unused one. For example,
		// "ACR" gives "ACR 0", then "ACR 1" if that is taken. Freed names are reused.
		do {
			readerName = prefixName.concat(" " + idx++);
		} while (readers.containsKey(readerName));
		return readerName;
	}
	
	/**
	 * Remove smart card reader from the inventory list. 
	 * 
	 * @param readerObject SmartcardReader or its device object to be removed
	 * @param readerName Name of the reader, or null to look it up
	 */
	private void remove(Object readerObject, String readerName) {
		SmartcardReader myidReader = null;

		// Accepts either the reader itself or a device object. A device object is resolved to its
		// inventory entry, and unknown types are ignored.
		if (readerObject instanceof SmartcardReader) {
			myidReader = (SmartcardReader) readerObject;
		} else if (readerObject instanceof UsbDevice ||
				readerObject instanceof BluetoothSocket ||
				readerObject instanceof BluetoothDevice) {			
			myidReader = (SmartcardReader) getReaderObjectFromDeviceObject(readerObject);
			if (null == myidReader || false == (myidReader instanceof SmartcardReader)) {
				return;
			}
		} else {
			return;
		}
		
		// The reader is finalized before its name is resolved. It stays finalized even if no
		// inventory name is found.
		myidReader.finalizeReader();
		
		// When no name is given, it is found by scanning for the reader with equals.
		if (null == readerName) {
			readerName = getReaderObjectName(myidReader);
			if (readerName == null)
				return;
		}
		
		if (readerName.equals("") || readers.isEmpty()) {
			return;
		}

		// Only the map removal is locked. The READER_REMOVED event is sent after the lock is
		// released.
		synchronized (this) {
			readers.remove(readerName);
		}
		Log.i(TAG, "Remove from inventory: " + readerName);
		Util.sendMyIDEventCardStatusChange(myidListener, readerName, MyIDReaderStatus.READER_REMOVED);
	}

	/**
	 * Add SmartcardReader object into the reader inventory
	 * 
	 * @param reader SmartcardReader of MyID smart card reader
	 * @return boolean True if success to add into reader inventory list
	 */
	synchronized boolean add(SmartcardReader reader) {
		Object deviceObject = null;
		String readerName = null;
		
		if (reader == null) {
			return false;
		}
		
		boolean result = true;
		try {
			// The reader must initialize before any inventory check, so every failure path below
			// has an initialized reader to finalize.
			if (false == reader.initReader())
				throw new Exception("Fail initialize reader");
			
			deviceObject = reader.getDeviceObject();
			
			// Check if device object already exists in the readers list
			if (isDeviceObjectExist(deviceObject)) {
				throw new Exception("Device is already in inventory");
			}

			readerName = getAvailableReaderName(reader);
			if (null == readerName) {
				throw new Exception("Error set get available reader name");
			}
			
			// Registered before insertion, so status events from this reader reach the listener
			// under its inventory name.
			reader.setReaderEventListener(readerEventListener);

			readers.put(readerName, reader);
			Util.sendMyIDEventCardStatusChange(myidListener, readerName, MyIDReaderStatus.READER_INSERTED);
			result = true;
		} catch (Exception ex) {
			Log.w(TAG, Log.getStackTraceString(ex));
			result = false;
		} finally {
			// Any failure, including a failed initReader, finalizes the reader so it is not left
			// open outside the inventory.
			if (!result) {
				reader.finalizeReader();
			}
		}
		return result;
	}

	/**
	 * Remove the SmartcardReader, or the reader of the given device object, from the inventory
	 * 
	 * @param deviceObject SmartcardReader or device object of the reader to be removed
	 */
	void remove(final Object deviceObject) {
		this.remove(deviceObject, null);
	}

	/**
	 * Remove all Bluetooth readers from the inventory
	 */
	void removeAllBluetoothDevice() {
		// getReaders returns a copy, so remove can change the shared map during this loop without
		// breaking the iteration.
		HashMap<String, Object> readers = getReaders();
		if (readers.size() <= 0) {
			return;
		}

		for (Map.Entry<String, Object> map : readers.entrySet()) {
			Object readerObject = map.getValue();
			if (null == readerObject) {
				continue;
			}
			
			Object deviceObject = ((SmartcardReader) readerObject).getDeviceObject();
			// A reader counts as Bluetooth if its device object is a socket or a device. USB
			// readers are left in place.
			if (deviceObject != null && (deviceObject instanceof BluetoothSocket ||
					deviceObject instanceof BluetoothDevice)) {
				remove(readerObject, map.getKey());
			}
		}
	}
	
	/**
	 * Remove all readers from the inventory. 
	 */
	void removeAll() {
		// Iterates a copy. Each removal finalizes the reader and sends READER_REMOVED.
		HashMap<String, Object> readers = getReaders();
		if (readers.size() <= 0) {
			return;
		}
		
		for (Map.Entry<String, Object> map : readers.entrySet()) {
			remove(map.getValue(), map.getKey());
		}
	}

	void setStatusChangeListener(final MyIDListener callback) {
		myidListener = callback;
	}

	/**
	 * Add SmartcardReader object to reader inventory
	 * 
	 * @param readerName Name for the reader
	 * @param readerObject SmartcardReader object
	 * @return boolean True if success to add into inventory list
	 */
	synchronized boolean add(final String readerName, final Object readerObject) {
		// Unlike add(SmartcardReader), this adds no initialization, listener or READER_INSERTED
		// event. The caller supplies the name.
		if (readerName == null || readerObject == null
				|| !(readerObject instanceof SmartcardReader)) {
			return false;
		}
		
		// Check if reader name or device object already exists in the reader
		// list
		if (readers.containsKey(readerName)
				|| getReaderObjectFromDeviceObject(((SmartcardReader) readerObject).getDeviceObject()) != null) {
			return false;
		}
		
		readers.put(readerName, readerObject);
		return true;
	}

	/**
	 * Get SmartCardReader from its associated device object (USBDevice/
	 * Bluetooth socket/ Bluetooth device)
	 * 
	 * @param deviceObject USBDevice/ Bluetooth socket/ Bluetooth device of the reader
	 * @return SmartcardReader object
	 */
	synchronized Object getReaderObjectFromDeviceObject(final Object deviceObject) {
		if (readers == null || readers.isEmpty())
			return null;

		for (Map.Entry<String, Object> entry : readers.entrySet()) {
			SmartcardReader readerObject = (SmartcardReader) entry.getValue();
			if (null == readerObject) {
				continue;
			}
			
			// A BluetoothDevice also matches a reader that holds a socket connected to that
			// device.
			if (deviceObject instanceof BluetoothDevice && readerObject.getDeviceObject() instanceof BluetoothSocket) {
				if (((BluetoothSocket) readerObject.getDeviceObject()).getRemoteDevice().equals(deviceObject)) {
					return readerObject;
				}
			} else {
				if (readerObject.getDeviceObject().equals(deviceObject)) {
					return readerObject;
				}
			}
		}
		return null;
	}
	
	/**
	 * Get SmartCardReader from reader name
	 * 
	 * @param readerName Name of reader to get SmartCardReader object
	 * @return SmartCardReader object
	 */
	synchronized Object getReaderObject(final String readerName) {
		if (readerName == null) {
			return null;
		}
		
		return readers.get(readerName);
	}

	/**
	 * Get reader name from SmartCardReader object
	 * 
	 * @param readerObject SmartCardReader object
	 * @return Name of reader
	 */
	synchronized String getReaderObjectName(final Object readerObject) {
		if (readerObject == null || readers.isEmpty()) {
			return null;
		}

		Object smartcardReaderObject;
		String key = null;
		Iterator<Map.Entry<String, Object>> iter = readers.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<String, Object> map = iter.next();
			smartcardReaderObject = map.getValue();
			// Linear scan by equals. The first matching entry's name is returned.
			if (smartcardReaderObject instanceof SmartcardReader
					&& smartcardReaderObject.equals(readerObject)) {
				key = map.getKey();
				break;
			}
		}
		return key;
	}

	/**
	 * Function check whether smart card reader device object is existed in
	 * reader inventory or not
	 * 
	 * @param deviceObject Device object associated with SmartcardReader
	 * @return boolean Result of operation. True if exist in reader inventory
	 */
	synchronized boolean isDeviceObjectExist(final Object deviceObject) {
		return getReaderObjectFromDeviceObject(deviceObject) != null;
	}

	/**
	 * Get connected readers list
	 * 
	 * @return List of connected readers
	 */
	synchronized HashMap<String, Object> getReaders() {
		// A fresh filtered copy: only non-null names with SmartcardReader values. Callers may
		// iterate it while the inventory changes.
		HashMap<String, Object> readerList = new HashMap<String, Object>();
		if (readers == null || readers.isEmpty()) {
			return readerList;
		}

		for (Map.Entry<String, Object> entry : readers.entrySet()) {
			Object value = entry.getValue();
			String readerName = entry.getKey();
			if (readerName != null && value != null 
					&& value instanceof SmartcardReader) {
				readerList.put(readerName, value);
			}
		}
		return readerList;
	}
	
	/**
	 * Get list of reader name
	 * @return ArrayList of reader name
	 */
	synchronized ArrayList<String> getReaderNameList() {
		ArrayList<String> readerList = new ArrayList<String>();
		if (readers == null || readers.isEmpty()) {
			return readerList;
		}

		for (Map.Entry<String, Object> entry : readers.entrySet()) {
			String readerName = entry.getKey();
			// Empty names are left out of the list.
			if (readerName != null && !readerName.equals("")) {
				readerList.add(readerName);
			}
		}
		return readerList;
	}

	/**
	 * Check whether the inventory is empty
	 * 
	 * @return boolean True if readers is empty
	 */
	synchronized boolean isEmpty() {
		return readers.isEmpty();
	}
	
	/**
	 * Called when the smart card or reader status changes.
	 */
	private SmartcardReader.ReaderEventListener readerEventListener = new SmartcardReader.ReaderEventListener() {    	
    	// Events from readers whose name is no longer in the inventory, such as after removal, are
    	// dropped.
    	@Override
        public void onReaderEvent(final Object readerObject, final short status) {
    	
            if (null == readerObject) {
                return;
            }

            // Get reader name
            String readerName = getReaderObjectName(readerObject);
            if (null == readerName || readerName.equals("")) {
                return;
            }

            //Notify application about the status change
            Util.sendMyIDEventCardStatusChange(myidListener, readerName, status);
        };
    };
}
