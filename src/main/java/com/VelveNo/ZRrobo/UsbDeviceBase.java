package com.VelveNo.ZRrobo;

/**
 * One USB device as Linux lists it: its ids as 4-digit lowercase hex and the names it reports.
 */
public class UsbDeviceBase {
	private String vid;
	private String pid;
	private String reportedVendorName;
	private String reportedProductName;

	public UsbDeviceBase(String vid, String pid, String reportedVendorName, String reportedProductName) {
		this.vid = vid;
		this.pid = pid;
		this.reportedVendorName = reportedVendorName;
		this.reportedProductName = reportedProductName;
	}

	public String getVID() {
		return vid;
	}

	public String getPID() {
		return pid;
	}

	public String getReportedVendorName() {
		return reportedVendorName;
	}

	public String getReportedProductName() {
		return reportedProductName;
	}
}
