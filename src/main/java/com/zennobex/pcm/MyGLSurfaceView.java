package com.zennobex.pcm;

import android.content.Context;
import android.opengl.EGL14;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.util.ArrayList;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * A SurfaceView that takes its own holder's callbacks and runs its renderer on a GL thread of its
 * own. Once a surface exists the thread sets up EGL14 and calls onSurfaceCreated, onSurfaceChanged
 * at every size change, then onDrawFrame again and again while not paused, swapping after each
 * frame. The renderer paces itself. EGL14 has no GL10 or javax EGLConfig to give, so both are
 * passed as null. The thread ends when the view leaves its window.
 */
public class MyGLSurfaceView extends SurfaceView implements SurfaceHolder.Callback {

	public interface Renderer {
		void onSurfaceCreated( GL10 gl, EGLConfig config );
		void onSurfaceChanged( GL10 gl, int width, int height );
		void onDrawFrame( GL10 gl );
		void onSurfaceDestroyed( GL10 gl );
	}

	/**
	 * The GL thread picks one step under oLock and runs it after letting go, so renderer and EGL
	 * calls never hold the lock.
	 */
	private static final int STEP_EXIT = 1;
	private static final int STEP_EVENT = 2;
	private static final int STEP_CREATE = 3;
	private static final int STEP_CHANGE = 4;
	private static final int STEP_DRAW = 5;
	private static final int STEP_DESTROY = 6;

	/** Guards every field below that the GL thread and the main thread share. */
	private final Object oLock = new Object();
	private final ArrayList<Runnable> aEvents = new ArrayList<Runnable>();
	private SurfaceHolder oHolder = null;
	private int iWidth = 0;
	private int iHeight = 0;
	private boolean bSizeChanged = false;
	private boolean bPaused = false;
	private boolean bExit = false;
	private EGLSurface oSurface = null;

	private Renderer oRenderer = null;
	private EGLDisplay oDisplay = null;
	private android.opengl.EGLConfig oConfig = null;
	private EGLContext oContext = null;

	public MyGLSurfaceView( Context context ) {
		super( context );
		getHolder().addCallback( this );
	}

	public void setRenderer( Renderer renderer ) {
		oRenderer = renderer;
		// Each call starts another GL thread, so the renderer is set once.
		new Thread( new Runnable() {
			public void run() {
				runGL();
			}
		}, "GLThread" ).start();
	}

	/**
	 * Runs the event on the GL thread before the next frame, with or without a surface.
	 */
	public void queueEvent( Runnable r ) {
		synchronized ( oLock ) {
			aEvents.add( r );
			oLock.notifyAll();
		}
	}

	public void onPause() {
		synchronized ( oLock ) {
			bPaused = true;
			oLock.notifyAll();
		}
	}

	public void onResume() {
		synchronized ( oLock ) {
			bPaused = false;
			oLock.notifyAll();
		}
	}

	public void surfaceCreated( SurfaceHolder holder ) {
		synchronized ( oLock ) {
			oHolder = holder;
			oLock.notifyAll();
		}
	}

	public void surfaceChanged( SurfaceHolder holder, int format, int width, int height ) {
		synchronized ( oLock ) {
			iWidth = width;
			iHeight = height;
			bSizeChanged = true;
			oLock.notifyAll();
		}
	}

