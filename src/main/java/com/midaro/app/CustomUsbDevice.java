package com.midaro.app;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * Base for the adapter drivers. It holds the claimed connection and bulk endpoints, caches the
 * line settings, and runs a blocking read loop on its own thread.
 */
abstract class CustomUsbDevice implements Runnable {
	
	private static final String TAG = "CustomUsbDevice";
	
	public static final int MAX_PAYLOAD = 4096;
	
	/**
	 * Cleared by disconnect(). The loop checks it once per pass, so stopping can take up to the
	 * 1000 ms read timeout.
	 */
	protected volatile boolean mKeepRunning = true;

	/* for caching values */
	protected USB2SerialInterface.BaudRate.BaudRatesAndValues mBaudRate = USB2SerialInterface.BaudRate.BaudRatesAndValues.BAUD_300;
	protected USB2SerialInterface.DataBits.DataBitsAndValues mDataBit = USB2SerialInterface.DataBits.DataBitsAndValues.DATA_7_BIT;
	protected USB2SerialInterface.ParityOption.ParityOptionsAndValues mParityOption = USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_EVEN;
	protected USB2SerialInterface.StopBits.StopBitsAndValues mStopBit = USB2SerialInterface.StopBits.StopBitsAndValues.STOP_1_BIT;
	
	/**
	 * While true, the read loop idles in 100 ms steps. Settings changes raise it around their
	 * control transfers.
	 */
	protected volatile boolean mPauseRead = false;

	protected UsbDevice mDevice;
	protected UsbManager mManager;
	protected UsbInterface mInterface;
	protected UsbDeviceConnection mDeviceConnection;
	protected UsbEndpoint mEndpointIn;
	protected UsbEndpoint mEndpointOut;
	protected USB2SerialAdapter mAdapter;

	protected ByteBuffer mSendBuffer;
	protected UsbRequest mReceiveRequest;
	protected AdapterConnectionListener mListener;
	
	protected ByteBuffer mReceiveBuffer;
	
	protected int mPollInterval;

	CustomUsbDevice(AdapterConnectionListener listener, UsbManager manager, int poll) {
		mListener = listener;
		mManager = manager;
		mPollInterval = poll;
		
		// bulkTransfer is handed this buffer's backing array. The buffer must stay heap-allocated
		// and hold at least MAX_PAYLOAD bytes.
		mReceiveBuffer = ByteBuffer.allocate(MAX_PAYLOAD);
		((Buffer) mReceiveBuffer).clear();
	}

	/**
	 * Returns -1 while no device is set.
	 */
	int getVendorId() {
		return (mDevice != null ? mDevice.getVendorId() : -1);
	}

	int getProductId() {
		return (mDevice != null ? mDevice.getProductId() : -1);
	}

	USB2SerialInterface.BaudRate.BaudRatesAndValues getBaudRate() {
		return mBaudRate;
	}

	USB2SerialInterface.DataBits.DataBitsAndValues getDataBit() {
		return mDataBit;
	}

	USB2SerialInterface.ParityOption.ParityOptionsAndValues getParityOption() {
		return mParityOption;
	}

	USB2SerialInterface.StopBits.StopBitsAndValues getStopBit() {
		return mStopBit;
	}

	/**
	 * starts the reading thread; subclasses call this and then set up the
	 * adapter's transfer parameters
	 */
	protected void init() {
		// The thread starts reading at once. mDeviceConnection and mEndpointIn must already be
		// set, which connect() does before calling init().
		new Thread(this).start();
	}

	/**
	 * gets executed by the thread once it received some bytes
	 * 
	 * @param data
	 *            received data
	 */
	abstract void receivedData(byte[] data);

	/**
	 * connects to the given device; if FALSE is returned, the listener has
	 * been informed about the error
	 * 
	 * @param actualDevice
	 *            selected device by the user
	 */
	abstract boolean connect(UsbDevice actualDevice, Context mainContext);

	abstract void sendData(byte[] data);

	/**
	 * sets the communication settings of the USB adapter
	 * 
	 * @param selectedBaudRate
	 *            defines baud rate
	 * @param selectedDataBit
	 *            defines how much data bits are transmitted
	 * @param selectedParityOption
	 *            defines if parity is NONE, ODD, ...
	 * @param selectedStopBit
	 *            defines how much stop bits are transmitted
	 * @param force
	 *            defines if the values also need be send when previous values
	 *            are the same
	 */
	abstract void setCommSettings(
			USB2SerialInterface.BaudRate.BaudRatesAndValues selectedBaudRate,
			USB2SerialInterface.DataBits.DataBitsAndValues selectedDataBit,
			USB2SerialInterface.ParityOption.ParityOptionsAndValues selectedParityOption,
			USB2SerialInterface.StopBits.StopBitsAndValues selectedStopBit,
			boolean force);
	
	/**
	 * can be used to send a break for a given number of milli seconds
	 * @param ms
	 */
	abstract void sendBreak(int ms);
	
	@Override
	public void run() {
		while (mKeepRunning) {
			try {
				// Blocks for up to 1000 ms. A zero or negative result (timeout or failure)
				// delivers nothing.
				int received = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(), MAX_PAYLOAD, 1000);
				if(received > 0)
				{
					// Only the received bytes are copied, so the handler's array is unaffected
					// when the buffer is reused.
					receivedData(Arrays.copyOf(mReceiveBuffer.array(), received));
					try {
						// The sleep follows only a read that returned data. An idle line is paced
						// by the read timeout instead.
						Thread.sleep(mPollInterval);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
								
				while (mPauseRead) {
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * stops the reading thread
	 */
	void disconnect() {
		mKeepRunning = false;
	}
}
