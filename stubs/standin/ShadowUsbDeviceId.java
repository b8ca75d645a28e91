/*
 * Stand-in for the USB host's native device-id lookup: as on Linux, the id of "/dev/bus/usb/BBB/DDD"
 * is BBB * 1000 + DDD.
 */
package standin;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(UsbDevice.class)
public class ShadowUsbDeviceId {
	@Implementation
	protected static int native_get_device_id(String name) {
		String[] parts = name.split("/");
		return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
	}
}
