package com.midaro.app;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.util.Log;

import com.VelveNo.ZRrobo.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Static entry point. initialize registers the USB receiver, the connect methods pick a device and
 * request permission, and the permission broadcast creates and stores the adapter.
 */
public final class USB2SerialInterface
{

    // Broadcast intent
    private static final String ACTION_USB_PERMISSION = "com.android.example.USB_PERMISSION";

    // Version of this library
    public static final String VERSION = "1.7";

    // TAG for this class (used by Logcat)
    private static final String TAG = "USB2SerialInterface";

    // Enable or disable debugging
    public static boolean DEBUG = true;

    /**
     * These labels follow the order of the matching enums: BAUD_RATES[5] is "9600" and BAUD_9600
     * has ordinalDegeri 5. DATA_BITS, PARITY_OPTIONS and STOP_BITS match their enums the same way.
     */
    public static final String[] BAUD_RATES = { "300", "600", "1200", "2400", "4800", "9600", "14400",
            "19200", "38400", "57600", "115200", "230400", "460800" };
    public static final String[] DATA_BITS = { "7 bit", "8 bit" };
    public static final String[] PARITY_OPTIONS = { "None", "Odd", "Even" };
    public static final String[] STOP_BITS = { "1 bit", "2 bit" };

    // Connected devices
    private static ArrayList<CustomUsbDevice> mConnectedDevices = new ArrayList<CustomUsbDevice>();

    // Polling interval in milli seconds
    private static int mPollInterval = 100;

    // Android USB access
    private static UsbManager mManager;
    /**
     * Set by initialize. Every connect method and the receiver use it, so initialize must run
     * first.
     */
    private static PendingIntent mPermissionIntent;

    // Temporary adapter connection listener
    private static AdapterConnectionListener mTempListener;

    // Connection type that is requested by the user application
    private static int mConnectionType = ConnectionType.AUTO;

    /**
     * -1 means any id. These are set by the connect methods and read while choosing a device.
     */
    private static int mConnectionVendorId = -1;
    private static int mConnectionProductId = -1;

    /**
     * Defines different connection types
     */
    private static final class ConnectionType
    {
        static final int AUTO = 0;
        static final int PROLIFIC = 1;
        static final int FTDI = 2;
    }

    final static int DEFAULT_TABLELENGTH = 256;
    /**
     * One entry per unsigned byte value, each ending in a space.
     */
    private static final String[] convertTable = new String[DEFAULT_TABLELENGTH];



    /**
     * Creates an interface for connecting USB to a serial interface.
     */
    USB2SerialInterface ()
    {
    }



