/*
 * Drives one USB serial dongle. connect picks a driver class from the device's vendor ID, sets
 * line parameters from its product ID and DeviceType, then starts the SerialConnection sender and
 * a ReadLoop thread. ReadLoop polls every 200 ms. For an RFPlayer it passes on commands from
 * JamalertServiceMainActivity.jammingText and flash requests. Each read goes to the two message
 * parsers and, while state is CONNECTED, to the sender. Bytes from onData and text from sendText
 * are written to the driver. A failed guard or an exception on any of these paths calls
 * notifyDisconnected, which uses the notified flag so that a DisconnectNotifier starts at most
 * once until that flag is cleared.
 */
package com.zaltenor.jamalert.service.logging;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import com.zaltenor.jamalert.service.JamalertServiceMainActivity;
import com.zaltenor.jamalert.service.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.Arrays;

public final class UsbDongle implements SerialConnection.DataListener {
	// hexadecimal character array for conversion
	protected static final char[] HEX_DIGITS = "0123456789ABCDEF".toCharArray();

	/**
	 * state
	 */
	public ConnectionState state;

	/**
	 * interface for dongle callbacks
	 */
	public interface DongleListener {
	}

	public String lastText = "";
	// counters
	int writeCount = 0;
	/**
	 * Obtained from the activity in the constructor; openDriver uses it to open a connection to
	 * the device.
	 */
	private final UsbManager usbManager;
	/**
	 * Set only by openDriver; it stays null for an unlisted vendor ID or when openDevice returns
	 * null.
	 */
	private com.a.a.a.a.e driver;
	private ReadLoop readLoop;
	// context
	Context context = JamalertServiceMainActivity.appContext;
	// handler
	Handler handler = new Handler();
	// device type, port number
	public DeviceType type;
	public int portNumber;
	/**
	 * Filled in by openDriver from the product ID and type, e.g. 1200 for TELEINFO on the shared
	 * product-ID branch.
	 */
	public int baudRate;
	private int retryCount = 0;
	// activity
	private Activity activity;

	/**
	 * Built with this dongle as its DataListener, but started only in connect after openDriver
	 * succeeds.
	 */
	private SerialConnection sender;

	/**
	 * listener for dongle callbacks
	 */
	private DongleListener listener;
	/**
	 * Holds openDriver's result. Each guard tests it before touching driver, so a failed open
	 * never dereferences a null driver.
	 */
	public Boolean connected = false;

	/**
	 * @param portNumber
	 * @param listener
	 */
	public UsbDongle(DeviceType deviceType, int portNumber, Activity activity, DongleListener listener) {

		this.type = deviceType;
		this.portNumber = portNumber;
		this.activity = activity;
		this.listener = listener;
		// The NOT_START state is recorded before the sender exists.
		onStateChanged(ConnectionState.NOT_START);
		sender = new SerialConnection(this, portNumber);
		usbManager = (UsbManager) activity.getSystemService(Context.USB_SERVICE);
	}

	/**
	 * Set when the first DisconnectNotifier starts. It is public and is never cleared inside this
	 * class.
	 */
	public Boolean notified=false;

	/**
	 * Copies each read to its exact length before handing it to driver.b, so a 2500-byte file goes
	 * out as chunks of 1024, 1024 and 452 bytes. The loop stops when read returns -1.
	 */
	private void readStream(InputStream in) throws IOException {
		byte[] buffer = new byte[1024];
		while (true)
		{
			int bytesRead = in.read(buffer);
			if (bytesRead == -1)
				break;
			byte [] chunk = Arrays.copyOf(buffer, bytesRead);
			Log.e("Jamalert", "len:" + bytesRead);
			driver.b(chunk);
		}
	}

