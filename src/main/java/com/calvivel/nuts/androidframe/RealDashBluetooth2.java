/*
 * Opens a byte link to a paired Bluetooth device for a native serial port, identified by the long
 * pointer that connect stores, and passes received bytes and connect results back through
 * RealDashSerialCommon. connect picks one of two transports. When BLE is disabled, or the device
 * lists the serial service UUID, a worker thread opens an RFCOMM socket and polls its input
 * stream; otherwise a RealDashBLE object connects and reports back through the Listener callbacks
 * in this class. Both paths return CONNECT_STATUS_ASYNC at once and report the final result later
 * with nutsSerialOpenImmediate. write sends through whichever transport is live, and close or
 * interrupt set the pointer to 0, which the read loop, write and the fallback connect attempt
 * treat as their stop signal.
 */
package com.calvivel.nuts.androidframe;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.ParcelUuid;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.util.Set;
import java.util.UUID;

class RealDashBluetooth2 implements RealDashBLE.Listener {

	private static final String TAG = "NUTS-BT";
	/**
	 * Any value above 0 turns on the extra log lines guarded by LOG > 0.
	 */
	private static final int LOG  = 1;
	
	/**
	 * Volatile because the worker thread reads it for its log line while connect and close run on
	 * the caller's thread.
	 */
	private volatile String mDeviceName;
	/**
	 * Used both to open the service-record socket and, by matching against the device's UUID list,
	 * to choose between RFCOMM and BLE.
	 */
	private static final UUID mSerialServiceUuid = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");
    /**
     * Set by the worker thread once the RFCOMM socket is open and cleared when that thread ends;
     * write uses it only when no BLE object exists.
     */
    private OutputStream mOutputStream  = null;
    /**
     * Handle of the native serial port that all status and data reports go to; 0 means closed, and
     * the read loop, write and the fallback connect all stop or refuse when they see 0.
     */
    private volatile long mNativeSerialPtr = 0;
    /**
     * Worker thread of the RFCOMM path; it clears this itself on exit, and close and interrupt
     * clear it too.
     */
    private Thread mThread = null;
	private BluetoothDevice mDevice = null;
    /**
     * Non-null only while the BLE path is in use; write prefers it over mOutputStream.
     */
    private RealDashBLE mBLESocket = null;

	//----------------------------------------------------------------------------------------------------------------
	public RealDashBluetooth2() 
	{
		RealDashSerialCommon.nutsSerialLog("BT2: Constructor");
	}

	//-----------------------------------------------------------------------------------------------------------------
	public void close()
	{
		// Returning when the pointer is already 0 makes a second close, or a close after
		// interrupt, do nothing.
		if (mNativeSerialPtr == 0)
		{
			RealDashSerialCommon.nutsSerialLog("BT2: close, native serial pointer is 0");
			return;
		}

		// Zeroing the pointer is what stops the worker thread: its read loop exits on 0 and then
		// closes the streams and socket itself, which is why the thread is only dropped here and
		// not interrupted.
		mNativeSerialPtr = 0;

		RealDashSerialCommon.nutsSerialLog("BT2: close, entering. deviceName: " + mDeviceName);
		if (mThread != null)
		{
			mThread = null;
		}

		try
		{
			// The BLE disconnect is wrapped so that an exception from it still lets mDevice be
			// cleared.
			if (mBLESocket != null)
			{
				RealDashSerialCommon.nutsSerialLog("BT2: closeSocket, calling BLE disconnect");
				mBLESocket.disconnect();
				mBLESocket = null;
			}
		}
		catch (Exception e)
		{
			RealDashSerialCommon.nutsSerialLog("BT2: closeSocket, Exception while closing the BLE: " + e);
		}

		mDevice = null;
		RealDashSerialCommon.nutsSerialLog("BT2: close, leaving. deviceName: " + mDeviceName);
	}