    /**
     * Initialises the requesting activity, calling this method must be done before the other
     * methods of this class is used.
     *
     * @param mainContext
     *         The calling context
     */
    public static final void initialize (Context mainContext)
    {

        // Initialise Android USB connectivity
        mManager = (UsbManager) mainContext.getSystemService(Context.USB_SERVICE);
        mPermissionIntent = PendingIntent.getBroadcast(mainContext, 0, new Intent(ACTION_USB_PERMISSION), 0);

        // The list can still contain old, disconnected devices from an earlier initialisation
        int size = mConnectedDevices.size();
        // Each disconnect is guarded separately, so one failing device does not stop the others
        // from being closed.
        if (size > 0)
        {
            if (DEBUG) Log.d(TAG, "cleaning old devices");

            for (int i = 0; i < size; i++)
            {
                try
                {
                    mConnectedDevices.get(i).disconnect();
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            mConnectedDevices.clear();
        }

        // Setup broadcast receiver
        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
        filter.addAction(ACTION_USB_PERMISSION);
        // The single static receiver is registered here. cleanup has to be called with a context
        // to unregister it.
        mainContext.registerReceiver(mUsbReceiver, filter);
    }

    /**
     * Cleans up the USB2SerialInterface class. Should always be called to unregister the
     * USB broadcast receiver and disconnect all connected devices.
     *
     * @param mainContext
     *         The context that is used to unregister the USB broadcast receiver
     */
    public static final void cleanup (Context mainContext)
    {
        // unregisterReceiver throws IllegalArgumentException when the receiver is not registered.
        // It is caught so the devices are still disconnected.
        try
        {
            mainContext.unregisterReceiver(mUsbReceiver);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

        // Devices are disconnected here but stay in mConnectedDevices until the next initialize
        // clears them.
        int size = mConnectedDevices.size();
        for (int i = 0; i < size; i++)
        {
            mConnectedDevices.get(i).disconnect();
        }
    }


    /**
     * Try to auto detect the type of USB2Serial adapter that is attached and then make a connection
     * to it.<br>
     * Note that this method will request permission if no permission has been granted by the user!
     *
     * @param listener
     *         A class where connection and data callbacks are delivered to
     * @param mainContext
     *         The context of the activity that calls this method
     */
    public static final void autoConnect (AdapterConnectionListener listener, Context mainContext)
    {
        // Resets the type and id filter left by an earlier connectProlific or connectFTDI call, so
        // the pending permission answer uses auto detection.
        mConnectionType = ConnectionType.AUTO;
        mConnectionVendorId = -1;
        mConnectionProductId = -1;

        // Get connected USB devices
        HashMap<String, UsbDevice> devices = mManager.getDeviceList();
        int size = devices.size();

        // With no devices, ERROR_DEVICE_CONNECTION goes to the listener and no permission is
        // requested.
        if (size == 0)
        {
            Log.d(TAG, "No adapters are plugged in!");

            listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_DEVICE_CONNECTION, mainContext.getString(R.string.no_adapter_info_text));
        }
        else
        {
            /**
             * Why not just set the device list to an array? (you might ask). The answer is that the String's (keyset)
             * are holding the name of the connected mDevice names, which is somewhat unknown and basically can be any name.
             */
            String[] names = new String[size];
            // HashMap key order is unspecified, so which of several eligible adapters is picked is
            // not predictable.
            devices.keySet().toArray(names);

            UsbDevice device = null;

            for (int i = 0; i < size; i++)
            {
                device = devices.get(names[i]);

                if (isSupportedAdapter(device))
                {
                    boolean isConnected = false;

                    int arraySize = mConnectedDevices.size();
                    for (int j = 0; j < arraySize; j++)
                    {
                        // Adapters already wrapped are skipped by id, so a repeated call moves on
                        // to the next free adapter.
                        if (mConnectedDevices.get(j).mDevice.getDeviceId() == device.getDeviceId())
                        {
                            isConnected = true;
                            break;
                        }
                    }

                    if (!isConnected)
                    {
                        // Break the loop on the first found device
                        break;
                    }
                }

                // Clear "leftover" in the var
                device = null;
            }

            // Only the break leaves device non-null, so it is null here exactly when no supported
            // adapter that is not yet connected was found.
            if (device == null)
            {
                Log.d(TAG, "No known devices found!");

                // ERROR_UNKNOWN_IDS means devices are present but none is supported and free;
                // ERROR_DEVICE_CONNECTION above means nothing is plugged in.
                listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_UNKNOWN_IDS, mainContext.getString(R.string.no_known_device));
            }
            else
            {
                // Store listener and get access to the connected devices
                mTempListener = listener;
                // The answer arrives asynchronously through mUsbReceiver, which then calls
                // connectAdapter with mTempListener and the connection type current at that
                // moment. A second connect call before the answer replaces the stored listener and
                // type.
                mManager.requestPermission(device, mPermissionIntent);
            }
        }
    }

    /**
     * Set the poll interval (milliseconds) for all USB mDevice's.
     *
     * @param interval
     *         The interval to use for polling all USB mDevice's 
     */
    public static final void setPollingInterval (int interval)
    {
        // Read only when connectAdapter constructs an adapter, so a new interval affects later
        // connections, not ones already open.
        mPollInterval = interval;
    }

    /**
     * Make a connection to a Prolific USB2Serial adapter, using any available device.<br>
     * Note that this method will request permission if no permission has been granted by the user!
     *
     * @param listener
     *         A class where connection and data callbacks are delivered to
     * @param mainContext
     *         The context of the activity that calls this method
     */
    public static final void connectProlific (AdapterConnectionListener listener, Context mainContext)
    {
        connectProlific(listener, -1, -1, mainContext);
    }

    /**
     * Make a connection to a Prolific USB2Serial adapter using the specified vendor id/product id.<br>
     * Set <b>vendorId</b> or <b>productId</b> to -1 to connect to any available device.<br>
     * Note that this method will request permission if no permission has been granted by the user!
     *
     * @param listener
     *         A class where connection and data callbacks are delivered to
     * @param vendorId
     *         The vendor id of the USB mDevice, set to -1 to use default (any)
     * @param productId
     *         The product id of the USB mDevice, set to -1 to use default (any)
     * @param mainContext
     *         The context of the activity that calls this method
     */
    public static final void connectProlific (AdapterConnectionListener listener,
                                              int vendorId, int productId, Context mainContext)
    {
        // Set connection type to Prolific
        mConnectionType = ConnectionType.PROLIFIC;
        mConnectionVendorId = vendorId;
        mConnectionProductId = productId;

        // Do the actual connection
        connectSpecific(listener, mainContext);
    }

    /**
     * Make a connection to an FTDI USB2Serial adapter, using any available device.<br>
     * Note that this method will request permission if no permission has been granted by the user!
     *
     * @param listener
     *         A class where connection and data callbacks are delivered to
     * @param mainContext
     *         The context of the activity that calls this method
     */
    public static final void connectFTDI (AdapterConnectionListener listener, Context mainContext)
    {
        connectFTDI(listener, -1, -1, mainContext);
    }

    /**
     * Make a connection to an FTDI USB2Serial adapter using the specified vendor id/product id.<br>
     * Set <b>vendorId</b> or <b>productId</b> to -1 to connect to any available device.<br>
     * Note that this method will request permission if no permission has been granted by the user!
     *
     * @param listener
     *         A class where connection and data callbacks are delivered to
     * @param vendorId
     *         The vendor id of the USB mDevice, set to -1 to use default (any)
     * @param productId
     *         The product id of the USB mDevice, set to -1 to use default (any)
     * @param mainContext
     *         The context of the activity that calls this method
     */
    public static final void connectFTDI (AdapterConnectionListener listener,
                                          int vendorId, int productId, Context mainContext)
    {
        // Set connection type to FTDI
        mConnectionType = ConnectionType.FTDI;
        mConnectionVendorId = vendorId;
        mConnectionProductId = productId;

        // Do the actual connection
        connectSpecific(listener, mainContext);
    }

    /**
     * Makes a connection to a specific type of USB2Serial adapter. This method is private, and
     * can only be called from public method(s) inside this class.
     *
     * @param listener
     *         A class where connection and data callbacks are delivered to
     * @param mainContext
     *         The context of the activity that calls this method
     */
    private static final void connectSpecific
    (AdapterConnectionListener listener, Context mainContext)
    {
        // Get connected USB devices
        HashMap<String, UsbDevice> devices = mManager.getDeviceList();
        int size = devices.size();

        if (size == 0)
        {
            Log.d(TAG, "No adapters are plugged in!");

            listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_DEVICE_CONNECTION, mainContext.getString(R.string.no_adapter_info_text));
        }
        else
        {
            /**
             * Why not just set the device list to an array? (you might ask). The answer is that the String's (keyset)
             * are holding the name of the connected mDevice names, which is somewhat unknown and basically can be any name.
             */
            String[] names = new String[size];
            devices.keySet().toArray(names);

            UsbDevice device = null;

            for (int i = 0; i < size; i++)
            {
                device = devices.get(names[i]);

                // && binds tighter than ||, so when either configured id is -1 every device passes
                // this test, supported or not. Otherwise both ids must match.
                if (mConnectionVendorId == -1 || mConnectionProductId == -1 ||
                        device.getVendorId() == mConnectionVendorId &&
                                device.getProductId() == mConnectionProductId)
                {
                    boolean isConnected = false;

                    // Since some devices may seem similar, we need to ensure that the mDevice has
                    // not already been connected. So check all already connected devices
                    int arraySize = mConnectedDevices.size();
                    for (int j = 0; j < arraySize; j++)
                    {
                        if (mConnectedDevices.get(j).mDevice.getDeviceId() == device.getDeviceId())
                        {
                            isConnected = true;
                            break;
                        }
                    }

                    if (!isConnected)
                    {
                        // Break the loop on the first found device
                        break;
                    }
                }

                // Clear "leftover" in the var
                device = null;
            }

            // As in autoConnect, device is non-null only if the loop broke on a matching,
            // unconnected device. This path reports ERROR_DEVICE_CONNECTION both for no devices
            // and for no free match.
            if (device == null)
            {
                Log.d(TAG, "No available devices!");

                listener.onAdapterConnectionError(AdapterConnectionListener.ERROR_DEVICE_CONNECTION, mainContext.getString(R.string.no_available_device));
            }
            else
            {
                // Store listener and get access to the connected devices
                mTempListener = listener;
                mManager.requestPermission(device, mPermissionIntent);
            }
        }
    }

