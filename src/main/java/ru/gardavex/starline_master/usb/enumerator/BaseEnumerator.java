/*
 * Tracks which attached USB devices with either of two vendor IDs the app has permission to use.
 * initialize stores the context, gets the UsbManager and registers a receiver for attach, detach
 * and permission-result broadcasts. scan clears the device maps and requests permission for every
 * listed device. Permitted devices are stored by device name in m_permittedDevices, which
 * SerialEnumerator reads, and are mirrored as DeviceStruct entries in m_workingHandles, which
 * getHandles returns. All state is static, and scan and the receiver do nothing useful until
 * initialize has stored a context.
 */
package ru.gardavex.starline_master.usb.enumerator;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ru.gardavex.starline_master.util.DeviceStruct;

public class BaseEnumerator {

    private static final String LOG_TAG = "BaseEnumerator.java";

    /**
     * Devices whose vendor ID matches neither constant are ignored by both requestDevicePermission
     * and addDevice.
     */
    private static final int STARLINE_DEV_VID = 0x2803;    // Starline USB Vendor ID
    private static final int CP2102_DEV_VID = 0x10C4;

    /**
     * Action of the broadcast that the permission request sends back; the receiver listens for it
     * to learn the user's answer.
     */
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    private static Context m_context;
    private static boolean m_registered = false;

    /**
     * All three maps are keyed by the name from getDeviceName. A device is added to
     * m_workingHandles only while it is also in m_permittedDevices, and removeDevice and
     * clearDevices drop it from both.
     */
    private static final Map<String, DeviceStruct> m_workingHandles = new ConcurrentHashMap<>();
    protected static final Map<String, UsbDevice> m_permittedDevices = new ConcurrentHashMap<>();
    protected static final Map<String, UsbDeviceConnection> m_openedConnections = new ConcurrentHashMap<>();

    protected static UsbManager usbManager;

    /**
     * Returns false for a null context or for a device without USB host support; in the second
     * case the context and manager are already stored, but no receiver is registered.
     */
    public static boolean initialize(Context context) {
        if (context == null) {
            Log.w(LOG_TAG, "Null context!");
            return false;
        }

        m_context = context;

        usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

        if (!getUsbHostAvailable()) {
            Log.w(LOG_TAG, "USB host is not available on current device!");
            return false;
        }

        final IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);

