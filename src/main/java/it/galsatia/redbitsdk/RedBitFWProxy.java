package it.galsatia.redbitsdk;

/**
 * Bridge from the SDK to the game's framework: events are handed to the game's native code.
 */
public class RedBitFWProxy {

	private static RedBitFWProxy mInstance = null;

	private IRedBitActivity redBitActivity;

	// Set while a game network login asked for by the game is under way
	public boolean loginGameNetworkRequested = false;

	private RedBitFWProxy(IRedBitActivity redBitActivity) {
		this.redBitActivity = redBitActivity;
	}

	/**
	 * Only the first activity passed in is kept. Later calls return that same proxy even with
	 * another activity, including a recreated one.
	 */
	public static RedBitFWProxy getInstance(IRedBitActivity redBitActivity) {
		if (mInstance == null) {
			synchronized (RedBitFWProxy.class) {
				if (mInstance == null) {
					mInstance = new RedBitFWProxy(redBitActivity);
				}
			}
		}
		return mInstance;
	}

	/**
	 * Orientation from 1 to 4, as RBActivityManager's orientation listener computes it.
	 */
	public void orientationChanged(int orientation) {
		// The value is passed to native code unchanged.
		onOrientationChanged(orientation);
	}

	/**
	 * Implemented in the game's native library. That library must be loaded before this runs, or
	 * the JVM throws UnsatisfiedLinkError.
	 */
	public static native void onOrientationChanged(int orientation);
}
