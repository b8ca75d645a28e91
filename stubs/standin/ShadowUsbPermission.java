/*
 * Stand-in for Android's USB permission dialog: requestPermission answers at once through the
 * pending intent, granted when the device was plugged in as permitted.
 */
package standin;

import android.app.PendingIntent;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

@Implements(UsbManager.class)
public class ShadowUsbPermission extends ShadowUsbManager {
	@Implementation
	protected void requestPermission(UsbDevice device, PendingIntent pendingIntent) throws PendingIntent.CanceledException {
		Intent answer = new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
				.putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, hasPermission(device));
		pendingIntent.send(RuntimeEnvironment.getApplication(), 0, answer);
	}
}
