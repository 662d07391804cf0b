/*
 * Builds one serial port per USB interface of a device. Each port drives its bridge through vendor
 * control transfers addressed to the interface id, and moves data over bulk transfers. The driver
 * constructor only wraps the interfaces and opens nothing. A port becomes usable after open, which
 * finds the bulk IN and OUT endpoints, keeps the connection, enables the interface and raises DTR
 * and RTS. Every later request goes through checkOpen. close disables the interface and clears the
 * connection, so the same port can be opened again.
 */
package ru.gardavex.starline_master.serial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Silicon Labs CP210x USB to UART bridge: a port for each interface of the device, driven by the
 * vendor requests of AN571.
 */
public class Cp21xxSerialDriver implements UsbSerialDriver {

    /**
     * USB bmRequestType values for a vendor request to an interface: 0x41 sends host to device,
     * 0xC1 reads device to host.
     */
    private static final int REQTYPE_HOST_TO_DEVICE = 0x41;
    private static final int REQTYPE_DEVICE_TO_HOST = 0xC1;

    private static final int IFC_ENABLE = 0x00;
    private static final int SET_LINE_CTL = 0x03;
    private static final int SET_MHS = 0x07;
    private static final int GET_MDMSTS = 0x08;
    private static final int SET_BAUDRATE = 0x1E;

    /**
     * open ORs these three together into 0x0303, so DTR and RTS are raised in one SET_MHS request.
     */
    private static final int MHS_DTR = 0x0001;
    private static final int MHS_RTS = 0x0002;
    private static final int MHS_WRITE_DTR_RTS = 0x0300;

    /**
     * Bits of the single status byte that getModemStatus returns; each getter below tests one of
     * them.
     */
    private static final int STATUS_CTS = 0x10;
    private static final int STATUS_DSR = 0x20;
    private static final int STATUS_RI = 0x40;
    private static final int STATUS_DCD = 0x80;

    /**
     * Used for control requests and writes; reads take the caller's timeout instead.
     */
    private static final int TIMEOUT_MILLIS = 5000;

    private final UsbDevice mDevice;
    /**
     * getPorts returns this list itself, so callers share it with the driver.
     */
    private final List<UsbSerialPort> mPorts = new ArrayList<>();

    public Cp21xxSerialDriver(UsbDevice device) {
        mDevice = device;
        // Every interface gets a port, even one without bulk endpoints; such a port fails only
        // when open is called.
        for (int i = 0; i < device.getInterfaceCount(); i++) {
            mPorts.add(new Cp21xxSerialPort(device.getInterface(i)));
        }
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return mPorts;
    }

    private static class Cp21xxSerialPort implements UsbSerialPort {
        private final UsbInterface mInterface;
        private UsbDeviceConnection mConnection;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;
        /**
         * Cached copies of the last DTR and RTS levels sent; only open sets them, and getDTR and
         * getRTS answer from them without asking the device.
         */
        private boolean mDtr = false;
        private boolean mRts = false;

        Cp21xxSerialPort(UsbInterface usbInterface) {
            mInterface = usbInterface;
        }

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            // mConnection doubles as the open flag, so a second open is refused here.
            if (mConnection != null) {
                throw new IOException("Port already open");
            }
            // Non-bulk endpoints are skipped; if an interface has several bulk endpoints in one
            // direction, the last one found is used.
            for (int i = 0; i < mInterface.getEndpointCount(); i++) {
                UsbEndpoint endpoint = mInterface.getEndpoint(i);
                if (endpoint.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
                    if (endpoint.getDirection() == UsbConstants.USB_DIR_IN) {
                        mReadEndpoint = endpoint;
                    } else {
                        mWriteEndpoint = endpoint;
                    }
                }
            }
            // Checked before mConnection is assigned, so an interface without both endpoints
            // leaves the port closed.
            if (mReadEndpoint == null || mWriteEndpoint == null) {
                throw new IOException("No bulk endpoints on interface " + mInterface.getId());
            }
            // Must come before the two setConfig calls, which run checkOpen. If either request
            // then fails, mConnection stays set, and close is needed before the port can be opened
            // again.
            mConnection = connection;
            setConfig(IFC_ENABLE, 1);
            setConfig(SET_MHS, MHS_WRITE_DTR_RTS | MHS_DTR | MHS_RTS);
            mDtr = true;
            mRts = true;
        }

