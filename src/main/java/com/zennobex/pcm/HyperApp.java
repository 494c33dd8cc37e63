/*
 * Bridges an Android activity (oAppMain) to a native engine through static state and native calls.
 * initApp runs once per init cycle. It starts the helper subsystems and pushes key/value
 * properties into native code: a device identifier, the SDK level, the package name and version, a
 * temp path, and entries from a bundled config XML. It then unpacks a bundled zip into the cache
 * directory and finally calls nativeInit. After that, update drives each frame, and input
 * callbacks reach native code only while bInited is true. Quitting is deferred: exitApp only sets
 * bQuit, and the next update frees everything and finishes the activity.
 */
package com.zennobex.pcm;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class HyperApp {

	public static final int iSVNVersion = 3415;
	/**
	 * Must be assigned before initApp, which takes system services and package info from it;
	 * update also finishes it on quit.
	 */
	public static HyperJGX oAppMain = null;
	public static int iMaxHttp = 0;
	/**
	 * Gates update and the key, pen and accelerometer forwarders, and makes initApp a no-op until
	 * freeApp clears it.
	 */
	public static boolean bInited = false;
	public static boolean bQuit = false;
	public static int Width = 0;
	public static int Height = 0;
	/**
	 * Maps what codes to the extraction progress dialog: 1 opens it with arg1 as the total, 2 sets
	 * the current value, 3 dismisses it. Built with the no-argument constructor, so messages run
	 * on the looper of the thread that first initialized HyperApp.
	 */
	private static Handler extractfile = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:
				HyperJGX.showProgressDialog("Extracting files...", msg.arg1);
				break;
			case 2:
				HyperJGX.setProgressValue(msg.arg1);
				break;
			case 3:
				HyperJGX.dimissProgressDialog();
				break;
			}
		}
	};

	private static Handler mLineInputHandler = null;

	/**
	 * Order matters: initCache must run before TempPath, readConfig and extractCacheFile, which
	 * all use cacheDir, and nativeInit comes last so native code sees every property.
	 */
	public static void initApp( int w, int h ) {
		if ( !bInited ){
			Width = w;
			Height = h;
			JNIHttpHub.InitThread( 3 );
			JNIGraph2D.initFontCache( 64, 64 );
			JNIDomain.initDomain();
			JNIFileLoader.initCache( oAppMain );
			PayPalPurchase.initPayPal( oAppMain );
			String did = null;
			TelephonyManager tel = (TelephonyManager) oAppMain.getSystemService( Context.TELEPHONY_SERVICE );
			if ( tel != null ) {
				did = tel.getDeviceId();
			}
			//try to read the device id.
			if ( did != null ) {
				nativeAddProperty( "IMEI", did );
			} else {
				WifiManager wm = (WifiManager) oAppMain.getSystemService( Context.WIFI_SERVICE );
				if ( wm != null ) {
					if ( wm.getConnectionInfo().getMacAddress() != null ) {
						nativeAddProperty( "IMEI", wm.getConnectionInfo().getMacAddress() );
					} else {
						nativeAddProperty( "IMEI", "1234567890" );
					}
				} else {
					nativeAddProperty( "IMEI", "1234567890" );
				}
			}

			// Despite the key, this is the SDK level reformatted as a decimal string, e.g. "8".
			nativeAddProperty( "DeviceID", String.format( "%d", Integer.parseInt(Build.VERSION.SDK) ) );
			String packagename = oAppMain.getClass().getPackage().getName();
			nativeAddProperty( "Identifier", packagename );
			try {
				nativeAddProperty( "AppVersion", oAppMain.getPackageManager().getPackageInfo( packagename, 0 ).versionName );
			} catch (Exception e) {
				// A failed package lookup still leaves a property, with the value "0".
				nativeAddProperty( "AppVersion", "0" );
				e.printStackTrace();
			}
			nativeAddProperty( "TempPath", JNIFileLoader.cacheDir.getAbsolutePath() + "/temp" );
			// readConfig must precede extractCacheFile: it seeds cookies only while the marker
			// file is absent, and extractCacheFile creates that marker.
			readConfig( "/com/res/config.xml" );
			extractCacheFile();
			nativeInit( Width, Height );
			bInited = true;
		}
	}

	/**
	 * Clearing both flags lets a later initApp run the full setup again.
	 */
	public static void freeApp() {
		nativeFree();
		JNIHttpHub.FreeThreads();
		PayPalPurchase.freePayPal();
		bQuit = false;
		bInited = false;
	}

	public static void exitApp(){
		bQuit = true;
	}

	/**
	 * Helpers tick before native update and draw; the quit check comes after drawing, so a frame
	 * that requested exit is still drawn before teardown.
	 */
	public static void update(){
		if ( bInited ) {
			PayPalPurchase.update();
			JNIHttpHub.Update();
			JNIFileLoader.update();
			nativeUpdate();
			nativeDraw();

			if ( bQuit ) {
				freeApp();
				oAppMain.finish();
			}
		}
	}

	/**************************************************************************/
	/*Event Management*********************************************************/
	/**************************************************************************/

	public static void onKeyEvent( int event, int key ) {
		if ( bInited ) {
			nativeKeyEvent( event, key );
		}
	}

	public static void onPenEvent( int event, int x, int y, int size ) {
		if ( bInited ) {
			nativePenEvent( event, x, y, size );
		}
	}

	public static void onAccEvent( double x, double y, double z ) {
		if ( bInited ) {
			nativeAccEvent( x, y, z );
		}
	}

	/**
	 * Not gated by bInited; HyperView calls it right after initApp on each surface change.
	 */
	public static void onResume() {
		JNIAudio.onResume();
		nativeOnResume();
	}

	public static void onPause() {
		JNIAudio.onPause();
		nativeOnPause();
	}

	public static void onLineInput( int iStatus, String sInput ) {
		nativeOnLineInput( iStatus, sInput );
	}
	
	public static native void nativeOnResume();
	public static native void nativeOnPause();
	public static native void nativeOnLineInput( int iStatus, String sInput );
	public static native void nativeAppBack();
	
	/**************************************************************************/
	/*Native Function**********************************************************/
	/**************************************************************************/
	
	private native static void nativeInit( int iWidth, int iHeight );
	private native static void nativeFree();
	private native static void nativeUpdate();
	private native static void nativeDraw();
	
	private native static void nativeAddProperty( String sKey, String sVal );

	private native static void nativeKeyEvent( int event, int key );
	private native static void nativePenEvent( int event, int x, int y, int size );
	private native static void nativeAccEvent( double x, double y, double z );

	/**
	 * Reads the resource fully into memory, then parses it as UTF-8 XML; a missing resource or a
	 * read error leaves every setting untouched.
	 */
	private static void readConfig( String fname ){
		InputStream in = HyperApp.class.getResourceAsStream( fname );
		if ( in != null ) {
			byte[] data;
			try {
				int length = 256;
				byte[] buf = new byte[ length ];
				ByteArrayOutputStream stream = new ByteArrayOutputStream();

				// read returns -1 at end of stream, which ends the loop; a zero-length read just
				// loops again.
				do {
					int len = in.read( buf );
					if ( len > 0 ) {
						stream.write( buf, 0, len );
					}
					if ( len < 0 ) {
						break;
					}
				} while ( true );

				data = stream.toByteArray();
				stream.close();

				in.close(); in = null;
			} catch (IOException e) {
				if ( in != null ) {
					try {
						in.close();
					} catch (IOException e1) {}
					in = null;
				}
				return;
			} finally {
				if ( in != null ) {
					try {
						in.close();
					} catch (IOException e1) {}
					in = null;
				}
			}

			try {
				String xmltext = new String( data, "UTF-8");

				try {
					XMLElement xml = XMLElement.parseString( xmltext );
					// Each attribute of properties becomes a native property; dktpath is also
					// copied into JNIFileLoader.
					XMLElement node = xml.findNode( "properties" );
					if ( node != null ) {
						Enumeration<?> em = node.enumerateAttributeNames();
						while (em.hasMoreElements()) {
							String key = (String) em.nextElement();
							String value = node.getStringAttribute(key);
							nativeAddProperty( key, value );
							if (key.compareTo("dktpath") == 0) {
								JNIFileLoader.dktPath = value;
							}
						}
					}
					// Each child of httpbatches registers its mask and url pair with the file
					// loader.
					node = xml.findNode( "httpbatches" );
					if ( node != null ) {
						Enumeration em = node.enumerateChildren();
						while ( em.hasMoreElements() ) {
							XMLElement bnode = (XMLElement) em.nextElement();
							String mask = bnode.getStringAttribute( "mask" );
							String url = bnode.getStringAttribute( "url" );
							JNIFileLoader.setHttpBatch( mask, url );
						}
					}
					// Each child of hosts maps its url to an ip in the HTTP hub's host table.
					node = xml.findNode( "hosts" );
					if ( node != null ) {
						Enumeration em = node.enumerateChildren();
						while ( em.hasMoreElements() ) {
							XMLElement bnode = (XMLElement) em.nextElement();
							String url = bnode.getStringAttribute( "url" );
							String ip = bnode.getStringAttribute( "ip" );
							JNIHttpHub.htHostTable.put( url, ip );
						}
					}
					// The marker is named from iSVNVersion, e.g. v3415.dat, so cookies are seeded
					// only until extraction for that number has succeeded.
					File vf = new File( JNIFileLoader.cacheDir, String.format("v%d.dat", iSVNVersion ));
					if ( !vf.exists() ) {
						node = xml.findNode( "cookies" );
						if ( node != null ) {
							Enumeration em = node.enumerateChildren();
							while ( em.hasMoreElements() ) {
								XMLElement bnode = (XMLElement) em.nextElement();
								// The child's tag name picks the domain, and each attribute
								// becomes one cookie, passed with 0L and false as the last two
								// arguments.
								JNIDomain domain = (JNIDomain) JNIDomain.createDomain( bnode.getName() );
								Enumeration<String> emp = bnode.enumerateAttributeNames();
								while (emp.hasMoreElements()) {
									String key = emp.nextElement();
									String value = bnode.getStringAttribute(key);
									domain.setCookie( key, value, 0L, false );
								}
							}
						}
					}
				}  catch (Exception e) {
					e.printStackTrace();
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Runs only while the marker file is missing. It makes two passes over the bundled zip: the
	 * first counts file entries to size the progress dialog, the second writes them under
	 * cacheDir. The marker is created only after both passes succeed, so a failed run is retried
	 * on the next init. On failure it alerts the user and calls exitApp, which takes effect on the
	 * next update.
	 */
	private static void extractCacheFile(){
		boolean extractfailed = false;
		File vf = new File( JNIFileLoader.cacheDir, String.format("v%d.dat", iSVNVersion ));
		if ( !vf.exists() ) {
			try {
				InputStream in = HyperApp.class.getResourceAsStream( "/com/cache.zip" );
				{
					// The stream is read once for counting and then reopened, because a
					// ZipInputStream cannot rewind.
					int count = 0; 
					if ( in != null ) {
						ZipInputStream zis = new ZipInputStream(in);
						if(zis != null){
							ZipEntry ze;
							while ((ze = zis.getNextEntry()) != null) {
								if(!ze.isDirectory()){
									count ++;
								}
							}
							zis.close();
						}
						in.close();
					}

					Message msg = new Message();
					msg.what = 1;
					msg.arg1 = count;
					extractfile.sendMessage(msg);
				}

				{
					int count = 0;
					InputStream in2 = HyperApp.class.getResourceAsStream( "/com/cache.zip" );
					if ( in2 != null ) {
						ZipInputStream zis = new ZipInputStream(in2);
						if(zis != null){
							ZipEntry ze;
							while ((ze = zis.getNextEntry()) != null) {
								String entryName = ze.getName();
								File cacheFile = new File(JNIFileLoader.cacheDir,entryName);
								if(ze.isDirectory()){
									if (!cacheFile.exists()){
										cacheFile.mkdirs();
									}
								} else {
									// An existing file is replaced by the entry's contents.
									if (cacheFile.exists()) {
										cacheFile.delete();
									} 
									FileOutputStream fos = new FileOutputStream(cacheFile);
								    byte[] readContent = new byte[1024];    
								    // Copies in 1024-byte chunks until zis reports -1 at the end
								    // of the current entry.
								    int readCount = zis.read(readContent,0,1024);
									while( readCount > -1 ) {
										fos.write(readContent, 0, readCount);
										readCount = zis.read(readContent,0,1024);
									}
									fos.close();
									Message msg = new Message();
									msg.what = 2;
									// Reports files written so far, e.g. arg1 is 3 after the third
									// file of the total sent with code 1.
									msg.arg1 = ++ count;
									extractfile.sendMessage(msg);
								}
							}
							zis.close();
						}
						in2.close();
					}
				}

				vf.createNewFile();
			} catch ( Exception e ) {
				e.printStackTrace();
				extractfailed = true;
			}
			// The dialog is dismissed whether extraction succeeded or failed.
			extractfile.sendEmptyMessage(3);
		}

		if ( extractfailed ){
			HyperJGX.alert("Extracting failed, please release some storage space and try again.");
			exitApp();
		}
	}
}
