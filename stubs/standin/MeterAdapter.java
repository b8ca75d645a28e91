/*
 * Stand-in for a USB-serial adapter (Prolific or FTDI chip) with an IEC 62056-21 mode C meter on
 * its optical probe. ShadowMeterConnection and ShadowMeterRequest route the drivers' USB traffic
 * here. The meter answers the request message with its identification line and the
 * acknowledgement with a readout built from its data lines.
 */
package standin;

import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;
import android.content.Context;
import android.os.Parcelable;

import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import static org.robolectric.Shadows.shadowOf;

public final class MeterAdapter {

	/** One control transfer as the driver sent it. */
	public static final class ControlTransfer {
		public final int requestType, request, value, index;
		public final byte[] data;

		ControlTransfer(int requestType, int request, int value, int index, byte[] data) {
			this.requestType = requestType;
			this.request = request;
			this.value = value;
			this.index = index;
			this.data = data;
		}
	}

	private static final Map<String, MeterAdapter> plugged = new ConcurrentHashMap<String, MeterAdapter>();
	private static int nextAddress = 2;

	public final int vendorId;
	public final int productId;
	/** An FTDI chip starts every 64-byte IN packet with its two status bytes. */
	public final boolean ftdi;
	public String identification = "";
	public List<String> dataLines = new ArrayList<String>();
	/** Bytes of the readout that reach the probe before the meter falls silent. */
	public int readoutLimit = Integer.MAX_VALUE;
	/** Line noise XORed into the BCC. */
	public int bccNoise = 0;

	public final List<ControlTransfer> controlTransfers = new CopyOnWriteArrayList<ControlTransfer>();
	/** Prolific line coding: 4 baud bytes, stop, parity, data bits; the chip starts at 9600 8N1. */
	public byte[] lineCoding = { (byte) 0x80, 0x25, 0, 0, 0, 0, 8 };
	public volatile boolean claimed;
	public volatile int bulkInCalls;
	public UsbDevice device;

	private final ByteArrayOutputStream fromMeter = new ByteArrayOutputStream();
	private final ByteArrayOutputStream fromHost = new ByteArrayOutputStream();
	private volatile boolean unplugged;

	public MeterAdapter(int vendorId, int productId, boolean ftdi) {
		this.vendorId = vendorId;
		this.productId = productId;
		this.ftdi = ftdi;
	}

	static MeterAdapter of(UsbDevice device) {
		return plugged.get(device.getDeviceName());
	}

	/** Adds the adapter to the UsbManager and sends the attached broadcast. */
	public MeterAdapter plugIn(boolean permitted) {
		UsbEndpoint in = new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbEndpoint out = new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0);
		UsbInterface serial = new UsbInterface(0, 0, null, UsbConstants.USB_CLASS_VENDOR_SPEC, 0, 0);
		serial.setEndpoints(new Parcelable[] { in, out });
		UsbConfiguration configuration = new UsbConfiguration(1, null, 0x80, 50);
		configuration.setInterfaces(new Parcelable[] { serial });
		String name = String.format("/dev/bus/usb/001/%03d", nextAddress++);
		device = new UsbDevice.Builder(name, vendorId, productId, 0, 0, 0, null, null, "2.00",
				new UsbConfiguration[] { configuration }, "", false, false, false, false, false)
				.build(new IUsbSerialReader.Stub() {
					@Override
					public String getSerial(String packageName) {
						return "";
					}
				});
		unplugged = false;
		plugged.put(name, this);
		shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
		broadcast(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		return this;
	}

	/** Takes the adapter out of the UsbManager and sends the detached broadcast. */
	public void unplug() {
		unplugged = true;
		shadowOf(usbManager()).removeUsbDevice(device);
		broadcast(UsbManager.ACTION_USB_DEVICE_DETACHED);
	}

	private static UsbManager usbManager() {
		return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
	}

	private void broadcast(String action) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
	}

	int controlTransfer(int requestType, int request, int value, int index, byte[] buffer, int length) {
		if (unplugged) {
			return -1;
		}
		if (requestType == 0xa1 && request == 0x21) {
			System.arraycopy(lineCoding, 0, buffer, 0, Math.min(length, lineCoding.length));
		} else if (requestType == 0x21 && request == 0x20) {
			lineCoding = Arrays.copyOf(buffer, 7);
		}
		controlTransfers.add(new ControlTransfer(requestType, request, value, index,
				buffer == null ? null : Arrays.copyOf(buffer, length)));
		return length;
	}

	/** Bulk IN: waits up to the timeout for what the meter sent. */
	synchronized int bulkIn(byte[] buffer, int length, int timeout) throws InterruptedException {
		bulkInCalls++;
		long end = System.currentTimeMillis() + timeout;
		while (!unplugged && fromMeter.size() == 0 && System.currentTimeMillis() < end) {
			wait(Math.max(1, end - System.currentTimeMillis()));
		}
		if (unplugged || fromMeter.size() == 0) {
			return -1;
		}
		byte[] pending = fromMeter.toByteArray();
		fromMeter.reset();
		int taken = 0, count = 0;
		while (taken < pending.length && count < length) {
			int room = length - count;
			if (ftdi) {
				if (room <= 2) {
					break;
				}
				buffer[count++] = 0x01;
				buffer[count++] = 0x60;
				room = Math.min(62, room - 2);
			}
			int n = Math.min(room, pending.length - taken);
			System.arraycopy(pending, taken, buffer, count, n);
			taken += n;
			count += n;
		}
		fromMeter.write(pending, taken, pending.length - taken);
		return count;
	}

	/** Bulk OUT: the bytes reach the meter, which answers each whole line. */
	synchronized void bulkOut(byte[] data) {
		if (unplugged) {
			return;
		}
		for (byte b : data) {
			fromHost.write(b);
			if (b != '\n') {
				continue;
			}
			byte[] line = fromHost.toByteArray();
			fromHost.reset();
			if (Arrays.equals(line, "/?!\r\n".getBytes())) {
				send((identification + "\r\n").getBytes());
			} else if (line.length == 6 && line[0] == 0x06) {
				send(readout());
			}
		}
		notifyAll();
	}

	private void send(byte[] data) {
		fromMeter.write(data, 0, data.length);
	}

	// STX, the data lines, "!", ETX, then the BCC: the XOR of every byte after STX up to ETX.
	private byte[] readout() {
		StringBuilder block = new StringBuilder();
		for (String line : dataLines) {
			block.append(line).append("\r\n");
		}
		block.append("!\r\n").append((char) 0x03);
		byte[] body = block.toString().getBytes();
		int bcc = 0;
		for (byte b : body) {
			bcc ^= b;
		}
		byte[] readout = new byte[body.length + 2];
		readout[0] = 0x02;
		System.arraycopy(body, 0, readout, 1, body.length);
		readout[readout.length - 1] = (byte) (bcc ^ bccNoise);
		return Arrays.copyOf(readout, Math.min(readout.length, readoutLimit));
	}
}
