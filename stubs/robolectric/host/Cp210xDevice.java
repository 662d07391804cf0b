/*
 * Stand-in for a CP210x USB to UART device with a loopback plug, as a shadow of every
 * UsbDeviceConnection (registered in robolectric.properties). It keeps what the driver set (baud
 * rate, line control, DTR and RTS), answers modem-status reads with the plug's wiring (DTR to DSR
 * and DCD, RTS to CTS), and gives back on bulk IN what was written on bulk OUT.
 */
package host;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@Implements(UsbDeviceConnection.class)
public class Cp210xDevice extends ShadowUsbDeviceConnection {
    public static volatile boolean enabled;
    public static volatile int baudRate;
    public static volatile int lineControl;
    public static volatile int handshake;

    private static final BlockingQueue<Byte> loopback = new LinkedBlockingQueue<>();

    @Implementation
    @Override
    protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer,
                                  int length, int timeout) {
        switch (request) {
            case 0x00: // IFC_ENABLE
                enabled = value == 1;
                break;
            case 0x03: // SET_LINE_CTL
                lineControl = value;
                break;
            case 0x07: // SET_MHS: bits 8 and 9 say which of DTR and RTS to write
                int mask = (value >> 8) & 0x3;
                handshake = (handshake & ~mask) | (value & mask);
                break;
            case 0x08: // GET_MDMSTS
                int dtr = handshake & 0x1;
                int rts = (handshake >> 1) & 0x1;
                buffer[0] = (byte) (handshake | rts << 4 | dtr << 5 | dtr << 7);
                return 1;
            case 0x1E: // SET_BAUDRATE, little-endian
                baudRate = (buffer[0] & 0xFF) | (buffer[1] & 0xFF) << 8
                        | (buffer[2] & 0xFF) << 16 | (buffer[3] & 0xFF) << 24;
                break;
            default:
                return -1;
        }
        return length;
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            for (int i = 0; i < length; i++) {
                loopback.add(buffer[i]);
            }
            return length;
        }
        try {
            Byte next = loopback.poll(timeout, TimeUnit.MILLISECONDS);
            int count = 0;
            while (next != null) {
                buffer[count++] = next;
                next = count < length ? loopback.poll() : null;
            }
            return count > 0 ? count : -1;
        } catch (InterruptedException e) {
            return -1;
        }
    }
}
