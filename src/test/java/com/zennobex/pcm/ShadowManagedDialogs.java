package com.zennobex.pcm;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Host correction: Robolectric's own showDialog calls onPrepareDialog before the dialog is created
 * and never again for a reused dialog. This shadow runs Android's own managed-dialog code instead
 * (onCreateDialog and dispatchOnCreate once, then onPrepareDialog at every show).
 */
@Implements(Activity.class)
public class ShadowManagedDialogs extends ShadowActivity {

	/**
	 * This is the real Activity this shadow is bound to.
	 */
	@RealObject
	private Activity oActivity;

	@Implementation
	protected void showDialog(int id) {
		// The one-argument form goes through showDialog(id, null), as Activity does.
		reflector(DirectDialogs.class, oActivity).showDialog(id, null);
	}

	@Implementation
	protected boolean showDialog(int id, Bundle args) {
		return reflector(DirectDialogs.class, oActivity).showDialog(id, args);
	}

	@Implementation
	protected void dismissDialog(int id) {
		reflector(DirectDialogs.class, oActivity).dismissDialog(id);
	}

	@Implementation
	protected void removeDialog(int id) {
		reflector(DirectDialogs.class, oActivity).removeDialog(id);
	}

	@ForType(Activity.class)
	interface DirectDialogs {
		@Direct
		boolean showDialog(int id, Bundle args);

		@Direct
		void dismissDialog(int id);

		@Direct
		void removeDialog(int id);
	}
}