	public static void processAntiJammerMessage(byte[] buffer, int count)
	{
		Log.d("Jamalert", "processAntiJammerMessage count :" + count);
		// Logs indexes 0 to 4 whatever count is, so the buffer must hold at least five bytes.
		// ReadLoop's 8096-byte buffer always does.
		Log.d("Jamalert", "D0:" + buffer[0] + " D1:" +buffer[1] + " D2:" +buffer[2]+  " D3:" +buffer[3]+ " D4:" +buffer[4] );
		// 'Z' 'I' header followed by type 1
		if ((buffer[0]==90) && 
				(buffer[1]==73) &&
				(buffer[2]==1))
		{
			String dump = "";
			for (int i = 0;i < count; i++)
			{
				int val = (int)buffer[i];
				// Masking gives the unsigned value, so byte -1 becomes 255. The same masking
				// applies to the three fields below.
				val = val & 0xFF;
				// Builds text like {0:90}{1:73}{2:1}, one pair per received byte.
				dump = dump + "{" + i + ":"+ val + "}";
			} 
			Log.d("Jamalert", "dump :" + dump);

			int pos_protocol =11;
			// The three fields at offsets 11, 12 and 13 are read only when count is at least 14.
			// They are only logged.
			if (count > pos_protocol+2)
			{
				int protocol = (int)buffer[pos_protocol];
				protocol = protocol & 0xFF;
				int infotype = (int)buffer[pos_protocol+1];
				infotype = infotype &0xFF; 
				int action = (int)buffer[pos_protocol+2];
				action = action &0xFF; 
				Log.d("Jamalert", "protocol :" + protocol);
				Log.d("Jamalert", "infotype :" + infotype);
				Log.d("Jamalert", "action :"+action );
			}
		}
	}


