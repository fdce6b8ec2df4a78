/*
 * Finds smart-card readers over USB, Bluetooth LE scanning, Bluetooth classic discovery and POS
 * reader services, and adds them to a shared ReaderInventory. Every found device passes through a
 * MyIDDeviceFilter, whose OnDeviceAdd callback sends USB devices to addUsbDevice and Bluetooth
 * devices to addBluetoothDevice. Those methods check the License, skip devices already stored, and
 * convert each device with NativeMyID into a SmartcardReader. After the constructor, init must run
 * to set the context, managers, inventory and license; startSearch then registers the broadcast
 * receivers and starts the licensed services, and stopSearch undoes both. startBTScan and
 * stopBTScan are a separate pair that run LE scanning and classic discovery, while detach,
 * disconnect and adapter-off broadcasts remove readers from the inventory.
 */
package com.calsanix.reader.myid;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import com.calsanix.reader.myid.readers.SmartcardReader;
import com.calsanix.reader.myid.services.FTSmartPosService;
import com.calsanix.reader.myid.services.FTV11PosService;
import com.calsanix.reader.myid.services.GemaltoPosService;
import com.calsanix.reader.myid.services.IReaderService;
import com.calsanix.reader.myid.services.UniposService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * Every path reads mContext, mLicense and mReaderInventory, which only init assigns, so init must
 * come before startSearch or startBTScan.
 */
class ReaderSearch {
    /* Constant */
    private final static String TAG = "MyID_ReaderSearch";

    /* Bluetooth scanner type to keep track running scanner */
    private enum BLEScannerType {
        /**
         * Records which LE API startBTScan started: the BluetoothLeScanner with mBleCallback, the
         * older BluetoothAdapter.startLeScan with mBleCallbackOld, or neither.
         */
        DEFAULT_SCANNER,
        DEPRECATED_SCANNER,
        NOT_USING_SCANNER
    }

    /* System */
    private Context mContext = null;
    /**
     * getSystemService may return null here; each USB path checks this field first and does
     * nothing when it is null.
     */
    private UsbManager mUsbManager = null;

    /**
     * This is the inventory passed to init; adds and removes from every source go into it.
     */
    private ReaderInventory mReaderInventory = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    /**
     * Only created on API 21 and above; it stays null on older systems, and startBTScan checks for
     * that.
     */
    private ScanCallback mBleCallback = null;
    /**
     * Only created on API 18 and above; it stays null on older systems.
     */
    private BluetoothAdapter.LeScanCallback mBleCallbackOld = null;
    /**
     * startBTScan sets this so that stopBTScan stops the same scanner it started.
     */
    private BLEScannerType mBLEScannerTypeRunning = BLEScannerType.NOT_USING_SCANNER;

    /**
     * True from startBTScan until stopBTScan, even when no LE scanner could start, because classic
     * discovery still runs.
     */
    private boolean mIsScanning = false;
    /**
     * startSearch sets this after registering and stopSearch clears it after unregistering; both
     * register methods skip while it is set, so calling startSearch twice does not register the
     * receivers twice.
     */
    private boolean mBroadcastRegistered = false;
    /**
     * The action string passed to init; it is used both in the USB IntentFilter and to match the
     * permission broadcast in mUsbReceiver.
     */
    private String ACTION_USB_PERMISSION = null;

    /* Callback listener */
    private MyIDPermissionListener mMyidPermissionListener = null;
    /**
     * Passed together with the general permission listener to Util.sendMyIDEventUsbPermission when
     * a licensed USB device has no permission.
     */
    private MyIDUsbPermissionListener mMyidUsbPermissionListener = null;

    /* Reader service */
    private final List<IReaderService> mReaderServices = new ArrayList<>();
    
    /* License */
    private License mLicense = null;

    /**
     * Default filter: onDeviceFound hands each device to the filter's own addDevice.
     * setDeviceFilter can replace this filter.
     */
    private MyIDDeviceFilter mDeviceFilter = new MyIDDeviceFilter() {
        @Override
        public void onDeviceFound(Object device, DeviceType deviceType) {
            addDevice(device);
        }
    };

