/*
 * Declares empty nested classes under Cocos2d-x names whose constructors and methods do nothing,
 * so code that refers to these names builds.
 */
package it.galsatia.redbitsdk;

import android.app.Activity;

public class CocosClassesPlaceholder {
	
	public static class Cocos2dxGLSurfaceView {
		public Cocos2dxGLSurfaceView(IRedBitActivity rbActivity){

		}
		public void setEGLConfigChooser(int r, int g, int b, int a, int depth, int stencil) {

		}
	}
	
	public static class Cocos2dxHelper {
		public static <T> void runOnGLThread(T pRunnable) {

		}
	}
	
	public static class Cocos2dxActivity extends Activity {
	}
	
}