	private void notifyDisconnected()
	{
		// Both conditions are required: driver.a() must return true and no notifier may have
		// started yet. Repeated calls from the polling loop therefore start one thread at most.
		if ((driver.a() == true) && (notified==false))
		{
			notified = true;
			try {
				DisconnectNotifier notifier = new DisconnectNotifier(this);
				notifier.start();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	}

	public static void handleInfoMessage(byte[] buffer,int count) {
		String theMessage;
		// text message starting with "ZIA55"
		if ((buffer[0] == 90)
				&& (buffer[1] == 73)
				&& (buffer[2] == 65)
				&& (buffer[3] == 53)
				&& (buffer[4] == 53)) {
			// Decodes all count bytes with the platform charset and passes on the text after the
			// 5-byte header, so ZIA55hello yields hello.
			theMessage = new String(buffer, 0, count, Charset.defaultCharset());
			JamalertServiceMainActivity.setReceivedMessage(theMessage.substring(5));
		}
	}


	/**
	 * The vendor ID selects one of three driver classes. An unlisted vendor, or a null connection,
	 * leaves driver null and returns false. After driver.b(), a true driver.a() triggers
	 * notifyDisconnected and returns false. Otherwise the product ID and type pick the line
	 * parameters. The arguments to driver.a are in the order baud, data bits, stop bits, parity,
	 * as the RS232SERIAL branch's variable names show. An IOException also returns false.
	 */
	private boolean openDriver(UsbDevice device) {
		int vendorId = device.getVendorId();
		if (vendorId == 1027) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null) {
				driver = new com.a.a.a.a.d(device, connection);
			} else {
				driver = null;
			}
		} else if (vendorId == 4292) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null) {
				driver = new com.a.a.a.a.c(device, connection);
			} else {
				driver = null;
			}
		} else if (vendorId == 1624) {
			UsbDeviceConnection connection = usbManager.openDevice(device);
			if (connection != null) {
				driver = new com.a.a.a.a.a(device, connection);
			} else {
				driver = null;
			}
		} else {
			driver = null;
		}
		if (driver != null) {
			try {
				driver.b();
				if (driver.a())
				{
					notifyDisconnected();
					return false;
				}
				
				switch(driver.c().getProductId()) {
				case 0x0200:
					baudRate = 115200;
					driver.a(baudRate, 8, 0, 0);
					break;
				// On this product ID only RFMBUS runs at 57600; every other type runs at 115200.
				case 60000:
					if (this.type == DeviceType.RFMBUS) {
						baudRate = 57600;
						Log.d("Jamalert", "RFMBUS baudrate:"+baudRate);
						
						driver.a(baudRate, 8, 1, 0);
					}
					else
					{
						baudRate = 115200;

						driver.a(baudRate, 8, 1, 0);
					}
					break;
				// Both product IDs share one branch, where the DeviceType alone selects the
				// settings.
				case 24577:
				case 24597:
					if (this.type == DeviceType.RS232SERIAL) {
						int defaultBaudrate = 38400;
						int defaultDatabits = 8;
						int defaultStopbits = 1;
						int defaultParity = 0;
			    		SharedPreferences settings = context.getSharedPreferences("com.zaltenor.jamalert.service.PrefsFile", Context.MODE_PRIVATE);
			    		String storedParams = settings.getString("RS232SERIAL", null);
			    		String[] params;
			    		// stored as "baudrate,databits,stopbits,parity"
			    		if ((storedParams != null) && ((params=storedParams.split(",")).length == 4))
			    		{
				    		defaultBaudrate =Integer.valueOf(params[0]);
				    		defaultDatabits =Integer.valueOf(params[1]);
				    		defaultStopbits =Integer.valueOf(params[2]);
				    		defaultParity =Integer.valueOf(params[3]);
			    		}
						baudRate = defaultBaudrate;
						driver.a(baudRate, defaultDatabits, defaultStopbits, defaultParity);
					}
					else if (this.type == DeviceType.TELEINFO) {
						baudRate = 1200;
						driver.a(baudRate, 7, 1, 1);
					}
					else if (this.type == DeviceType.RFXCOM) {
						baudRate = 38400;
						driver.a(baudRate, 8, 1, 0);
					}
					else if (this.type == DeviceType.ENOCEAN) {
						baudRate = 57600;
						driver.a(baudRate, 8, 1, 0);
					}
					else
					{
						// other device types
						baudRate = 115200;
						driver.a(baudRate, 8, 1, 0);
					}
					break;
				default:
					// An unlisted product ID returns false even though the driver was opened, so
					// connect starts neither thread.
					return false;
				}
				return true;

			} catch (IOException e) {
				return false;
			}
		} else {
			return false;
		}
	}

	/**
	 * Streams the first file listed under the rfplayerUpgrade asset folder to the driver through
	 * readStream. The stream is closed even if sending fails. statusText changes only after the
	 * whole file was sent. It returns false when the listing fails or is empty, or on an I/O
	 * error.
	 */
	private boolean flashUpdate() {
		String path="rfplayerUpgrade";
		AssetManager amanager=context.getAssets();
		String[] files = null;                 
		try {
			files = amanager.list(path);
		} catch (IOException e) { 
			Log.e("Zihome", "Failed to get asset file list.", e);
			return false;
		}
		if ((files == null)||(files.length == 0)) {          
			return false;
		}
		String fileName = files[0];
		Log.e("Jamalert", "open update file: "+ fileName);
		InputStream in;
		try {
			in = amanager.open(path+"/"+fileName);

			try {
				readStream(in);
			} finally {
				in.close();
			}
			JamalertServiceMainActivity.statusText="Flashing !";
			return true;

		} catch (IOException e) {
			Log.e("Jamalert", "Failed to send to USB asset file: "+ fileName, e);
			return false;
		}
	}



	/**
	 * The frequency commands are sent only when the threshold is above 5. The jamming threshold and
	 * trace commands are always sent.
	 */
	public final void initRfplayer() {
		sendText("\r\n");
		sendText("ZIA++RECEIVER +*\r\n");
		sendText("ZIA++RECEIVER +*\r\n");
		if (JamalertServiceMainActivity.jamThreshold > 5)
		{
			sendText("ZIA++FREQ L 433920\r\n");
			sendText("ZIA++FREQ H 868350\r\n");
		}
		sendText("ZIA++JAMMING  "+JamalertServiceMainActivity.jamThreshold+"\r\n");
		sendText("ZIA++TRACE -* +JAMMING\r\n");
		
		JamalertServiceMainActivity.rfPlayerReady = true;
		JamalertServiceMainActivity.dongleStateChanged = true;
		// The status text comes from resources, so it follows the device locale.
		JamalertServiceMainActivity.statusText = context.getResources().getString(R.string.rfplayer_detected);
	}

	/**
	 * The read thread starts only when openDriver succeeds, and an RFPlayer's initRfplayer runs
	 * after the thread has started.
	 */
	public final void connect(UsbDevice device) {
		// The device is kept before opening, so the field is set even when openDriver fails.
		this.device = device;
		connected = openDriver(device);
		if (connected) {
			sender.start();
			readLoop = new ReadLoop();
			new Thread(readLoop).start();

			// initRfplayer writes through sendText, which returns early unless connected is true,
			// so it must come after openDriver's result has been stored.
			if (type == DeviceType.RFPLAYER) initRfplayer();
		}
	}



	/**
	 * connection state callback
	 * @param state
	 */
	@Override
	public final void onStateChanged(ConnectionState state) {
		// Only the field is updated; the listener check has no body.
		this.state = state;
		if (this.listener != null) {
		}


	}

	public final void sendText(String text) {
		// String.getBytes() without arguments uses the platform default charset.
		byte[] txdata = text.getBytes();
		try {
			// The check on connected comes first so that driver.a() is never evaluated while
			// driver may still be null.
			if ((connected==false) || (driver.a() == true))
			{
				notifyDisconnected();
				return;
			}
			int nbBytes =driver.b(txdata);
			if (nbBytes > 0)
			{
			}

		} catch (Exception e) {
			e.printStackTrace();
			Writer buffer = new StringWriter();
			PrintWriter pw = new PrintWriter(buffer);
			e.printStackTrace(pw);

			// Any write exception is handled as a disconnection.
			notifyDisconnected();

		}

	}

	UsbDevice device = null;


	/**
	 * Polls forever; the while loop has no exit.
	 */
	final class ReadLoop implements Runnable {
		@Override
		public final void run() {
			int count;
			while (true) {
				SystemClock.sleep(200);
				if ((connected==false) ||(driver.a() == true))
				{
					// While disconnected each pass waits 1.2 s in all. notifyDisconnected runs
					// every pass, but the notified flag lets only the first call start a notifier.
					SystemClock.sleep(1000);
					Log.d("UsbTcpServer", "Read error - Usb device not connect");
					notifyDisconnected();
					continue;
				}
				// Read once: another thread may set a new command meanwhile.
				String jammingText = JamalertServiceMainActivity.jammingText;
				if (type == DeviceType.RFPLAYER && jammingText != null)
				{
					if (jammingText.equals("INIT")) {
						Log.d("UsbTcpServer", "RE-INIT!");
						initRfplayer();
					}
					else
						sendText("ZIA++"+jammingText+"\r\n");
					// The command is cleared after one send, so each pending value is handled at
					// most once by this loop; a newer one set meanwhile is kept for the next pass.
					// "INIT" triggers a full re-initialisation rather than being sent as text.
					if (JamalertServiceMainActivity.jammingText == jammingText)
						JamalertServiceMainActivity.jammingText= null;
				}
				if (type == DeviceType.RFPLAYER && JamalertServiceMainActivity.flashRequested == true)
				{
					flashUpdate();
					// The request is cleared whatever flashUpdate returns, so a failed flash is
					// not retried until a new request is made.
					JamalertServiceMainActivity.flashRequested=false;
				}
				// A fresh zeroed buffer each pass means that, when count is below 5, the parsers'
				// fixed index checks see zeros rather than bytes left from an earlier read.
				byte[] readBuffer = new byte[8096]; 

				try {
					count = driver.a(readBuffer);
					if (count > 0)
					{
						handleInfoMessage(readBuffer,count);
						processAntiJammerMessage(readBuffer,count);

						// In any other state the bytes are parsed locally and then dropped.
						if (state == ConnectionState.CONNECTED) {
							sender.write(readBuffer, count);
						}
					}
				} catch (Exception e) {
					// The exception is printed and the loop continues with the next poll.
					e.printStackTrace();
					Writer buffer = new StringWriter();
					PrintWriter pw = new PrintWriter(buffer);
					e.printStackTrace(pw);

					// the string representation of exception
					String exceptionAsString = buffer.toString();
				}	

			}
		}
	}


	@Override
	public final void onData(byte[] data) {
		// Counts every call, including calls rejected by the guard below.
		writeCount++;
		try {
			if ((connected==false) || (driver.a() == true))
			{
				notifyDisconnected();
				return;
			}
			// The guard has the same order as in sendText: connected is tested first, and any
			// exception is handled as a disconnection.
			int nbBytes =driver.b(data);
			if (nbBytes > 0)
			{

			}

		} catch (Exception e) {
			e.printStackTrace();
			Writer buffer = new StringWriter();
			PrintWriter pw = new PrintWriter(buffer);
			e.printStackTrace(pw);

			// the string representation of exception
			String exceptionAsString = buffer.toString();

			notifyDisconnected();

		}



	}

}
