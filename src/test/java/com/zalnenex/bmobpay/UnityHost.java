/*
 * Calls the activity's Unity-facing methods in one sequence, from pay, query and plugin install
 * through network time, device id and the cheat check to the background loop and the back key.
 * After each step it prints the messages logged for Unity. Network time comes from a DateServer
 * opened just for that call. The loop runs at speed 50 for four 200 ms ticks, each draining the
 * main looper before printing.
 */
package com.zalnenex.bmobpay;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The start (mvn -q test -Dtest=UnityHost): plays the game scripts' part and prints what comes back. */
@RunWith(RobolectricTestRunner.class)
public class UnityHost {

    @Test
    public void play() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.requestToPay("Gift pack", "100 diamonds", 6f, true);
        print();
        activity.query("unknown-order");
        print();
        System.out.println("checkPluginVersion: " + activity.checkPluginVersion());
        activity.installBmobPayPlugin("BmobPayPlugin");
        System.out.println("installer started: " + shadowOf(activity).getNextStartedActivity());
        try (DateServer server = new DateServer()) {
            System.out.println("getBeiJingTime: " + activity.getBeiJingTime());
        }
        System.out.println("getAndroidId: " + activity.getAndroidId());
        System.out.println("checkIsRunXiuGaiQi: " + activity.checkIsRunXiuGaiQi());
        activity.changeAttackSpeed(50);
        activity.startRunInBackground();
        for (int tick = 0; tick < 4; tick++) {
            // Stopping before the third sleep means the last two prints show what the loop sends
            // after it is stopped.
            if (tick == 2) {
                activity.stopRunInBackground();
            }
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idle();
            print();
        }
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        print();
    }

    private static void print() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            System.out.println("to Unity: " + item.msg);
        }
        // Clearing after each print means every message is printed once, with the step that caused
        // it.
        ShadowLog.clear();
    }
}
