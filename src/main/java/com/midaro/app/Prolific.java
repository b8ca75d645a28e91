/*
 * Drives a Prolific-style USB serial adapter through Android's USB host API. connect claims the
 * first interface that has both a bulk IN and a bulk OUT endpoint and creates the
 * USB2SerialAdapter. init then starts the inherited read loop, sends a vendor setup sequence and
 * reads the device's current line settings. Those seven bytes are kept in mCurrentSettings as four
 * baud bytes followed by a stop-bit, a parity and a data-bit byte. setCommSettings writes to the
 * device only when the bytes it builds differ from them. Received bytes reach the adapter
 * unchanged, because the base run loop is used.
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

final class Prolific extends CustomUsbDevice {

	private static final String TAG = "Prolific";
	
	/**
	 * Holds the seven setting bytes last read from or written to the device, in the layout
	 * setCommSettings builds. It is all zeros until readCommSettings replaces it.
	 */
	private byte[] mCurrentSettings;

	Prolific(AdapterConnectionListener listener, UsbManager manager, int poll) {
		super(listener, manager, poll);
		mCurrentSettings = new byte[7];
	}

	@Override
	protected void init() {
		// The read thread starts before the vendor requests below, so its bulk reads can overlap
		// them.
		super.init();
		
		// vendor specific initialisation sequence
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 0x00, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x0404, 0x01, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x00, 0x01, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x01, 0x00, null, 0, 100);
		mDeviceConnection.controlTransfer(0x40, 0x01, 0x02, 0x44, null, 0, 100);

		// baud and data bits
		readCommSettings();
		// readCommSettings runs first so the comparison in setCommSettings uses the device's real
		// state. With the base class defaults requested, nothing is written if the device already
		// reports matching bytes.
		setCommSettings(mBaudRate, mDataBit, mParityOption, mStopBit, false);
	}
	
	/* baud rate bytes, selected by the position of the rate in its enum */
	private byte[] getBaudBytes(BaudRatesAndValues rate)
	{
		// Four bytes are chosen by the rate's position in its enum. An ordinal past 12 gets the
		// same bytes as ordinal 5, so reordering or extending BaudRatesAndValues changes what is
		// sent.
		byte[] baudBuffer = new byte[4];
        
        switch(rate.ordinal())
        {
        	case 0:
	            baudBuffer[0] = 0x2C;
	            baudBuffer[1] = (byte)0x01;
	            baudBuffer[2] = (byte)0x00;
	            baudBuffer[3] = (byte)0x00;
	            break;
            case 1:
            	baudBuffer[0] = 0x58;
            	baudBuffer[1] = (byte)0x02;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 2:
            	baudBuffer[0] = (byte)0xB0;
            	baudBuffer[1] = (byte)0x04;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 3:
            	baudBuffer[0] = 0x60;
            	baudBuffer[1] = (byte)0x09;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 4:
            	baudBuffer[0] = (byte)0xC0;
            	baudBuffer[1] = (byte)0x12;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 5:
            	baudBuffer[0] = (byte)0x80;
            	baudBuffer[1] = (byte)0x25;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 6:
            	baudBuffer[0] = (byte)0x40;
            	baudBuffer[1] = (byte)0x38;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 7:
            	baudBuffer[0] = (byte)0x00;
            	baudBuffer[1] = (byte)0x4B;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 8:
            	baudBuffer[0] = (byte)0x00;
            	baudBuffer[1] = (byte)0x96;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 9:
            	baudBuffer[0] = (byte)0x00;
            	baudBuffer[1] = (byte)0xE1;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 10:
            	baudBuffer[0] = (byte)0x00;
            	baudBuffer[1] = (byte)0xC2;
            	baudBuffer[2] = (byte)1;
            	baudBuffer[3] = (byte)0x00;
            	break;
            case 11:
            	baudBuffer[0] = (byte)0x68;
            	baudBuffer[1] = (byte)0x04;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x80;
            	break;
            case 12:
            	baudBuffer[0] = (byte)0xD0;
            	baudBuffer[1] = (byte)0x02;
            	baudBuffer[2] = (byte)0x00;
            	baudBuffer[3] = (byte)0x80;
            	break;
            default:
	            baudBuffer[0] = (byte)0x80;
	            baudBuffer[1] = (byte)0x25;
	            baudBuffer[2] = (byte)0x00;
	            baudBuffer[3] = (byte)0x00;
	            break;
        }
        
        return baudBuffer;
	}
	
	private byte getDataBitByte(DataBitsAndValues dataBit)
	{
		byte data = 0;
		
		// DATA_8_BIT maps to 8 and every other option to 7.
		if(dataBit == DataBitsAndValues.DATA_8_BIT)
			data = 8;
		else
			data = 7;
		
		return data;
	}
	
	private byte getParityByte(ParityOptionsAndValues parity)
	{
		byte data = 0;
		
		// NONE maps to 0, ODD to 1, and every other parity to 2.
		if(parity == ParityOptionsAndValues.PARITY_NONE)
			data = 0;
		else if(parity == ParityOptionsAndValues.PARITY_ODD)
			data = 1;
		else
			data = 2;
		
		return data;
	}
	
	private byte getStopBitByte(StopBitsAndValues stop)
	{
		byte data = 0;
		
		// STOP_1_BIT maps to 0 and every other option to 2.
		if(stop == StopBitsAndValues.STOP_1_BIT)
			data = 0;
		else
			data = 2;
		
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
	
			// Each interface is opened on its own connection. One that is claimed but lacks a bulk
			// IN or OUT endpoint is closed, and the next is tried. When several bulk endpoints
			// share a direction, the last one scanned is kept.
			for (int i = 0; i < numInterfaces; i++) {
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
	
							if (endp.getType() == UsbConstants.USB_ENDPOINT_XFER_BULK) {
								if (endp.getDirection() == UsbConstants.USB_DIR_IN) {
									mEndpointIn = endp;
								} else if (endp.getDirection() == UsbConstants.USB_DIR_OUT) {
									mEndpointOut = endp;
								}
							}
						}
	
						if ((mEndpointIn != null) && (mEndpointOut != null)) {
							// init() needs mDeviceConnection and mEndpointIn set, which the lines
							// above do, and mAdapter, which its read thread hands data to.
							mAdapter = new USB2SerialAdapter(this);
							init();
							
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
			// Only the zero-interface case reports ERROR_INTERFACE. Every failure inside the loop
			// ends in the ERROR_ENDPOINTS report below.
			mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_INTERFACE,
				mainContext.getString(R.string.no_USB_interface));
			return false;
		}
		
		mListener.onAdapterConnectionError(AdapterConnectionListener.ERROR_ENDPOINTS, 
			"Could not find all necessary endpoints!");
		return false;
	}

	@Override
	protected void sendData(byte[] data) {
		// ByteBuffer.wrap shares the caller's array rather than copying it. The request is queued
		// with the whole array as its length, and this method returns without waiting for the
		// transfer.
		mSendBuffer = ByteBuffer.wrap(data);

		final UsbRequest sendRequest = new UsbRequest();
		sendRequest.initialize(mDeviceConnection, mEndpointOut);
		sendRequest.setClientData("Send Request");
		sendRequest.queue(mSendBuffer, mSendBuffer.capacity());
	}

	@Override
	void receivedData(byte[] data) {
		// There is no null check here, because connect assigns mAdapter before init starts the
		// read thread that calls this.
		mAdapter.receivedData(data);
	}
	
	void readCommSettings(){
		byte[] buf = new byte[7];

        // Reads the device's seven setting bytes with a class IN request. The fresh buffer
        // replaces mCurrentSettings, so setCommSettings compares against the device's state rather
        // than the cached enum fields.
        mDeviceConnection.controlTransfer(0xa1, 0x21, 0, 0, buf, buf.length, 100);
        
        mCurrentSettings = buf;
	}
	
	// sending a break is not supported for this adapter
	@Override
	void sendBreak(int ms) {
		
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
		// force is not read here. Whether anything is written depends only on comparing the seven
		// built bytes with mCurrentSettings, so two calls with the same values write at most once.
		byte[] settingsBuffer = new byte[7];
		
		byte[] baudBuffer = getBaudBytes(selectedBaudRate);
        settingsBuffer[0] = baudBuffer[0];
        settingsBuffer[1] = baudBuffer[1];
        settingsBuffer[2] = baudBuffer[2];
        settingsBuffer[3] = baudBuffer[3];

        settingsBuffer[4] = getStopBitByte(selectedStopBit);
        settingsBuffer[5] = getParityByte(selectedParityOption);
        settingsBuffer[6] = getDataBitByte(selectedDataBit);
        
        // For example, if the device reports the requested baud bytes followed by 0, 0 and 8, a
        // request for one stop bit, no parity and 8 data bits matches, and only the log line runs.
        if (Arrays.equals(settingsBuffer, mCurrentSettings)) {
        	Log.d(TAG, "Settings are the same, no need to change");
        } else {
        	// This holds the base read loop between bulk reads. It stays in its 100 ms sleep loop
        	// until the flag is cleared at the end of this branch, after the mPollInterval sleep
        	// here.
        	mPauseRead = true;
    		try {
    			Thread.sleep(mPollInterval);
    		} catch (InterruptedException e1) {
    			e1.printStackTrace();
    		}
    		
            // Restores the stop, parity and data bytes now in effect, so the first write changes
            // only the baud bytes. When only the baud rate differs, both writes carry the same
            // seven bytes.
            settingsBuffer[4] = mCurrentSettings[4];
            settingsBuffer[5] = mCurrentSettings[5];
            settingsBuffer[6] = mCurrentSettings[6];
            // first apply the new baud rate with the current stop, parity and data bytes
            mDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, settingsBuffer, settingsBuffer.length, 100);
            mDeviceConnection.controlTransfer(0x21, 0x22, 3, 0, null, 0, 100);
            mDeviceConnection.controlTransfer(0x21, 0x22, 3, 0, null, 0, 100);
            
            // These three bytes were overwritten just above, so they are rebuilt from the
            // requested options before the second write.
            settingsBuffer[4] = getStopBitByte(selectedStopBit);
            settingsBuffer[5] = getParityByte(selectedParityOption);
            settingsBuffer[6] = getDataBitByte(selectedDataBit);
            // now set the real settings
            mDeviceConnection.controlTransfer(0x21, 0x20, 0, 0, settingsBuffer, settingsBuffer.length, 100);
            mDeviceConnection.controlTransfer(0x40, 0x01, 0, 0, null, 0, 100);
            
            // The enum fields and mCurrentSettings are updated together after the writes, and
            // mCurrentSettings takes this new array, so the next call compares against what was
            // just sent.
            mBaudRate = selectedBaudRate;
    		mDataBit = selectedDataBit;
    		mParityOption = selectedParityOption;
    		mStopBit = selectedStopBit;
            mCurrentSettings = settingsBuffer;
            
            mPauseRead = false;
        }	
	}
}
