/*
 * Wraps one CustomUsbDevice as a public handle. Sends, breaks, id lookups and serial settings go
 * straight to the wrapped device. Incoming bytes arrive through receivedData and go to a single
 * DataListener, tagged with the device id saved at construction. Until a listener is set, received
 * data is dropped, or only printed when USB2SerialInterface.DEBUG is on.
 */
package com.midaro.app;

public final class USB2SerialAdapter
{

	private CustomUsbDevice mDevice;
    private DataListener mListener;
    private int mDeviceId;

    /**
     * The device and its inner mDevice must be non-null, or reading the id throws
     * NullPointerException.
     */
    USB2SerialAdapter (CustomUsbDevice device)
    {
        mDevice = device;

        // Save the device id
        mDeviceId = device.mDevice.getDeviceId();

    }
	
    final void receivedData (byte[] data)
    {
        // The dump turns each byte into two hex digits and a space, so {0x0A, (byte)0xFF} prints
        // as "0a ff ".
        if (USB2SerialInterface.DEBUG)
        {
            System.err.println("length: " + data.length +
               " receivedData: " + USB2SerialInterface.convertByte2String(data));
        }

        if (mListener != null)
        {
            mListener.onDataReceived(mDeviceId, data);
        }
    }
	
    public interface DataListener
    {
        public void onDataReceived (int deviceId, byte[] data);
    }

    public final void setDataListener (DataListener listener)
    {
        // Replaces any earlier listener; passing null stops delivery.
        mListener = listener;
    }

    public final void sendData (byte[] data)
    {
        mDevice.sendData(data);
    }

    public final void sendBreak (int duration_ms)
    {
        mDevice.sendBreak(duration_ms);
    }

    public final int getDeviceId()
    {
        return mDeviceId;
    }

    public final int getVendorId()
    {
        return mDevice.getVendorId();
    }

    public final int getProductId()
    {
        return mDevice.getProductId();
    }

    public final USB2SerialInterface.BaudRate.BaudRatesAndValues getBaudRate ()
    {
        return mDevice.getBaudRate();
    }

    public final USB2SerialInterface.DataBits.DataBitsAndValues getDataBit ()
    {
        return mDevice.getDataBit();
    }

    public final USB2SerialInterface.ParityOption.ParityOptionsAndValues getParityOption ()
    {
        return mDevice.getParityOption();
    }

    public final USB2SerialInterface.StopBits.StopBitsAndValues getStopBit ()
    {
        return mDevice.getStopBit();
    }

	
	public void setCommSettings(USB2SerialInterface.BaudRate.BaudRatesAndValues baud, USB2SerialInterface.DataBits.DataBitsAndValues bits, USB2SerialInterface.ParityOption.ParityOptionsAndValues parity, USB2SerialInterface.StopBits.StopBitsAndValues stopBits){
		// Always passes false as the last flag to the device.
		mDevice.setCommSettings(baud, bits, parity, stopBits, false);
	}
	
	
}
