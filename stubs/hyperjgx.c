/*
 * Stand-in for the game engine, libhyperjgx, which this project does not hold and does not
 * rebuild. It implements HyperApp's native methods and only reports what reaches it, one line
 * a call, through Java's System.out (looked up at each call, so that a test can capture it).
 * nativeDraw counts the frames since nativeInit without printing; nativeOnPause and nativeFree
 * print that count. nativeUpdate prints nothing.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>

static long lFrames = 0;

static void say( JNIEnv *env, const char *sFormat, ... )
{
	char sLine[1024];
	va_list ap;
	va_start( ap, sFormat );
	vsnprintf( sLine, sizeof( sLine ), sFormat, ap );
	va_end( ap );

	jclass oSystem = (*env)->FindClass( env, "java/lang/System" );
	jfieldID oOutField = (*env)->GetStaticFieldID( env, oSystem, "out", "Ljava/io/PrintStream;" );
	jobject oOut = (*env)->GetStaticObjectField( env, oSystem, oOutField );
	jclass oStreamClass = (*env)->GetObjectClass( env, oOut );
	jmethodID oPrintln = (*env)->GetMethodID( env, oStreamClass, "println", "(Ljava/lang/String;)V" );
	jstring sText = (*env)->NewStringUTF( env, sLine );
	(*env)->CallVoidMethod( env, oOut, oPrintln, sText );
	(*env)->DeleteLocalRef( env, sText );
	(*env)->DeleteLocalRef( env, oStreamClass );
	(*env)->DeleteLocalRef( env, oOut );
	(*env)->DeleteLocalRef( env, oSystem );
}

/* A Java string's text for printing, released by release(). */
static const char *chars( JNIEnv *env, jstring sText )
{
	return sText ? (*env)->GetStringUTFChars( env, sText, NULL ) : "(null)";
}

static void release( JNIEnv *env, jstring sText, const char *sChars )
{
	if ( sText ) (*env)->ReleaseStringUTFChars( env, sText, sChars );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeInit( JNIEnv *env, jclass c, jint iWidth, jint iHeight )
{
	lFrames = 0;
	say( env, "engine: nativeInit %d %d", iWidth, iHeight );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeFree( JNIEnv *env, jclass c )
{
	say( env, "engine: nativeFree frames=%ld", lFrames );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeUpdate( JNIEnv *env, jclass c )
{
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeDraw( JNIEnv *env, jclass c )
{
	lFrames++;
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeAddProperty( JNIEnv *env, jclass c, jstring sKey, jstring sVal )
{
	const char *sK = chars( env, sKey );
	const char *sV = chars( env, sVal );
	say( env, "engine: nativeAddProperty %s=%s", sK, sV );
	release( env, sKey, sK );
	release( env, sVal, sV );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeKeyEvent( JNIEnv *env, jclass c, jint iEvent, jint iKey )
{
	say( env, "engine: nativeKeyEvent %d %d", iEvent, iKey );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativePenEvent( JNIEnv *env, jclass c, jint iEvent, jint x, jint y, jint iSize )
{
	say( env, "engine: nativePenEvent %d %d %d %d", iEvent, x, y, iSize );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeAccEvent( JNIEnv *env, jclass c, jdouble x, jdouble y, jdouble z )
{
	say( env, "engine: nativeAccEvent %.2f %.2f %.2f", x, y, z );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeOnResume( JNIEnv *env, jclass c )
{
	say( env, "engine: nativeOnResume" );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeOnPause( JNIEnv *env, jclass c )
{
	say( env, "engine: nativeOnPause frames=%ld", lFrames );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeOnLineInput( JNIEnv *env, jclass c, jint iStatus, jstring sInput )
{
	const char *sI = chars( env, sInput );
	say( env, "engine: nativeOnLineInput %d %s", iStatus, sI );
	release( env, sInput, sI );
}

JNIEXPORT void JNICALL Java_com_zennobex_pcm_HyperApp_nativeAppBack( JNIEnv *env, jclass c )
{
	say( env, "engine: nativeAppBack" );
}