    private static final boolean isSupportedAdapter (UsbDevice device)
    {
        int dVendorId = device.getVendorId();
        int dProductId = device.getProductId();

        // These id pairs must stay in step with the AUTO branch of connectAdapter. A device
        // accepted here but not matched there would never get an adapter.
        return (dVendorId == 0x067B && dProductId == 0x2303 ||          // Prolific
                dVendorId == 0x05AD && dProductId == 0x0FBA ||          // Prolific-compatible
                dVendorId == 0x0403 && dProductId == 0x6001);           // FTDI
    }

    private static final void connectAdapter (UsbDevice device,
                                              AdapterConnectionListener listener, Context mainContext)
    {
        CustomUsbDevice adapter = null;

        // FTDI and PROLIFIC force that driver whatever the device ids are; only AUTO chooses by
        // ids.
        switch (mConnectionType)
        {
            // connect to specified adapter
            case ConnectionType.FTDI:
                adapter = new FTDI(listener, mManager, mPollInterval);
                break;

            case ConnectionType.PROLIFIC:
                adapter = new Prolific(listener, mManager, mPollInterval);
                break;

            case ConnectionType.AUTO:
                // Connect to the correct adapter
                int dVendorId = device.getVendorId();
                int dProductId = device.getProductId();

                if (dVendorId == 0x067B && dProductId == 0x2303 ||      // Prolific
                        dVendorId == 0x05AD && dProductId == 0x0FBA)    // Prolific-compatible
                {
                    adapter = new Prolific(listener, mManager, mPollInterval);
                }
                else if (dVendorId == 0x0403 && dProductId == 0x6001)   // FTDI
                {
                    adapter = new FTDI(listener, mManager, mPollInterval);
                }
                break;

            default:
                break;
        }

		// An adapter is tracked only when connect reports success. In AUTO mode an unrecognised
		// device creates nothing, and connectAdapter itself reports nothing.
		if ((adapter != null) && (adapter.connect(device, mainContext)))
        {
            mConnectedDevices.add(adapter);
        }
    }