	//-----------------------------------------------------------------------------------------------------------------
	private BluetoothSocket connectSocket(BluetoothDevice device) throws IOException 
	{
		// Tries the reflective channel-1 socket first and the service-record socket second; the
		// IOException means both failed, and the worker thread turns it into
		// CONNECT_STATUS_FAILED.
		RealDashSerialCommon.nutsSerialLog("BT2: connectSocket: Connecting...");
		BluetoothSocket s = connectSocketWithInvoke(device);
		
		// The fallback is skipped once close or interrupt has zeroed the pointer during the first
		// attempt, so a cancelled connect does not start a second blocking connect.
		if (s == null && mNativeSerialPtr != 0)
			s = connectSocketWithServiceRecord(device);
		
		if (s == null)
			throw new IOException("(BluetoothSocket) createRfcommSocketToServiceRecord failed");
		
		RealDashSerialCommon.nutsSerialLog("BT2: connectSocket. Connected.");
		return s;
	}

	//-----------------------------------------------------------------------------------------------------------------
	private BluetoothSocket connectSocketWithServiceRecord(BluetoothDevice device) 
	{
		// Returns a connected socket, or null after closing the half-made one; connect blocks
		// until the link is up or fails.
		BluetoothSocket s = null;
		try
		{
			s = device.createRfcommSocketToServiceRecord(mSerialServiceUuid);
			s.connect();
			RealDashSerialCommon.nutsSerialLog("BT2: createRfcommSocketToServiceRecord, connect returned");
		}
		catch (Exception e)
		{
			try { if (s != null) s.close();	} catch (Exception ee) {}
			s = null;
			RealDashSerialCommon.nutsSerialLog("BT2: createRfcommSocketToServiceRecord failed to connect");
			RealDashSerialCommon.nutsSerialLog("BT2: exception: " + e);
		}
		
		return s;
	}

	//-----------------------------------------------------------------------------------------------------------------
	private BluetoothSocket connectSocketWithInsecureServiceRecord(BluetoothDevice device)
	{
		BluetoothSocket s = null;
		try
		{
			s = device.createInsecureRfcommSocketToServiceRecord(mSerialServiceUuid);
			s.connect();
			RealDashSerialCommon.nutsSerialLog("BT2: createInsecureRfcommSocketToServiceRecord, connect returned");
		}
		catch (Exception e)
		{
			try { if (s != null) s.close();	} catch (Exception ee) {}
			s = null;
			RealDashSerialCommon.nutsSerialLog("BT2: createInsecureRfcommSocketToServiceRecord failed to connect");
			RealDashSerialCommon.nutsSerialLog("BT2: exception: " + e);
		}

		return s;
	}

	//-----------------------------------------------------------------------------------------------------------------
	private BluetoothSocket connectSocketWithInvoke(BluetoothDevice device) 
	{
		BluetoothSocket s = null;
		Method m;
		try
		{
			// createRfcommSocket(int) is looked up by reflection and called with channel 1, so no
			// service record is consulted; any reflection or connect error lands in the catch and
			// yields null.
			m = device.getClass().getMethod("createRfcommSocket", new Class[] { int.class });
			s = (BluetoothSocket)m.invoke(device, 1);
			s.connect();
			RealDashSerialCommon.nutsSerialLog("BT2: (BluetoothSocket) m.invoke, connect returned");
		}
		catch (Exception e)
		{
			if (LOG > 0) Log.d(TAG, "create bluetooth socket (invoke): " + e);
			try { if (s != null) s.close();	} catch (Exception ee) {}
			s = null;
			RealDashSerialCommon.nutsSerialLog("BT2: (BluetoothSocket) m.invoke, failed to connect");
			RealDashSerialCommon.nutsSerialLog("BT2: exception: " + e);
		}
		
		return s;
	}

	//----------------------------------------------------------------------------------------------------------------
	private static BluetoothDevice findBluetoothDevice(String deviceName, String systemDeviceId) 
	{
		// Searches bonded devices only, first by exact address, which needs a non-null deviceName
		// and a systemDeviceId longer than 5 characters, then by exact name; returns null when the
		// adapter is missing or off, or nothing matches.
		BluetoothDevice bluetoothDevice = null;
		
		RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, entering. deviceName: " + deviceName);

		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) 
		{ 
			RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, no default bluetooth adapter available. deviceName: " + deviceName);
			return null; 
		}
		else if (adapter.isEnabled() == false)
		{
			RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, bluetooth adapter is not enabled: " + deviceName);
			return null; 
		}
	  
