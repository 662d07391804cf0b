/*
 * Opens a permitted USB device through the CP21xx serial driver and streams its received bytes to
 * native code. openDevice looks the path up in the maps that BaseEnumerator fills, then opens the
 * device, claims it and sets up its first port. It records the connection and restarts a single io
 * manager, which reads on a background thread. Each chunk that is read is posted to the main
 * looper and passed to the native dataReaded. The port, io manager and executor are static, so
 * writeToSerial, setBaudRate and closeDevice work on whatever port openDevice set last, from any
 * instance.
 */
package ru.gardavex.starline_master.serial.enumerator;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.IOException;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import ru.gardavex.starline_master.serial.driver.Cp21xxSerialDriver;
import ru.gardavex.starline_master.serial.driver.SerialInputOutputManager;
import ru.gardavex.starline_master.serial.driver.UsbSerialPort;
import ru.gardavex.starline_master.usb.enumerator.BaseEnumerator;

public class SerialEnumerator extends BaseEnumerator {
    private static final String LOG_TAG = "SerialEnumerator.java";
    /**
     * Set by openDevice before the port is opened and cleared only when opening fails; while it is
     * null, writeToSerial and setBaudRate only log.
     */
    private static UsbSerialPort mPort = null;
    private static SerialInputOutputManager mSerialIoManager;
    /**
     * The single thread runs the io manager's read loop off the caller's thread. Static like
     * mPort, so the manager that openDevice starts is the one closeDevice stops.
     */
    private static final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Bound to the main looper, so runnables posted through runOnUI run on the main thread, in the
     * order they were posted.
     */
    public static Handler UIHandler = new Handler(Looper.getMainLooper());

    public static void runOnUI(Runnable r) {
        UIHandler.post(r);
    }

    /**
     * Although this is an instance field, the manager built by startIoManager on any instance uses
     * that instance's listener; the static manager field is what lets a different instance stop
     * it.
     */
    private final SerialInputOutputManager.Listener mListener = new SerialInputOutputManager.Listener() {

        @Override
        public void onRunError(Exception e) {
            Log.w(LOG_TAG, "Runner stopped");
        }

        @Override
        public void onNewData(final byte[] data) {
            SerialEnumerator.runOnUI(new Runnable() {
                @Override
                public void run() {
                    SerialEnumerator.updateReceivedData(data);
                }
            });
        }
    };

    private static void updateReceivedData(byte[] data) {
        dataReaded(data);
    }

    /**
     * Does nothing when mPort is null; otherwise the new manager replaces the static reference and
     * is queued on the single-thread executor, so it starts only after any earlier manager's loop
     * has returned.
     */
    private void startIoManager() {
        if (mPort != null) {
            Log.d(LOG_TAG, "Starting io manager ..");
            mSerialIoManager = new SerialInputOutputManager(mPort, mListener);
            mExecutor.submit(mSerialIoManager);
        }
    }

    /**
     * Clearing the reference after stop makes a second call a no-op.
     */
    private void stopIoManager() {
        if (mSerialIoManager != null) {
            Log.d(LOG_TAG, "Stopping io manager ..");
            mSerialIoManager.stop();
            mSerialIoManager = null;
        }
    }

