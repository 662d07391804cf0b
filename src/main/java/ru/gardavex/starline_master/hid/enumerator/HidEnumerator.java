package ru.gardavex.starline_master.hid.enumerator;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;

import ru.gardavex.starline_master.usb.enumerator.BaseEnumerator;

/**
 * Opens and closes USB HID devices by usbfs path; a device must already be in m_permittedDevices,
 * and open connections are tracked in m_openedConnections under that path.
 */
public class HidEnumerator extends BaseEnumerator {

    private static final String LOG_TAG = "HidEnumerator.java";

    /**
     * Opens device with certain path
     * @param device device path
     * @return File descriptor. -1 if failed
     */
    public static int openDevice(String device) {
        android.util.Log.d(LOG_TAG, "Open HID device: " + device);
        // Only paths present in the permitted map can be opened; any other path returns -1 without
        // touching usbManager.
        if (!m_permittedDevices.containsKey(device)) {
            android.util.Log.w(LOG_TAG, "Wrong usbfs path! " + device);
            return -1;
        }

        // Device is already opened
        if (m_openedConnections.containsKey(device)) {
            // Repeated opens of the same path return the existing descriptor instead of opening a
            // second connection.
            UsbDeviceConnection connection = m_openedConnections.get(device);
            return connection.getFileDescriptor();
        }

        UsbDevice usbDevice = m_permittedDevices.get(device);
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            android.util.Log.w(LOG_TAG, "Cannot create connection! " + device);
            return -1;
        }

        // Interface 0 is claimed with force=true, which detaches a kernel driver bound to it.
        boolean result = connection.claimInterface(usbDevice.getInterface(0), true);
        if (!result) {
            android.util.Log.w(LOG_TAG, "Cannot claim connection interface!");
            connection.close();
            return -1;
        }

        // Put in connection map
        m_openedConnections.put(usbDevice.getDeviceName(), connection);

        return connection.getFileDescriptor();
    }

    /**
     * Closes device with a certain path
     * @param device device path
     */
    public static void closeDevice(String device) {
        android.util.Log.d(LOG_TAG, "Close device" + device);
        if (!m_openedConnections.containsKey(device)) {
            android.util.Log.w(LOG_TAG, "Connection is already closed on path: " + device);
            return;
        }

        UsbDeviceConnection connection = m_openedConnections.get(device);
        // A null entry is dropped so the path can be opened again later.
        if (connection == null) {
            android.util.Log.w(LOG_TAG, "Cannot obtain connection! " + device);
            m_openedConnections.remove(device);
            return;
        }

        connection.close();
        m_openedConnections.remove(device);
    }
}
