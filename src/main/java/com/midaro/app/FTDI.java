/*
 * Drives an FTDI-style USB serial adapter through Android's USB host API. connect claims the first
 * interface that has both a bulk IN and a bulk OUT endpoint. init then starts the inherited read
 * thread and sends the reset, latency and line-setting control requests. The read loop in run
 * strips a two-byte header from each bulk packet and hands the rest through receivedData to the
 * USB2SerialAdapter built in connect. setCommSettings and sendBreak share the connection with that
 * thread by raising mPauseRead, which holds the loop in its 100 ms sleep until they clear it.
 */
package com.midaro.app;

import android.content.Context;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.hardware.usb.UsbRequest;
import android.util.Log;

import com.VelveNo.ZRrobo.R;
import com.midaro.app.USB2SerialInterface.BaudRate.BaudRatesAndValues;
import com.midaro.app.USB2SerialInterface.DataBits.DataBitsAndValues;
import com.midaro.app.USB2SerialInterface.ParityOption.ParityOptionsAndValues;
import com.midaro.app.USB2SerialInterface.StopBits.StopBitsAndValues;

import java.nio.ByteBuffer;
import java.util.Arrays;

final class FTDI extends CustomUsbDevice {

	private static final String TAG = "FTDI";

	FTDI(AdapterConnectionListener listener, UsbManager manager, int poll) {
		super(listener, manager, poll);
	}