		Set<BluetoothDevice> devices = adapter.getBondedDevices();
		if (devices.size() > 0) 
		{
			for (BluetoothDevice device : devices) 
			{
				// For example, a null or empty systemDeviceId can never match here, so the name
				// loop below decides.
				if (device != null && deviceName != null && device.getAddress() != null && 
						systemDeviceId != null && systemDeviceId.length() > 5 && device.getAddress().equals(systemDeviceId))
				{
					RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, found device per address. deviceName: " + deviceName);
					bluetoothDevice = device;
					break;
				}
			}
			
			// The name search runs only when no address matched, so an address match wins even
			// when another bonded device has the same name.
			if (bluetoothDevice == null)
			{
				for (BluetoothDevice device : devices) 
				{
					if (device != null && deviceName != null && device.getName() != null && 
							device.getName().equals(deviceName))
					{
						RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, found device per name. deviceName: " + deviceName);
						bluetoothDevice = device;
						break;
					}
				}
			}
		}
		
		if (bluetoothDevice == null)
			RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, paired device " + deviceName + " not found");
		
		RealDashSerialCommon.nutsSerialLog("BT2: findBluetoothDevice, done. deviceName: " + deviceName);
		return bluetoothDevice;
	}
	

	//----------------------------------------------------------------------------------------------------------------
	public int connect(String deviceName, String systemDeviceId, boolean disableBLE, final long  nativeSerialPtr)
	{
		// Returns a status at once: CONNECT_STATUS_NO_BT or CONNECT_STATUS_BT_DEVICE_NOT_FOUND for
		// early failures, CONNECT_STATUS_FAILED if BLE setup throws, otherwise
		// CONNECT_STATUS_ASYNC with the real result sent later to nativeSerialPtr.
		RealDashSerialCommon.nutsSerialLog("BT2: connect, deviceName: " + deviceName + ", disableBLE: " + disableBLE + ", serialPtr: " + nativeSerialPtr);
		BluetoothAdapter adapter = null;
		
		// Stored before any check, so later reports and stop checks use this pointer; an early
		// failure return leaves it set.
		this.mNativeSerialPtr = nativeSerialPtr;
		this.mDeviceName = deviceName;
	  
		adapter = BluetoothAdapter.getDefaultAdapter();
		if (adapter == null) 
		{ 
			RealDashSerialCommon.nutsSerialLog("BT2: connect, no default bluetooth available.");
			return RealDashSerialCommon.CONNECT_STATUS_NO_BT; 
		}
		else if (adapter.isEnabled() == false)
		{
			RealDashSerialCommon.nutsSerialLog("BT2: connect, bluetooth is not enabled");
			return RealDashSerialCommon.CONNECT_STATUS_NO_BT; 
		}
		
		// A non-empty system id is used directly as the address through getRemoteDevice, with no
		// bonding check; only a null or empty id falls back to the bonded-device search.
		if (systemDeviceId != null && systemDeviceId.length() > 0)
			mDevice = adapter.getRemoteDevice(systemDeviceId);
		else
			mDevice = findBluetoothDevice(deviceName, systemDeviceId);
		if (mDevice == null)
			return RealDashSerialCommon.CONNECT_STATUS_BT_DEVICE_NOT_FOUND;

		// Check if serial service UUID is available for this device
		boolean serialServiceUUIDAvailable = false;

		if (LOG > 0) 
			RealDashSerialCommon.nutsSerialLog("BT2: connect, checking for device UUIDs");

		// getUuids gives the UUIDs the system already knows for the device and can be null, which
		// counts as the serial service not being found.
		ParcelUuid[] uuids = mDevice.getUuids();
		if (uuids != null) 
		{
			String serialServiceUUIDString = mSerialServiceUuid.toString();
			String deviceUuidString;
			for (ParcelUuid uuid : uuids) 
			{
				deviceUuidString = uuid.toString();
				if (LOG > 0) RealDashSerialCommon.nutsSerialLog("BT2: UUID for adapter: " + mDevice.getName() + ", " + uuid);
				// Case is ignored, so upper- and lower-case renderings of the same UUID still
				// match.
				if (serialServiceUUIDString.compareToIgnoreCase(deviceUuidString) == 0)
				{
					serialServiceUUIDAvailable = true;
					if (LOG > 0) RealDashSerialCommon.nutsSerialLog("BT2: SerialService UUID found");
				}
			}
		}

		if (false == serialServiceUUIDAvailable)
			RealDashSerialCommon.nutsSerialLog("BT2: SerialService UUID not found");

		if (disableBLE)
			RealDashSerialCommon.nutsSerialLog("BT2: BLE is disabled by the user");
		
		// Traced: disableBLE true goes to RFCOMM whatever the UUIDs; disableBLE false with the
		// serial UUID listed also goes to RFCOMM; disableBLE false with null UUIDs or no match
		// goes to BLE.
		if (disableBLE == false && serialServiceUUIDAvailable == false)
		{
			// With no activity, ctx is null and the getApplicationContext call below throws inside
			// the try, which returns CONNECT_STATUS_FAILED.
			@SuppressWarnings("deprecation")
			Context ctx = NutsActivityContainer.getActivity(); 
			{
				try
				{
					RealDashSerialCommon.nutsSerialLog("BT2: connect, device: " + deviceName + " is detected as BLE device");
					
					// An existing BLE object is kept and not reconnected; the call still returns
					// CONNECT_STATUS_ASYNC, and the result comes through onSerialConnect or
					// onSerialConnectError.
					if (mBLESocket == null)
					{
						mBLESocket = new RealDashBLE(ctx.getApplicationContext(), mDevice);
						mBLESocket.connect(this);
					}
					return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
				}
				catch(Exception e)
				{
					RealDashSerialCommon.nutsSerialLog("BT2: connect, device: " + deviceName + ". Exception in BLE connect. " + e.getMessage());
					return RealDashSerialCommon.CONNECT_STATUS_FAILED;
				}
			}
		}
		else
		{
			// run does everything on the worker thread: connect, report OK or FAILED, read until
			// stopped, then close and clear state.
			mThread = new Thread()
			{
				public void run() 
				{
					InputStream inputStream  = null;
					int numBytes;
					BluetoothSocket socket = null;
					
					try 
					{
						BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
						
						// Any discovery in progress is cancelled, with a 350 ms pause before the
						// blocking connect, since an ongoing discovery slows connection attempts.
						adapter.cancelDiscovery();
						sleep(350);
						
						// throws IOException if cannot connect
						socket = connectSocket(mDevice);
						
						if (socket != null)
						{
							RealDashSerialCommon.nutsSerialLog("BT2: calling socket.getInputStream");
							inputStream = socket.getInputStream(); //throws IOException
							mOutputStream = socket.getOutputStream();
							
							// OK is reported only after both streams are obtained, so native code
							// learns the port is open only once write has a stream to use.
							RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_OK);
						}
						else
							RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_FAILED);
						
					} 
					catch(Exception e)
					{
						RealDashSerialCommon.nutsSerialLog("BT2: exception on connect: " + e + ". deviceName: " + mDeviceName);
						RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_FAILED);
					}
					
					// A null stream means the connect failed and FAILED was already reported, so
					// the loop is skipped and only cleanup runs.
					if (inputStream != null)
					{
						byte[] buffer = new byte[2048];
						// available() is polled without blocking, so the loop spins when no data
						// comes; it stops by interrupt, by the pointer going to 0, or on a read
						// error, which means the link dropped and is reported as a closed port.
						while (!isInterrupted() && mNativeSerialPtr != 0)
						{
							try 
							{
								// With nothing waiting, available() is 0 and read is asked for 0
								// bytes, which returns 0 at once; otherwise up to 2048 bytes are
								// read, so 3000 waiting bytes arrive as 2048, then 952.
								numBytes = inputStream.read(buffer, 0, Math.min(buffer.length, inputStream.available()));
								if (numBytes > 0) 
								{
									RealDashSerialCommon.nutsSerialDataImmediate(buffer, numBytes, mNativeSerialPtr);
								}
							}
							catch(Exception e)
							{
								RealDashSerialCommon.nutsSerialLog("BT2: exception on inputStream.read: " + e);
								RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_FAILED);
								break;
							}
						}
					}
					
					// Cleanup runs whether the loop ended by stop signal or read error, or was
					// never entered.
					try  
					{
						if (mOutputStream != null)
						{
							// A flush that fails on a broken link does not skip the closing either.
							try { mOutputStream.flush(); } catch (IOException fe) {}
							// Waits 500 ms after flush so queued bytes can leave before the stream
							// closes; an interrupt cuts the wait short, not the closing.
							try { Thread.sleep(500); } catch (InterruptedException ie) {}
							mOutputStream.close();
						}
						if (inputStream != null)
							inputStream.close();
					
						if (socket  != null)
							socket.close();
					}
					catch(Exception e)
					{
						RealDashSerialCommon.nutsSerialLog("BT2: exception on exiting thread: " + e);
					}

					// Cleared after closing so that write fails through its null check from now
					// on.
					mOutputStream = null;
					NutsActivityContainer.nutsJavaThreadEnd();
					mThread = null;
				}
			};
			
			mThread.setPriority(Thread.MAX_PRIORITY);
			mThread.start();
			
			return RealDashSerialCommon.CONNECT_STATUS_ASYNC;
		}	    
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onSerialConnect() 
	{
		// RealDashBLE calls this through the Listener once the BLE link is up; it is where the BLE
		// path reports CONNECT_STATUS_OK.
		RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialConnect");
		RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_OK);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onSerialConnectError(Exception e) 
	{
		// Drops the BLE object so that a later connect creates a new one, then reports FAILED to
		// the stored pointer.
		RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialConnectError. " + e.getMessage());

		try
		{
			if (mBLESocket != null)
			{
				mBLESocket.disconnect();
				mBLESocket = null;
			}
		}
		catch (Exception ee)
		{
			RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialConnectError. Exception in BLE disconnect: " + ee.getMessage());
		}

		RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_FAILED);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onSerialIoError(Exception e) 
	{
		// Same teardown as a connect error, for a failure after the link was up; native code sees
		// FAILED in both cases.
		RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialIoError. " + e.getMessage());

		try
		{
			if (mBLESocket != null)
			{
				mBLESocket.disconnect();
				mBLESocket = null;
			}
		}
		catch (Exception ee)
		{
			RealDashSerialCommon.nutsSerialLog("BT2: BLE onSerialIoError. Exception in BLE disconnect: " + ee.getMessage());
		}
		
		RealDashSerialCommon.nutsSerialOpenImmediate(mNativeSerialPtr, RealDashSerialCommon.CONNECT_STATUS_FAILED);
	}

	//-----------------------------------------------------------------------------------------------------------------
	@Override
	public void onSerialRead(byte[] data) 
	{
		// Each BLE chunk is passed on whole, its length taken from the array.
		RealDashSerialCommon.nutsSerialDataImmediate(data, data.length, mNativeSerialPtr);
	}


	//----------------------------------------------------------------------------------------------------------------
	public boolean write(byte[] data) 
	{
		// Returns true only when a transport took the bytes without throwing; BLE is tried first,
		// then the RFCOMM stream, and both need a non-zero pointer.
		boolean success = true;
		
		try
		{ 
	 	 	if (mBLESocket != null && mNativeSerialPtr != 0)
	 	 	{
	 	 		mBLESocket.write(data);
	 	 	}
	 	 	else if (mNativeSerialPtr != 0 && mOutputStream != null)
			{
	 	 		mOutputStream.write(data);		
			}
			else
			{
				// Both log lines can appear, as after close, when the pointer is 0 and the worker
				// has cleared the stream.
				success = false;
				if (mOutputStream == null)
					RealDashSerialCommon.nutsSerialLog("BT2: write: mOutputStream is null");
				if (mNativeSerialPtr == 0)
					RealDashSerialCommon.nutsSerialLog("BT2: write: nativeSerialPtr is 0");
			}
		}
		catch (Exception e)
		{
			success = false;
			RealDashSerialCommon.nutsSerialLog("BT2: RealDashBluetooth: Exception in write: " + e);
		}
		
		return success;
	}

	//---------------------------------------------------------------------------
	public void interrupt()
	{
		// Unlike close, this runs even when the pointer is already 0, interrupts the worker
		// thread, and does not catch exceptions from the BLE disconnect.
		mNativeSerialPtr = 0;
		
		if (mThread != null)
		{
			// The interrupt ends the read loop at its next check; the cleanup after the loop still
			// closes the streams and socket.
			mThread.interrupt();
			mThread = null;
		}

		if (mBLESocket != null)
		{
			RealDashSerialCommon.nutsSerialLog("BT2: interrupt, calling BLE disconnect");
			mBLESocket.disconnect();
			mBLESocket = null;
		}
	}
}