    /**
     * Cases are chosen by DeviceType. USB is added with isAttach true, so a missing permission
     * raises a permission event. BLE and classic Bluetooth share addBluetoothDevice, and other
     * types are ignored.
     */
    private MyIDDeviceFilter.OnDeviceAdd mOnDeviceAdd = (device, deviceType) -> {
        switch (deviceType) {
            case USB: {
                UsbDevice usbDevice = (UsbDevice) device;
                addUsbDevice(usbDevice, true);
                break;
            }
            case BLE:
            case BLUETOOTH_CLASSIC:{
                BluetoothDevice bluetoothDevice = (BluetoothDevice) device;
                addBluetoothDevice(bluetoothDevice);
                break;
            }
        }
    };

    /* Init the BLE scan callbacks that pass found devices to the device filter */
    private void initBTScanning(){

        // Results with a null device or a null name are dropped, so unnamed advertisers never
        // reach the filter.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mBleCallback = new ScanCallback() {
                @Override
                public void onScanResult(int callbackType, ScanResult result) {
                    if (result == null || result.getDevice() == null || result.getDevice().getName() == null) {
                        return;
                    }
                    Log.i(TAG, "BLE Name: "+result.getDevice().getName());
                    mDeviceFilter.filterFoundDevice(result.getDevice());
                }

                @Override
                public void onBatchScanResults(List<ScanResult> results) {
                    // The guard is checked per entry, so one null entry skips only itself and the
                    // rest of the batch is still filtered.
                    for (ScanResult result : results) {
                        if (result == null || result.getDevice() == null || result.getDevice().getName() == null) {
                            continue;
                        }
                        Log.i(TAG, "BLE Name: "+result.getDevice().getName());
                        mDeviceFilter.filterFoundDevice(result.getDevice());
                    }
                }

                @Override
                public void onScanFailed(int errorCode) {
                    // The failure is only logged; mBLEScannerTypeRunning stays DEFAULT_SCANNER, so
                    // stopBTScan still calls stopScan.
                    Log.e(TAG, String.format("Error scan BLE devices. Turn on locations if haven't yet. Error Code: %d", errorCode));
                }
            };
        }

        // On API 21 and above this callback is created as well, but startBTScan uses it only when
        // the newer scanner did not start. Unlike the newer callback, it passes devices on without
        // checking the name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            mBleCallbackOld = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    Log.i(TAG, "BLE Name: "+device.getName());
                    mDeviceFilter.filterFoundDevice(device);
                }
            };
        }
    }

    /*
    * This method call NativeMyID to add BluetoothReader
    * */
    boolean addBluetoothDevice(BluetoothDevice device){
        try {
            // The license is checked first, then duplicates. The method returns true only if the
            // inventory's add returns true; any Exception is logged and gives false.
            if (mLicense.isLicenseValidBluetoothReader(device)) {
                if (!mReaderInventory.isDeviceObjectExist(device)) {
                    // The native call returns a plain Object; a null or non-SmartcardReader result
                    // fails the instanceof test and is only logged.
                    Object btReaderObj = NativeMyID.toBluetoothSmartCardReader(mContext, device);
                    if (btReaderObj instanceof  SmartcardReader){
                        return mReaderInventory.add((SmartcardReader) btReaderObj);
                    }else{
                        Log.e(TAG, "Fail to get SCard object");
                    }
                }
            }
        }catch (Exception ex) {
            Log.w(TAG, Log.getStackTraceString(ex));
        }
        return false;
    }

    /*
    * This method call NativeMyID to add USBReader
    * */
    boolean addUsbDevice(UsbDevice device, boolean isAttach){
        // Returns true only when the device is licensed, not yet stored, permitted, converts to a
        // SmartcardReader and is accepted by the inventory. Only MyIDException is caught here,
        // unlike addBluetoothDevice.
        Log.i(TAG, "Check if "+ device.getDeviceName() +" valid or stored");
        try {
            /* Check license and whether the device is already in inventory */
            if (mLicense.isLicenseValidUsbReader(device)){
                if (!mReaderInventory.isDeviceObjectExist(device)){
                    Log.i(TAG, device.getDeviceName()+" valid device and not stored");

                    /* Check for permission */
                    if (mUsbManager.hasPermission(device)) {
                        Log.i(TAG, "Add USB device: "+device.getDeviceName());
                        Object usbReaderObj = NativeMyID.toUsbSmartCardReader(mContext, device);
                        if (usbReaderObj instanceof SmartcardReader){
                            return mReaderInventory.add((SmartcardReader) usbReaderObj);
                        }else{
                            Log.e(TAG, "Fail to get SCard object");
                        }
                    } else {
                        // The permission broadcast calls this with isAttach false, so the
                        // permission event is raised from attach paths but not again from the
                        // permission result.
                        if (isAttach) {
                            Util.sendMyIDEventUsbPermission(mMyidPermissionListener, mMyidUsbPermissionListener, device);
                        }
                    }
                }
            }
        }catch (MyIDException ex){
            Log.w(TAG, Log.getStackTraceString(ex));
        }
        return false;
    }

    /*
     *  This method is called on init.
     *  It will check if there are any USB device already plugged in to the phone
     *  and add to the internal list
     */
    private void addConnectedUsbDevice(){
        if (mUsbManager == null) return;

        // Handles devices plugged in before init. The filter in mDeviceFilter at this moment is
        // used, so a filter set later with setDeviceFilter does not see these devices.
        HashMap<String, UsbDevice> devices = mUsbManager.getDeviceList();
        for (UsbDevice dev : devices.values()) {
            mDeviceFilter.addDevice(dev);
        }
    }


    /*
     * Register USB broadcast receiver
     */
    private void registerUsbBroadcastReceiver(boolean isBootupInit){
        if(mContext == null) return;

        if (!mBroadcastRegistered){
            IntentFilter adaptorIntentFilter = new IntentFilter();
            adaptorIntentFilter.addAction(ACTION_USB_PERMISSION);
            adaptorIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
            // Attach broadcasts are only subscribed on boot-up init; otherwise this receiver
            // handles just permission results and detaches.
            if (isBootupInit) {
                adaptorIntentFilter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
            }
            mContext.registerReceiver(mUsbReceiver, adaptorIntentFilter);
        }
    }

    /*
     * USB broadcast receiver
     */
    private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (mUsbManager == null) return;

            // The device is read before the action is checked, and all three branches dereference
            // it.
            UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
            String action = intent.getAction();
            if ( UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action) ){
                Log.i(TAG,"USB Attach: "+device.getDeviceName());
                mDeviceFilter.filterFoundDevice(device);
            } else if ( UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action) ){
                try{
                    Log.i(TAG, "USB Detach: "+ device.getDeviceName());
                    /* Check for MyID valid reader. Other USB random attach won't exist on mReaderInventory */
                    mLicense.isLicenseValidUsbReader(device);
                    mReaderInventory.remove(device);
                }catch (MyIDException ex){
                    Log.w(TAG, Log.getStackTraceString(ex));
                }
            } else if (ACTION_USB_PERMISSION.equals(action)){
                Log.i(TAG, "USB Permission: "+device.getDeviceName());
                // A granted permission now passes hasPermission in addUsbDevice and the reader is
                // added; isAttach false means a denial raises no new event.
                addUsbDevice(device, false);
            }
        }
    };

    /*
     * Register Bluetooth broadcast receiver
     */
    private void registerBluetoothBroadcastReceiver(boolean isBootupInit){
        if(mContext == null) return;

        if (!mBroadcastRegistered){
            IntentFilter adaptorIntentFilter = new IntentFilter();
            // Connect and bond events are only subscribed on boot-up init, while disconnects and
            // adapter state changes are always subscribed.
            if (isBootupInit){
                adaptorIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
                adaptorIntentFilter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
            }
            adaptorIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
            adaptorIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
            mContext.registerReceiver(mBluetoothReceiver, adaptorIntentFilter);
        }
    }

    /*
     * Bluetooth broadcast receiver
     */
    private final BroadcastReceiver mBluetoothReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent){
            final String action = intent.getAction();
            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Only devices that are already bonded are filtered when they connect.
                if (device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.i(TAG, "BT ACL connected: " + device.getName());
                    mDeviceFilter.filterFoundDevice(device);
                }
            }
            else if (BluetoothDevice.ACTION_BOND_STATE_CHANGED.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // A device already in the inventory is skipped, and only a change into BOND_BONDED
                // counts, so bonding in progress and unbonding are ignored.
                if (!mReaderInventory.isDeviceObjectExist(device) && device.getBondState() == BluetoothDevice.BOND_BONDED) {
                    Log.i(TAG, "BT ACL bonded: " + device.getName());
                    mDeviceFilter.filterFoundDevice(device);
                }
            }
            else if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(action)){
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                try{
                    Log.i(TAG, "BT ACL Disconnected: "+device.getName());
                    // As in the USB detach branch, the result is ignored and a MyIDException skips
                    // the remove.
                    mLicense.isLicenseValidBluetoothReader(device);
                    mReaderInventory.remove(device);
                }catch (MyIDException ex){
                    Log.w(TAG, Log.getStackTraceString(ex));
                }
            }
            else if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(action)) {
                // If the extra is missing, the value is ERROR, which matches no branch and is
                // ignored.
                final int state = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.ERROR);
                if (state == BluetoothAdapter.STATE_OFF) {
                    Log.i(TAG, "BT Off");
                    // Turning the adapter off drops every Bluetooth reader in one call; the other
                    // adapter states do nothing.
                    mReaderInventory.removeAllBluetoothDevice();
                }
            }
        }
    };

    /**
     * On a successful bind, the service's fingerprint device is powered on if it has one. The
     * service is kept so stopSearch can stop it, and its non-null readers are added; hasDevice is
     * not read.
     */
    private final IReaderService.OnSCReaderServiceBind onSCReaderServiceBind = new IReaderService.OnSCReaderServiceBind() {
        @Override
        public void onSuccess(IReaderService readerService, boolean hasDevice) {
            Log.i(TAG, String.format(Locale.getDefault(),"%s service connected", readerService.getServiceType().name()));
            if (readerService.hasFingerprintDevice()) {
                readerService.powerOnFingerprintDevice(true);
            }

            mReaderServices.add(readerService);
            SmartcardReader[] posReaders = readerService.getSmartCardReaders();
            for (SmartcardReader posReader: posReaders) {
                if (posReader != null)
                    mReaderInventory.add(posReader);
            }
        }
        @Override
        public void onFail(IReaderService.ServiceType serviceType) {
            // A failed bind is only logged, and the service is not added to mReaderServices.
            Log.i(TAG, "Service failed to Bind. Reader Service: "+serviceType.name());
        }
    };

    /*
    * ReaderSearch
    *
    * Call this after constructor:
    *
    * 1. init()
    * 2. startSearch()
    *
    */
    ReaderSearch (){
        /* Init */
        mDeviceFilter.setOnDeviceAdd(mOnDeviceAdd);
    }

    /*
    * Init ReaderSearch
    *
    * This is to set context, init usb manager, check already plugged usb
    * and initiate bluetooth scanning (filter)
    */
    void init (Context context,
               ReaderInventory readerInventory,
               License license,
               String sUsbPermission){

        /* Set System context */
        mContext = context;
        mUsbManager = (UsbManager)context.getSystemService(Context.USB_SERVICE);
        /* Set System bluetooth adapter */
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        /* Set reader inventory (ScardReader list) */
        mReaderInventory = readerInventory;
        /* Set license */
        mLicense = license;
        /* Set USB permission filter */
        ACTION_USB_PERMISSION = sUsbPermission;

        /* Init and get all connected usb devices */
        if (mUsbManager != null){
            // Devices already attached are processed during init, before any receiver is
            // registered.
            addConnectedUsbDevice();
        }

        /* Set BT device scanning filter */
        initBTScanning();
    }

    /*
    * Start BT Scanning (or filtering) for MyID Bluetooth Reader
    */
    void startBTScan(){
        // The field is reset first so a value from an earlier run cannot remain.
        // getBluetoothLeScanner returns null while the adapter is off, and the newer scanner is
        // then skipped.
        mBLEScannerTypeRunning = BLEScannerType.NOT_USING_SCANNER;
        if (mBleCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && mBluetoothAdapter.getBluetoothLeScanner() != null) {
            mBluetoothAdapter.getBluetoothLeScanner().startScan(mBleCallback);
            mBLEScannerTypeRunning = BLEScannerType.DEFAULT_SCANNER;
        }

        // The legacy scanner is tried only when the newer one did not start; if startLeScan
        // returns false, the state stays NOT_USING_SCANNER.
        if (mBleCallbackOld != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            if (mBLEScannerTypeRunning == BLEScannerType.NOT_USING_SCANNER) {
                if (!mBluetoothAdapter.startLeScan(mBleCallbackOld)) {
                    Log.w(TAG, "startLeScan: FAILED");
                }else{
                    mBLEScannerTypeRunning = BLEScannerType.DEPRECATED_SCANNER;
                }
            }
        }

        if (mBLEScannerTypeRunning == BLEScannerType.NOT_USING_SCANNER){
            Log.e(TAG, "BLE not supported");
        }

        /* Start scanning for classic bluetooth */
        mContext.registerReceiver(mBTDiscoveryReceiver, new IntentFilter(BluetoothDevice.ACTION_FOUND));
        // Classic discovery runs whatever the LE outcome was. The ACTION_FOUND receiver is
        // registered before discovery starts, so early results are not missed.
        mBluetoothAdapter.startDiscovery();

        mIsScanning = true;
    }

    /*
    * Stop BT Scan
    */
    void stopBTScan(){
        /* Stop scanning for energy bluetooth. Check which scanner is running */
        if (mBLEScannerTypeRunning == BLEScannerType.DEFAULT_SCANNER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Stops only the scanner recorded as started by startBTScan. With the adapter off there
            // is no LE scanner, and no scan left to stop.
            if (mBluetoothAdapter.getBluetoothLeScanner() != null)
                mBluetoothAdapter.getBluetoothLeScanner().stopScan(mBleCallback);
        } else if (mBLEScannerTypeRunning == BLEScannerType.DEPRECATED_SCANNER && Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            // Stops the legacy scan with the same callback instance that startLeScan registered.
            mBluetoothAdapter.stopLeScan(mBleCallbackOld);
        } else {
            Log.e(TAG, "BLE not supported");
        }

        /* Stop scanning for classic bluetooth*/
        mBluetoothAdapter.cancelDiscovery();
        // This must follow startBTScan, since unregisterReceiver throws IllegalArgumentException
        // for a receiver that is not registered.
        mContext.unregisterReceiver(mBTDiscoveryReceiver);

        mIsScanning = false;
    }

    /*
    * Check if BT is scanning
    * return boolean
    * */
    boolean isBLEScanning(){
        return mIsScanning;
    }

    /* Start BT and USB readers service Listener */
    void startSearch(boolean isBootupInit){
        /* Register USB receiver */
        if (mUsbManager != null){
            // Registration is gated by the same null checks that stopSearch uses to decide what to
            // unregister, so the two stay matched.
            registerUsbBroadcastReceiver(isBootupInit);
        }

        /* Register BT receiver */
        if (mBluetoothAdapter != null){
            registerBluetoothBroadcastReceiver(isBootupInit);
        }

        /* Set flag to indicate broadcast receivers are registered */
        mBroadcastRegistered = true;

        /* Check if myId have FTPos Service license */
        try {
            // Each service type has its own try, so a MyIDException for one type does not stop the
            // later ones. Readers from started services come back through onSCReaderServiceBind.
            if (mLicense.isLicenseValidReaderType(IReaderService.ServiceType.FTSMART_POS_SERVICE)) {
                FTSmartPosService.startService(mContext, onSCReaderServiceBind);
            }
        } catch (MyIDException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }

        /* Check if myId have GemaltoPos Service license */
        try {
            if (mLicense.isLicenseValidReaderType(IReaderService.ServiceType.GEMALTO_POS_SERVICE)) {
                GemaltoPosService.startService(mContext, onSCReaderServiceBind);
            }
        } catch (MyIDException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }

        /* Check if myId have FTV11Pos Service license */
        try {
            if (mLicense.isLicenseValidReaderType(IReaderService.ServiceType.FTV11_POS_SERVICE)) {
                FTV11PosService.startService(mContext, onSCReaderServiceBind);
            }
        } catch (MyIDException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }

        /* Check if myId have Unipos Service license */
        try {
            if (mLicense.isLicenseValidReaderType(IReaderService.ServiceType.UNIPOS_SERVICE)) {
                UniposService.startService(mContext, onSCReaderServiceBind);
            }
        } catch (MyIDException e) {
            Log.w(TAG, Log.getStackTraceString(e));
        }
    }

    /* End BT and USB readers service Listener */
    void stopSearch(){
        /* Unregister broadcast */
        if (mBroadcastRegistered){
            // Unregistering is guarded by mBroadcastRegistered, so calling stopSearch twice does
            // not unregister twice.
            if (mUsbManager != null){
                mContext.unregisterReceiver(mUsbReceiver);
            }
            if (mBluetoothAdapter != null){
                mContext.unregisterReceiver(mBluetoothReceiver);
            }

            mBroadcastRegistered = false;
        }

        /* For service started, recall stop service to stop the service */
        for (IReaderService rs : mReaderServices){
            // Only services that reported onSuccess are in this list; clearing it afterwards stops
            // a later stopSearch from stopping them again.
            rs.stopService();
        }
        mReaderServices.clear();
    }

    /* Set permission listener */
    void setPermissionListener (MyIDPermissionListener listener){
        mMyidPermissionListener = listener;
    }
    void setUsbPermissionListener (MyIDUsbPermissionListener listener){
        mMyidUsbPermissionListener = listener;
    }

    /**
     * The new filter receives mOnDeviceAdd before it replaces the old one, so its devices still
     * reach addUsbDevice and addBluetoothDevice. The callbacks and receivers read mDeviceFilter
     * when they fire, so they switch to the new filter at once.
     */
    public void setDeviceFilter(MyIDDeviceFilter deviceFilter) {
        deviceFilter.setOnDeviceAdd(mOnDeviceAdd);
        this.mDeviceFilter = deviceFilter;
    }

    private final BroadcastReceiver mBTDiscoveryReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent){
            final BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // Any action other than ACTION_FOUND returns without filtering.
            if (!intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                return;
            }
            Log.i(TAG, "Bluetooth found: " + device.getName());
            boolean isInValidType = false;
            // Below API 18 the type cannot be read, so every found device is filtered. On newer
            // systems, CLASSIC and UNKNOWN types pass while LE and DUAL are dropped.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // Skip BLE and dual-mode devices here
                int deviceType = device.getType();
                isInValidType = deviceType == BluetoothDevice.DEVICE_TYPE_LE || deviceType == BluetoothDevice.DEVICE_TYPE_DUAL;
            }
            if (!isInValidType) {
                mDeviceFilter.filterFoundDevice(device);
            }
        }
    };
}
