/*
 * Bridges a Unity game to Android services. Unity calls the public methods to start BP payments,
 * query orders, install an APK shipped in assets, read network time and the device ID, check for
 * listed running processes, and run a timed background loop. Results go back to Unity through
 * UnitySendMessage to "AndroidUnityCommunication", as "code|text" strings where a code applies.
 * The loop shares _isRunInBackground, _attackTime and _attackRun between the sleeper threads made
 * by runInBackground and handler. startRunInBackground begins a chain, and stopRunInBackground
 * ends it after the tick already pending.
 */
package com.zalnenex.bmobpay;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.view.KeyEvent;

import c.b.BP;
import c.b.PListener;
import c.b.QListener;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

public class MainActivity extends UnityPlayerActivity {

    /**
     * Set by startRunInBackground and cleared by stopRunInBackground; handler reads it after each
     * tick to choose between re-arming and asking Unity back to the foreground.
     */
    private boolean _isRunInBackground = false;
    /**
     * Milliseconds each sleeper thread waits before posting a tick; changeAttackSpeed replaces it,
     * and the new value applies from the next sleep that begins.
     */
    private int _attackTime = 1000;
    /** Counts startRunInBackground calls; each tick carries the count of the start that began its chain. */
    private int _attackRun = 0;

    /**
     * Built with the no-argument Handler constructor, so it dispatches on the looper of the thread
     * that constructs the activity; sleeper threads post here so the Unity calls happen on that
     * thread.
     */
    @SuppressLint("HandlerLeak")
    public Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (msg.arg1 != _attackRun) {
                return; // a chain that a later startRunInBackground replaced ends here
            }
            switch (msg.what) {
                case 1:
                    // 执行命令
                    tellUnityDoAttack();
                    break;
            }
            // Runs after every current message, not only what == 1. While the flag is set each tick
            // schedules the next one, so attacks repeat every _attackTime ms; once
            // stopRunInBackground clears it, the next tick asks Unity to return to the foreground
            // instead of re-arming.
            if (_isRunInBackground) {
                runInBackground();
            } else { // 告诉unity保存数据
                tellUnitySaveData();
            }
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    /**
     * SDK outcomes map to code 1 on success, 0 with the SDK's reason on failure, and 2 with a
     * fixed network message when the result is unknown; the orderId callback sends nothing.
     */
    public void requestToPay(String giftName, String giftIntro, float price, boolean isZhiPay) {
        BP.pay(giftName, giftIntro, price, isZhiPay, new PListener() {
            // 因为网络等原因,支付结果未知
            @Override
            public void unknow() {
                onPayReturn(2, "网络状况导致支付失败");
            }

            // 支付成功
            @Override
            public void succeed() {
                onPayReturn(1, "支付成功");
            }

            @Override
            public void orderId(String s) {

            }

            // 支付失败
            @Override
            public void fail(int code, String reason) {
                onPayReturn(0, reason);
            }
        });
    }

    public void onPayReturn(int code, String text) {
        // For example, code 0 with reason "x" reaches Unity as "0|x".
        String result = code + "|" + text;
        UnityPlayer.UnitySendMessage("AndroidUnityCommunication", "OnPayReturn", result);
    }

    /**
     * Reports 1 with the SDK's result string or 0 with the failure reason, in the same "code|text"
     * form, to OnSearchOrderListReslutReturn.
     */
    public void query(String orderId) {
        BP.query(orderId, new QListener() {
            @Override
            public void succeed(String s) {
                tellUnityOrderState(1, s);
            }

            @Override
            public void fail(int code, String reason) {
                tellUnityOrderState(0, reason);
            }
        });
    }

    public int checkPluginVersion() {
        return BP.getPluginVersion();
    }

