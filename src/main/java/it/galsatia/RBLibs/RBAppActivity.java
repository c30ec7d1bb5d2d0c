/*
 * Starts the game activity, creates the shared native helper with this activity, begins the
 * advertising ID lookup, and offers each activity result to that helper before the base class.
 */
package it.galsatia.RBLibs;

import android.content.Intent;
import android.os.Bundle;

import org.cocos2dx.lib.Cocos2dxActivity;

public class RBAppActivity extends Cocos2dxActivity{

	private RBNativeUtils nativeUtils;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        // Instantiate helper object for jni
		nativeUtils = RBNativeUtils.getInstance(this);

        nativeUtils.loadAdvertistingIdIfNeeded();
	}

    @Override
    protected  void onActivityResult(final int requestCode, final int resultCode, final Intent data){
        // The base class only sees results the Facebook callback manager did not handle, which
        // includes all results before the first request.
        if (!nativeUtils.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

}