	/**
	 * Returns once the GL thread has called onSurfaceDestroyed and let the EGL surface go, since the
	 * surface is gone after this call.
	 */
	public void surfaceDestroyed( SurfaceHolder holder ) {
		synchronized ( oLock ) {
			// A null holder makes the GL thread destroy the surface; a zero width stops drawing at
			// once.
			oHolder = null;
			iWidth = 0;
			oLock.notifyAll();
			try {
				// A thread told to exit releases the surface on its way out, so the wait need not
				// go on.
				while ( oSurface != null && !bExit ) {
					oLock.wait();
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		synchronized ( oLock ) {
			// bExit is checked before anything else, so no further event or frame runs.
			bExit = true;
			oLock.notifyAll();
		}
		super.onDetachedFromWindow();
	}

	private void runGL() {
		while ( true ) {
			Runnable oEvent = null;
			SurfaceHolder oNewHolder = null;
			int iStep = 0;
			int w = 0;
			int h = 0;
			synchronized ( oLock ) {
				// The order of the checks is the priority: exit, queued events, freeing a lost
				// surface, then creating, resizing and drawing.
				while ( iStep == 0 ) {
					if ( bExit ) {
						iStep = STEP_EXIT;
					} else if ( !aEvents.isEmpty() ) {
						oEvent = aEvents.remove( 0 );
						iStep = STEP_EVENT;
					} else if ( oHolder == null && oSurface != null ) {
						iStep = STEP_DESTROY;
					} else if ( !bPaused && oHolder != null && oSurface == null ) {
						oNewHolder = oHolder;
						iStep = STEP_CREATE;
					} else if ( !bPaused && oSurface != null && bSizeChanged ) {
						bSizeChanged = false;
						w = iWidth;
						h = iHeight;
						iStep = STEP_CHANGE;
					} else if ( !bPaused && oSurface != null && iWidth > 0 ) {
						iStep = STEP_DRAW;
					} else {
						try {
							oLock.wait();
						} catch (InterruptedException e) {
							// An interrupt ends the thread like an exit.
							iStep = STEP_EXIT;
						}
					}
				}
			}

			switch ( iStep ) {
			case STEP_EXIT:
				releaseSurface();
				// The context is made only with the first surface, so a thread that never had one
				// has nothing to free.
				if ( oContext != null ) {
					EGL14.eglDestroyContext( oDisplay, oContext );
					EGL14.eglTerminate( oDisplay );
				}
				return;
			case STEP_EVENT:
				oEvent.run();
				break;
			case STEP_CREATE:
				createSurface( oNewHolder );
				// Called with the new context already current on this thread.
				oRenderer.onSurfaceCreated( null, null );
				break;
			case STEP_CHANGE:
				oRenderer.onSurfaceChanged( null, w, h );
				break;
			case STEP_DRAW:
				oRenderer.onDrawFrame( null );
				EGL14.eglSwapBuffers( oDisplay, oSurface );
				break;
			case STEP_DESTROY:
				// The surface is still current while the renderer frees its resources.
				oRenderer.onSurfaceDestroyed( null );
				releaseSurface();
				break;
			}
		}
	}

	/**
	 * Sets up the display and the context on first use, then a window surface on the holder, and
	 * makes them current on this thread.
	 */
	private void createSurface( SurfaceHolder holder ) {
		if ( oContext == null ) {
			oDisplay = EGL14.eglGetDisplay( EGL14.EGL_DEFAULT_DISPLAY );
			int[] aVersion = new int[ 2 ];
			// The major version goes to aVersion[0] and the minor to aVersion[1].
			EGL14.eglInitialize( oDisplay, aVersion, 0, aVersion, 1 );
			android.opengl.EGLConfig[] aConfigs = new android.opengl.EGLConfig[ 1 ];
			int[] aCount = new int[ 1 ];
			// Asks for one config that renders OpenGL ES 1.x, matching client version 1 below.
			EGL14.eglChooseConfig( oDisplay, new int[] { EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES_BIT, EGL14.EGL_NONE }, 0,
					aConfigs, 0, 1, aCount, 0 );
			oConfig = aConfigs[ 0 ];
			oContext = EGL14.eglCreateContext( oDisplay, oConfig, EGL14.EGL_NO_CONTEXT,
					new int[] { EGL14.EGL_CONTEXT_CLIENT_VERSION, 1, EGL14.EGL_NONE }, 0 );
		}
		// A new window surface for each holder; the context is kept across surfaces.
		EGLSurface oNewSurface = EGL14.eglCreateWindowSurface( oDisplay, oConfig, holder, new int[] { EGL14.EGL_NONE }, 0 );
		EGL14.eglMakeCurrent( oDisplay, oNewSurface, oNewSurface, oContext );
		synchronized ( oLock ) {
			// Set under the lock so surfaceDestroyed sees it and waits for its release.
			oSurface = oNewSurface;
		}
	}

	private void releaseSurface() {
		if ( oSurface != null ) {
			// Unbound before it is destroyed, so the surface is no longer current.
			EGL14.eglMakeCurrent( oDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT );
			EGL14.eglDestroySurface( oDisplay, oSurface );
		}
		synchronized ( oLock ) {
			oSurface = null;
			// Wakes a surfaceDestroyed that is waiting for this.
			oLock.notifyAll();
		}
	}
}
