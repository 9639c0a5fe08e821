package com.android.canbus;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for a head unit's CAN bus device library: a loopback bus. Frames given to sendFrame
 * are the frames that readCan delivers, from initialize until uninitialize.
 */
public class CanBusHelper {
    public interface CanBusCallback {
        void onReceiveCanbusData(int moduleIndex, int type, int id, int frameId, int[] data);

        void onSetError();

        void onSendError();
    }

    private final LinkedBlockingQueue<int[]> mFrames = new LinkedBlockingQueue<>();
    private volatile boolean mOpen = false;

    /**
     * Opens the bus; 0 on success.
     */
    public int initialize(int moduleIndex, int bitrate, int serialBitrate) {
        mFrames.clear();
        mOpen = true;
        return 0;
    }

    public void uninitialize() {
        mOpen = false;
    }

    /**
     * Puts a frame of length data values on the bus; returns the length sent, 0 when closed.
     */
    public int sendFrame(int moduleIndex, int type, int id, int length, int frameId, int[] data) {
        if (!mOpen) return 0;
        int[] frame = new int[4 + length];
        frame[0] = moduleIndex;
        frame[1] = type;
        frame[2] = id;
        frame[3] = frameId;
        System.arraycopy(data, 0, frame, 4, length);
        mFrames.add(frame);
        return length;
    }

    /**
     * Delivers the frames on the bus to the callback until the bus is closed.
     */
    public void readCan(CanBusCallback callback) {
        try {
            while (mOpen) {
                int[] frame = mFrames.poll(20, TimeUnit.MILLISECONDS);
                if (frame != null && mOpen)
                    callback.onReceiveCanbusData(frame[0], frame[1], frame[2], frame[3], Arrays.copyOfRange(frame, 4, frame.length));
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
