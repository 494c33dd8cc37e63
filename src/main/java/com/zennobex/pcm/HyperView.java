/*
 * Acts as a GL surface view and also as its own renderer. Input callbacks queue touch and key
 * events into a lock-guarded linked list of KeyStub nodes, reusing dispatched nodes, while
 * accelerometer readings overwrite three fields. Each onDrawFrame on the render thread first
 * drains that input into HyperApp. It then either delivers a pending back request or runs
 * HyperApp.update, and sleeps to keep each frame near mSleep milliseconds. Surface changes
 * initialize the app with the surface size and resume it; surface destruction pauses it.
 */
package com.zennobex.pcm;

import android.content.Context;
import android.view.MotionEvent;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

public class HyperView extends MyGLSurfaceView implements MyGLSurfaceView.Renderer {
	private float fAccX = 0;
	private float fAccY = 0;
	private float fAccZ = 0;
	private boolean bRecvAccEvent = false;
	private boolean bAppBack = false;
	private long mTimer = 0;
	private long mNeedSleep = 0;
	/**
	 * Target frame time in milliseconds; 1000 / 30 truncates to 33.
	 */
	private int mSleep = 1000 / 30;

	public HyperView( Context context){
		super( context );
		setRenderer( this );
		setFocusable( true );
	}
	
	/**
	 * A queued input event: key events use iKey and pen events use x, y and size, and oNext links
	 * the pending queue and the free list.
	 */
	public class KeyStub {
		public int iKey = 0;
		public int iEvent = -1;
		public int x = 0;
		public int y = 0;
		public int size = 0;
		public KeyStub oNext = null;
		public static final int KEYDOWN = 0;
		public static final int KEYUP = 1;
		public static final int KEYREPEAT = 2;
		public static final int PENDOWN = 16;
		public static final int PENUP = 17;
		public static final int PENMOVE = 18;
		public static final int ACC = 32;
	}

	/**
	 * Head and tail of the pending queue plus the free-node list, all read and written only under
	 * oKeyStubLock.
	 */
	private KeyStub oKeyStubFirst = null;
	private KeyStub oKeyStubLast = null;
	private KeyStub oKeyStubFree = null;

	private final Object oKeyStubLock = new Object();

	/**
	 * Takes a node from the free list, or allocates one if it is empty, and appends it at the
	 * tail.
	 */
	public void AddKeyEvent( int iEvent, int iKey ) {
		synchronized ( oKeyStubLock ) {
			if ( oKeyStubFree == null ) {
				oKeyStubFree = new KeyStub();
			}

			KeyStub oMsg = oKeyStubFree;
			oKeyStubFree = oKeyStubFree.oNext;

			oMsg.iEvent = iEvent;
			oMsg.iKey = iKey;
			oMsg.oNext = null;
			if ( oKeyStubLast != null ) {
				oKeyStubLast.oNext = oMsg;
			}
			oKeyStubLast = oMsg;

			if ( oKeyStubFirst == null ) {
				oKeyStubFirst = oMsg;
			}
		}
	}

	public void AddPenEvent( int iEvent, int ix, int iy, int isize ) {
		// Coalesces moves: if the tail is already a PENMOVE, its position is overwritten. For
		// example, moves to (10,10) and then (12,15) before a frame reach native code as one
		// PENMOVE at (12,15).
		if ( iEvent == KeyStub.PENMOVE ) {
			synchronized ( oKeyStubLock ) {
				if ( oKeyStubLast != null && oKeyStubLast.iEvent == KeyStub.PENMOVE ) {
					oKeyStubLast.x = ix;
					oKeyStubLast.y = iy;
					oKeyStubLast.size = isize;
					return;
				}
			}
		}

		synchronized ( oKeyStubLock ) {
			if ( oKeyStubFree == null ) {
				oKeyStubFree = new KeyStub();
			}

			KeyStub oMsg = oKeyStubFree;
			oKeyStubFree = oKeyStubFree.oNext;

			oMsg.iEvent = iEvent;
			oMsg.x = ix;
			oMsg.y = iy;
			oMsg.size = isize;
			oMsg.oNext = null;
			if ( oKeyStubLast != null ) {
				oKeyStubLast.oNext = oMsg;
			}
			oKeyStubLast = oMsg;

			if ( oKeyStubFirst == null ) {
				oKeyStubFirst = oMsg;
			}
		}
	}
	
	/**
	 * Only the latest reading is kept; the flag tells DispatchEvent to send it once.
	 */
	public void OnAccEvent( float x, float y, float z ) {
		fAccX = x;
		fAccY = y;
		fAccZ = z;
		bRecvAccEvent = true;
	}

