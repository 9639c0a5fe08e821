/*
 * Connects a CanBusHelper CAN interface to native serial code through RealDashSerialCommon.
 * connect initializes the hardware on a background thread, reports success or an unsupported
 * device through nutsSerialOpenImmediate, and on success starts a second thread running
 * mCanRunnable, which turns each received data frame into a 16-byte message for
 * nutsSerialDataImmediate. write goes the other way, splitting a buffer into frames for sendFrame.
 * mNativeSerialPtr is shared by these threads; interrupt and close zero it and uninitialize the
 * helper.
 */
package com.calvivel.nuts.androidframe;

import com.android.canbus.CanBusHelper;
import com.android.canbus.CanBusHelper.CanBusCallback;

class RealDash3RTCan
{
	private static final String TAG = "NUTS-3RTCAN";
	private static final int LOG = 0;
	private static final int TEST = 0;

	/**
	 * Native handle passed with every status and data call; 0 means closed, and interrupt and
	 * close act only while it is non-zero.
	 */
	private long mNativeSerialPtr = 0;


	private final CanBusHelper mCanBusHelper;

	public RealDash3RTCan() {
		mCanBusHelper = new CanBusHelper();
	}
	/**
	 * Runs on its own thread started by connect; each data callback from readCan goes to
	 * onCanFrame, and both error callbacks are ignored.
	 */
	private final Runnable mCanRunnable = new Runnable() {
		@Override
		public void run() {
			mCanBusHelper.readCan(new CanBusCallback() {
				@Override
				public void onReceiveCanbusData(int moduleIndex, int type, int id, int frameId, int[] data) {
					onCanFrame(moduleIndex, type, id, frameId, data);
				}

				@Override
				public void onSetError() {

				}

				@Override
				public void onSendError() {

				}
			});
		}

		private void onCanFrame(int moduleIndex, int type, int id, int frameId, int[] data) {
			// Only type 0 frames are forwarded; any other type is dropped.
			if (type == 0) {
				/** copy read data **/
				byte[] msg = new byte[16];
				// Bytes 0 to 3 are a fixed header; bytes 4 to 7 carry the frame id little-endian
				// and bytes 8 onward the data.
				msg[0] = 'D';
				msg[1] = '3';
				msg[2] = 0x22;
				msg[3] = 0x11;
				// Example: frameId 0x123 gives bytes 4 to 7 as 0x23, 0x01, 0x00, 0x00.
				msg[4] = (byte) ((frameId) & 0xff);
				msg[5] = (byte) (((frameId) >> 8) & 0xff);
				msg[6] = (byte) (((frameId) >> 16) & 0xff);
				msg[7] = (byte) (((frameId) >> 24) & 0xff);
				// Each data value is cut to its low 8 bits; with fewer than 8 values the rest of
				// the message stays 0.
				for (int i = 0; i < data.length; i++) {
					msg[8 + i] = (byte) data[i];
				}

				// All 16 bytes are sent whatever the data length.
				RealDashSerialCommon.nutsSerialDataImmediate(msg, msg.length, mNativeSerialPtr);
			}
		}
	};

	/**
	 * Returns CONNECT_STATUS_ASYNC at once; the real result arrives later through
	 * nutsSerialOpenImmediate from the setup thread.
	 */
	public int connect(String param, String type, int nBitrate, final int nSerialBitrate, int i, int i1, int i2, long nativeSerialPtr)
	{
		mNativeSerialPtr = nativeSerialPtr;
		new Thread(new Runnable()
		{
			public void run()
			{
				try
				{
					// A non-zero return from initialize counts as failure and is reported as an
					// unsupported device, as is any exception.
					if ( mCanBusHelper.initialize(0, nBitrate, nSerialBitrate) != 0 ) {
						RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_UNSUPPORTED_DEVICE);
					}else {
						RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_OK);
						// The reader thread starts only after OK has been reported.
						new Thread(mCanRunnable).start();
					}

				}
				catch (Exception e)
				{
					RealDashSerialCommon.nutsSerialOpenImmediate( mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_UNSUPPORTED_DEVICE);
				}
				// Runs after either outcome, once this setup thread is done.
				NutsActivityContainer.nutsJavaThreadEnd();
			}
		}).start();
		return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
	}
	
	/**
	 * Same as close: zeroing the handle first makes repeated calls do nothing, and uninitialize
	 * errors are ignored.
	 */
	public void interrupt()
	{
		if( mNativeSerialPtr != 0 ) {
			mNativeSerialPtr = 0;
			try { mCanBusHelper.uninitialize(); } catch (Exception e) {}
		}
	}
	public void close()
	{
		if( mNativeSerialPtr != 0 ) {
			mNativeSerialPtr = 0;
			try { mCanBusHelper.uninitialize(); } catch (Exception e) {}
		}
	}
	@SuppressWarnings("EmptyCatchBlock")
	public boolean write(byte[] buffer)
	{
		int bytesTransferred = 0;
		try {
			// Input is read as consecutive 17-byte records, each holding one 8-byte frame.
			for (int i = 0; i < buffer.length; i+=17) {
				// Example: record bytes 4 to 7 of 0x23, 0x01, 0x00, 0x00 give frameId 0x123.
				int frameId = (((buffer[i+7] & 0xff) << 24) |((buffer[i+6] & 0xff) << 16) |((buffer[i+5] & 0xff) << 8) |(buffer[i+4] & 0xff)); // FrameId in bytes 4..7
				int[] dwData = new int[8];
				for (int j = 0; j < 8; j++) { 
					// Bytes 8 to 15 of the record become the eight data values.
					dwData[j] = (buffer[i+8+j] & 0xff);
				}
				int ret = mCanBusHelper.sendFrame(0, 0, 0, 8, frameId, dwData);
				// Each positive return counts 8 bytes, so the method returns true when any frame
				// was sent; an exception ends the loop, and frames sent before it still count.
				if( ret > 0 )
					bytesTransferred += 8;

			}
		} catch( Exception ignored ) {}
		return bytesTransferred > 0;
	}


}
