package ru.gardavex.starline_master.serial.driver;

import android.hardware.usb.UsbDeviceConnection;

import java.io.IOException;

/**
 * One serial port of a USB device. Every call but open needs an open port.
 */
public interface UsbSerialPort {

    /**
     * Starts using the port over a connection whose interface the caller has claimed.
     */
    void open(UsbDeviceConnection connection) throws IOException;

    void close() throws IOException;

    /**
     * Reads what arrived within timeoutMillis into dest.
     *
     * @return the number of bytes read, 0 when nothing arrived
     */
    int read(byte[] dest, int timeoutMillis) throws IOException;

    /**
     * Writes the first length bytes of data.
     *
     * @return the number of bytes written
     */
    int write(byte[] data, int length) throws IOException;

    /**
     * @param stopBits 1 or 2
     * @param parity 0 none, 1 odd, 2 even, 3 mark, 4 space
     */
    void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException;

    void setBaudRate(int baudRate) throws IOException;

    boolean getCD() throws IOException;

    boolean getCTS() throws IOException;

    boolean getDSR() throws IOException;

    boolean getDTR() throws IOException;

    boolean getRI() throws IOException;

    boolean getRTS() throws IOException;
}