	public void DispatchEvent() {
		if ( bRecvAccEvent ) {
			bRecvAccEvent = false;
			// Values are scaled by 1/10 and z is negated, e.g. (9.8, 0, 9.8) becomes (0.98, 0,
			// -0.98).
			HyperApp.onAccEvent( fAccX / 10.0, fAccY / 10.0, -fAccZ / 10.0 );
		}
		// Draining under the lock blocks producers until the whole queue has been delivered and
		// reset.
		synchronized ( oKeyStubLock ) {
			KeyStub oKey = oKeyStubFirst;
			while ( oKey != null ) {
				switch ( oKey.iEvent ) {
				case KeyStub.KEYUP:
				case KeyStub.KEYDOWN:
				case KeyStub.KEYREPEAT:
					HyperApp.onKeyEvent( oKey.iEvent, oKey.iKey );
					break;	
				case KeyStub.PENDOWN:
				case KeyStub.PENUP:
				case KeyStub.PENMOVE:
					HyperApp.onPenEvent( oKey.iEvent, oKey.x, oKey.y, oKey.size );
					break;
				}

				oKey = oKey.oNext;
			}
			
			// The dispatched chain is linked into the free list, so later Add calls reuse nodes
			// instead of allocating.
			if ( oKeyStubFree != null ) {
				oKeyStubFree.oNext = oKeyStubFirst;
			} else {
				oKeyStubFree = oKeyStubFirst;
			}
			oKeyStubFirst = null;
			oKeyStubLast = null;
		}
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int iEvent = 0;
		int x = 0;
		int y = 0;
		int size = 0;
		// The raw action value, which includes pointer-index bits, selects the case, so the
		// pointer-specific constants below match as distinct cases.
		switch ( event.getAction() ){
		case MotionEvent.ACTION_DOWN:
		// A second pointer going down is treated like a primary down at the event's first
		// coordinates.
		case MotionEvent.ACTION_POINTER_DOWN:
			iEvent = KeyStub.PENDOWN;
			x = (int) event.getX();
			y = (int) event.getY();
			size = (int) event.getSize();
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_POINTER_UP:
			iEvent = KeyStub.PENUP;
			x = (int) event.getX();
			y = (int) event.getY();
			size = (int) event.getSize();
			break;
		case MotionEvent.ACTION_MOVE:
			iEvent = KeyStub.PENMOVE;
			x = (int) event.getX();
			y = (int) event.getY();
			size = (int) event.getSize();
			break;
		//multi touch
		case MotionEvent.ACTION_POINTER_2_DOWN:
			// Reads the indexed pointer's coordinates through reflective methods held by HyperJGX,
			// storing the results in shared HyperJGX fields before converting them to ints.
			if (HyperJGX.oMotionEvent_getX != null && HyperJGX.oMotionEvent_getY != null && HyperJGX.oMotionEvent_getSize != null) {
				try {
					HyperJGX.oMotionEvent_ResultX = (Float) HyperJGX.oMotionEvent_getX.invoke(event, HyperJGX.aMotionEvent_Param1);
					HyperJGX.oMotionEvent_ResultY = (Float) HyperJGX.oMotionEvent_getY.invoke(event, HyperJGX.aMotionEvent_Param1);
					HyperJGX.oMotionEvent_ResultSize = (Float) HyperJGX.oMotionEvent_getSize.invoke(event, HyperJGX.aMotionEvent_Param1);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				iEvent = KeyStub.PENDOWN;
				x = HyperJGX.oMotionEvent_ResultX.intValue();
				y = HyperJGX.oMotionEvent_ResultY.intValue();
				size = HyperJGX.oMotionEvent_ResultSize.intValue();
			}
			break;
		case MotionEvent.ACTION_POINTER_2_UP:
			if (HyperJGX.oMotionEvent_getX != null && HyperJGX.oMotionEvent_getY != null && HyperJGX.oMotionEvent_getSize != null) {
				try {
					HyperJGX.oMotionEvent_ResultX = (Float) HyperJGX.oMotionEvent_getX.invoke(event, HyperJGX.aMotionEvent_Param1);
					HyperJGX.oMotionEvent_ResultY = (Float) HyperJGX.oMotionEvent_getY.invoke(event, HyperJGX.aMotionEvent_Param1);
					HyperJGX.oMotionEvent_ResultSize = (Float) HyperJGX.oMotionEvent_getSize.invoke(event, HyperJGX.aMotionEvent_Param1);
				} catch (Exception e) {
					e.printStackTrace();
				}
				iEvent = KeyStub.PENUP;
				x = HyperJGX.oMotionEvent_ResultX.intValue();
				y = HyperJGX.oMotionEvent_ResultY.intValue();
				size = HyperJGX.oMotionEvent_ResultSize.intValue();
			}
			break;
		case MotionEvent.ACTION_POINTER_3_DOWN:
			if (HyperJGX.oMotionEvent_getX != null && HyperJGX.oMotionEvent_getY != null && HyperJGX.oMotionEvent_getSize != null) {
				try {
					HyperJGX.oMotionEvent_ResultX = (Float) HyperJGX.oMotionEvent_getX.invoke(event, HyperJGX.aMotionEvent_Param2);
					HyperJGX.oMotionEvent_ResultY = (Float) HyperJGX.oMotionEvent_getY.invoke(event, HyperJGX.aMotionEvent_Param2);
					HyperJGX.oMotionEvent_ResultSize = (Float) HyperJGX.oMotionEvent_getSize.invoke(event, HyperJGX.aMotionEvent_Param2);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				iEvent = KeyStub.PENDOWN;
				x = HyperJGX.oMotionEvent_ResultX.intValue();
				y = HyperJGX.oMotionEvent_ResultY.intValue();
				size = HyperJGX.oMotionEvent_ResultSize.intValue();
			}
			break;
		case MotionEvent.ACTION_POINTER_3_UP:
			if (HyperJGX.oMotionEvent_getX != null && HyperJGX.oMotionEvent_getY != null && HyperJGX.oMotionEvent_getSize != null) {
				try {
					HyperJGX.oMotionEvent_ResultX = (Float) HyperJGX.oMotionEvent_getX.invoke(event, HyperJGX.aMotionEvent_Param2);
					HyperJGX.oMotionEvent_ResultY = (Float) HyperJGX.oMotionEvent_getY.invoke(event, HyperJGX.aMotionEvent_Param2);
					HyperJGX.oMotionEvent_ResultSize = (Float) HyperJGX.oMotionEvent_getSize.invoke(event, HyperJGX.aMotionEvent_Param2);
				} catch (Exception e) {
					e.printStackTrace();
				}
				iEvent = KeyStub.PENUP;
				x = HyperJGX.oMotionEvent_ResultX.intValue();
				y = HyperJGX.oMotionEvent_ResultY.intValue();
				size = HyperJGX.oMotionEvent_ResultSize.intValue();
			}
			break;
		case 773://id 3
			if (HyperJGX.oMotionEvent_getX != null && HyperJGX.oMotionEvent_getY != null && HyperJGX.oMotionEvent_getSize != null) {
				try {
					HyperJGX.oMotionEvent_ResultX = (Float) HyperJGX.oMotionEvent_getX.invoke(event, HyperJGX.aMotionEvent_Param3);
					HyperJGX.oMotionEvent_ResultY = (Float) HyperJGX.oMotionEvent_getY.invoke(event, HyperJGX.aMotionEvent_Param3);
					HyperJGX.oMotionEvent_ResultSize = (Float) HyperJGX.oMotionEvent_getSize.invoke(event, HyperJGX.aMotionEvent_Param3);
				} catch (Exception e) {
					e.printStackTrace();
				} 
				iEvent = KeyStub.PENDOWN;
				x = HyperJGX.oMotionEvent_ResultX.intValue();
				y = HyperJGX.oMotionEvent_ResultY.intValue();
				size = HyperJGX.oMotionEvent_ResultSize.intValue();
			}
			break;
		case 774://id 3
			if (HyperJGX.oMotionEvent_getX != null && HyperJGX.oMotionEvent_getY != null && HyperJGX.oMotionEvent_getSize != null) {
				try {
					HyperJGX.oMotionEvent_ResultX = (Float) HyperJGX.oMotionEvent_getX.invoke(event, HyperJGX.aMotionEvent_Param3);
					HyperJGX.oMotionEvent_ResultY = (Float) HyperJGX.oMotionEvent_getY.invoke(event, HyperJGX.aMotionEvent_Param3);
					HyperJGX.oMotionEvent_ResultSize = (Float) HyperJGX.oMotionEvent_getSize.invoke(event, HyperJGX.aMotionEvent_Param3);
				} catch (Exception e) {
					e.printStackTrace();
				}
				iEvent = KeyStub.PENUP;
				x = HyperJGX.oMotionEvent_ResultX.intValue();
				y = HyperJGX.oMotionEvent_ResultY.intValue();
				size = HyperJGX.oMotionEvent_ResultSize.intValue();
			}
			break;
		}
		// iEvent stays 0 for unhandled actions, which return false. Each queued touch blocks the
		// calling thread for 50 ms.
		if ( iEvent != 0 ) {
			AddPenEvent( iEvent, x, y, size );
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			return true;
		}
		return false;
	}

	@Override
	public void onDrawFrame(GL10 gl) {
		// Input is dispatched before update, so native code sees it in the same frame.
		DispatchEvent();
		// A pending back request replaces that frame's update.
		if ( bAppBack ) {
			bAppBack = false;
			HyperApp.nativeAppBack();
		} else {
			HyperApp.update();
		}
		//constant fps.
		mNeedSleep = ( mSleep + mTimer ) - System.currentTimeMillis();
		if ( 0 < mNeedSleep ){
			try {
				Thread.sleep( mNeedSleep );
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
		// Taken after the sleep, so the next frame's budget starts when this one ends.
		mTimer = System.currentTimeMillis();
	}

	@Override
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Runs on every surface change; initApp ignores repeat calls until freeApp, but onResume
		// runs each time.
		HyperApp.initApp( width, height );
		HyperApp.onResume();
	}

	@Override
	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		mTimer = System.currentTimeMillis();
	}

	@Override
	public void onSurfaceDestroyed(GL10 gl) {
		HyperApp.onPause();
	}
	
	/**
	 * Only sets a flag that the render thread consumes on its next frame.
	 */
	public void appBack(){
		bAppBack = true;
	}
	
	public void setUpdateSpeed( int time ){
		// Negative values clamp to 0, which disables the pacing sleep.
		mSleep = Math.max( 0, time );
	}
}
