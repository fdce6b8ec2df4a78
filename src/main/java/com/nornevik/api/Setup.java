/*
 * Holds the device streams and licence state that the library shares, and activates the library
 * from an encrypted licence resource stored next to this class. blActivateLibrary opens that
 * resource, decryptDevData turns it into trimmed text fields, and those fields choose demo, full
 * or device-list mode through the setters, sometimes showing a timed dialog (sampledialog) or a
 * warning box (showDialogBox). blInitialize stores the input and output streams. It shares
 * blAlreadyActivated with blActivateLibrary, so once either one succeeds, later calls to both
 * return true at once. The Logd/Loge/Logi/Logv helpers print only while the static help flag is
 * set.
 */
package com.nornevik.api;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Setup
	{
	static final String SDK = "Lilly Prowess ";
	private static final String sSdkVersion = "0.07f ";
	/**
	 * Already contains both the SDK prefix and the version, so passing TAG to the Log helpers,
	 * which add them again, puts each one in the tag twice.
	 */
	static final String TAG = SDK + "Setup " + sSdkVersion;

	/**
	 * Static debug switch shared by every instance; volatile so a change made on one thread is
	 * seen by the timer and dialog threads.
	 */
	static volatile boolean help = false;
	private boolean bInitialisationStatus = false;
	byte[] cmd = new byte[10];

	static final int PRINTER_MAGCARD = 0x01;
	static final int FPS				= 0x02;

	static final int PRIMARY_SMARTCARD = 0x03;
	static final int SECONDARY_SMARTCARD = 0x04;

	static final int SERIAL_PORT = 0x05;
	static final int SAM = 0x06;

	static final int GPS = 0x07;
	static final int CLSCR = 0x08;

	static final int INVALIDMODE = -25;

	/**
	 * These public result codes are small negative ints written in hex: SUCCESS is -1, FAILURE -2,
	 * PARAM_ERROR -3, NO_RESPONSE -4 and TIME_OUT -5.
	 */
	public static final int SUCCESS = 0xffffffff;

	public static final int FAILURE = 0xfffffffe;

	public static final int PARAM_ERROR = 0xFFFFFFFD;
	public static final int NO_RESPONSE = 0xFFFFFFFC;
	public static final int TIME_OUT = 0xFFFFFFFB;
	/**
	 * As two's-complement ints, PACKET_ERROR is -35, NOT_ACTIVATED -30, DEMO_VERSION -32 and
	 * INVALID_DEVICE_ID -33, while INVALIDMODE above is -25.
	 */
	public static final int PACKET_ERROR = 0xfffffFDD;
	public static final int NOT_ACTIVATED = 0xfffffFE2;
	public static final int DEMO_VERSION = 0xfffffFE0;
	public static final int INVALID_DEVICE_ID = 0xffffffDF;

	/**
	 * Device streams set through setInpStGlb/setOutstGlb, in practice only by blInitialize; they
	 * stay null until it succeeds.
	 */
	InputStream InpStGlb;
	OutputStream OutstGlb;
	/**
	 * Latch shared by blInitialize and blActivateLibrary; once true, both return true without
	 * doing any work.
	 */
	private volatile boolean blAlreadyActivated = false;

	boolean isInitialised()
		{
		return bInitialisationStatus;
		}

	void setInitialization(boolean bInitialize)
		{
		this.bInitialisationStatus = bInitialize;
		}

	InputStream getInpStGlb()
		{
		return InpStGlb;
		}

	void setInpStGlb(InputStream inpStGlb)
		{
		this.InpStGlb = inpStGlb;
		}

	OutputStream getOutstGlb()
		{
		return OutstGlb;
		}

	void setOutstGlb(OutputStream outstGlb)
		{
		this.OutstGlb = outstGlb;
		}

	public Setup()
		{
		blAlreadyActivated = false;
		}

	/**
	 * Builds the log tag as SDK + tag + version, so callers pass only the short component name;
	 * nothing is written while help is false.
	 */
	static void Logd(String tag, String message)
		{

		if (help)
			{

			Log.d(SDK + tag + sSdkVersion, message);

			}
		}

	static void Loge(String tag, String message)
		{

		if (help)
			{

			Log.e(SDK + tag + sSdkVersion, message);

			}
		}

	static void Logi(String tag, String message)
		{

		if (help)
			{

			Log.i(SDK + tag + sSdkVersion, message);

			}
		}

	static void Logv(String tag, String message)
		{

		if (help)
			{

			Log.v(SDK + tag + sSdkVersion, message);

			}
		}

	/**
	 * The Timer is static but the task is per instance, so a second instance that starts a timer
	 * replaces the one the first instance would cancel.
	 */
	private static Timer timer;
	private TimerTask task;
	/**
	 * Delay in milliseconds before timeOutTask fires, which gives an 8 second window.
	 */
	private long timeOut = 8000;
	/**
	 * Set to true by the timeout task when the delay passes; nothing in this class clears it, so a
	 * caller that polls it must reset it before waiting again.
	 */
	private static volatile boolean toWaitForResponse = false;

	/**
	 * The returned task raises toWaitForResponse and then tears down the shared timer, so each
	 * timeout fires only once.
	 */
	private TimerTask timeOutTask()
		{
		TimerTask timer = new TimerTask() {
			@Override
			public void run()
				{
				if (help)
					{
					Logd(TAG, "<<<< Timeout Happened >>>>");
					}
				toWaitForResponse = true;
				cancelTimer();
				}
		};
		return timer;
		}

	/**
	 * Creates a fresh Timer for each wait. Any exception while scheduling is swallowed, which
	 * leaves no timeout armed.
	 */
	private void startTimer()
		{

		try
			{
			timer = new Timer();

			task = timeOutTask();

			if (help)
				{
				Logd(TAG, "<<<<< Timer Started >>>>>");
				}

			timer.schedule(task, timeOut);

			}
		catch (Exception e)
			{

			}

		}

	/**
	 * Runs both from the timeout task and from callers. If timer is already null, the
	 * NullPointerException is caught, so calling it twice has no effect.
	 */
	private void cancelTimer()
		{
		try
			{
			timer.cancel();
			task = null;
			timer = null;

			if (help)

				{
				Logd(TAG, "<<<<< Timer Canceled >>>>>");
				}

			}
		catch (Exception e)
			{

			}

		}

	// Stores the device streams and marks the library as initialised
	private boolean blInitialize(InputStream inSt, OutputStream outSt)
		{
		// Returning early here also skips storing inSt and outSt, so streams passed after
		// activation are ignored.
		if (blAlreadyActivated)
			return true;

		// Both streams are required; a null for either leaves the initialised flag unchanged and
		// reports failure.
		if ((inSt == null) || (outSt == null))

			return false;

		try
			{
			setInpStGlb(inSt);
			setOutstGlb(outSt);

			if (help)
				{
				Logd(TAG, "Initialising the library");
				}
			this.setInitialization(true);
			// Setting the latch last means a failure above leaves the library free to try
			// initialising again.
			blAlreadyActivated = true;

			return true;
			}
		catch (Exception e)
			{
			this.setInitialization(false);
			if (help)
				{
				Logd(TAG, "Setup Activation Exception");
				e.printStackTrace();
				}
			return false;
			}
		}

	/**
	 * DEMO_MODE is the default held in CurrLicense; the other values are chosen from field 5 of
	 * the decrypted licence.
	 */
	enum LicnseTypes
		{
		DEMO_MODE, FULL_VERSION, DEVICE_LIST, VALIDITY
		}
	private static final String WARNING_DEMO = 
            "The Falcon Prowess SDK library being used by this Application is a demo version only.\n" +
            "Rights reserved by Northwind Devices Co.";
	 private static final String ALEART_Title = "Falcon Prowess SDK";
	 private static final String WARNING_DEMO_USE = "This License is a Demo Version of SDK\nPartially Activated";
	 private static final String WARNING_ILLEGAL = "This is an Illegal Version of Prowess SDK and is Inactivated";
	 /**
	  * Context of the last activation call, kept for later use by the instance.
	  */
	 LicnseTypes CurrLicense = LicnseTypes.DEMO_MODE;
	 Context contextofApplication;

	 LicnseTypes getCurrLicense() {
		return CurrLicense;
	}

	void setCurrLicense(LicnseTypes currLicense) {
		CurrLicense = currLicense;
	}
	/**
	 * Demo and full flags are set together by blActivateLibrary on each outcome, and
	 * isLibActivated reads only the full flag.
	 */
	private boolean bDemoMode = false;
	boolean isDemoMode()
		{
		return bDemoMode;
		}

	void setDemoMode(boolean bDemoMode)
		{
		this.bDemoMode = bDemoMode;
		}

	private boolean bFullMode = false;

	boolean isFullMode()
		{
		return bFullMode;
		}

	void setFullMode(boolean bFullMode)
		{
		this.bFullMode = bFullMode;
		}

	/*
	 * Returns whether the library is activated with a full licence
	 * 
	 * @return true if running in full mode, false otherwise.
	 */
	public boolean isLibActivated()
		{
		return isFullMode();
		}

	/**
	 * False only for a Device_List licence; every other outcome of blActivateLibrary sets it to
	 * true.
	 */
	private volatile boolean bDeviceVerified = false;

	boolean isDeviceVerified()
		{
		return bDeviceVerified;
		}

	void setDeviceVerified(boolean bDeviceVerified)
		{
		this.bDeviceVerified = bDeviceVerified;
		}

	/**
	 * Passes a null stream to the stream overload, so iRawFileId takes no part in activation.
	 */
	public boolean blActivateLibrary(Context context, int iRawFileId)
		{
		return blActivateLibrary(context, null);			
		}
	
	// Key used to decrypt the bundled licence file
	private static String linkit = "YOUR_16_BYTE_KEY";
	/**
	 * Decides the licence mode from the resource "licencenodlg", not from inStLicenseFile. Returns
	 * true and latches activation for demo or full licences. Returns false without latching when
	 * the licence is unreadable, has the wrong marker line, or field 5 is unrecognised, so a later
	 * call tries again.
	 */
	public boolean blActivateLibrary(Context context, InputStream inStLicenseFile)
		{


		 this.contextofApplication = context;
		if (blAlreadyActivated)
			return true;
		
		// getResource returns null when the resource is absent; openStream then throws, the catch
		// below logs it, and istream stays null.
		URL resTop = Setup.class.getResource("licencenodlg");
  		InputStream istream = null;
  		
  		try {
  	
  			istream = (InputStream) resTop.openStream();
  		} catch (Exception e) {
  			Log.e(TAG, "License File Error");
  			e.printStackTrace();
  		}

		try
			{
			// With a null istream, the first read inside decryptDevData throws, and control drops
			// to the outer catch, which selects demo mode and shows the warning box.
			BufferedInputStream is = new BufferedInputStream(istream);
			if(help)
				Log.d(TAG, "Enq/Deq Just Started....!");
			String[] dataFields = decryptDevData(is, linkit);			

			if(help)
				{
				
				Log.e(TAG,"---*---*---*---*---");
				Log.d(TAG,"Setup 0 Library           : " +dataFields[0]);
				Log.d(TAG,"Setup 1 Cutomer Name      : " +dataFields[1]);
				Log.d(TAG,"Setup 2 Customer Address  : " +dataFields[2]);
				Log.d(TAG,"Setup 3 Customer City     : " +dataFields[3]);
				Log.d(TAG,"Setup 4 Status Alert Box  : " +dataFields[4]);
				Log.d(TAG,"Setup 5 Demo/Full Versoin : " +dataFields[5]);
				Log.d(TAG,"Setup 6 Issue Date        : " +dataFields[6]);
				Log.d(TAG,"Setup 7 Additioanl        : " +dataFields[7]);
				Log.d(TAG,"Setup 8 Additioanl        : " +dataFields[8]);
				Log.d(TAG,"Setup 9 Additional        : " +dataFields[9]);
				Log.e(TAG,"---*---*---*---*---");
			}
			
			
			//Check for Correctness of data received.
			boolean executionDemo = false;
			boolean executionFull = false;
			boolean showAlartBox = true;
			// Field 0 is a marker line; any other value takes the else branch at the bottom, which
			// shows WARNING_DEMO and returns false.
			if(dataFields[0].equals("Prowess_Licence"))
				{
				Logd(TAG,"Proper Library");
				 // Only this exact text suppresses the branded dialog; any other value leaves
				 // showAlartBox true.
				 if(dataFields[4].equals("Dont_Disp_AlertBox")) 		
					showAlartBox = false;
				 if(dataFields[5].equals("Demo_Version"))
					{
					executionDemo = true;
						setCurrLicense(LicnseTypes.DEMO_MODE);
						setDeviceVerified(true);
					}
				 // Full_Version, Device_List and Validity all count as full execution, but only
				 // the first two set a licence type here; Validity keeps whatever type was set
				 // before.
				 if(dataFields[5].equals("Full_Version") || dataFields[5].equals("Device_List") || dataFields[5].equals("Validity") )
					{
					executionFull = true;
						
				 	if(dataFields[5].equals("Full_Version")){
				 		setCurrLicense(LicnseTypes.FULL_VERSION);
				 		setDeviceVerified(true);
				 		}
				 	else if(dataFields[5].equals("Device_List")){
					 		setCurrLicense(LicnseTypes.DEVICE_LIST);
					 		// A device-list licence leaves the device unverified, unlike every
					 		// other path in this method.
					 		setDeviceVerified(false);
					 		String toDeviceList = "";
							 toDeviceList = toDeviceList + ("Falcon Prowess SDK is Licensed to " + dataFields[1] + " " + dataFields[3]);
							if(!toDeviceList.contains("Northwind"))
								toDeviceList = toDeviceList + " Issued by Northwind Devices Co. Springfield";							
									
								String toCompleteList = "";
								toCompleteList = toCompleteList + "\nLicensed to connect with below devices\n\n";
								// Lines from index 10 onward are device entries; decryptDevData
								// left them without the "label:" stripping applied to the first
								// ten. For example, a 12-line licence lists two devices.
								for(int i = 10; i < dataFields.length; i++)
								{
									toCompleteList = toCompleteList.concat(dataFields[i].trim() + "\n");
								}
								Log.i(TAG, toDeviceList);
								Log.i(TAG, toCompleteList);
					 		}
				 		}
				 // Declared outside the showAlartBox block so the demo and full log lines below
				 // can print it, empty when the dialog is suppressed.
				 String toAleartBox = "";
				 if(showAlartBox)
				 	{
					 	String CustName = dataFields[1];
					 	String CustCity = dataFields[3];
					 	if(help)
							{
					 		Log.d(TAG, "Setup Show Aleart Box");
							Log.d(TAG, "Setup Name: "+CustName);
							Log.d(TAG, "Setup City: "+CustCity);
							}
					 	
					 	toAleartBox = toAleartBox + "Northwind Devices Co. " + "\n";
					 	// The demo text is appended after the header line, but the illegal warning
					 	// replaces the whole message, header included.
					 	if(executionDemo)
					 		{
					 			toAleartBox = toAleartBox + WARNING_DEMO_USE;
					 		}
					 	else if(!executionFull)
					 		{
					 			toAleartBox = WARNING_ILLEGAL;
					 		}

						if (help)
							Log.d(TAG, ">>>>>>>>>>>>>>> Msg Preparation ????");

					 	String toDeviceList = "";
					 	String toCompleteList = "";
					 	if(executionFull)
						{
							if (help)
								Log.d(TAG, ">>>>>>>>>>>>>>> In Full mode");
							
							// Rebuilds the device list for the dialog; the dialog shows only the
							// header in toDeviceList, and toCompleteList is not passed on.
							if (dataFields[5].equals("Device_List")) {

								setCurrLicense(LicnseTypes.DEVICE_LIST);
								if (help)
									Log.d(TAG, ">>>>>>>>>>>>>>> Type Device_List ");
								toDeviceList = toDeviceList + "Northwind Devices Co. " + "\n";

								toCompleteList = toCompleteList + "\n" + "Licensed to connect with below devices" + "\n" + "\n";

								for (int i = 10; i < dataFields.length; i++) {
									toCompleteList = toCompleteList.concat(dataFields[i].trim() + "\n");

								}
							}


						}

					 	String tit = "Version: " + sSdkVersion;
						// For a Device_List licence the dialog shows the header text; every other
						// licence shows toAleartBox, which is also logged.
						if(getCurrLicense() == LicnseTypes.DEVICE_LIST)
					 		sampledialog(context, tit, toDeviceList);
					 	else {
						sampledialog(context, tit, toAleartBox);
							Log.i(TAG, toAleartBox);
						}
				 	}
				 // Both operands are plain booleans, so the non-short-circuit & gives the same
				 // result as &&.
				 if(executionDemo & !executionFull)
					{
					 if(help)
						 Log.d(TAG,"Setup Running in Demo Mode " + toAleartBox);
					 setCurrLicense(LicnseTypes.DEMO_MODE);
						setDeviceVerified(true);
					
					setDemoMode(true);
					setFullMode(false);
					if(help)
						Log.d(TAG, "Setup Hi.demo......... " +bDemoMode);
					}
				else if(!executionFull)
					{
					// Reached when field 5 matched no known value. The library falls back to demo
					// state but returns false without setting blAlreadyActivated.
					setDemoMode(true);
					setCurrLicense(LicnseTypes.DEMO_MODE);
					setDeviceVerified(true);
					setFullMode(false);
					if(help)
						Log.d(TAG, "Setup Improper Library1");
					return false;
					}
				else
					{
					 if(help)
						 Log.d(TAG,"Setup Running in Full Mode " + toAleartBox);
					// Only this branch sets the full flag, which is what isLibActivated reports.
					setFullMode(true);
					setDemoMode(true);
					if(help)
						Log.d(TAG, "Setup Hi.full......... " +bFullMode);
					}
					
				}
			else
				{
				 if(help)
					 Log.d(TAG,"Setup Improper License String");
				setDemoMode(true);
				setFullMode(false);
				setCurrLicense(LicnseTypes.DEMO_MODE);
				setDeviceVerified(true);
				showDialogBox(context, ALEART_Title, WARNING_DEMO);
				return false;
				}
			
			// Reached only by the demo and full branches; the other outcomes return earlier.
			blAlreadyActivated = true;
			return true;
			
			}
		catch (Exception e)
			{
			// Any exception from reading, decrypting, indexing the fields or building the dialog
			// ends here, with the same state and warning as a bad marker line.
			setDemoMode(true);
			setFullMode(false);
			setCurrLicense(LicnseTypes.DEMO_MODE);
			setDeviceVerified(true);
			showDialogBox(context, ALEART_Title, WARNING_DEMO);

			if (help)
				{
				Log.d(TAG, "Setup Activation Exception");
				e.printStackTrace();
				}
			return false;
			}		
		
		}
	/**
	 * CFB8 uses one 16-byte AES block as the IV, which the licence resource stores in front of the
	 * ciphertext.
	 */
	private static final int IV_LENGTH = 16;
	  /**
	   * Reads the IV, decrypts the rest of the stream with AES in CFB8 mode, and returns its
	   * lines. Each of the first ten lines is cut to the text after its first colon and trimmed,
	   * so "Status : Demo_Version" becomes "Demo_Version". A line with no colon stays whole,
	   * because indexOf returns -1 and substring(0) is the full line.
	   */
	  private static String[] decryptDevData(InputStream in, String password)
	      throws Exception {
	    byte[] iv = new byte[IV_LENGTH];
	    // One read is expected to fill all 16 bytes; the count it returns is not checked.
	    in.read(iv);
	    
	    if(help)Log.d(TAG, ">>> Decrypting");

	    Cipher cipher = Cipher.getInstance("AES/CFB8/NoPadding");
	    // The key is the password's bytes in the platform default charset; AES accepts only 16, 24
	    // or 32 bytes, and any other length makes init throw.
	    SecretKeySpec keySpec = new SecretKeySpec(password.getBytes(), "AES");
	    IvParameterSpec ivSpec = new IvParameterSpec(iv);
	    cipher.init(Cipher.DECRYPT_MODE, keySpec, ivSpec);
	    in = new CipherInputStream(in, cipher);
	    byte[] buf = new byte[1024];
	    int numRead = 0;
	    StringBuffer stBuf = new StringBuffer();
	    // Each chunk is turned into text separately with the default charset, so a multi-byte
	    // character split across two 1024-byte reads decodes wrongly.
	    while ((numRead = in.read(buf)) >= 0) {
	        stBuf = stBuf.append(new String(buf, 0, numRead));
	    }
	    String stFinal = stBuf.toString();
	    if(help)Log.d(TAG, "Decoded Data : \n"+stFinal);
	    // Lines are split on "\n" alone, so a "\r" from CRLF text stays on lines past index 9,
	    // which are not trimmed here; blActivateLibrary trims them when it lists devices.
	    String[] stFinalData = stFinal.split("\n");
	    if(help)Log.d(TAG, "Decoded Data Lines: " + stFinalData.length);
	    for(int i = 0; i< stFinalData.length; i++)
	    	{
	    	// the first ten lines are "label: value" pairs
	    	if(i<10)
	    		stFinalData[i] = stFinalData[i].substring(stFinalData[i].indexOf(":")+1).trim();
	    	if(help)Log.d(TAG, "Data i : "+(i+1)+" : " + stFinalData[i].trim()); 
	    	}


	    if(help)Log.d(TAG, ">>> Decrypting Over "+stFinalData.length);
	    return stFinalData;
	  }

	/**
	 * Shows a borderless dialog with the "support" image, the version line and the message, then
	 * dismisses it after three seconds. It never waits for the user.
	 */
	private void sampledialog(Context context, String Version, String Message)
	{
	// A missing resource makes openStream throw NullPointerException, which the IOException catch
	// below does not cover, so it reaches blActivateLibrary's catch.
	URL resTop = Setup.class.getResource("support");
	  InputStream isTop = null;
	  Bitmap bmpProwessTop = null;
	  try 
	  	{
		  isTop = (InputStream) resTop.openStream();
		  // decodeStream returns null for data it cannot decode, and the ImageView then shows
		  // nothing.
		  bmpProwessTop = BitmapFactory.decodeStream(isTop);
		  isTop.close();
	  	} 
	  catch(IOException e) 
	  	{
		  if (help) Log.i(TAG, "Image 1 Error");
		  e.printStackTrace();
	  	}
	  
	// A new Dialog is created on each call, so repeated activations stack separate dialogs.
	final Dialog dialog = new Dialog(context);
    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    

   // Black padded column holding three rows: the image across the full width, the version on the
   // right, and the message on the left.
   LinearLayout llParent = new LinearLayout(context);
   llParent.setOrientation(LinearLayout.VERTICAL);
   ViewGroup.LayoutParams llParentParams = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.FILL_PARENT);
   llParent.setLayoutParams(llParentParams);
   llParent.setGravity(Gravity.CENTER_HORIZONTAL);
   llParent.setPadding(5,5,5,5);
   llParent.setBackgroundColor(Color.BLACK);

   // The column sits inside a ScrollView so a long device list can still be read on a small
   // screen.
   ScrollView scv = new ScrollView(context);
   ViewGroup.LayoutParams scvParams = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   scv.setLayoutParams(scvParams);
	   
   LinearLayout llChild1 = new LinearLayout(context);
   llChild1.setOrientation(LinearLayout.HORIZONTAL);
   ViewGroup.LayoutParams llChild1Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   llChild1.setLayoutParams(llChild1Params);
   llChild1.setGravity(Gravity.LEFT);
   
   //add ImageView
   ImageView imgChild11 = new ImageView(context);
   ViewGroup.LayoutParams imgChild11Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   imgChild11.setLayoutParams(imgChild11Params);
   imgChild11.setImageBitmap(bmpProwessTop);
   imgChild11.setScaleType(ImageView.ScaleType.FIT_XY);
   llChild1.addView(imgChild11);
   llParent.addView(llChild1);

   
   LinearLayout llChild2 = new LinearLayout(context);
   llChild2.setOrientation(LinearLayout.HORIZONTAL);
   ViewGroup.LayoutParams llChild2Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   llChild2.setLayoutParams(llChild2Params);
   llChild2.setGravity(Gravity.RIGHT);
   llChild2.setPadding(5,5,5,5);
   
   //add TextView
   TextView tvChild21 = new TextView(context);
   tvChild21.setTextColor(Color.WHITE);
   tvChild21.setText(Version);
   tvChild21.setTextAppearance(context, android.R.style.TextAppearance_Medium);    
   llChild2.addView(tvChild21);
   llParent.addView(llChild2);
   
   LinearLayout llChild3 = new LinearLayout(context);
   llChild3.setOrientation(LinearLayout.HORIZONTAL);
   ViewGroup.LayoutParams llChild3Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   llChild3.setLayoutParams(llChild3Params);
   llChild3.setGravity(Gravity.LEFT);
   llChild3.setPadding(5,5,5,5);
   
   //add TextView
   TextView tvChild31 = new TextView(context);
   tvChild31.setTextColor(Color.WHITE);
   tvChild31.setText(Message);
   tvChild31.setTextAppearance(context, android.R.style.TextAppearance_Medium);    
   llChild3.addView(tvChild31);
   llParent.addView(llChild3);
   
   // The ScrollView, not the column, is the dialog's content view; the column is its only child.
   scv.addView(llParent);
   
   //add dialog
   dialog.setContentView(scv, new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.FILL_PARENT));
   dialog.show();

   // The sleep runs on its own thread so the caller, usually the UI thread, is not blocked.
   // Exceptions from dismiss are caught and printed only when help is on.
   new Thread(){

       @Override
       public void run() {
           try
           	{
        	   if (help)
   				{
   				Log.d(TAG, "Before Sleep 3000");
   				}
	           //keep the dialog on screen for three seconds
	           SystemClock.sleep(3000);
	           if (help)
   				{
   				Log.d(TAG, "After Sleep 3000");
   				}
	           //dismiss the dialog
	           dialog.dismiss();
	           if (help)
   				{
   				Log.d(TAG, "Is it done.....!....?");
   				}
           	}
           catch(Exception e)
           	{
        	   if (help)
				{
				Log.e(TAG, "Oops EXCEPTION ....!");
				e.printStackTrace();
				}
           	}
               
       }

   }.start();

}

