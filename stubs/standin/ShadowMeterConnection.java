/*
 * Stand-in for the USB host's UsbDeviceConnection: claims and control and bulk IN transfers go to
 * the MeterAdapter that was plugged in as the connection's device.
 */
package standin;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

@Implements(UsbDeviceConnection.class)
public class ShadowMeterConnection {
	@RealObject
	private UsbDeviceConnection realConnection;

	MeterAdapter adapter() {
		return MeterAdapter.of(ReflectionHelpers.<UsbDevice>getField(realConnection, "mDevice"));
	}

	/**
	 * Always succeeds, ignoring the interface and the force flag, unlike Android, where claiming
	 * can fail and return false.
	 */
	@Implementation
	protected boolean claimInterface(UsbInterface usbInterface, boolean force) {
		adapter().claimed = true;
		return true;
	}

	@Implementation
	protected boolean releaseInterface(UsbInterface usbInterface) {
		adapter().claimed = false;
		return true;
	}

	@Implementation
	protected int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length, int timeout) {
		return adapter().controlTransfer(requestType, request, value, index, buffer, length);
	}

	@Implementation
	protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) throws InterruptedException {
		return adapter().bulkIn(buffer, length, timeout);
	}
}