	@Override
	protected void init() {
		// super.init starts the read thread first, so it may already be polling while these setup
		// requests go out. Because force is true, the line settings are sent even though they
		// equal the cached defaults.
		super.init();

		// state SIO_RESET
		mDeviceConnection.controlTransfer(0x40, 0x00, 0x00, 0x00, null, 0, 100);	
		
		// state SIO_SET_LATENCY_TIMER
		mDeviceConnection.controlTransfer(0x40, 0x09, 0x10, 0x00, null, 0,100); 
		
		// baud and data bits
		setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, true);
	}
	
	/* baud rate divisor, selected by the position of the rate in its enum */
	private int getBaudValue(BaudRatesAndValues rate)
    {
        // 16696 is the result for ordinal 5 and for any ordinal past 12, since neither has a case.
        // The mapping follows the order of the BaudRatesAndValues constants, so reordering that
        // enum changes which value is sent.
        int value = 16696;
        
        switch(rate.ordinal())
        {
        	case 0: value = 10000; break;
        	case 1: value = 5000; break;
        	case 2: value = 2500; break;
        	case 3: value = 1250; break;
        	case 4: value = 625; break;
        	case 6: value = 32976; break;
        	case 7: value = 32924; break;
        	case 8: value = 49230; break;
        	case 9: value = 52; break;
        	case 10: value = 26; break;
        	case 11: value = 13; break;
        	case 12: value = 16390; break;
        	default: break;
        }
        
        return value;
    }
	
	private int getDataValue(DataBitsAndValues dataBit, ParityOptionsAndValues parityOption, StopBitsAndValues stop) {
		// Builds the value as a sum: 8 for DATA_8_BIT and 7 for any other data bits, plus 256 for
		// PARITY_ODD or 512 for any parity other than NONE and ODD, plus 4096 for any stop bits
		// other than STOP_1_BIT. For example, 7 data bits, odd parity and two stop bits give 7 +
		// 256 + 4096 = 4359.
		int data = 0;

		if(stop == USB2SerialInterface.StopBits.StopBitsAndValues.STOP_1_BIT)
		{
			if(dataBit == USB2SerialInterface.DataBits.DataBitsAndValues.DATA_8_BIT)
			{
				if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_NONE)
					data = 0x8;
				else if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_ODD)
					data = 264;
				else
					data = 520;
			}
			else
			{
				if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_NONE)
					data = 0x7;				
				else if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_ODD)
					data = 263;
				else
					data = 519;
			}
		}
		else
		{
			if(dataBit == USB2SerialInterface.DataBits.DataBitsAndValues.DATA_8_BIT)
			{
				if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_NONE)
					data = 0x1008;
				else if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_ODD)
					data = 4360;
				else
					data = 4616;
			}
			else
			{
				if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_NONE)
					data = 4103;				
				else if(parityOption == USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_ODD)
					data = 4359;
				else
					data = 4615;
			}
		}

		return data;
	}

	boolean connect(UsbDevice actualDevice, Context mainContext) {
		final int numInterfaces = actualDevice.getInterfaceCount();

		if(numInterfaces != 0)
		{
			/* check if there is an old connection to terminate it first */
			if (mDeviceConnection != null) {
				if (mInterface != null) {
					mDeviceConnection.releaseInterface(mInterface);
					mInterface = null;
				}
				mDeviceConnection.close();
				mDevice = null;
				mDeviceConnection = null;
			}
	
			// Each interface gets its own openDevice call. A connection that claims its interface
			// but lacks either bulk endpoint is closed, and the loop moves on, so the first
			// interface with both endpoints wins.
			for (int i = 0; i < numInterfaces; ++i) {
				final UsbInterface actualInterface = actualDevice.getInterface(i);
				final UsbDeviceConnection localDeviceConnection = mManager.openDevice(actualDevice);
	
				if (localDeviceConnection != null) {
					Log.d(TAG, "open succeeded");
	
					if (localDeviceConnection.claimInterface(actualInterface, true)) {
						mDevice = actualDevice;
						mDeviceConnection = localDeviceConnection;
						mInterface = actualInterface;
						mEndpointIn = null;
						mEndpointOut = null;
						final int N = mInterface.getEndpointCount();
	
						for (int j = 0; j < N; j++) {
							final UsbEndpoint endp = mInterface.getEndpoint(j);
	
							// If an interface has several bulk endpoints in one direction, the
							// last one scanned is kept.
							if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
								if (endp.getDirection() == UsbConstants.USB_DIR_IN) {
									mEndpointIn = endp;
								} else if (endp.getDirection() == UsbConstants.USB_DIR_OUT) {
									mEndpointOut = endp;
								}
							}
						}
	
						if ((mEndpointIn != null) && (mEndpointOut != null)) {
							// The read thread starts inside init before the adapter object exists.
							// The listener receives the adapter only after all of init's setup
							// requests have been sent.
							init();
							mAdapter = new USB2SerialAdapter(this);
							
							if(mListener != null)
							{
								mListener.onAdapterConnected(mAdapter);
							}
							
							return true;
						}
	
						localDeviceConnection.close();
						continue;
					} else {
						Log.d(TAG, "claim interface failed");
						localDeviceConnection.close();
					}
				}
			}
		}
		else
		{
			mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_INTERFACE,
				mainContext.getString(R.string.no_USB_interface));
			return false;
		}
		
		// Reached when every interface failed to open, failed to be claimed or lacked a bulk
		// endpoint pair.
		mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_ENDPOINTS, 
			"Could not find all necessary endpoints!");
		return false;
	}

	@Override
	protected void sendData(byte[] data) {
		// ByteBuffer.wrap shares the caller's array rather than copying it. The request is only
		// queued, with the whole array as its length, and this method does not wait for it, so
		// changing the array afterwards can change what is sent.
		mSendBuffer = ByteBuffer.wrap(data);

		final UsbRequest sendRequest = new UsbRequest();
		sendRequest.initialize(mDeviceConnection, mEndpointOut);
		sendRequest.setClientData("Send Request");
		sendRequest.queue(mSendBuffer, mSendBuffer.capacity());
	}

	/**
	 * this uses the default timeout value 100 ms
	 */
	void setCommSettings(
			USB2SerialInterface.BaudRate.BaudRatesAndValues selectedBaudRate,
			USB2SerialInterface.DataBits.DataBitsAndValues selectedDataBit,
			USB2SerialInterface.ParityOption.ParityOptionsAndValues selectedParityOption,
			USB2SerialInterface.StopBits.StopBitsAndValues selectedStopBit,
			boolean force) {
		
		// Returns without touching the device when force is false and all four values equal the
		// cached fields. Any single difference sends the complete sequence below.
		if (!(force || (mBaudRate != selectedBaudRate) ||
				(mDataBit != selectedDataBit) ||
				(mParityOption != selectedParityOption) ||
				(mStopBit != selectedStopBit ))) {
			return;
		}
		
		// The read thread checks mPauseRead only after its current bulkTransfer returns, which can
		// take up to its 1000 ms timeout. From then on, no new read starts until the flag is
		// cleared at the end of this method.
		mPauseRead = true;
		try {
			Thread.sleep(mPollInterval);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// SIO_SET_BAUDRATE_REQUEST best value according to baudrate
		mDeviceConnection.controlTransfer(0x40, 0x03, getBaudValue(selectedBaudRate), 0x00, null, 0,100); 
		
		//SIO_SET_MODEM_CTRL_REQUEST RTS
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0202, 0x00, null, 0, 100);
		
		// SIO_SET_MODEM_CTRL_REQUEST DTR
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0101, 0x00, null, 0, 100);
		
		// databits value bits, stop bit and parity
		mDeviceConnection.controlTransfer(0x40, 0x04, getDataValue(selectedDataBit, selectedParityOption, selectedStopBit), 0x00, null, 0, 100); 

		// SIO_SET_FLOW_CTRL
		mDeviceConnection.controlTransfer(0x40, 0x02, 0x00, 0x00, null, 0, 100);
		
		// SIO_SET_EVENT_CHAR		
		mDeviceConnection.controlTransfer(0x40, 0x06, 0x00, 0x00, null, 0, 100);
		
		// SIO_SET_EVENT_CHAR again
		mDeviceConnection.controlTransfer(0x40, 0x06, 0x00, 0x00, null, 0, 100);
		
		// The cached fields change only after every control request has been issued, so the
		// getters and the next comparison reflect the values last sent.
		mBaudRate = selectedBaudRate;
		mDataBit = selectedDataBit;
		mParityOption = selectedParityOption;
		mStopBit = selectedStopBit;
		
		mPauseRead = false;
	}
	
	@Override
	void sendBreak(int ms) {
		mPauseRead = true;
		try {
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		
		// The break is the current line-setting value plus 0x4000, held for ms milliseconds and
		// then sent again without that bit. For example, 8 data bits, no parity and one stop bit
		// give 8, so 0x4008 goes out first and 8 afterwards.
		int data = getDataValue(mDataBit, mParityOption, mStopBit);
		mDeviceConnection.controlTransfer(0x40, 0x04, data | 0x4000, 0x00, null, 0, 2);
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		mDeviceConnection.controlTransfer(0x40, 0x04, data, 0x00, null, 0, 100);
		
		mPauseRead = false;
	}
	
	//FTDI 2 byte header processing
	static int byte2int2(byte[] bytes, int start, boolean highFirst)
	{
		// Reads two bytes at start as an unsigned value. With highFirst false the first byte is low,
		// with true it is high. For 0x01, 0x02 that gives 513 and 258. start+1 must lie inside
		// bytes.
		int first,second;
		
		//Mask to unsigned
		if (bytes[start]>=0){first = bytes[start];}else{first=bytes[start]+256;}
		// Adding 256 to a negative byte gives its unsigned value, so -1 becomes 255 and -128
		// becomes 128.
		if (bytes[start+1]>=0){second = bytes[start+1];}else{second=bytes[start+1]+256;}
			
		if (highFirst == false){return(first+(second*256));}else{return(second+(first*256));}	
	}
	
	@Override
	void receivedData(byte[] data) {
		// This check covers the window in connect between init starting the read thread and
		// mAdapter being assigned. Data arriving in that window is discarded, not queued.
		if(mAdapter != null)
		{
			if(USB2SerialInterface.DEBUG)
				System.err.println("FTDI data length: " + data.length + " received data: " + USB2SerialInterface.convertByte2String(data));
			
			mAdapter.receivedData(data);
		}
	}
	
	/**
	 * exchange of run: the first 2 bytes of every packet hold the status of the adapter and are skipped
	 */
	public void run() {
		// Each exception is printed and the loop continues, so only disconnect clearing
		// mKeepRunning ends the thread, at most one 1000 ms read later.
		while (mKeepRunning) {
			try {
				int received = mDeviceConnection.bulkTransfer(mEndpointIn, mReceiveBuffer.array(), MAX_PAYLOAD, 1000);
				
				// The two header bytes are never passed on. A packet holding only those two bytes
				// produces no callback, and a 10-byte packet delivers bytes 2 to 9, eight bytes in
				// all.
				if(received > 2)
				{
					receivedData(Arrays.copyOfRange(mReceiveBuffer.array(), 2, received));
				
					// Unlike the base loop, no sleep is made when mPollInterval is zero.
					if (mPollInterval > 0) {
						try {
							Thread.sleep(mPollInterval);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					}
				}
				
				// setCommSettings and sendBreak set this flag, so no new bulkTransfer starts while
				// they send control requests.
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
}