/**
 * Same timed dialog as sampledialog, but with the default background and text colours. Opening and
 * decoding the image are in separate try blocks.
 */
private void sampledialog1(Context context, String Version, String Message)
{
URL res = Setup.class.getResource("support");
  InputStream is = null;
  Bitmap bmpProwess = null;
  
  try 
  	{
	  is = (InputStream) res.openStream();
  	} 
  catch(Exception e)
  	{
	  if(help)
		  Log.i(TAG, "Image not available");
  	}
  
  // If opening failed above, is is still null here. A null stream decodes to a null bitmap, and
  // the later close throws NullPointerException, which this IOException catch does not cover.
  try
  	{
	  bmpProwess = BitmapFactory.decodeStream(is);
	  is.close();
  	} 
  catch (IOException e)
  	{
	  if (help)
		  Log.d(TAG,"Try......!>>>>>> Bitmap Exception...! Caught");
	  e.printStackTrace();
  	}
  
   final Dialog dialog = new Dialog(context);
   dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
   

   LinearLayout llParent = new LinearLayout(context);
   llParent.setOrientation(LinearLayout.VERTICAL);
   ViewGroup.LayoutParams llParentParams = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.FILL_PARENT);
   llParent.setLayoutParams(llParentParams);
   llParent.setGravity(Gravity.CENTER_HORIZONTAL);
   llParent.setPadding(5,5,5,5);

   ScrollView scv = new ScrollView(context);
   ViewGroup.LayoutParams scvParams = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   scv.setLayoutParams(scvParams);
	   
   LinearLayout llChild1 = new LinearLayout(context);
   llChild1.setOrientation(LinearLayout.HORIZONTAL);
   ViewGroup.LayoutParams llChild1Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   llChild1.setLayoutParams(llChild1Params);
   llChild1.setGravity(Gravity.LEFT);
   
   //add ImageView
   ImageView imgChild11 = new ImageView(context);
   ViewGroup.LayoutParams imgChild11Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   imgChild11.setLayoutParams(imgChild11Params);
   imgChild11.setImageBitmap(bmpProwess);
   imgChild11.setScaleType(ImageView.ScaleType.FIT_XY);
   llChild1.addView(imgChild11);
   llParent.addView(llChild1);

   
   LinearLayout llChild2 = new LinearLayout(context);
   llChild2.setOrientation(LinearLayout.HORIZONTAL);
   ViewGroup.LayoutParams llChild2Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   llChild2.setLayoutParams(llChild2Params);
   llChild2.setGravity(Gravity.RIGHT);
   llChild2.setPadding(5,5,5,5);
   
   //add TextView
   TextView tvChild21 = new TextView(context);
   tvChild21.setText(Version);
   tvChild21.setTextAppearance(context, android.R.style.TextAppearance_Medium);    
   llChild2.addView(tvChild21);
   llParent.addView(llChild2);
   
   LinearLayout llChild3 = new LinearLayout(context);
   llChild3.setOrientation(LinearLayout.HORIZONTAL);
   ViewGroup.LayoutParams llChild3Params = new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
   llChild3.setLayoutParams(llChild3Params);
   llChild3.setGravity(Gravity.LEFT);
   llChild3.setPadding(5,5,5,5);
   
   //add TextView
   TextView tvChild31 = new TextView(context);
   tvChild31.setText(Message);
   tvChild31.setTextAppearance(context, android.R.style.TextAppearance_Medium);    
   llChild3.addView(tvChild31);
   llParent.addView(llChild3);
   
   scv.addView(llParent);
   
   //add dialog
   dialog.setContentView(scv, new ViewGroup.LayoutParams(
		   android.view.ViewGroup.LayoutParams.FILL_PARENT,
		   android.view.ViewGroup.LayoutParams.FILL_PARENT));
   dialog.show();

   new Thread(){

       @Override
       public void run() {
           try
           	{
        	   if (help)
   				{
   				Log.d(TAG, "Before Sleep 3000");
   				}
	           //keep the dialog on screen for three seconds
	           SystemClock.sleep(3000);
	           if (help)
   				{
   				Log.d(TAG, "After Sleep 3000");
   				}
	           //dismiss the dialog
	           dialog.dismiss();
	           if (help)
   				{
   				Log.d(TAG, "Is it done.....!....?");
   				}
           	}
           catch(Exception e)
           	{
        	   if (help)
				{
				Log.e(TAG, "Oops EXCEPTION ....!");
				e.printStackTrace();
				}
           	}
               
       }

   }.start();

}

	
	// PNG icon shown in the warning dialog, hex encoded
	private static String myImg = 
			"89504E470D0A1A0A0000000D49484452000000240000002408020000006E620FCF0000000373424954050605330B8D80000005AB494441544889BD973F681B591EC7BF1B5EE027D0C133B818C116799062674971635244E2B658C16EA1C0C2DADCC1D95C11442A7395778B8B538521D5944EB5F116BBC8CDE22D16ECE638A550D0140A3307393C01072B85610409E88105F3033F78578C2CC992ECD8DCB13FC48FE1CD9BF779BF3FEFF77BFAC45A8BDF4BC435E7738FE33E77BB838800000BC51209592A2E91299170FE2F301D1EEFA63AECEA08458681EB54178A1555F4489408F28A2B7D640A9B5EFCA1D17ED78061069474DDC59AE7AC20074C8AF938EF938B63C6CDE367C987861EA4241600AA3875CF592392DD77DDB0151E1C1EB046F236AEDCAD6426BBFF55B5FC4515E252AA9D27FDD3A3E7712DE8B89B4D15846E235ECEB2236B6D1446E57B55220240822040428E9E1D476DFE63333BC9E6AE69AD9D63596F1037DED40166EE030525ABAB77B6B4E695E595E68B260962C3671A6C30F50CA0F9A25DFE93F771CBD22C0A422F08BD205441C7DD3BDCB0D6469D88882030B609133681CE46C67A776777D6B273B0ECF428E8787EA8365B4E10BABBC9FA98846124CE518920208B92882647F2E7C64F8DCB608DD7AB41E8FA2D2708DDE771CDDA2C3BE97B773D08CCEE3DD792E4B4C534D651184DAE3FCE9BB8B79D0EE27ED65F282CB0E1FBB71F03E43FF5E357F1F9380DB55C949FBB9F6759561085E6CB8958F258AFFC75E5E8F0689C9C2317365E2F072D3708DDA0A5760FEBD6DAAC9F911865DD384EE5BBE5A813596BEDE9D9D727D67FE293A0FC37697DF0349876639436FCD00D42D76F29BFA50EDEEF596BD7FFBE2EA504818AE348AC3F5CBF28B3DBCDF69874B63FF7B63B7C7D7A96FA3BFF59EB7392FB015858BFFB2F003060C344C40C02D8300CE238A69BC4A74C05E28CE90F677E031368FBC7EDED9FB78723673E8FC2C8BBE7C14000D0A69B991E1B0648B3AE7EBA3674F1C87B04000402A3F64D6D141B08CCC6728A4482F6F7F7BD7B1E1BBE0100AC35A74492A1A52029D505D50630D0039DEB7C5D292409728A0E3313E690D870FB653BF7AD0090E83604E9414F16A5662651BA1046A37A419AF5581B3D3763739DBE4F010C2D23011826926C20852CCC56F409B968C54B74F226018304DD00D0374C20364C00B3A64B3BC57549B9CEBB810050A2520C96F93BA2BE4925DC3C42300090675A3EB2F1FD46411400D04D1A56003009E28C87BBB9497CCA003293154401378727010202000907823473EE7D3DE8A188F865BCF4C5D2E4EEA494DDC3AEFFD4BFCCF02939DFDB6E00507209204904C352C8741001908E9CF286D67AFB87ED8FAEAF7BFAFED7F7593330DD456F0000A45B5CCA3DAB99D341CCA6A76EA9D2ADD214EFBB47DFF5DEF52E87D5BEADB5C37649959257C9D4AB1C06B5589579361269EEE6C6F98FFCD9687B65EF221E6BAE942BDD37DDBCD62C9597767ED839376354D9B63A553F549B4DC70FD556A76CADCD4E32754B61545531AEB0AB7F5E6DB7DAA36FA338AA3FA8635E0F5AFD7675541BC7B0A3FE9EDF5241A8365B8E1FAA83F7BBD6DABDDFF626EA3D4D74E7AB6AFF893FBF79EE26F5CDA61384CA6F395B9D72FFF4C85A5B7FB09E9FBC6B31725D7F509F5CFFFCB5204B9FBFAE052D15846ED071770FEBD666D6DAFADFEA93BD43922441435D9444E44807188E8F6656BFACDAF317AD990BCF49B41597375B2A88DD20548D64B59F1D596BEB0FEB73F64E44828632D9C98836BEDF986D7873EE8DE9C9C1F3B8B6F5DADD8A5DBFA51AC97266D33C7EEE6D779237DB9701D4BEAA0DFBF88CCCBF11B3E9ED1F3FEEEA66DE3524A9CAA7EBEEE23280E63F9B3BBFECB45FB493B7C9E4A9F0FEE855BFACAEFD65CDBB37EFC608E0F2EB7777B0DF3C7E06EE6B66004A566B9F3D268CFFAA24FF4E78C0EE1D97245D04B8226C880C8F9F1D7C68F60609098281EBD4DCC59A9215E04A806BC186C8AE6EC7BD5F538EF26E4920252BA5A2AB162B302469810DE7A7F0924D5C1176C6343DCD693A48D8F4D34142020C2A912210154B0BA2E4142F0CD8B561FFA3FC17F26EDC58405B2F180000000049454E44AE426082"; 				
	/**
	 * Shows a modal alert that only its OK button can close. The icon comes from the bytes that
	 * HexString.hexToBuffer produces from myImg.
	 */
	private void showDialogBox(Context context, String Title, String Info)
		{
		byte[] bitmapdata = HexString.hexToBuffer(myImg);
				// If the bytes do not decode, bmp is null and the resulting drawable is empty.
				Bitmap bmp = BitmapFactory.decodeByteArray(bitmapdata, 0, bitmapdata.length);			
				Drawable d = new BitmapDrawable(context.getResources(), bmp);
		// Needs a context that can show dialogs; if show fails inside blActivateLibrary's try
		// block, the exception goes to its catch, and from the catch itself it goes to the caller.
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(
				context);

		// Display Title of the Dialog Box.
		alertDialogBuilder.setTitle(Title);

		// Provide Message to the Dialog Box.
		alertDialogBuilder.setIcon(d)
				.setMessage(Info)
				.setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
					}
				});

		// create Alert Dialog
		AlertDialog alertDialog = alertDialogBuilder.create();

		// show it
		alertDialog.show();		
		}
	}
