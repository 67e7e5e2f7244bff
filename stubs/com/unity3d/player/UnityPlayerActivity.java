// Stand-in for the Unity engine's activity (the engine is not rebuilt): a plain Activity that the
// project's MainActivity extends.
package com.unity3d.player;

import android.app.Activity;

/**
 * Empty, unlike Unity's engine-hosting activity.
 */
public class UnityPlayerActivity extends Activity {
}
