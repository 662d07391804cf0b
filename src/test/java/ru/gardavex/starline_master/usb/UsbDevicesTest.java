/*
 * Tests BaseEnumerator's device discovery, and the HID and serial enumerators that open devices,
 * using devices added to the shadow UsbManager with or without permission. Each device has one
 * vendor-class interface with a bulk IN and a bulk OUT endpoint. Discovery runs through scan() and
 * through permission, attach and detach broadcasts. handles() turns BaseEnumerator.getHandles()
 * into a path-to-vid:pid map for comparison. The serial test opens a permitted device, writes
 * three bytes and waits for them to reach NativeSide.serialData.
 */
package ru.gardavex.starline_master.usb;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.Map;
import java.util.TreeMap;

import host.Cp210xDevice;
import host.NativeSide;
import ru.gardavex.starline_master.hid.enumerator.HidEnumerator;
import ru.gardavex.starline_master.serial.enumerator.SerialEnumerator;
import ru.gardavex.starline_master.usb.enumerator.BaseEnumerator;
import ru.gardavex.starline_master.util.DeviceStruct;

@RunWith(RobolectricTestRunner.class)
public class UsbDevicesTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private final UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);

    @Before
    public void setUp() {
        NativeSide.clear();
        // BaseEnumerator.initialize must succeed once the USB host feature is declared; every test
        // below relies on it.
        shadowOf(context.getPackageManager()).setSystemFeature(PackageManager.FEATURE_USB_HOST, true);
        assertTrue(BaseEnumerator.initialize(context));
    }

    private UsbDevice plug(String path, int vid, int pid, boolean permitted) {
        UsbInterface usbInterface = new UsbInterface(0, 0, null, 0xFF, 0, 0);
        // Endpoint addresses 0x81 and 0x01 are IN and OUT endpoint 1, type 2 is bulk, and 64 is
        // the packet size; these are the endpoints Cp21xxSerialPort.open looks for.
        usbInterface.setEndpoints(new UsbEndpoint[] {
                new UsbEndpoint(0x81, 2, 64, 0), new UsbEndpoint(0x01, 2, 64, 0)});
        UsbConfiguration configuration = new UsbConfiguration(1, null, 0, 0);
        configuration.setInterfaces(new UsbInterface[] {usbInterface});
        UsbDevice device = new UsbDevice.Builder(path, vid, pid, 0, 0, 0, null, null, "1.0",
                new UsbConfiguration[] {configuration}, null, false, false, false, false, false).build(new IUsbSerialReader.Default());
        // permitted decides whether UsbManager reports permission for this device.
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permitted);
        return device;
    }

    private void broadcast(String action, UsbDevice device) {
        // Permission is always marked granted. Idling the main looper runs the registered
        // receivers before the caller asserts.
        context.sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, true));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static Map<String, String> handles() {
        Map<String, String> handles = new TreeMap<>();
        for (DeviceStruct handle : BaseEnumerator.getHandles()) {
            // Hex without padding, so 0x0001 prints as "1" and 0xEA60 as "ea60"; the TreeMap
            // orders entries by path.
            handles.put(handle.path(), Integer.toHexString(handle.vid()) + ":" + Integer.toHexString(handle.pid()));
        }
        return handles;
    }

    @Test
    public void discoveryKeepsPermittedDevicesOfBothVendors() {
        plug("/dev/bus/usb/001/002", 0x2803, 0x0001, true);
        plug("/dev/bus/usb/001/003", 0x10C4, 0xEA60, true);
        plug("/dev/bus/usb/001/004", 0x1234, 0x0001, true);
        UsbDevice asking = plug("/dev/bus/usb/001/005", 0x2803, 0x0002, false);
        BaseEnumerator.scan();
        // The 0x1234 device is dropped for its vendor, and the device without permission is absent
        // until permission arrives.
        assertEquals(Map.of("/dev/bus/usb/001/002", "2803:1", "/dev/bus/usb/001/003", "10c4:ea60"), handles());

        usbManager.grantPermission(asking);
        // After the grant, the permission broadcast adds the device: 2 handles become 3.
        broadcast("com.android.example.USB_PERMISSION", asking);
        assertEquals("2803:2", handles().get("/dev/bus/usb/001/005"));

        // Detach removes the device, 3 → 2, and attach adds it back, 2 → 3.
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, asking);
        assertEquals(2, handles().size());

        broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED, asking);
        assertEquals(3, handles().size());

        // After uninitialize, broadcasts no longer change the handles. The second uninitialize
        // call must not throw.
        BaseEnumerator.uninitialize(context);
        broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED, asking);
        assertEquals(3, handles().size());
        BaseEnumerator.uninitialize(context);
    }

    @Test
    public void hidDeviceOpensOncePerPath() {
        plug("/dev/bus/usb/002/002", 0x2803, 0x0003, true);
        plug("/dev/bus/usb/002/003", 0x2803, 0x0003, false);
        BaseEnumerator.scan();

        // Opening a path that is already open returns the same descriptor. Paths without
        // permission or never seen give -1, and after closeDevice the path can be opened again.
        int descriptor = HidEnumerator.openDevice("/dev/bus/usb/002/002");
        assertNotEquals(-1, descriptor);
        assertEquals(descriptor, HidEnumerator.openDevice("/dev/bus/usb/002/002"));
        assertEquals(-1, HidEnumerator.openDevice("/dev/bus/usb/002/003"));
        assertEquals(-1, HidEnumerator.openDevice("/dev/bus/usb/009/009"));

        HidEnumerator.closeDevice("/dev/bus/usb/002/002");
        assertNotEquals(-1, HidEnumerator.openDevice("/dev/bus/usb/002/002"));
        HidEnumerator.closeDevice("/dev/bus/usb/002/002");
    }

    @Test
    public void serialBytesComeBackThroughDataReaded() throws Exception {
        plug("/dev/bus/usb/003/002", 0x10C4, 0xEA60, true);
        plug("/dev/bus/usb/003/003", 0x10C4, 0xEA60, false);
        BaseEnumerator.scan();

        // The device without permission is refused with -1 before the permitted one is opened.
        assertEquals(-1, SerialEnumerator.openDevice("/dev/bus/usb/003/003", 19200));
        assertNotEquals(-1, SerialEnumerator.openDevice("/dev/bus/usb/003/002", 19200));
        assertTrue(Cp210xDevice.enabled);
        assertEquals(19200, Cp210xDevice.baudRate);
        assertEquals(0x0800, Cp210xDevice.lineControl); // 8 data bits, no parity, 1 stop bit

        SerialEnumerator serial = new SerialEnumerator();
        serial.writeToSerial(new byte[] {0x55, 0x0A, 0x7F});
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        // Polls for up to 200 × 10 ms, about 2 s. It rebuilds received from all chunks on every
        // pass, because the bytes may arrive split across several onNewData calls.
        for (int i = 0; i < 200 && received.size() < 3; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            received.reset();
            for (byte[] chunk : NativeSide.serialData) {
                received.write(chunk);
            }
        }
        assertArrayEquals(new byte[] {0x55, 0x0A, 0x7F}, received.toByteArray());

        // A newly constructed SerialEnumerator acts on the device opened through the static
        // openDevice, so the new rate reaches it.
        serial.setBaudRate(115200);
        assertEquals(115200, Cp210xDevice.baudRate);
        SerialEnumerator.closeDevice("/dev/bus/usb/003/002");
    }
}