        // Only the system and this app may reach the receiver. The receiver-flag overload exists
        // only from API 33; before it, the app's signature permission keeps other senders out.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(m_usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(m_usbReceiver, filter, context.getPackageName() + ".permission.USB_RECEIVER", null);
        }
        m_registered = true;

        return true;
    }

    public static void uninitialize(Context context) {
        // Unregisters through the stored context, and only once; the m_registered flag makes
        // repeated calls do nothing.
        if (m_context != null && m_registered) {
            m_context.unregisterReceiver(m_usbReceiver);
            m_registered = false;
        }
    }

    // Public methods
    public static void scan() {
        Log.d(LOG_TAG, "Scan devices");

        if (m_context == null) {
            Log.w(LOG_TAG, "Null context!");
            return;
        }

        if (!getUsbHostAvailable()) {
            Log.w(LOG_TAG, "USB host is not available on current device!");
            return;
        }

        final HashMap<String, UsbDevice> deviceList = usbManager.getDeviceList();

        Log.d(LOG_TAG, "Devices found: " + deviceList.size());

        // Clearing first removes every device that is no longer attached. Devices whose permission
        // is already held are added again during this loop; the others are added only when the
        // permission broadcast arrives.
        clearDevices();
        for(UsbDevice device : deviceList.values()) {
            requestDevicePermission(device);
        }
    }

    // Private methods

    private static boolean getUsbHostAvailable() {
        if (m_context == null) {
            Log.w(LOG_TAG, "Null context!");
            return false;
        }
        return m_context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_USB_HOST);
    }


    private static void requestDevicePermission(UsbDevice device) {
        Log.d(LOG_TAG, "Try to request device permission");

        if (m_context == null) {
            Log.w(LOG_TAG, "Null context!");
            return;
        }

        if ((device.getVendorId() != STARLINE_DEV_VID) && (device.getVendorId() != CP2102_DEV_VID)) {
            // Skip non StarLine devices and devices not based on CP2102 USB/Converter
            return;
        }

        Log.d(LOG_TAG, "devID: " + device.getDeviceId() +
                " VID: " + Integer.toHexString(device.getVendorId()) +
                " PID: " + Integer.toHexString(device.getProductId()) +
                " PATH: " + device.getDeviceName());

        // With permission already held, the device is added here, and the check below then skips
        // the request. For example, a second scan of a granted device only refills both maps.
        if (usbManager.hasPermission(device)) {
            Log.d(LOG_TAG, "Already has permission");
            m_permittedDevices.put(device.getDeviceName(), device);
            addDevice(device);
        }

        if (!m_permittedDevices.containsKey(device.getDeviceName())) {
            Log.d(LOG_TAG, "Request permission");
            final Intent intent = new Intent(ACTION_USB_PERMISSION);
            // Limiting the intent to this package means only this app receives the result;
            // FLAG_MUTABLE lets the system add EXTRA_DEVICE and EXTRA_PERMISSION_GRANTED, which
            // the receiver reads.
            intent.setPackage(m_context.getPackageName());
            final PendingIntent permissionIntent = PendingIntent.getBroadcast(m_context, 0, intent, PendingIntent.FLAG_MUTABLE);
            usbManager.requestPermission(device, permissionIntent);
        }
    }

    private static void addDevice(UsbDevice device) {
        Log.d(LOG_TAG, "Try to add device");

        if (m_context == null) {
            Log.w(LOG_TAG, "Null context!");
            return;
        }

        if ((device.getVendorId() != STARLINE_DEV_VID) && (device.getVendorId() != CP2102_DEV_VID)) {
            // Skip non StarLine devices and devices not based on CP2102 USB/Converter
            return;
        }

        // Both checks are needed: callers put the device into m_permittedDevices just before this
        // call, so a handle exists only for a permitted device.
        if (usbManager.hasPermission(device) && m_permittedDevices.containsKey(device.getDeviceName())) {
            Log.d(LOG_TAG, "Add device: " + device.getDeviceName());

            final DeviceStruct deviceStruct = new DeviceStruct(device.getDeviceName(), device.getVendorId(), device.getProductId());
            m_workingHandles.put(device.getDeviceName(), deviceStruct);
        } else {
            Log.w(LOG_TAG, "Error adding device: no permissions!");
        }
    }

    private static void clearDevices() {
        m_workingHandles.clear();
        m_permittedDevices.clear();
    }

    private static void removeDevice(UsbDevice device) {
        Log.d(LOG_TAG, "Remove device: " + device.getDeviceName());
        m_workingHandles.remove(device.getDeviceName());
        m_permittedDevices.remove(device.getDeviceName());
    }

    // Individual USB device list and working status
    public static DeviceStruct[] getHandles() {
        // Returns a snapshot; later changes to the map do not appear in the array.
        return m_workingHandles.values().toArray(new DeviceStruct[m_workingHandles.size()]);
    }

    private final static BroadcastReceiver m_usbReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            synchronized (BaseEnumerator.class) {
                String action = intent.getAction();
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                String usbPath = device.getDeviceName();

                Log.d(LOG_TAG, "Device name: " + usbPath);

                // An attach goes through the same vendor filter and permission flow as scan, but
                // leaves other entries in place.
                if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
                    Log.d(LOG_TAG, "Device attached: " + usbPath);
                    requestDevicePermission(device);
                } else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
                    Log.d(LOG_TAG, "Device detached: " + usbPath);
                    removeDevice(device);
                } else if (ACTION_USB_PERMISSION.equals(action)) {
                    Log.d(LOG_TAG, "Permission requested: " + usbPath);

                    boolean permissionGranted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);

                    Log.d(LOG_TAG, "ACTION_USB_PERMISSION: " + permissionGranted);

                    // A denial leaves both maps unchanged, so the device stays unlisted until a
                    // later scan or attach asks again.
                    if (permissionGranted) {
                        if (usbManager.hasPermission(device)) {
                            m_permittedDevices.put(usbPath, device);
                            addDevice(device);
                        } else {
                            Log.w(LOG_TAG, "Permissions were granted but can't access the device");
                        }
                    }
                }
            }
        }
    };
}
