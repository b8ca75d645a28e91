/*
 * Builds a Linux-style USB device folder in a temporary directory and checks that UsbDeviceManager
 * keeps one entry per device folder, lowercases the ids and gives empty names where files are
 * missing.
 */
package com.VelveNo.ZRrobo;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.util.HashMap;

public class UsbDeviceManagerTest {
	@Rule
	public TemporaryFolder usbDevices = new TemporaryFolder();

	@Test
	public void listsDevicesOfTheLinuxFolder() throws Exception {
		ZRoboActivityTest.linuxDevice(usbDevices.getRoot(), "1-1", "067B", "2303", "Prolific Technology Inc.", "USB-Serial Controller");
		// This device has no manufacturer or product file, so readValue's IOException branch must
		// yield empty names.
		ZRoboActivityTest.linuxDevice(usbDevices.getRoot(), "1-2", "0403", "6001", null, null);
		// An interface folder with no idVendor file, which must be skipped; that is why two
		// devices and not three are expected.
		new File(usbDevices.getRoot(), "1-1:1.0").mkdir();
		UsbDeviceManager.usbDevicesPath = usbDevices.getRoot().getPath();

		HashMap<String, UsbDeviceBase> devices = new UsbDeviceManager().getUsbDevices();

		assertEquals(2, devices.size());
		UsbDeviceBase prolific = devices.get("1-1");
		// The file held uppercase 067B; getVID returns it lowercased.
		assertEquals("067b", prolific.getVID());
		assertEquals("2303", prolific.getPID());
		assertEquals("Prolific Technology Inc.", prolific.getReportedVendorName());
		assertEquals("USB-Serial Controller", prolific.getReportedProductName());
		assertEquals("", devices.get("1-2").getReportedVendorName());
		assertEquals("", devices.get("1-2").getReportedProductName());
	}
}
