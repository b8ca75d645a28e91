package com.VelveNo.ZRrobo;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;

/**
 * Lists the USB devices in Linux's USB device folder, one sub-folder per device. Interface folders
 * have no idVendor file and are skipped.
 */
public class UsbDeviceManager {
	public static String usbDevicesPath = "/sys/bus/usb/devices";

	public HashMap<String, UsbDeviceBase> getUsbDevices() {
		HashMap<String, UsbDeviceBase> devices = new HashMap<String, UsbDeviceBase>();
		File[] folders = new File(usbDevicesPath).listFiles();
		if (folders == null) {
			return devices;
		}
		for (File folder : folders) {
			if (!new File(folder, "idVendor").isFile()) {
				continue;
			}
			devices.put(folder.getName(), new UsbDeviceBase(readValue(folder, "idVendor").toLowerCase(),
					readValue(folder, "idProduct").toLowerCase(), readValue(folder, "manufacturer"),
					readValue(folder, "product")));
		}
		return devices;
	}

	// The trimmed text of the file, or "" when it is absent.
	private static String readValue(File folder, String name) {
		try {
			return new String(Files.readAllBytes(new File(folder, name).toPath()), StandardCharsets.UTF_8).trim();
		} catch (IOException e) {
			return "";
		}
	}
}