        @Override
        public void close() throws IOException {
            try {
                // The finally clears the connection even when the disable request fails. Closing a
                // port that is not open throws from checkOpen and still leaves it closed.
                setConfig(IFC_ENABLE, 0);
            } finally {
                mConnection = null;
            }
        }

        @Override
        public int read(byte[] dest, int timeoutMillis) throws IOException {
            checkOpen();
            // Android reports a timeout as -1, the same as a failed transfer.
            int count = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeoutMillis);
            // Clamping maps -1 to 0, so both a timeout and a failed transfer read as "nothing
            // arrived" rather than an error.
            return Math.max(count, 0);
        }

        @Override
        public int write(byte[] data, int length) throws IOException {
            checkOpen();
            // Anything short of the full length is an error, including -1 from a failed transfer,
            // which gives "Wrote -1 of N bytes".
            int count = mConnection.bulkTransfer(mWriteEndpoint, data, length, TIMEOUT_MILLIS);
            if (count != length) {
                throw new IOException("Wrote " + count + " of " + length + " bytes");
            }
            return count;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            int stopBitsCode;
            // Only 1 and 2 are accepted, and the throw comes before any request, so a bad value
            // changes nothing on the device.
            if (stopBits == 1) {
                stopBitsCode = 0;
            } else if (stopBits == 2) {
                stopBitsCode = 2;
            } else {
                throw new IOException("Unsupported stop bits: " + stopBits);
            }
            // The baud rate is sent first; if it fails, the line control request is never sent.
            setBaudRate(baudRate);
            // Data bits go in bits 8–15, parity in bits 4–7 and the stop code in bits 0–3. For
            // example, 8 data bits, no parity and 1 stop bit give 0x0800, while 7 bits, even
            // parity and 2 stop bits give 0x0722.
            setConfig(SET_LINE_CTL, (dataBits << 8) | (parity << 4) | stopBitsCode);
        }

        @Override
        public void setBaudRate(int baudRate) throws IOException {
            // Packs the rate as four little-endian bytes; 19200 = 0x4B00 becomes {0x00, 0x4B,
            // 0x00, 0x00}.
            byte[] data = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24)
            };
            checkOpen();
            int result = mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, SET_BAUDRATE, 0,
                    mInterface.getId(), data, data.length, TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("Setting baud rate " + baudRate + " failed: " + result);
            }
        }

        @Override
        public boolean getCD() throws IOException {
            // Each modem-line getter makes its own GET_MDMSTS request, so reading all four costs
            // four transfers, and the bits may come from different moments.
            return (getModemStatus() & STATUS_DCD) != 0;
        }

        @Override
        public boolean getCTS() throws IOException {
            return (getModemStatus() & STATUS_CTS) != 0;
        }

        @Override
        public boolean getDSR() throws IOException {
            return (getModemStatus() & STATUS_DSR) != 0;
        }

        @Override
        public boolean getDTR() throws IOException {
            // Answered from the cache with no open check, so the value survives close.
            return mDtr;
        }

        @Override
        public boolean getRI() throws IOException {
            return (getModemStatus() & STATUS_RI) != 0;
        }

        @Override
        public boolean getRTS() throws IOException {
            return mRts;
        }

        private void checkOpen() throws IOException {
            if (mConnection == null) {
                throw new IOException("Port not open");
            }
        }

        private void setConfig(int request, int value) throws IOException {
            checkOpen();
            int result = mConnection.controlTransfer(REQTYPE_HOST_TO_DEVICE, request, value,
                    mInterface.getId(), null, 0, TIMEOUT_MILLIS);
            if (result < 0) {
                throw new IOException("Request " + request + " failed: " + result);
            }
        }

        private int getModemStatus() throws IOException {
            checkOpen();
            byte[] status = new byte[1];
            int result = mConnection.controlTransfer(REQTYPE_DEVICE_TO_HOST, GET_MDMSTS, 0,
                    mInterface.getId(), status, status.length, TIMEOUT_MILLIS);
            // A reply of zero bytes counts as a failure, just as a negative result does.
            if (result != status.length) {
                throw new IOException("Reading modem status failed: " + result);
            }
            // Masking with 0xFF keeps the result in 0..255.
            return status[0] & 0xFF;
        }
    }
}