    /**
     * Converts a byte array to a readable hex string.
     *
     * @param buf
     *         The bytes to convert
     *
     * @return The buffer as a string
     */
    public static final String convertByte2String (byte[] buf)
    {
        // A null buf throws NullPointerException; an empty array gives "".
        return byteBuf2String(buf, 0, buf.length);
    }

    /**
     * Converts a byte array to a readable hex string.
     */
    private static final String byteBuf2String (byte [] buf, int offset, int len)
    {
        // Output is three characters per byte; {0x01, (byte)0xFF} gives "01 ff ".
        StringBuffer sBuf = new StringBuffer();
        int k;

        for (int i = offset; i < len + offset; i++)
        {
            // Java bytes are signed, so negative values are shifted into 0..255 for the table
            // index; the byte -1 becomes 255 and prints "ff ".
            k = buf[i] >= 0 ? buf[i] : buf[i] + 256;
            sBuf.append(convertTable[k]);
        }

        return sBuf.toString();
    }

    /**
     * Static initialisers run in source order, so convertTable is already allocated when this
     * block fills it. The hex helpers rely on it being filled.
     */
    static
    {
        int i = 0;
        // Values below 0x10 get a leading zero so every entry is two hex digits plus a space: 0x0A
        // gives "0a ", 0xAB gives "ab ".
        for (; i < 0x10; i++) convertTable[i] = "0" + Integer.toHexString(i) + " ";
        for ( ; i < DEFAULT_TABLELENGTH; i++) convertTable[i] = Integer.toHexString(i) + " ";
    }

