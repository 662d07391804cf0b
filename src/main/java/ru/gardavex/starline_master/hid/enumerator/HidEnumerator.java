/*
 * Opens and closes USB HID devices by their usbfs path and hands back the raw file descriptor of
 * the connection. openDevice accepts only paths found in the inherited permitted-device map, and
 * it records each new connection in the inherited opened-connection map. closeDevice reads that
 * same map to close the connection and remove its entry. When a path is already in the opened map,
 * its existing descriptor is returned and no second connection is made.
 */
package ru.gardavex.starline_master.hid.enumerator;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.util.Log;

import ru.gardavex.starline_master.usb.enumerator.BaseEnumerator;

public class HidEnumerator extends BaseEnumerator {

    private static final String LOG_TAG = "HidEnumerator.java";

    /**
     * Opens device with certain path
     * @param usbPath device path
     * @return File descriptor. -1 if failed
     */
    public static int openDevice(String usbPath) {
        Log.d(LOG_TAG, "Open HID device: " + usbPath);
        // Any path missing from the permitted map gets -1 without the USB manager being touched.
        if (!m_permittedDevices.containsKey(usbPath)) {
            Log.w(LOG_TAG, "Wrong usbfs path! " + usbPath);
            return -1;
        }

        // Device is already opened
        if (m_openedConnections.containsKey(usbPath)) {
            return m_openedConnections.get(usbPath).getFileDescriptor();
        }

        UsbDevice usbDevice = m_permittedDevices.get(usbPath);
        UsbDeviceConnection connection = usbManager.openDevice(usbDevice);
        if (connection == null) {
            Log.w(LOG_TAG, "Cannot create connection! " + usbPath);
            return -1;
        }

        // Claims interface 0 with force set, which detaches any kernel driver bound to it. If the
        // claim fails, the connection is closed before returning -1 so the handle is not kept
        // open.
        if (!connection.claimInterface(usbDevice.getInterface(0), true)) {
            Log.w(LOG_TAG, "Cannot claim connection interface!");
            connection.close();
            return -1;
        }

        // Put in connection map
        m_openedConnections.put(usbDevice.getDeviceName(), connection);

        return connection.getFileDescriptor();
    }

    /**
     * Closes device with a certain path
     * @param usbPath device path
     */
    public static void closeDevice(String usbPath) {
        Log.d(LOG_TAG, "Close device" + usbPath);
        // Closing a path that is not in the map only logs a warning, so a repeated close does
        // nothing.
        if (!m_openedConnections.containsKey(usbPath)) {
            Log.w(LOG_TAG, "Connection is already closed on path: " + usbPath);
            return;
        }

        UsbDeviceConnection connection = m_openedConnections.get(usbPath);
        // A null entry is still removed, so a later openDevice builds a fresh connection instead
        // of returning nothing.
        if (connection == null) {
            Log.w(LOG_TAG, "Cannot obtain connection! " + usbPath);
            m_openedConnections.remove(usbPath);
            return;
        }

        connection.close();
        m_openedConnections.remove(usbPath);
    }
}
