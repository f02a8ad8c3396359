/*
 * Logs this app's memory use. printMemoryInfo finds the app's own process among the running
 * processes and reports its Dalvik private dirty memory against its total private dirty memory.
 * startMemoryTracking repeats that every second from a Timer thread. Output goes through
 * LogUtil.d, so it appears only at debug level.
 */
package com.talvavia.fun.utils;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Debug;

import com.talvavia.fun.basic.FUNApplication;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MemoryUtil {

    public static void printMemoryInfo(String TAG) {
        //获取当前进程的内存信息
        ActivityManager activityManager = (ActivityManager) FUNApplication.getInstance().getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningAppProcessesList = activityManager.getRunningAppProcesses();
        for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcessesList) {
            int pid = runningAppProcessInfo.pid;
            String processName = runningAppProcessInfo.processName;
            // Only the process whose name equals the package name is measured; other processes of
            // the app are skipped.
            if(processName.equals(FUNApplication.getInstance().getPackageName())){
                int[] myMempid = new int[]{pid};
                Debug.MemoryInfo[] memoryInfo = activityManager.getProcessMemoryInfo(myMempid);
                // The values are in kB, so dividing by 1024 gives MB. For example, 20480 kB Dalvik
                // against 40960 kB total logs 20.0 MB, 40.0 MB and 50.0%.
                double memorySize = memoryInfo[0].dalvikPrivateDirty * 1.0 / 1024;
                double totalMemorySize = (memoryInfo[0].getTotalPrivateDirty() * 1.0) / 1024;
                double percentage = (memorySize / totalMemorySize) * 100;
                LogUtil.d(TAG, "processName="+processName+",memorySize="+memorySize+"MB,totalMemorySize="+totalMemorySize+"MB,percentage="+percentage+"%");
            }
        }
    }

    public static void startMemoryTracking(){
        // Each call creates its own Timer, which runs at once and then every 1000 ms. The Timer is
        // not stored.
        new Timer().schedule(new TimerTask() {
            @Override
            public void run() {
                MemoryUtil.printMemoryInfo("Memory");
            }
        },0,1000);
    }
}