    /**
     * Returns the connection's file descriptor, or -1 on failure. The path must be a key of
     * m_permittedDevices, which is a device name; an already open path returns its stored
     * descriptor without touching the port or the io manager.
     */
    public static int openDevice(String usbPath, int baudRate) {
        Log.d(LOG_TAG, "Open Serial device: " + usbPath + " baud rate: " + baudRate);

        if (!m_permittedDevices.containsKey(usbPath)) {
            Log.w(LOG_TAG, "Wrong usbfs path! " + usbPath);
            return -1;
        }

        if (m_openedConnections.containsKey(usbPath)) {
            return m_openedConnections.get(usbPath).getFileDescriptor();
        }

        final UsbDevice device = m_permittedDevices.get(usbPath);

        final Cp21xxSerialDriver driver = new Cp21xxSerialDriver(device);

        final List<UsbSerialPort> ports = driver.getPorts();

        Log.d(LOG_TAG, String.format("+ %s: %s port%s",
                driver, ports.size(), ports.size() == 1 ? "" : "s"));

        Log.d(LOG_TAG, String.format("Vendor %4X Product %4X", device.getVendorId(), device.getProductId()));

        UsbDeviceConnection connection = usbManager.openDevice(device);

        if (connection == null) {
            Log.w(LOG_TAG, "Cannot create connection! " + usbPath);
            return -1;
        }

        // Claims interface 0 with force set to true, which detaches a kernel driver bound to it;
        // on failure the connection is closed before returning -1.
        if(!connection.claimInterface(device.getInterface(0), true)) {
            Log.w(LOG_TAG, "Cannot claim connection interface!");
            connection.close();
            return -1;
        }

        // Only the first port is used
        for (final UsbSerialPort port : ports) {
            // Every path through the first iteration returns, so later ports are never tried; an
            // empty port list goes straight to the final -1.
            try {
                // Assigned before open so the catch block can close this port and clear the field.
                mPort = port;
                port.open(connection);
                // 8 data bits, 1 stop bit, no parity
                port.setParameters(baudRate, 8, 1, 0);

                Log.d(LOG_TAG, "CD  - Carrier Detect: " + port.getCD());
                Log.d(LOG_TAG, "CTS - Clear To Send: " + port.getCTS());
                Log.d(LOG_TAG, "DSR - Data Set Ready: " + port.getDSR());
                Log.d(LOG_TAG, "DTR - Data Terminal Ready: " + port.getDTR());
                Log.d(LOG_TAG, "DSR - Data Set Ready: " + port.getDSR());
                Log.d(LOG_TAG, "RI  - Ring Indicator: " + port.getRI());
                Log.d(LOG_TAG, "RTS - Request To Send: " + port.getRTS());

                // The key equals usbPath, because m_permittedDevices is keyed by device name.
                // closeDevice and later openDevice calls rely on that key.
                m_openedConnections.put(device.getDeviceName(), connection);

                // Received bytes are read from the last opened port only.
                final SerialEnumerator reader = new SerialEnumerator();
                // Stopping first leaves at most one manager referenced; both calls act on static
                // fields, so a fresh instance is enough.
                reader.stopIoManager();
                reader.startIoManager();

                return connection.getFileDescriptor();
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error setting up device: " + e.getMessage());
                try {
                    // A failure while closing is ignored because the result is already -1.
                    port.close();
                } catch (IOException e2) {
                    // Ignore.
                }
                mPort = null;
                return -1;
            }
        }

        return -1;
    }

    /**
     * Stops the io manager, then closes and forgets the connection; mPort is left unchanged.
     */
    public static void closeDevice(String usbPath) {
        Log.d(LOG_TAG, "Close device" + usbPath);

        if (!m_openedConnections.containsKey(usbPath)) {
            Log.w(LOG_TAG, "Connection is already closed on path: " + usbPath);
            return;
        }

        UsbDeviceConnection connection = m_openedConnections.get(usbPath);

        if (connection == null) {
            Log.w(LOG_TAG, "Cannot obtain connection! " + usbPath);
            return;
        }

        // Closing any path stops the one shared io manager, whichever port it reads.
        new SerialEnumerator().stopIoManager();
        connection.close();

        m_openedConnections.remove(usbPath);
    }

    public void writeToSerial(byte[] message) {
        if (mPort != null) {
            Log.d(LOG_TAG, "Write sync");
            try {
                // The whole array is written in one call; an IOException is only logged, so the
                // caller gets no failure signal.
                mPort.write(message, message.length);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error write data: " + e.getMessage());
                return;
            }
        } else {
            Log.w(LOG_TAG, "No port specified!");
        }
    }

    public void setBaudRate(int baudRate) {
        if (mPort != null) {
            Log.d(LOG_TAG, "Set baudrate " + baudRate);
            try {
                // Failures are only logged, as in writeToSerial.
                mPort.setBaudRate(baudRate);
            } catch (IOException e) {
                Log.w(LOG_TAG, "Error setting baud rate: " + e.getMessage());
                return;
            }
        } else {
            Log.w(LOG_TAG, "No port specified!");
        }
    }

    /**
     * Implemented in a native library; it is reached only through runOnUI, so it runs on the main
     * thread.
     */
    private native static void dataReaded(byte[] message);

}
