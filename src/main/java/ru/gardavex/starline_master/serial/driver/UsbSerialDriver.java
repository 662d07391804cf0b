package ru.gardavex.starline_master.serial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/**
 * Wraps one USB device and lists the serial ports it provides.
 */
public interface UsbSerialDriver {

    /**
     * Returns the raw {@link UsbDevice} backing this port.
     *
     * @return the device
     */
    UsbDevice getDevice();

    /**
     * Returns all available ports
     *
     * @return a list of available ports
     */

    List<UsbSerialPort> getPorts();

}
