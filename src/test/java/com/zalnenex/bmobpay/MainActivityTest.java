/*
 * Launches a fresh MainActivity under Robolectric for each test, calls the methods the game
 * scripts use, and checks the replies. UnityPlayer.UnitySendMessage writes each reply to the log
 * under UnityPlayer.TAG, and sent() returns those texts in order, each starting with TO. Payments
 * and orders come from BP and network time from DateServer. The background loop advances only when
 * tick() drains the main looper.
 */
package com.zalnenex.bmobpay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.os.Looper;
import android.provider.Settings;
import android.view.KeyEvent;

import c.b.BP;
import c.b.PListener;

import com.SellaZo.DreamAbyss.R;
import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermission;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String TO = "AndroidUnityCommunication.";

    private MainActivity activity;

    @Before
    public void launch() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Clearing after setup drops anything logged during launch, so index 0 of sent() is the
        // first message a test causes.
        ShadowLog.clear();
    }

    private static List<String> sent() {
        List<String> messages = new ArrayList<>();
        ShadowLog.getLogsForTag(UnityPlayer.TAG).forEach(item -> messages.add(item.msg));
        return messages;
    }

    @Test
    public void launchesFromTheManifestWithTheAppsResources() throws Exception {
        Intent launch = activity.getPackageManager().getLaunchIntentForPackage(activity.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals("Dream Abyss", app.loadLabel(activity.getPackageManager()).toString());
        assertEquals(R.drawable.app_icon, app.icon);
        assertEquals(R.drawable.app_banner, app.banner);
        assertEquals(R.style.UnityThemeSelector, app.theme);
        Resources res = activity.getResources();
        // Every field of every nested class of both R classes must resolve to a resource with that
        // same type and name, e.g. R.drawable.app_icon to drawable/app_icon.
        for (Class<?> r : Arrays.asList(R.class, com.SellaZo.DreamAbyss.resources.R.class)) {
            for (Class<?> type : r.getClasses()) {
                for (Field field : type.getFields()) {
                    assertEquals(type.getSimpleName() + "/" + field.getName(), res.getResourceTypeName(field.getInt(null))
                            + "/" + res.getResourceEntryName(field.getInt(null)));
                }
            }
        }
    }

    @Test
    public void payAndOrderQueryAnswerUnity() {
        // BP fails every payment, so this yields an OnPayReturn with result 0.
        activity.requestToPay("Gift pack", "100 diamonds", 6f, true);
        String[] order = new String[1];
        // Calling BP directly gets an order id it knows without logging anything for Unity, so the
        // query answers sit at indexes 1 and 2.
        BP.pay("Gift pack", "100 diamonds", 6f, false, new PListener() {
            public void unknow() {
            }

            public void succeed() {
            }

            public void orderId(String orderId) {
                order[0] = orderId;
            }

            public void fail(int code, String reason) {
            }
        });
        // A known order answers 1|NOTPAY, and an unknown one answers 0 with a reason that names
        // the id.
        activity.query(order[0]);
        activity.query("no-such-order");
        List<String> sent = sent();
        assertTrue(sent.get(0), sent.get(0).startsWith(TO + "OnPayReturn(0|not paid"));
        assertEquals(TO + "OnSearchOrderListReslutReturn(1|NOTPAY)", sent.get(1));
        assertTrue(sent.get(2), sent.get(2).startsWith(TO + "OnSearchOrderListReslutReturn(0|no such order"));
        assertEquals(BP.getPluginVersion(), activity.checkPluginVersion());
    }

    @Test
    public void installsThePayPluginFromItsAsset() throws Exception {
        byte[] asset = activity.getAssets().open("BmobPayPlugin").readAllBytes();
        File apk = new File(activity.getFilesDir(), "BmobPayPlugin.apk");
        // The second pass first overwrites the copy with 4096 zero bytes, so it proves the asset
        // is written again rather than an old file kept.
        for (int call = 0; call < 2; call++) {
            activity.installBmobPayPlugin("BmobPayPlugin");
            assertArrayEquals(asset, Files.readAllBytes(apk.toPath()));
            assertTrue(Files.getPosixFilePermissions(apk.toPath()).contains(PosixFilePermission.OTHERS_READ));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals("application/vnd.android.package-archive", intent.getType());
            assertEquals("file://" + apk, intent.getDataString());
            assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, intent.getFlags());
            Files.write(apk.toPath(), new byte[4096]);
        }
        // A missing asset starts no installer and lets no exception out of the call.
        activity.installBmobPayPlugin("NoSuchAsset");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void readsTheNetworkTimeInSeconds() throws Exception {
        // DateServer sets the proxy properties globally, and this copy restores them for later
        // tests.
        Properties saved = (Properties) System.getProperties().clone();
        try (DateServer server = new DateServer()) {
            assertEquals(DateServer.SECONDS, activity.getBeiJingTime());
            server.close();
            // With the server closed, the proxy port refuses connections, and getBeiJingTime gives
            // 0 for the failed read.
            assertEquals(0, activity.getBeiJingTime());
        } finally {
            System.setProperties(saved);
        }
    }

    @Test
    public void readsTheDeviceIdAndSpotsCheatTools() {
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        assertEquals("9774d56d682e549c", activity.getAndroidId());
        RunningAppProcessInfo other = new RunningAppProcessInfo("com.example.notes", 1, null);
        shadowOf(activity.getSystemService(android.app.ActivityManager.class)).setProcesses(Arrays.asList(other));
        // Only the process named gameguardian counts; an unrelated process or none at all gives
        // false.
        assertFalse(activity.checkIsRunXiuGaiQi());
        shadowOf(activity.getSystemService(android.app.ActivityManager.class))
                .setProcesses(Arrays.asList(other, new RunningAppProcessInfo("gameguardian", 2, null)));
        assertTrue(activity.checkIsRunXiuGaiQi());
        shadowOf(activity.getSystemService(android.app.ActivityManager.class)).setProcesses(new ArrayList<>());
        assertFalse(activity.checkIsRunXiuGaiQi());
    }

    /**
     * Sleeps real time, then runs what the activity posted to the main looper; at speed 20 each
     * tick yields one attack message.
     */
    private static void tick() throws InterruptedException {
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void attacksInTheBackgroundUntilStopped() throws Exception {
        activity.changeAttackSpeed(20);
        activity.startRunInBackground();
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        tick();
        tick();
        tick();
        assertEquals(Arrays.asList(TO + "OnAndroidDoAttack()", TO + "OnAndroidDoAttack()", TO + "OnAndroidDoAttack()"), sent());
        activity.stopRunInBackground();
        tick();
        tick();
        // Two ticks after stopping add two messages, from 3 to 5, the last being the request to
        // return to the foreground.
        assertEquals(5, sent().size());
        assertEquals(TO + "OnAskUnityRunInForeground()", sent().get(4));
        // A start right after a stop, then two ticks and a stop, must add exactly four messages,
        // from 5 to 9; a leftover or doubled schedule would change the count.
        activity.startRunInBackground();
        activity.stopRunInBackground();
        activity.startRunInBackground();
        tick();
        tick();
        activity.stopRunInBackground();
        tick();
        assertEquals(9, sent().size());
    }

    @Test
    public void backKeyGoesToUnityAndOtherKeysToTheActivity() {
        // Back returns false and does not finish the activity; its only effect is the message to
        // Unity.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertFalse(activity.isFinishing());
        // Key 5 also returns false but sends nothing, so the log holds the single back-key
        // message.
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_5, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_5)));
        assertEquals(Arrays.asList(TO + "OnAndroidReturnButtonClicked(我是从android那边过来的哈哈)"), sent());
    }
}
