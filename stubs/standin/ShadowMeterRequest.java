/*
 * Stand-in for the USB host's UsbRequest: a queued OUT request hands its bytes to the MeterAdapter
 * behind the connection it was initialised with.
 */
package standin;

import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbRequest;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;

import java.nio.ByteBuffer;

@Implements(UsbRequest.class)
public class ShadowMeterRequest {
	private UsbDeviceConnection connection;

	@Implementation
	protected boolean initialize(UsbDeviceConnection connection, UsbEndpoint endpoint) {
		this.connection = connection;
		return true;
	}

	@Implementation
	protected boolean queue(ByteBuffer buffer, int length) {
		byte[] data = new byte[length];
		buffer.get(data);
		((ShadowMeterConnection) Shadow.extract(connection)).adapter().bulkOut(data);
		return true;
	}
}
