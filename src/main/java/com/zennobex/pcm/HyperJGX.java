/*
 * Hosts a native game inside a full-screen Android activity and gives the native side static entry
 * points for dialogs, ads, a line-input row, the accelerometer, location, links and SMS. onCreate
 * builds a centred fixed-size frame holding an ad banner and a hidden text-entry row, and each
 * onResume rebuilds the game view at index 0 of that frame. Blocking calls such as alert, prompt,
 * getText, getPassword, takePhoto and openFile store their inputs in static fields and post a
 * dialog id to a main-thread handler. They then wait on oDialogLocker until a dismissal or
 * lifecycle event clears bShowDialog, and the answer comes back through iDialogCode, sText or
 * sSavePath. Most static entry points use fields that onCreate sets, so onCreate must have run
 * before any of them is called.
 */
package com.zennobex.pcm;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;
import android.telephony.SmsManager;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.admob.android.ads.AdView;
import com.admob.android.ads.SimpleAdListener;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.List;

public class HyperJGX extends Activity implements SensorEventListener,LocationListener
{
    static
    {
        // Runs once, when the class initialises, so the native library is loaded before onCreate
        // or any static entry point runs.
        System.loadLibrary("hyperjgx");
    }

	private static PowerManager                     oPM = null;
	/**
	 * Acquired in onCreate and released in onDestroy, so the screen stays on, dimmed, for as long
	 * as the activity exists.
	 */
	private static PowerManager.WakeLock            oWL = null;

	public RelativeLayout mMainLayout = null;
	/**
	 * Fixed-size container that stacks the game view, the ad banner and the line-input row; which
	 * one is on top is changed with bringChildToFront.
	 */
	public FrameLayout mGameFrame  = null;
	/**
	 * Replaced on every onResume and null before the first one, which is why callers check it
	 * before use.
	 */
	public HyperView   mGLView    = null;
	public AdView      mAdView    = null; 

	/**
	 * Horizontal row with an edit field and two buttons, shown over the game by mLineInputHandler
	 * and hidden again by either button.
	 */
	private LinearLayout  mLineInputLayout     = null;
	private EditText      mLineInputEditText   = null;
	private Button        mLineInputButton1    = null;
	private Button        mLineInputButton2    = null;
	/**
	 * Static so that the static startLineInput can set them from any thread before posting; the
	 * handler reads them later on the main thread.
	 */
	private static String mLineInputText       = "";
	private static String mLineInputButton1Text = "";
	private static String mLineInputButton2Text = "";

	/**
	 * Created during construction on the main thread, so its messages run there. A message with
	 * what 0 hides the row and the keyboard; 1 and 2 both show it; other values do nothing.
	 */
	public Handler mLineInputHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			InputMethodManager imm = (InputMethodManager)HyperJGX.oMe.getSystemService(Context.INPUT_METHOD_SERVICE);