    /**
     * An Android broadcast receiver that receives USB events and reacts accordingly.
     */
    private static final BroadcastReceiver mUsbReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive (Context context, Intent intent)
        {
            String action = intent.getAction();

            // Every attached device triggers a permission request, whether or not it is a
            // supported adapter. With no connect call waiting, its driver is chosen by its ids.
            if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action))
            {
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                if (mTempListener == null) mConnectionType = ConnectionType.AUTO;

                // Get access to the connected devices
                mManager.requestPermission(device, mPermissionIntent);

            }
            else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action))
            {
                // Disconnect and remove only the detached device
                UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
                
				// Detached devices are matched by device name, not by device id.
				String deviceName = device.getDeviceName();
                int size = mConnectedDevices.size();

                for (int i = 0; i < size; i++)
                {
                    CustomUsbDevice cusDev = mConnectedDevices.get(i);

                    if (deviceName.equals(cusDev.mDevice.getDeviceName()))
                    {
                        cusDev.disconnect();
                        mConnectedDevices.remove(i);
                        // Stops after removing one entry; continuing would index past the
                        // shortened list.
                        break;
                    }
                }

            }
            else if (ACTION_USB_PERMISSION.equals(action))
            {
                // The lock is the receiver object itself.
                synchronized (this)
                {
                    UsbDevice device = intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);

                    // A missing extra counts as denied. In both branches mTempListener is cleared,
                    // so a stored listener serves one answer only.
                    if (intent.getBooleanExtra(
                            UsbManager.EXTRA_PERMISSION_GRANTED, false))
                    {
                        if (device != null)
                        {
                            // Call method to set up device communication
                            connectAdapter(device, mTempListener, context);
                            mTempListener = null;
                        }
                    }
                    else
                    {
                        Log.d(TAG, "permission denied for device " + device);
                        mTempListener = null;
                    }
                }
            }
        }
    };

    /**
     * Enum of all supported baud rates
     */
    public static final class BaudRate
    {
        /**
         * Returns a new array on every call, in declaration order.
         */
        public static BaudRatesAndValues[] values ()
        {
            BaudRatesAndValues[] values = BaudRatesAndValues.values();
            BaudRatesAndValues[] copy = new BaudRatesAndValues[values.length];
            System.arraycopy(values, 0, copy, 0, values.length);
            return copy;
        }

        /**
         * Enum.valueOf throws IllegalArgumentException for an unknown name and
         * NullPointerException for null.
         */
        public static BaudRatesAndValues valueOf (String name)
        {
            return Enum.valueOf(BaudRatesAndValues.class, name);
        }

        public enum BaudRatesAndValues
        {
            /**
             * ordinalDegeri equals each constant's ordinal() and baudDegeri equals its name().
             * Inserting a constant means renumbering the ones after it.
             */
            BAUD_300("BAUD_300",0),
            BAUD_600("BAUD_600",1),
            BAUD_1200("BAUD_1200",2),
            BAUD_2400("BAUD_2400",3),
            BAUD_4800("BAUD_4800",4),
            BAUD_9600("BAUD_9600",5),
            BAUD_14400("BAUD_14400",6),
			BAUD_19200("BAUD_19200",7),
			BAUD_38400("BAUD_38400",8),
            BAUD_57600("BAUD_57600",9),
            BAUD_115200("BAUD_115200",10),
            BAUD_230400("BAUD_230400",11),
            BAUD_460800("BAUD_460800",12);	
            
      
            public int ordinalDegeri; 
            public String baudDegeri;
            
              /** 
              * @param baudRate 
              * @param ordinalValue 
              */ 
              BaudRatesAndValues(String baudRate, int ordinalValue) 
              { 
                  baudDegeri   = baudRate; 
                  ordinalDegeri = ordinalValue; 
              } 
        }
    }

    /**
     * Enum of all supported data bits
     */
    public static final class DataBits
    {
        public static DataBitsAndValues[] values ()
        {
            DataBitsAndValues[] values = DataBitsAndValues.values();
            DataBitsAndValues[] copy = new DataBitsAndValues[values.length];
            System.arraycopy(values, 0, copy, 0, values.length);
            return copy;
        }

        public static DataBitsAndValues valueOf (String name)
        {
            return Enum.valueOf(DataBitsAndValues.class, name);
        }

        public enum DataBitsAndValues
        {
            /**
             * ordinalDegeri equals ordinal() and databitDegeri equals name(), in the same order as
             * DATA_BITS.
             */
            DATA_7_BIT("DATA_7_BIT",0),
            DATA_8_BIT("DATA_8_BIT",1);  
			
            public int ordinalDegeri; 
            public String databitDegeri;
             
            
              /** 
              * @param databit 
              * @param ordinalValue 
              */ 
              DataBitsAndValues(String databit, int ordinalValue) 
              { 
                  databitDegeri   = databit; 
                  ordinalDegeri = ordinalValue; 
              } 
        }
    }

    /**
     * Enum of all supported parity options
     */
    public static final class ParityOption
    {
        public static ParityOptionsAndValues[] values ()
        {
            ParityOptionsAndValues[] values = ParityOptionsAndValues.values();
            ParityOptionsAndValues[] copy = new ParityOptionsAndValues[values.length];
            System.arraycopy(values, 0, copy, 0, values.length);
            return copy;
        }

        public static ParityOptionsAndValues valueOf (String name)
        {
            return Enum.valueOf(ParityOptionsAndValues.class, name);
        }

        public enum ParityOptionsAndValues
        {
            /**
             * ordinalDegeri equals ordinal() and parityOptionDegeri equals name(), in the same
             * order as PARITY_OPTIONS.
             */
            PARITY_NONE("PARITY_NONE",0),
            PARITY_ODD("PARITY_ODD",1),
            PARITY_EVEN("PARITY_EVEN",2);
			
            public int ordinalDegeri; 
            public String parityOptionDegeri;
             

              /** 
              * @param parityOption 
              * @param ordinalValue 
              */ 
              ParityOptionsAndValues(String parityOption, int ordinalValue) 
              { 
                  parityOptionDegeri   = parityOption; 
                  ordinalDegeri = ordinalValue; 
              } 
        }
    }

    /**
     * Enum of all supported stop bits
     */
    public static final class StopBits
    {
        public static StopBitsAndValues[] values ()
        {
            StopBitsAndValues[] values = StopBitsAndValues.values();
            StopBitsAndValues[] copy = new StopBitsAndValues[values.length];
            System.arraycopy(values, 0, copy, 0, values.length);
            return copy;
        }

        public static StopBitsAndValues valueOf (String name)
        {
            return Enum.valueOf(StopBitsAndValues.class, name);
        }

        public enum StopBitsAndValues
        {
            /**
             * ordinalDegeri equals ordinal() and stopBitDegeri equals name(), in the same order as
             * STOP_BITS.
             */
            STOP_1_BIT("STOP_1_BIT",0),
            STOP_2_BIT("STOP_2_BIT",1);
        
            public int ordinalDegeri; 
            public String stopBitDegeri;
             

              /** 
              * @param stopBit 
              * @param ordinalValue 
              */ 
              StopBitsAndValues(String stopBit, int ordinalValue) 
              { 
                  stopBitDegeri   = stopBit; 
                  ordinalDegeri = ordinalValue; 
              } 
        }
    }

}
