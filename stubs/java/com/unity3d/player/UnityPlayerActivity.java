/* Stand-in for the Unity engine's UnityPlayerActivity: a plain Activity. No Unity player,
 * no native library, no rendering. */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
