package com.VelveNo.ZRrobo;

public final class R {
    public static final class array {
        public static final int bauds_array = 0x7f050000;
        public static final int databit_array = 0x7f050001;
        public static final int parity_array = 0x7f050002;
        public static final int stopBits_array = 0x7f050003;
    }
    public static final class attr {
    }
    public static final class drawable {
        public static final int ic_launcher = 0x7f020000;
    }
    public static final class id {
        public static final int SpinnerSet = 0x7f080000;
        public static final int editTextMemo = 0x7f08000f;
        public static final int menu_settings = 0x7f080010;
        public static final int meterReadButton = 0x7f08000d;
        public static final int scrollViewData = 0x7f08000e;
        public static final int spinnerBaud = 0x7f080002;
        public static final int spinnerDataBit = 0x7f080004;
        public static final int spinnerParity = 0x7f080006;
        public static final int spinnerPorts = 0x7f08000a;
        public static final int spinnerStopBit = 0x7f080008;
        public static final int testButton = 0x7f08000c;
        public static final int textViewSpinnerNameBaud = 0x7f080001;
        public static final int textViewSpinnerNameDataBit = 0x7f080003;
        public static final int textViewSpinnerNameParity = 0x7f080005;
        public static final int textViewSpinnerNamePorts = 0x7f080009;
        public static final int textViewSpinnerNameStopBit = 0x7f080007;
        public static final int textViewTest = 0x7f08000b;
    }
    public static final class layout {
        public static final int serialsettings = 0x7f030000;
    }
    public static final class menu {
        public static final int activity_zrobo = 0x7f070000;
    }
    public static final class string {
        public static final int adapter = 0x7f06000c;
        public static final int adapter_switched_to = 0x7f060003;
        public static final int app_name = 0x7f060000;
        public static final int baud_rates_spinner = 0x7f06000a;
        public static final int choose_adapter = 0x7f060006;
        public static final int connected = 0x7f06000d;
        public static final int correct_readout = 0x7f060004;
        public static final int current_settings = 0x7f06000e;
        public static final int menu_settings = 0x7f060002;
        public static final int no_USB_interface = 0x7f06000f;
        public static final int no_adapter_info_text = 0x7f060008;
        public static final int no_adapter_warning = 0x7f060007;
        public static final int no_available_device = 0x7f060011;
        public static final int no_known_device = 0x7f060010;
        public static final int ports_spinner = 0x7f06000b;
        public static final int readmeter_button = 0x7f060009;
        public static final int readout_failed = 0x7f060005;
        public static final int title_section1 = 0x7f060001;
    }
    public static final class xml {
        public static final int device_filter = 0x7f040000;
    }
}
