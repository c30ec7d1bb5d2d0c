package it.galsatia.redbitsdk;

/**
 * Build-time settings of the SDK: the native framework the app is built on and the cache limits.
 */
public class RBAppConstants {

	/**
	 * The chosen value decides the activity AlarmReceiver opens, whether the Cocos splash is
	 * added, and which preference store remote config uses.
	 */
	public enum FRAMEWORK_TYPE {
		COCOS_2D_X,
		COCOS_2D_X_GAME_CENTER,
		UNITY3D,
		UNITY3D_NATIVE
	}

	// This app's launcher is RedBitCocosGameActivity
	public static final FRAMEWORK_TYPE kNativeFramework = FRAMEWORK_TYPE.COCOS_2D_X_GAME_CENTER;

	// How long AdManager keeps the cached campaign JSON, in milliseconds (one day)
	public static final long kJsonCacheLimit = 24 * 60 * 60 * 1000L;
}
