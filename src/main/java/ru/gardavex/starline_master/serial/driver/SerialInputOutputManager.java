/*
 * Polls a port in a loop with a 200 ms read timeout and passes each non-empty read to the listener
 * as its own array. The loop ends when stop() clears the flag, or when a read throws; in that case
 * the exception goes once to onRunError. Both listener callbacks run on the thread that executes
 * run().
 */
package ru.gardavex.starline_master.serial.driver;

import java.io.IOException;
import java.util.Arrays;

/**
 * Reads a port until stop() and hands what arrives to a listener, on the thread that runs it.
 */
public class SerialInputOutputManager implements Runnable {

    private static final int READ_TIMEOUT_MILLIS = 200;
    private static final int BUFFER_SIZE = 4096;

    public interface Listener {
        void onNewData(byte[] data);

        void onRunError(Exception e);
    }

    private final UsbSerialPort mPort;
    private final Listener mListener;
    /**
     * volatile makes a stop() call from another thread visible to the loop, which notices it
     * within about one read timeout.
     */
    private volatile boolean mRunning = true;

    public SerialInputOutputManager(UsbSerialPort port, Listener listener) {
        mPort = port;
        mListener = listener;
    }

    public void stop() {
        mRunning = false;
    }

    @Override
    public void run() {
        byte[] buffer = new byte[BUFFER_SIZE];
        try {
            while (mRunning) {
                int count = mPort.read(buffer, READ_TIMEOUT_MILLIS);
                if (count > 0) {
                    // Copying is needed because the next read reuses buffer.
                    mListener.onNewData(Arrays.copyOf(buffer, count));
                }
            }
        } catch (IOException e) {
            mListener.onRunError(e);
        }
    }
}
