/*
 * Reads a meter over a USB serial adapter and shows the reply. Adapters found by
 * USB2SerialInterface are kept in lists whose order matches the port spinner, and the chosen one
 * becomes mSelectedAdapter. An adapter with unknown IDs is matched to a Prolific or FTDI driver by
 * the vendor names UsbDeviceManager reports, or else by asking the user. A button press sets 7
 * data bits, even parity and one stop bit at the chosen baud, then a worker thread sends the
 * request, acknowledges and changes baud, while onDataReceived appends incoming bytes to
 * inputBuffer. A poll on the UI thread then shows the buffer every 100 ms until it ends in 0x03
 * plus a check character, or until too many polls find it unchanged.
 */
package com.VelveNo.ZRrobo;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.midaro.app.AdapterConnectionListener;
import com.midaro.app.USB2SerialAdapter;
import com.midaro.app.USB2SerialInterface;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public class ZRoboActivity extends Activity implements AdapterConnectionListener,
															   USB2SerialAdapter.DataListener,
															   View.OnClickListener,
															   AdapterView.OnItemSelectedListener
															   {
	
	private EditText mReceiveBox;
	private Spinner mBaudSpinner;
	private Spinner mDeviceSpinner;
	private ArrayAdapter<CharSequence> mDeviceSpinnerAdapter;
	private TextView mCurrentSettings;
	private Button mReadMeterButton;
	private USB2SerialAdapter mSelectedAdapter;
	/**
	 * Gets one empty entry per connected adapter, so it stays the same length as mDeviceAdapters.
	 */
	private ArrayList<String> mDeviceOutputs;
	/**
	 * Same order as the entries in mDeviceSpinnerAdapter, so a spinner position indexes the
	 * matching adapter.
	 */
	private ArrayList<USB2SerialAdapter> mDeviceAdapters;
	/**
	 * Length of the text shown by the previous poll, used to tell whether new bytes arrived.
	 */
	private int lastBufferLength=0;
	/**
	 * Polls that found the buffer unchanged; it is reset only when a read completes, times out or
	 * throws.
	 */
	private int inputBufferReadCount=0;
	private char BCC;
	/**
	 * Filled by onDataReceived and read by the worker thread and the UI poll; onClick replaces it
	 * before each read.
	 */
	private StringBuilder inputBuffer;
	private HashMap<String, UsbDeviceBase> linuxUsbDeviceList;
	private UsbDeviceManager usbManagerLinux;
	ScrollView sv;	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returning true with no items added leaves the menu empty.
		return true;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.serialsettings);
		
		sv =(ScrollView)findViewById(R.id.scrollViewData);
		mReadMeterButton = (Button)findViewById(R.id.meterReadButton);
		mReadMeterButton.setOnClickListener(this);
		
		mReceiveBox = (EditText)findViewById(R.id.editTextMemo);
		
		mReadMeterButton.setSelected(true);
		
		mBaudSpinner = (Spinner)findViewById(R.id.spinnerBaud);
		// The baud spinner's item order must match BaudRate's enum order, because positions and
		// ordinals are used interchangeably in onClick and changeSelectedAdapter.
		CommandSet.SetSpinner(this, R.id.spinnerBaud, R.array.bauds_array);
		mCurrentSettings = (TextView)findViewById(R.id.textViewTest);
		mDeviceSpinner = (Spinner)findViewById(R.id.spinnerPorts);
		mDeviceSpinnerAdapter = new ArrayAdapter<CharSequence>(getApplicationContext(), android.R.layout.simple_spinner_item);
		mDeviceSpinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mDeviceSpinner.setAdapter(mDeviceSpinnerAdapter);
		mDeviceSpinner.setOnItemSelectedListener(this);
		mDeviceAdapters = new ArrayList<USB2SerialAdapter>();
		mDeviceOutputs = new ArrayList<String>();
		inputBuffer = new StringBuilder();
		//cihaz portları için obje
		usbManagerLinux =new UsbDeviceManager();
		
		
		USB2SerialInterface.initialize(this);
		USB2SerialInterface.autoConnect(this, this);
		
	}
	
	@Override
	public void onAdapterConnected(USB2SerialAdapter adapter)
	{
		// Registering this activity as listener routes every byte from this adapter to
		// onDataReceived.
		adapter.setDataListener(this);
		
		mDeviceAdapters.add(adapter);
		mDeviceOutputs.add("");
		//cihazın ismini taya alıyoruz. Böylelikle hata olursa kullanıcıya göstermek için
		String cihazAdi=GetPortNameByPIDandVID(adapter);
		if(cihazAdi.length()==0){
			cihazAdi=""+adapter.getDeviceId();
		}
		if ( mDeviceSpinnerAdapter != null )
		{
			mDeviceSpinnerAdapter.add(cihazAdi);
		}
		
		if ( mDeviceSpinner != null )
		{
			// Selecting the newest entry lets onItemSelected make this adapter the active one.
			mDeviceSpinner.setSelection(mDeviceSpinnerAdapter.getCount() - 1);
		}
		Toast.makeText(this, getString(R.string.adapter)+cihazAdi+getString(R.string.connected), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
	{
		changeSelectedAdapter(mDeviceAdapters.get(position));
	}
	
	@Override
	public void onNothingSelected(AdapterView<?> arg0)
	{
	}
	
	private void changeSelectedAdapter(USB2SerialAdapter adapter)
	{
		mSelectedAdapter = adapter;
		// The enum ordinal is used as the spinner position, the reverse of the lookup in onClick.
		mBaudSpinner.setSelection(adapter.getBaudRate().ordinal());
		updateCurrentSettingsText();
		String cihazAdi=GetPortNameByPIDandVID(adapter);
		if(cihazAdi.length()==0){
			cihazAdi=""+adapter.getDeviceId();
		}
		Toast.makeText(this, getString(R.string.adapter_switched_to)+cihazAdi, Toast.LENGTH_SHORT).show();
	}
	
	private void updateCurrentSettingsText()
	{
		// Needs mSelectedAdapter to be set.
		mCurrentSettings.setText(getString(R.string.current_settings) +
								 mSelectedAdapter.getBaudRate().toString() + ", " +
								 mSelectedAdapter.getDataBit().toString() + ", " +
								 mSelectedAdapter.getParityOption().toString() + ", " +
								 mSelectedAdapter.getStopBit().toString());
	}
	
	@Override
	public void onAdapterConnectionError(int error, String msg)
	{
		// Only ERROR_UNKNOWN_IDS leads to a driver choice; any other error is just shown as a toast.
		if ( error == AdapterConnectionListener.ERROR_UNKNOWN_IDS )
		{
			// The == checks below hold because GetPossiblePortType returns these exact string
			// literals, which Java interns; a name built any other way would fail both checks and
			// fall through to the dialog.
			final String possiblePort=GetPossiblePortType();
			if(possiblePort=="Prolific"){
				USB2SerialInterface.connectProlific(this, this);
			}
			else if(possiblePort=="FTDI"){
				USB2SerialInterface.connectFTDI(this, this);
			}
			else{
				
				AlertDialog dialog = new AlertDialog.Builder(this)
						.setIcon(0)
					    .setTitle(getString(R.string.choose_adapter))
					    .setItems(new String[]{"Prolific", "FTDI"}, new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {

								// Index 0 is the first dialog item, Prolific; any other choice is
								// FTDI.
								if(which==0){
									USB2SerialInterface.connectProlific(ZRoboActivity.this, ZRoboActivity.this);								}
								else{
									USB2SerialInterface.connectFTDI(ZRoboActivity.this, ZRoboActivity.this);
								}
							}			    	
					    })
					    .create();
				dialog.show();
			}
			
		}
		else
		{
			Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
		}
	}
	
	//bagli USB aygitlarinin uretici adina bakarak port tipini ("Prolific" ya da "FTDI") döndürür,
	//bulamazsa bos string döndürür.
		private String GetPossiblePortType(){
			// Reloaded on every call, so the list reflects the devices attached right now.
			linuxUsbDeviceList=usbManagerLinux.getUsbDevices();
			
			String[] keys =linuxUsbDeviceList.keySet().toArray(new String[linuxUsbDeviceList.keySet().size()]);
		    Arrays.sort(keys);
		    Object[] usbdevicesArray=linuxUsbDeviceList.values().toArray();
		    //cihazın prolific mi yoksa ftdi mıvb
			//ondan göre
			String sonuc="";
			String temp="";
			for (int i=0; i<keys.length; i++)
		    {
				
				temp=((UsbDeviceBase)usbdevicesArray[i]).getReportedVendorName();
				// The dotted-İ forms cover toUpperCase under a Turkish default locale, where
				// "prolific" becomes "PROLİFİC".
				if(temp.toUpperCase().contains("PROLIFIC")||temp.toUpperCase().contains("PROL\u0130F\u0130C")){
					sonuc="Prolific";
					// The first device whose vendor name matches decides; within a device,
					// Prolific is checked before FTDI.
					break;
				}
				if(temp.toUpperCase().contains("FTDI")||temp.toUpperCase().contains("FTD\u0130")){
					sonuc="FTDI";
					break;
				}
		    }
		    
			return sonuc;
		}
		
		@Override
		public void onDestroy(){
			// Releases the USB adapters before the activity itself is torn down.
			USB2SerialInterface.cleanup(this);
		    super.onDestroy();
		}
		//aygit portlarini listeler ve adaptorun VID/PID degerlerine uyan aygitin
		//"uretici : urun" adini döndürür, bulamazsa bos string döndürür.
		private String GetPortNameByPIDandVID(USB2SerialAdapter adapter){
			linuxUsbDeviceList=usbManagerLinux.getUsbDevices();
			
			String[] keys =linuxUsbDeviceList.keySet().toArray(new String[linuxUsbDeviceList.keySet().size()]);
		    Arrays.sort(keys);
		    Object[] usbdevicesArray=linuxUsbDeviceList.values().toArray();
		   
			String sonuc="";
			
			if(adapter!=null){
				// Integer.toHexString gives lowercase digits without leading zeros; for example,
				// vendor ID 0x67B becomes "67b" and is padded to "067b" so it can equal the
				// four-character form from getVID.
				String PIDport=Integer.toHexString(adapter.getProductId());
				String VIDport=Integer.toHexString(adapter.getVendorId());
				//hep 4 karekterli bir şekille getsin....
				while(!(VIDport.length()==4&&PIDport.length()==4)){
					// The VID is padded first; the PID is padded only once the VID has reached
					// four characters.
					if(VIDport.length()<4){
						VIDport="0"+VIDport;
					}
					else{
						PIDport="0"+PIDport;
					}
				}
				String VIDlinux;
				String PIDlinux;
				for (int i=0; i<keys.length; i++)
			    {
					
					PIDlinux=((UsbDeviceBase)usbdevicesArray[i]).getPID();
					VIDlinux=((UsbDeviceBase)usbdevicesArray[i]).getVID();	
					
					//jint olarak gelen pid ve vid değerlerini hex olrak çevirdim
					if(PIDport.equals(PIDlinux)&&VIDport.equals(VIDlinux)){
							// The name is built as "vendor : product" from the first device whose
							// IDs match.
							sonuc=((UsbDeviceBase)usbdevicesArray[i]).getReportedVendorName()+" : "+((UsbDeviceBase)usbdevicesArray[i]).getReportedProductName();
						break;
					}
			    }
			}

			return sonuc;
		}
	
	//Butonlar için
	@Override
	public void onClick(View v){
		// With no active adapter, the click only retries the automatic connection.
		if(mSelectedAdapter==null)  
		{
			Toast.makeText(this, getString(R.string.no_adapter_warning), Toast.LENGTH_SHORT).show();
	    	USB2SerialInterface.autoConnect(this,this);
		}
		else
		{
			
			// Stays disabled until UpdateDataResult ends the read as correct, failed or thrown.
			mReadMeterButton.setEnabled(false);
			mReceiveBox.setText("");
			inputBuffer = new StringBuilder();
			// The selected spinner position is used as an index into the BaudRate values.
			mSelectedAdapter.setCommSettings(USB2SerialInterface.BaudRate.values()[mBaudSpinner.getSelectedItemPosition()],
											 USB2SerialInterface.DataBits.DataBitsAndValues.DATA_7_BIT,
											 USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_EVEN,
											 USB2SerialInterface.StopBits.StopBitsAndValues.STOP_1_BIT);
			
			updateCurrentSettingsText();
			
			// Creating the handler here, on the UI thread, ties it to that thread's looper, so
			// UpdateDataResult can change views directly.
			if(updateHandler == null)
				  updateHandler = new Handler();

			
			// The read runs on its own thread, so its waits don't hold the screen.
			new Thread(ReadMeter).start();
		}				
	}
	
	Handler updateHandler;
	  Runnable ReadMeter = new Runnable() 
      {
          @Override
          public void run() 
          {
          	try
          	{
          		mSelectedAdapter.sendData(CommandSet.RequestMessage());
          		CommandSet.SleepThread(2000);
          		// After the 2 second wait, whatever has arrived so far is taken as the reply to
          		// the request.
          		String temp=inputBuffer.toString();
          		char hizKarakter='0';
          		// A reply of five characters or fewer leaves '0' as the character sent in the
          		// acknowledgement and the one the baud switch follows.
          		if(temp.length()>5){
          			// Index 4 is the fifth character of the reply.
          			hizKarakter=temp.charAt(4);
          		}
          		mSelectedAdapter.sendData(CommandSet.AcknowledgementMessage(hizKarakter));
          		// The same character picks the new baud rate.
          		// The port switches only after the acknowledgement is sent, with the 300 ms pause
          		// between them, so the acknowledgement goes out at the rate used for the request.
          		USB2SerialInterface.BaudRate.BaudRatesAndValues switchBaud=CommandSet.SwitchBauduKarakterdenBaudAl(hizKarakter);	
          		CommandSet.SleepThread(300);
          		mSelectedAdapter.setCommSettings(switchBaud,
          				 USB2SerialInterface.DataBits.DataBitsAndValues.DATA_7_BIT,
						 USB2SerialInterface.ParityOption.ParityOptionsAndValues.PARITY_EVEN,
						 USB2SerialInterface.StopBits.StopBitsAndValues.STOP_1_BIT);
          		    			
                  
          	} catch (Exception e)
          	{
          		// Any failure in the handshake is dropped, and the poll below still starts.
          		e.getLocalizedMessage();
          	}
          	// The poll starts 1 ms after the handshake, on the UI thread's handler.
          	updateHandler.postDelayed(UpdateDataResult, 1);
          }
      };


      
      Runnable UpdateDataResult = new Runnable() 
      {
          @Override
          public void run() 
          {
          		// The length from the previous poll is read back from the text box before it is
          		// overwritten.
          		lastBufferLength = mReceiveBox.length();
          		String temp = inputBuffer.toString();                   
          		mReceiveBox.setText(temp);
          		mReceiveBox.setSelection( temp.length() );
          		// Scrolls 150 pixels further on each poll so the newest text stays in view.
          		sv.scrollBy(0,150);
                
                
                try
            	{	
            		// A finished reply has 0x03 as its second-to-last character, and the last
            		// character is the check value passed to BccKontrolEt.
            		if(temp.length()>1 && temp.charAt(temp.length()-2)==0x03)
            		{
            			BCC = temp.charAt(temp.length()-1);
            			boolean result = CommandSet.BccKontrolEt(temp, BCC);            			
            			if(result)
						{
            				showToast(getString(R.string.correct_readout));
						}
						else
						{
							showToast(getString(R.string.readout_failed));
						}
            			mReadMeterButton.setEnabled(true);
            			lastBufferLength=0;
                		inputBufferReadCount = 0;
            		}
            		else
            		{
            			// An unchanged length counts toward the timeout.
            			if(temp.length() == lastBufferLength)
                		{
                			inputBufferReadCount++;
                		}
                		else
                		{
                			lastBufferLength=0;
                		}
            			// More than 30 such polls at 100 ms apart, about 3 seconds without growth,
            			// ends the read as failed.
            			if(inputBufferReadCount > 30)
            			{
            				inputBufferReadCount = 0;
            				showToast(getString(R.string.readout_failed));
            				mReadMeterButton.setEnabled(true);
            			}
            			else
            			{
            				updateHandler.postDelayed(this, 100);
            			}
            		}
            	}
            	catch(Exception e)
            	{
            		// An exception ends the poll and resets its state so the next click starts
            		// clean.
            		mReadMeterButton.setEnabled(true);
            		lastBufferLength=0;
            		inputBufferReadCount = 0;
            	}
          }
      };

	
	@Override
	public void onDataReceived(int id, byte[] data) 
	{
		
		char x01 = 0x01;
		char x60 ='`';
		// Every occurrence of the two characters 0x01 followed by '`' is cut out of each received
		// chunk.
		String x0160 =""+x01+x60;

		String receivedData = new String(data);
		while(receivedData.indexOf(x0160)>=0){
			if((receivedData.indexOf(x0160)+x0160.length())<receivedData.length()){
				receivedData=receivedData.substring(0, receivedData.indexOf(x0160))+
							receivedData.substring(receivedData.indexOf(x0160)+x0160.length());}
			else{
				receivedData=receivedData.substring(0,receivedData.indexOf(x0160));
				}
		}
		inputBuffer.append(receivedData);
		
		
	}
	/**
	 * Posts the toast to the UI thread, so it can be called from any thread.
	 */
	private void showToast(final String toast)
	{
		runOnUiThread(new Runnable() 
		{
			@Override
			public void run() 
			{
				Toast.makeText(ZRoboActivity.this, toast, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

}