			switch(msg.what)
			{
			case 0:
				mLineInputLayout.setVisibility(View.GONE);
				if(imm!=null)
				{
					imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(),0);
				}
				break;
			case 1:
			case 2:
				// Raises the row above the game view and the ad before it becomes visible, so taps
				// reach the row rather than the views beneath it.
				mGameFrame.bringChildToFront(mLineInputLayout);
				mLineInputLayout.setVisibility(View.VISIBLE);
				mGameFrame.bringChildToFront(mLineInputLayout);
				// Reloads the field from the stored text on each opening, replacing whatever the
				// user typed the last time.
				mLineInputEditText.setText(mLineInputText);
				mLineInputButton1.setText(mLineInputButton1Text);
				mLineInputButton2.setText(mLineInputButton2Text);
				if(imm!=null)
				{
					imm.showSoftInput(mLineInputEditText, 0);
				}
				break;
			}
		}
	};

	/**
	 * Most recent activity instance, through which the static entry points reach views, handlers
	 * and system services.
	 */
	private static HyperJGX oMe = null;

    private static SensorManager oSensorMgr = null;
    /**
     * Null on a device without an accelerometer; it is registered only by startAcc.
     */
    private static Sensor oSensor = null;	

	/**
	 * Shared by all blocking dialog calls. A caller thread waits on oDialogLocker until its dialog's
	 * dismissal or a lifecycle event clears bShowDialog and calls notify.
	 */
	private static DialogHandler oDialogHandler = null;

	/**
	 * notify wakes a single waiter, and every blocking call shares one bShowDialog flag and one
	 * iDialogCode, so these calls are meant to be made by one thread at a time.
	 */
	public static Object oDialogLocker = new Object();

	/**
	 * Result of the last blocking dialog: 1 for OK or success, 0 for cancel or interruption. It is
	 * reset to 0 whenever a dialog is shown or the activity pauses or resumes.
	 */
	private static int iDialogCode = 0;
	/**
	 * Input to the dialogs. After OK in the text and password dialogs, sText also carries the
	 * typed result.
	 */
	private static String sTitle = null;
	private static String sText = null;
	/**
	 * Destination file for takePhoto, and the file chosen in the open-file dialog.
	 */
	private static String sSavePath = null;
	/**
	 * Maximum for the next progress dialog; the value passed to setProgressValue is measured
	 * against it.
	 */
	private static int iMaxValue = 0;
	
	/**
	 * Waiters loop while this is true. A button handler's notify therefore does not release them
	 * on its own; they return only after a dismiss listener or a lifecycle method sets it to
	 * false.
	 */
	private static Boolean bShowDialog = false;
	/**
	 * Id of the last dialog shown through DialogHandler. onPause and onResume use it to dismiss a
	 * dialog that is still open.
	 */
	private static int iDialogID = 0;
	
	/**
	 * Kept in a static field so that setProgressValue can reach the live progress dialog.
	 */
	private static ProgressDialog progressDialog = null;

	/**
	 * Used both as showDialog ids and as the Message.what values that DialogHandler switches on.
	 */
	public static final int DIALOG_ALERT = 1;
	public static final int DIALOG_PROMPT = 2;
	public static final int DIALOG_TEXT = 3;
	public static final int DIALOG_PASSWORD = 4;
	public static final int DIALOG_SINGLE_CHOICE = 5;
	public static final int DIALOG_MULTIPLE_CHOICE = 6;	
	public static final int DIALOG_PROGRESS = 7;	
	public static final int DIALOG_CAMERA = 8;
	public static final int DIALOG_OPENFILE = 9;
	public static final int DIALOG_OPENURL = 10;

	/**
	 * Bounds that onPause and onResume check before they dismiss a dialog that is still marked
	 * open.
	 */
	public static final int DIALOG_FIRST = DIALOG_ALERT;
	public static final int DIALOG_LAST = DIALOG_OPENURL;
	
	/**
	 * Posts to the main thread: flag 0 puts the banner at the top and 1 at the bottom; any other
	 * flag except -1 is ignored.
	 */
	public static void showAd(int flag)
	{
		oAdmobHandler.sendEmptyMessage(flag);
	}
	
	public static void hideAd()
	{
		oAdmobHandler.sendEmptyMessage(-1);
	}

	/**
	 * Moves each request from the calling thread to the main thread, where dialogs must be
	 * created; only ids from DIALOG_ALERT to DIALOG_OPENFILE are acted on.
	 */
	public class DialogHandler extends Handler 
    {
		public void handleMessage(Message msg)
        {
        	switch(msg.what)
        	{
			case DIALOG_ALERT:
			case DIALOG_PROMPT:
			case DIALOG_TEXT:
			case DIALOG_PASSWORD:
			case DIALOG_SINGLE_CHOICE:
			case DIALOG_MULTIPLE_CHOICE:	
			case DIALOG_PROGRESS:
			case DIALOG_CAMERA:
			case DIALOG_OPENFILE:
				// Recorded before the dialog is shown so that a later pause or resume knows which
				// id to dismiss.
				iDialogID = msg.what;
				// The first showDialog for an id builds the dialog through onCreateDialog, and
				// later calls reuse it; onPrepareDialog runs every time.
				oMe.showDialog(msg.what);
	        	break;
        	}
        }
    }

	
	private static AdMobHandler oAdmobHandler = null;
	
	/**
	 * Message codes: 0 shows the banner at the top, 1 shows it at the bottom, -1 hides it.
	 */
	public class AdMobHandler extends Handler 
    {
		public void handleMessage(Message msg)
        {
        	switch(msg.what)
        	{
        	case 0:
                // The LayoutParams constants here are RelativeLayout's, which have the same values
                // as FrameLayout's.
                mAdView.setLayoutParams(new FrameLayout.LayoutParams(
                        LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL|Gravity.TOP));

                mGameFrame.bringChildToFront(mAdView);
        		mAdView.setVisibility(View.VISIBLE);
        		mAdView.setEnabled(true);
        		break;
        	case 1:
                mAdView.setLayoutParams(new FrameLayout.LayoutParams(
                        LayoutParams.FILL_PARENT,LayoutParams.WRAP_CONTENT,Gravity.CENTER_HORIZONTAL|Gravity.BOTTOM));

                mGameFrame.bringChildToFront(mAdView);
        		mAdView.setVisibility(View.VISIBLE);
        		mAdView.setEnabled(true);
        		break;
        	case -1:
        		mAdView.setVisibility(View.GONE);
        		mAdView.setEnabled(false);
         		// Hiding the banner moves the game view back to the top of the frame's stacking
         		// order.
         		if(mGLView!=null)
        		{
             		mGameFrame.bringChildToFront(mGLView);
        		}
        		break;
        	}
        }
    }
	
	
    @Override protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Must run before setContentView, because window features cannot be requested once content
    	// has been added.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);           
        oPM = (PowerManager)getSystemService(Context.POWER_SERVICE);
   		oWL = oPM.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "HyperJGX"); 
		oWL.acquire();                

		oLocMan = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
		// Listens to the first provider listed, with a minimum time and distance of zero, so every
		// update that provider reports reaches onLocationChanged.
		oLocMan.requestLocationUpdates(oLocMan.getAllProviders().get(0), 0, 0, this);

		// One-element argument arrays ready for Method.invoke on the indexed accessors, holding
		// the ints 1, 2 and 3 in that order.
		aMotionEvent_Param1[0] = new Integer(1);
		aMotionEvent_Param2[0] = new Integer(2);
		aMotionEvent_Param3[0] = new Integer(3);

		// Look up the indexed MotionEvent accessors by reflection, as older platforms lack them
		Class<?> motionevent = null;
		try
		{
			motionevent = Class.forName("android.view.MotionEvent");
		    Method[] methlist = motionevent.getDeclaredMethods();
	        for (int i=0;i<methlist.length;i++)
	        {
	            Method m = methlist[i];
	            Class[] pvec = m.getParameterTypes();
	            // Matches by name, a single int parameter and a float return. Class.toString gives
	            // "int" and "float" for primitives, so the overloads without arguments are
	            // skipped. A method that is not found leaves its field null.
	            if(m.getName().compareTo("getX")==0 && 1==pvec.length && pvec[0].toString().compareTo("int")==0 && m.getReturnType().toString().compareTo("float")==0)
	            {
	            	oMotionEvent_getX = m;
	            }
	            else if(m.getName().compareTo("getY")==0 && 1==pvec.length && pvec[0].toString().compareTo("int")==0 && m.getReturnType().toString().compareTo("float")==0)
	            {
	            	oMotionEvent_getY = m;
	            }
	            else if(m.getName().compareTo("getSize")==0 && 1==pvec.length && pvec[0].toString().compareTo("int")==0 && m.getReturnType().toString().compareTo("float")==0)
	            {
	            	oMotionEvent_getSize = m;
	            }
	        }
		}
		catch(Throwable e)
		{
			e.printStackTrace();
		}         
        
        // Published before the handlers are created; the line-input handler and the static entry
        // points reach the views through this reference.
        oMe = this;
              
        oSensorMgr = (SensorManager)getSystemService(SENSOR_SERVICE);
        oSensor = oSensorMgr.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);        

        // Both handlers are built here, on the main thread, so messages sent from any other thread
        // run on the main thread.
        oDialogHandler = new DialogHandler();
        oAdmobHandler = new AdMobHandler();
        HyperApp.oAppMain = this;

        mMainLayout = new RelativeLayout(this);
        mMainLayout.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        mMainLayout.setGravity(Gravity.CENTER_HORIZONTAL);

        mGameFrame = new FrameLayout(this);
        LayoutParams layoutparams;
        // The frame has a fixed pixel size, 480 by 320 when the requested orientation is landscape
        // and 320 by 480 otherwise, and CENTER_IN_PARENT centres it on larger screens.
        if(getRequestedOrientation()==ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
        {
        	layoutparams = new LayoutParams(480,320);
        }
        else
        {
        	layoutparams = new LayoutParams(320,480);
        }
        layoutparams.addRule(RelativeLayout.CENTER_IN_PARENT);
        mGameFrame.setLayoutParams(layoutparams);
        
        mMainLayout.addView(mGameFrame);
        
        // The banner starts hidden and disabled; only showAd makes it visible.
        mAdView             = new AdView(this);
        mAdView.setBackgroundColor(0);
        mAdView.setPrimaryTextColor(0xFFFFFF);
        mAdView.setSecondaryTextColor(0xCCCCCC);
        mAdView.setRequestInterval(30);
        mAdView.setAdListener(new MyAdListener());
        
        mAdView.setLayoutParams(new FrameLayout.LayoutParams(
        		FrameLayout.LayoutParams.FILL_PARENT,
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.CENTER_HORIZONTAL
        		));
        
        mAdView.setEnabled(false);
        mAdView.setVisibility(View.GONE);
        
        mGameFrame.addView(mAdView);
        
        mLineInputLayout = new LinearLayout(this);
        // 400 pixels wide at the top centre, which leaves room for the 200-pixel field plus two
        // 80-pixel buttons, 360 pixels in all.
        mLineInputLayout.setLayoutParams(new FrameLayout.LayoutParams(
        		400,
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.CENTER_HORIZONTAL|Gravity.TOP
        		));
        
        mLineInputEditText = new EditText(this);
        mLineInputEditText.setLayoutParams(new FrameLayout.LayoutParams(
        		200,
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.BOTTOM
        		));
      
        mLineInputLayout.addView(mLineInputEditText);
        
        mLineInputButton1 = new Button(this);
        mLineInputButton1.setLayoutParams(new FrameLayout.LayoutParams(
        		80,
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.RIGHT | Gravity.BOTTOM
        		));
        
        mLineInputLayout.addView(mLineInputButton1);
 
        // Button 1 reports code 1 with the text and button 2 reports code 0. Each hides the row
        // and the keyboard, then queues the report on mGLView; with no game view the input is
        // dropped.
        mLineInputButton1.setOnClickListener(new OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		mLineInputLayout.setVisibility(View.INVISIBLE);
        		
    			InputMethodManager imm = (InputMethodManager)HyperJGX.this.getSystemService(Context.INPUT_METHOD_SERVICE);
    			if(imm!=null)
    			{
    				imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(),0);
    			}

    			if(mGLView!=null)
    			{
    				mGLView.queueEvent(new Runnable() 
    				{
    					public void run() 
    					{
    						// Reads the text when the queued task runs, not at the moment of the
    						// click.
    						HyperApp.onLineInput(1,mLineInputEditText.getText().toString());
    					}
    				});	        			
    			}
    			
        	}        	
        });
        
        mLineInputButton2 = new Button(this);
        mLineInputButton2.setLayoutParams(new FrameLayout.LayoutParams(
        		80,
        		FrameLayout.LayoutParams.WRAP_CONTENT,
        		Gravity.RIGHT | Gravity.BOTTOM
        		));
        
        mLineInputLayout.addView(mLineInputButton2);
 
        mLineInputButton2.setOnClickListener(new OnClickListener() 
        {
        	public void onClick(View v) 
        	{
        		mLineInputLayout.setVisibility(View.INVISIBLE);
        		
    			InputMethodManager imm = (InputMethodManager)HyperJGX.this.getSystemService(Context.INPUT_METHOD_SERVICE);
    			if(imm!=null)
    			{
    				imm.hideSoftInputFromWindow(mLineInputEditText.getWindowToken(),0);
    			}

    			if(mGLView!=null)
    			{
    				mGLView.queueEvent(new Runnable() 
    				{
    					public void run() 
    					{
    						HyperApp.onLineInput(0,mLineInputEditText.getText().toString());
    					}
    				});	        			
    			}
        	}        	
        });
        
        // Stays hidden until mLineInputHandler receives a show message.
        mLineInputLayout.setVisibility(View.INVISIBLE);

        // Added after the banner, so it is stacked above it until bringChildToFront changes the
        // order.
        mGameFrame.addView(mLineInputLayout);
    
    	setContentView(mMainLayout);
    }
	    
    @Override protected void onResume()
    {
		// A dialog still marked open is treated as cancelled: the code is 0, the flag is cleared
		// and the waiting thread is woken. The catch covers dismissDialog being called for an id
		// that has no managed dialog.
		if(bShowDialog && iDialogID >=DIALOG_FIRST && iDialogID <= DIALOG_LAST)
		{
			iDialogCode = 0;
			bShowDialog = false;
			synchronized(oDialogLocker)
			{
				oDialogLocker.notify();
			}
			
			try
			{
				dismissDialog(iDialogID);      			
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
    	
    	// The old game view is dropped and a new one is inserted at index 0, beneath the banner
    	// and the line-input row; nothing carries over from the old view.
    	if(mGLView!=null)
		{
    		mGameFrame.removeView(mGLView);
		}
    	
    	mGLView = new HyperView(this);
    	mGLView.setLayoutParams(new ViewGroup.LayoutParams(
        		ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
    	mGameFrame.addView(mGLView,0);
    	super.onResume();
        // The game view resumes only after the activity's own onResume has run.
        mGLView.onResume();
    }

    @Override protected void onPause()
    {
		// Mirrors onResume, so a thread blocked in a dialog call is never left waiting while the
		// activity is in the background.
		if(bShowDialog && iDialogID >=DIALOG_FIRST && iDialogID <= DIALOG_LAST)
		{
			iDialogCode = 0;
			bShowDialog = false;
			synchronized(oDialogLocker)
			{
				oDialogLocker.notify();
			}
	
			try
			{
				dismissDialog(iDialogID);      			
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
		}
        
        super.onPause();
        mGLView.onPause();
    } 

    @Override protected void onDestroy()
    {
    	super.onDestroy();    	
		// Only wakes a waiter; the flag is cleared first so that its loop ends. The wake lock and
		// location updates are then released.
		if(bShowDialog)
		{
			bShowDialog = false;
			synchronized(oDialogLocker)
			{
				oDialogLocker.notify();
			}
		}
		
        if(oWL!=null)
        {
            oWL.release();
        }
		oLocMan.removeUpdates(this);
    	
    }
    
    @Override protected void onActivityResult(int requestCode,int resultCode, Intent data)
    {
    	// Only the request code is handed on; resultCode and data are not used.
    	PayPalPurchase.onActivityResult(requestCode);
    }
    
    /**
     * Keys map to negative game codes: up -1, down -2, left -3, right -4, space and centre -5,
     * back -7. Down, up and long press are queued as KEYDOWN, KEYUP and KEYREPEAT.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) 
    {
    	int keycode = 0;
    	
		if(mGLView!=null)
		{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:    		keycode=-1;    	break;
			case KeyEvent.KEYCODE_DPAD_DOWN:    	keycode=-2;      break;
			case KeyEvent.KEYCODE_DPAD_LEFT:    	keycode=-3;      break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:    	keycode=-4;     break;
			case KeyEvent.KEYCODE_SPACE:    		keycode=-5;  		break;
			case KeyEvent.KEYCODE_DPAD_CENTER:    	keycode=-5;		break;
			case KeyEvent.KEYCODE_BACK:    			keycode=-7;  		break;
			}
			
			if(keycode!=0)
			{
	        	mGLView.AddKeyEvent(HyperView.KeyStub.KEYDOWN, keycode);
	        }

		}
		
		// Returns false even after queuing a code, and super is not called.
		return false;
    }

    public boolean onKeyUp(int keyCode, KeyEvent event) 
    {
    	int keycode = 0;

    	if(mGLView!=null)
    	{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:    		keycode=-1;    	break;
			case KeyEvent.KEYCODE_DPAD_DOWN:    	keycode=-2;      break;
			case KeyEvent.KEYCODE_DPAD_LEFT:    	keycode=-3;      break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:    	keycode=-4;     break;
			case KeyEvent.KEYCODE_SPACE:    		keycode=-5;  		break;
			case KeyEvent.KEYCODE_DPAD_CENTER:    	keycode=-5;		break;
			case KeyEvent.KEYCODE_BACK:    			keycode=-7;  		break;
			}

			
			if(keycode!=0)
			{
	        	mGLView.AddKeyEvent(HyperView.KeyStub.KEYUP, keycode);
	        	// Returns true for mapped keys, consuming the release; unmapped keys, or no game
	        	// view, give false.
	        	return true;
	        }
    	}
		
		return false;
    }

    public boolean onKeyLongPress(int keyCode, KeyEvent event) 
    {
    	int keycode = 0;

    	if(mGLView!=null)
    	{
			switch(keyCode)
			{
			case KeyEvent.KEYCODE_DPAD_UP:    		keycode=-1;    	break;
			case KeyEvent.KEYCODE_DPAD_DOWN:    	keycode=-2;      break;
			case KeyEvent.KEYCODE_DPAD_LEFT:    	keycode=-3;      break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:    	keycode=-4;     break;
			case KeyEvent.KEYCODE_SPACE:    		keycode=-5;  		break;
			case KeyEvent.KEYCODE_DPAD_CENTER:    	keycode=-5;		break;
			case KeyEvent.KEYCODE_BACK:    			keycode=-7;  		break;
			}
			
			if(keycode!=0)
			{
	        	// Mapped keys are queued as KEYREPEAT, with the same codes as in onKeyDown.
	        	mGLView.AddKeyEvent(HyperView.KeyStub.KEYREPEAT, keycode);
	        }
    	}
		
		return false;
	}    
    
	/**
	 * Called by showDialog the first time an id is shown; for the progress dialog it runs every
	 * time, because showProgressDialog removes that dialog first. The code starts at 0, so a
	 * dialog closed without a button reports cancel. Button handlers only set the code. The
	 * dismiss listeners clear bShowDialog, and that is what releases the waiter.
	 */
	protected Dialog onCreateDialog(int id)
    {
        Dialog dlg = null;
        
        iDialogCode = 0;

        LayoutInflater factory;
        View textEntryView;

        switch(id)
        {        
        case DIALOG_ALERT:
        {
            factory = LayoutInflater.from(this);
            // The alert and prompt dialogs inflate the same layout; onPrepareDialog writes sText
            // into its input_title view.
            textEntryView = factory.inflate(R.layout.alert_dialog, null);

            dlg = new AlertDialog.Builder(this)
                	.setTitle(sTitle)
                	.setView(textEntryView)
                	.setPositiveButton("OK", new DialogInterface.OnClickListener()
                	{
                		public void onClick(DialogInterface dialog, int whichButton) 
                		{
                			// Set before the dialog closes. The automatic dismissal that follows
                			// the button press runs the dismiss listener, which releases the
                			// waiter with code 1.
                			iDialogCode = 1;
	            			synchronized(oDialogLocker)
	            			{
	            				oDialogLocker.notify();
	            			}
                		}
                	})
                	.create();
        	
        	//设置窗口消失监听处理过程  
        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        	{  
        		public void onDismiss(DialogInterface dialog)
        		{  
        			synchronized(oDialogLocker)
        			{
        				bShowDialog = false;
        				oDialogLocker.notify();
        			}
        		}  
        	});  
        	
            break;
        }
        case DIALOG_PROMPT:
        {
            factory = LayoutInflater.from(this);
            textEntryView = factory.inflate(R.layout.alert_dialog, null);

            dlg = new AlertDialog.Builder(this)
                	.setTitle(sTitle)
                	.setView(textEntryView)
                	.setPositiveButton("OK", new DialogInterface.OnClickListener()
                	{
                		public void onClick(DialogInterface dialog, int whichButton) 
                		{
                			iDialogCode = 1;
	            			synchronized(oDialogLocker)
	            			{
	            				oDialogLocker.notify();
	            			}
                		}
                	})
                	.setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                	{
                		public void onClick(DialogInterface dialog, int whichButton) 
                		{
                			iDialogCode = 0;
	            			synchronized(oDialogLocker)
	            			{
	            				oDialogLocker.notify();
	            			}
            			}
                	})
                	.create();
        		
        	//设置窗口消失监听处理过程  
        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        	{  
        		public void onDismiss(DialogInterface dialog)
        		{  
        			synchronized(oDialogLocker)
        			{
        				bShowDialog = false;
        				oDialogLocker.notify();
        			}
        		}  
        	});  
        	
            break;
        }
        case DIALOG_TEXT:
        {
            factory = LayoutInflater.from(this);
            textEntryView = factory.inflate(R.layout.input_dialog, null);

            // Fills the field only for the first creation; on later openings onPrepareDialog sets
            // it.
            EditText et = (EditText)textEntryView.findViewById(R.id.input_edit);
            et.setText(sText);
            
            TextView tt = (TextView)textEntryView.findViewById(R.id.input_title);
            tt.setText(sTitle);

            dlg =  new AlertDialog.Builder(this)
        			.setTitle(sTitle)
        			.setView(textEntryView)
        			.setPositiveButton("OK", 
                	new DialogInterface.OnClickListener() 
                	{
                   		public void onClick(DialogInterface dialog, int whichButton) 
                	   	{
                   			// The field is found through the dialog passed to the callback, so the
                   			// value read is the text currently on screen.
                   			Dialog theDlg = (Dialog)dialog;
                   			
                   			EditText et = (EditText)theDlg.findViewById(R.id.input_edit);
                	        	
                   			iDialogCode = 1;
                	        // sText is overwritten only on OK, and getText returns it only when
                	        // the code is 1.
                	        sText = et.getText().toString();
                                
    	           			synchronized(oDialogLocker)
    	           			{
    	           				oDialogLocker.notify();
    	           			}
                    	    }
                        })
                        .setNegativeButton("Cancel", 
                        new DialogInterface.OnClickListener() 
                        {
                           	public void onClick(DialogInterface dialog, int whichButton) 
                           	{
                           		iDialogCode = 0;
    	           				synchronized(oDialogLocker)
    	               			{
    	               				oDialogLocker.notify();
    	               			}
                           	}
                        })
                        .create();

        	//设置窗口消失监听处理过程  
        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        	{  
        		public void onDismiss(DialogInterface dialog)
        		{  
        			synchronized(oDialogLocker)
        			{
        				bShowDialog = false;
        				oDialogLocker.notify();
        			}
        		}  
        	});  
        		        
            break;
        }
        case DIALOG_PASSWORD:
        {
            factory = LayoutInflater.from(this);
            textEntryView = factory.inflate(R.layout.passwd_dialog, null);

            EditText et = (EditText)textEntryView.findViewById(R.id.input_edit);
            et.setText("");
            
            TextView tt = (TextView)textEntryView.findViewById(R.id.input_title);
            tt.setText(sTitle);

            dlg =  new AlertDialog.Builder(this)
        			.setTitle(sTitle)
        			.setView(textEntryView)
        			.setPositiveButton("OK", 
                	new DialogInterface.OnClickListener() 
                	{
                   		public void onClick(DialogInterface dialog, int whichButton) 
                	   	{
                   			Dialog theDlg = (Dialog)dialog;
                   			
                   			EditText et = (EditText)theDlg.findViewById(R.id.input_edit);
                	        	
                   			iDialogCode = 1;
                	        sText = et.getText().toString();
                                
    	           			synchronized(oDialogLocker)
    	           			{
    	           				oDialogLocker.notify();
    	           			}
                    	    }
                        })
                        .setNegativeButton("Cancel", 
                        new DialogInterface.OnClickListener() 
                        {
                           	public void onClick(DialogInterface dialog, int whichButton) 
                           	{
                           		iDialogCode = 0;
    	           				synchronized(oDialogLocker)
    	               			{
    	               				oDialogLocker.notify();
    	               			}
                           	}
                        })
                        .create();

        	//设置窗口消失监听处理过程  
        	dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
        	{  
        		public void onDismiss(DialogInterface dialog)
        		{  
        			synchronized(oDialogLocker)
        			{
        				bShowDialog = false;
        				oDialogLocker.notify();
        			}
        		}  
        	});  
        	
            break;
        }
        case DIALOG_PROGRESS:
        {
        	// The back key cannot cancel this dialog and it has no dismiss listener, so its flag
        	// is cleared only by dimissProgressDialog.
        	progressDialog = new ProgressDialog(this);
        	progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        	progressDialog.setMessage(sText);
        	progressDialog.setMax(iMaxValue);
        	progressDialog.setCancelable(false);
            dlg = progressDialog;
        	break;
        }
        case DIALOG_CAMERA:
        {
        	FrameLayout layout = new FrameLayout(this);
        	// A 180-pixel preview above a 40-pixel button strip, 220 pixels high in total.
        	layout.setLayoutParams(new ViewGroup.LayoutParams(320,220));
            final CameraView cameraview = new CameraView(this);
            cameraview.setLayoutParams(new FrameLayout.LayoutParams(320,180,Gravity.TOP));
            layout.addView(cameraview);
            
            FrameLayout btnlayout = new FrameLayout(this);
            btnlayout.setLayoutParams(new FrameLayout.LayoutParams(320,40,Gravity.BOTTOM));
            
            Button btnCapture = new Button(this);
            btnCapture.setText("Capture");
            btnCapture.setLayoutParams(new FrameLayout.LayoutParams(150,40,Gravity.LEFT));
            btnlayout.addView(btnCapture);

            Button btnCancel = new Button(this);
            btnCancel.setText("Cancel");
            btnCancel.setLayoutParams(new FrameLayout.LayoutParams(150,40,Gravity.RIGHT));
            btnlayout.addView(btnCancel);

        	layout.addView(btnlayout);
        	
        	final FrameLayout mainlayout = new FrameLayout(this);
        	mainlayout.addView(layout);
            final Dialog dlg1 = new AlertDialog.Builder(this)
            .setView(mainlayout)
            .create();
        	
        	//设置窗口消失监听处理过程  
        	dlg1.setOnDismissListener(new DialogInterface.OnDismissListener()
        	{  
        		public void onDismiss(DialogInterface dialog)
        		{  
        			synchronized(oDialogLocker)
        			{
        				bShowDialog = false;
        				oDialogLocker.notify();
        			}
        		}  
        	});  

        	btnCapture.setOnClickListener(new OnClickListener()
        	{
        		public void onClick(View v) 
        		{
        			cameraview.takePhoto(new Camera.PictureCallback()
        			{
						public void onPictureTaken(byte[] data, Camera camera)
						{
							// Decodes the captured bytes and re-encodes them as a JPEG at quality
							// 50 into sSavePath. The code becomes 1 only if the write finishes;
							// the dialog is dismissed either way, which wakes the waiter.
							Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
	        				
	        				File file = new File(sSavePath);
	        				BufferedOutputStream os = null;
	        		    	try
	        		    	{
	        		        	os = new BufferedOutputStream(new FileOutputStream(file));
	        		        	bitmap.compress(Bitmap.CompressFormat.JPEG, 50, os);
	        		        	os.flush();
	        		        	os.close();
	        		        	
	        		        	iDialogCode = 1;
	        		    	}
	        		    	catch(Exception e)
	        		    	{
	        		    		e.printStackTrace();
	        		    		try
	        		    		{
	        		    			if(os!=null)
	        		    			{
	        		    				os.close();
	        		    			}
	        		    		}
	        		    		catch(Exception e2)
	        		    		{
	        		    		}
	        		    	}
	        				dlg1.dismiss();
						}
        			});
        		}
        	});
        	
        	btnCancel.setOnClickListener(new OnClickListener()
        	{
        		public void onClick(View v) 
        		{
        			// The dialog closes with the code left at 0, and the dismiss listener releases
        			// takePhoto.
        			dlg1.dismiss();
        			iDialogCode = 0;
        		}
        	});
        	
        	dlg = dlg1;
        	break;
        }
        case DIALOG_OPENFILE:
        {
        	RelativeLayout layout = new RelativeLayout(this);
        	layout.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        	
        	ImageListView grid = new ImageListView(this);
        	grid.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,ViewGroup.LayoutParams.FILL_PARENT));
        	layout.addView(grid);
        	
        	final Dialog dlg1 = new AlertDialog.Builder(this)
        		.setView(layout)
        		.setNegativeButton("Cancel", 
                new DialogInterface.OnClickListener() 
                {
                	public void onClick(DialogInterface dialog, int whichButton) 
                    {
                    	iDialogCode = 0;
                    	synchronized(oDialogLocker)
                    	{
                    		oDialogLocker.notify();
                    	}
                    }
                })
                .create();
        	
        	grid.setOnPictureClickListener(new ImageListView.PictureClickListener()
        	{           		
        		public void onPictureClick(String filename)
        		{
        			// openFile returns sSavePath whatever the code, so after Cancel the caller
        			// receives whatever value the field held before.
        			sSavePath = filename;
        			iDialogCode = 1;
        			dlg1.dismiss();
        		}
        	});
        	
        	
        	//设置窗口消失监听处理过程  
        	dlg1.setOnDismissListener(new DialogInterface.OnDismissListener()
        	{  
        		public void onDismiss(DialogInterface dialog)
        		{  
        			synchronized(oDialogLocker)
        			{
        				bShowDialog = false;
        				oDialogLocker.notify();
        			}
        		}  
        	});  
        	
        	dlg = dlg1;
        	break;
        }
        }

        // Null for DIALOG_OPENURL or any id that is not handled above.
        return dlg;
    }
     
    /**
     * Reused dialogs receive the current sTitle and sText here, and the result code starts at 0
     * again. Password input is cleared each time. For alert and prompt, the title view shows sText.
     */
    protected void onPrepareDialog(int id, Dialog dialog)
    {
        super.onPrepareDialog(id,dialog);
        iDialogCode = 0;
        switch(id)
        {
        case DIALOG_ALERT:
        case DIALOG_PROMPT:
        {
            TextView tt = (TextView)dialog.findViewById(R.id.input_title);
            tt.setText(sText);
            dialog.setTitle(sTitle);
            break;
        }
        case DIALOG_TEXT:
        {
            EditText et = (EditText)dialog.findViewById(R.id.input_edit);
            et.setText(sText);                                
            TextView tt = (TextView)dialog.findViewById(R.id.input_title);
            tt.setText(sTitle);
            dialog.setTitle(sTitle);
            break;
        }
        case DIALOG_PASSWORD:
        {
            EditText et = (EditText)dialog.findViewById(R.id.input_edit);
            et.setText("");                                
            TextView tt = (TextView)dialog.findViewById(R.id.input_title);
            tt.setText(sTitle);
            dialog.setTitle(sTitle);
            break;
        }

        }
    }
    
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	// Returning false keeps the options menu from opening.
    	return false;
    }
    
    public static void exitApp()
    {
		HyperApp.exitApp();
    }
    
    /**
     * Starts whichever app handles ACTION_VIEW for the parsed URI; does nothing before onCreate
     * has set oMe.
     */
    public static void shellExec(String url) 
    {
    	if(oMe!=null)
    	{
    		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    		oMe.startActivity(i);
    	}
    }
    
	public static void setUpdateSpeed(int time)
	{
		if(oMe!=null && oMe.mGLView!=null)
		{
			oMe.mGLView.setUpdateSpeed(time);
		}
	}
	
	public static void startAcc() 
	{
		// Events arrive at the game rate in onSensorChanged; stopAcc unregisters every sensor this
		// activity registered.
		oSensorMgr.registerListener(oMe,oSensor,SensorManager.SENSOR_DELAY_GAME);
	}
	
	public static void stopAcc()
	{
		oSensorMgr.unregisterListener(oMe);		
	}
	
	public void	onAccuracyChanged(Sensor sensor,int accuracy)
	{
	}
	 
	public void	onSensorChanged(SensorEvent event)
	{
		// Passes the x, y and z acceleration values, in m/s², to the game view unchanged.
		mGLView.OnAccEvent(event.values[0],event.values[1],event.values[2]);
	}

	/**
	 * Blocks the calling thread until the dialog has closed, answered or not. It must not be called
	 * on the main thread, because the dialog is created by a message that thread handles. Always
	 * returns with bShowDialog false.
	 */
	public static void alert(String text)
	{
   		bShowDialog = true;
        sText = text;
        // The title is empty; onPrepareDialog places the message in the layout's title view
        // instead.
        sTitle = "";
       	oDialogHandler.sendEmptyMessage(DIALOG_ALERT);
       	
		synchronized(oDialogLocker)
		{
			try 
			{					
				while(bShowDialog)
				{
					oDialogLocker.wait();
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
		bShowDialog = false;
	}
	
	/**
	 * Blocks like alert and returns 1 only when OK closed the dialog; Cancel, back or a pause or
	 * resume give 0.
	 */
	public static int prompt(String text)
	{
   		bShowDialog = true;
	   	sText = text;
        sTitle = "";
        oDialogHandler.sendEmptyMessage(DIALOG_PROMPT);
       	
		synchronized(oDialogLocker)
		{
			try 
			{					
				while(bShowDialog)
				{
					oDialogLocker.wait();
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
		bShowDialog = false;
        return iDialogCode;
	}

	/**
	 * maxcnt and flag are not used. The result is the edited text after OK, and the original text
	 * otherwise. For example, getText("Name", 16, 0, "Bob") returns "Ann" if the user types Ann
	 * and presses OK, and "Bob" on Cancel.
	 */
	public static String getText(String title,int maxcnt,int flag,String text)
	{
	   	bShowDialog = true;
	   	sTitle = title;
        sText = text;
       	oDialogHandler.sendEmptyMessage(DIALOG_TEXT);
       	
		synchronized(oDialogLocker)
		{
			try 
			{					
				while(bShowDialog)
				{
					oDialogLocker.wait();
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
		bShowDialog = false;
        return (iDialogCode==1) ? sText : text;
	}
	
	/**
	 * sText is not set beforehand because the field is cleared on every opening; the result is
	 * null unless OK was pressed.
	 */
	public static String getPassword(String title, int maxcnt)
	{
		bShowDialog = true;
		sTitle = title;
       	oDialogHandler.sendEmptyMessage(DIALOG_PASSWORD);
       	
		synchronized(oDialogLocker)
		{
			try 
			{					
				while(bShowDialog)
				{
					oDialogLocker.wait();
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
		bShowDialog = false;
        return (iDialogCode==1) ? sText : null;
    }

	/**
	 * Sends at once with no sent or delivery intents, so the caller gets no report; the app needs
	 * the SEND_SMS permission.
	 */
	public static void sendSMS(String to, String msg)
	{
		SmsManager smsManager = SmsManager.getDefault();
		smsManager.sendTextMessage(to, null, msg, null, null);
	}
    
	/**
	 * Returns 1 only when the photo was written to savepath; a failed write, Cancel or an
	 * interruption by the lifecycle give 0.
	 */
	public static int takePhoto(String savepath)
    {
		bShowDialog = true;
	   	sSavePath = savepath;
       	oDialogHandler.sendEmptyMessage(DIALOG_CAMERA);
       	
		synchronized(oDialogLocker)
		{
			try 
			{					
				while(bShowDialog)
				{
					oDialogLocker.wait();
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
		bShowDialog = false;
        return iDialogCode;
    }


	/**
	 * The title is not used; the result is sSavePath as the dialog left it.
	 */
	public static String openFile(String title)
	{
		bShowDialog = true;
		oDialogHandler.sendEmptyMessage(DIALOG_OPENFILE);
       	
		synchronized(oDialogLocker)
		{
			try 
			{
				while(bShowDialog)
				{
					oDialogLocker.wait();
				}
			} 
			catch (InterruptedException e)
			{
				e.printStackTrace();
			}
        }
		bShowDialog = false;
		return sSavePath;
	}

	
    /**
     * type becomes the handler's message code: 1 or 2 shows the row with the given texts, 0 hides
     * it, and other values are ignored.
     */
    public static void startLineInput(final int type, String text,String btn1text,String btn2text)
	{
    	mLineInputText = text;
    	mLineInputButton1Text = btn1text;
    	mLineInputButton2Text = btn2text;
    	oMe.mLineInputHandler.sendEmptyMessage(type);
	}
	
    public static void stopLineInput()
    {
    	oMe.mLineInputHandler.sendEmptyMessage(0);
    }
    
	/**
	 * Calls showDialog on the main thread, at once when called there, not through the handler, and
	 * does not block. progressDialog is cleared and any earlier progress dialog removed first, so
	 * setProgressValue does nothing until onCreateDialog assigns a new dialog.
	 */
	public static void showProgressDialog(String text,int max)
	{
		bShowDialog = true;
		sText = text;
		iMaxValue = max;
		progressDialog = null;
		oMe.runOnUiThread(new Runnable()
		{
			public void run()
			{
				oMe.removeDialog(DIALOG_PROGRESS);
				oMe.showDialog(DIALOG_PROGRESS);
			}
		});
	}
	
	/**
	 * Measured against the maximum passed to showProgressDialog; for example, 50 with a maximum of
	 * 200 fills a quarter of the bar.
	 */
	public static void setProgressValue(int value)
	{
		if(progressDialog!=null)
		{
			progressDialog.setProgress(value);
		}
	}
	
	public static void dimissProgressDialog()
	{
		// Dismisses the dialog only if it is open, and resets both the flag and the stored dialog
		// in every case.
		if(bShowDialog && progressDialog!=null)
		{
			oMe.dismissDialog(DIALOG_PROGRESS);			
		}
		bShowDialog = false;		
		progressDialog = null;
	}
	
	/**
	 * Set in onCreate only when the platform has the indexed accessor; otherwise null, so callers
	 * must check before invoking.
	 */
	public static Method oMotionEvent_getX     = null;
	public static Method oMotionEvent_getY     = null;
	public static Method oMotionEvent_getSize  = null;

	public static Object[] aMotionEvent_Param1  = new Object[1];
	public static Object[] aMotionEvent_Param2  = new Object[1];
	public static Object[] aMotionEvent_Param3  = new Object[1];

	public static Float    oMotionEvent_ResultX = null;
	public static Float    oMotionEvent_ResultY = null;
	public static Float    oMotionEvent_ResultSize = null;


	private static LocationManager oLocMan;
	
	/**
	 * Last known position, filled by requestPositionInfo or onLocationChanged, and zero until the
	 * first fix.
	 */
	public static float fAccuracy = 0.0f;
	public static double lfAltitude = 0.0;
	public static double lfLatitude = 0.0;
	public static double lfLongitude = 0.0;
	public static long   lLocationTime = 0L;

	public static void requestPositionInfo()
	{
		// Reads the last fix from the first provider. The fields keep their old values if no
		// provider is listed or it has no fix. lLocationTime is in milliseconds since the epoch.
		List<String> ps = oLocMan.getAllProviders();
		if(!ps.isEmpty())
		{
			Location l = oLocMan.getLastKnownLocation(ps.get(0));
			if(l!=null)
			{
				fAccuracy = l.getAccuracy();
				lfAltitude = l.getAltitude();
				lfLatitude = l.getLatitude();
				lfLongitude = l.getLongitude();
				lLocationTime = l.getTime();
			}
		}
	}
	
	@Override
	public void onLocationChanged(Location location) 
	{
		// Overwrites the same fields as requestPositionInfo, so the most recent source wins.
		fAccuracy = location.getAccuracy();
		lfAltitude = location.getAltitude();
		lfLatitude = location.getLatitude();
		lfLongitude = location.getLongitude();
		lLocationTime = location.getTime();
	}

	@Override
	public void onProviderDisabled(String provider) 
	{
	}

	@Override
	public void onProviderEnabled(String provider) 
	{
	}
	
	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) 
	{
	}
	
    /**
     * Each override only calls super, so ad events get the library's default handling.
     */
    private class MyAdListener extends SimpleAdListener
    {
    	@Override
        public void onFailedToReceiveAd(AdView adView) 
    	{
    		super.onFailedToReceiveAd(adView);
    	}

    	@Override
        public void onFailedToReceiveRefreshedAd(AdView adView) 
    	{
    		super.onFailedToReceiveRefreshedAd(adView);
    	}

    	@Override
        public void onReceiveAd(AdView adView) 
    	{
    		super.onReceiveAd(adView);
    	}

    	@Override
        public void onReceiveRefreshedAd(AdView adView) 
    	{
    		super.onReceiveRefreshedAd(adView);
    	}

    }
    
}