    /**
     * Copies the named asset to fileName plus ".apk" in the app's files directory, replacing any
     * earlier copy, then opens it with a package-archive VIEW intent. Any exception, such as a
     * missing asset, is printed and no intent is started.
     */
    public void installBmobPayPlugin(String fileName) {
        InputStream is = null;
        try {
            is = this.getAssets().open(fileName);
            File file = new File(getFilesDir(), fileName + ".apk");
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream fos = new FileOutputStream(file);
            byte[] temp = new byte[1024];
            int i = 0;
            // read returns -1 at end of stream, so the loop stops on any count that isn't
            // positive.
            while ((i = is.read(temp)) > 0) {
                fos.write(temp, 0, i);
            }
            fos.close();
            is.close();
            file.setReadable(true, false);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setDataAndType(Uri.parse("file://" + file), "application/vnd.android.package-archive");
            startActivity(intent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // 获取北京时间联网校准时间
    public long getBeiJingTime() {
        // Stays 0 when the connection throws or the response has no Date header, so the caller
        // then gets 0.
        long webTimeInMillis=0;
        try {
            URL url = new URL("http://www.baidu.com");
            URLConnection uc = url.openConnection();//生成连接对象
            uc.connect(); //发出连接
            webTimeInMillis = uc.getDate();//读取网站日期时间
            ((HttpURLConnection) uc).disconnect();
        } catch (Exception e) {
        }
        // Converts milliseconds to whole seconds, e.g. 12,345 ms gives 12.
        return webTimeInMillis/1000;
    }



    // 获取Android设备ID
    public String getAndroidId() {
        return Settings.Secure.getString(getBaseContext().getContentResolver(),
                Settings.Secure.ANDROID_ID);
    }

    /**
     * Delegates to isXiuGaiQiRunning on this activity.
     */
    public boolean checkIsRunXiuGaiQi()
    {
        if (isXiuGaiQiRunning(this)) {
            return true;
        }
        return false;
    }
    /*
   * 延时后通知Unity执行攻击
   * */
    public void runInBackground() {
        // Captures the chain count when the tick is scheduled. If startRunInBackground runs again
        // before it fires, for example moving the count from 1 to 2, the tick carrying 1 is
        // dropped by handler.
        final int run = _attackRun;
        // Each tick gets a fresh thread that sleeps and then posts; if interrupted it prints the
        // trace and posts nothing, which ends that chain.
        new Thread() {
            @Override
            public void run() {
                try {
                    Thread.sleep(_attackTime);
                    Message msg = new Message();
                    msg.what = 1;
                    msg.arg1 = run;
                    handler.sendMessage(msg);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }
    public void changeAttackSpeed(int speed)
    {
        _attackTime = speed;
    }

    /**
     * The pending thread is not cancelled. Its tick still triggers one attack, then handler sends
     * OnAskUnityRunInForeground instead of re-arming.
     */
    public void stopRunInBackground() {
        _isRunInBackground = false;
    }

    /**
     * The flag and the count are updated before runInBackground, so the first thread captures the
     * new count and the loop re-arms.
     */
    public void startRunInBackground() {
        // 切到后台并开始定时攻击
        moveTaskToBack(false);
        _isRunInBackground = true;
        _attackRun++;
        runInBackground();
    }

    /**
     * For the back key super is not called, so the activity's default back behaviour does not run;
     * Unity is told instead.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            tellUnityReturn();
        } else {
            return super.onKeyDown(keyCode, event);
        }
        return false;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {

        } else if (this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {

        }
    }

    // 检测是否有修改器进程在运行
    private boolean isXiuGaiQiRunning(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> infos = am.getRunningAppProcesses();
        if (infos == null) { // null when no process is listed
            return false;
        }
        // Returns true at the first process whose name exactly equals any listed name; a name with
        // an added suffix does not match.
        for (ActivityManager.RunningAppProcessInfo rapi : infos) {
            switch (rapi.processName) {
                case "com.fpwxysmy.wclu.pioppb":
                case "com.zhangkongapp.joke.bamenshenqi":
                case "bin.mt":
                case "me.msqrd.editor":
                case "com.muzhiwan.gamehelper":
                case "org.sbtools.gamespeed":
                case "org.h1":
                case "com.maocai.gamekiller":
                case "cn.com.opda.gamemaster":
                case "cn.mm.gk":
                case "com.saitesoft.gamecheater":
                case "com.oozhushou":
                case "memspector":
                case "org.sbtools.master":
                case "pi.ishuaii.cheat":
                case "com.paojiao.youxia":
                case "com.cih.gamecih":
                case "org.sbtools.gamehack":
                case "com.huang.hl":
                case "gameguardian":
                case "com.xxAssistant":
                case "com.huluxia.gametools":
                case "cn.mc1.sq":
                    return true;
            }
        }
        return false;
    }
    /**
     * Sends a fixed text payload to OnAndroidReturnButtonClicked.
     */
    private void tellUnityReturn() {
        UnityPlayer.UnitySendMessage("AndroidUnityCommunication", "OnAndroidReturnButtonClicked", "我是从android那边过来的哈哈");
    }

    private void tellUnityOrderState(int code, String state) {
        String result = code + "|" + state;
        UnityPlayer.UnitySendMessage("AndroidUnityCommunication", "OnSearchOrderListReslutReturn", result);
    }

    /**
     * Sent once per accepted tick, with an empty payload.
     */
    private void tellUnityDoAttack() {
        UnityPlayer.UnitySendMessage("AndroidUnityCommunication", "OnAndroidDoAttack", "");
    }

    /**
     * Sent when a tick arrives after stopRunInBackground, ending the background loop.
     */
    private void tellUnitySaveData() {
        UnityPlayer.UnitySendMessage("AndroidUnityCommunication", "OnAskUnityRunInForeground", "");
    }
}
