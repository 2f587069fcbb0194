/*
 * Static helpers with no shared state except the timer maps: a home-screen check, an exit that
 * finishes ActivityUtils' registered activities and kills the process, two regex checks, and a
 * per-flag timer logging elapsed time and native heap change.
 */
package com.dalnorix.aaa.app.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Debug;

import com.dalnorix.xulapp.utils.XulLog;

import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GeneralUtils {
    /** 判断本应用是否是桌面（HOME）应用
     */
    public static boolean isHomeApp(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        // MATCH_DEFAULT_ONLY limits results to activities accepting CATEGORY_DEFAULT; any match in
        // this package returns true.
        List<ResolveInfo> resolveInfo = packageManager.queryIntentActivities(
                intent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo ri : resolveInfo) {
            if (context.getPackageName().equals(ri.activityInfo.packageName)) {
                return true;
            }
        }
        return false;
    }

    public static void exitApp(){
        ActivityUtils.finishAllActivity();
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    public static boolean isMobileNum(String mobiles) {
        Pattern p = Pattern
                .compile("0?(13|14|15|18)[0-9]{9}");
        Matcher m = p.matcher(mobiles);
        return m.matches();
    }

    //利用正则表达式判断字符串是否是数字
    public static boolean isNumeric(String text) {
        // The star also matches an empty string, so "" counts as numeric while "-1" and "1.5" do
        // not.
        Pattern pattern = Pattern.compile("[0-9]*");
        Matcher isNum = pattern.matcher(text);
        if (!isNum.matches()) {
            return false;
        }
        return true;
    }

    private static HashMap<String,Long> startTimes=null;
    private static HashMap<String,Float> startHeapMb =null;
    /**
     * Calls alternate per flag: the first records start time and heap, the second logs the deltas
     * and removes the flag, so a third call starts over.
     */
    public static void markTime(String flag ){
        if(startTimes == null)
        {
            startTimes = new HashMap<>();
            startHeapMb = new HashMap<>();
        }
        try{
            if(startTimes.containsKey(flag)){

                long elapsedMs = System.currentTimeMillis()-startTimes.get(flag);
                Float startHeap = startHeapMb.get(flag);
                if(startHeap == null)
                {
                    startHeap = 0f;
                }
                float size = getMemoryM(Debug.getNativeHeapAllocatedSize())- startHeap;

                XulLog.d("SCTime","time:"+elapsedMs+"ms,memory：" + size + "M," + flag);
                startTimes.remove(flag);
                startHeapMb.remove(flag);
            }else {
                startHeapMb.put(flag, getMemoryM(Debug.getNativeHeapAllocatedSize()));
                startTimes.put(flag,System.currentTimeMillis());
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }


    public static float getMemoryM(long bytes) {

        // Shifts give whole KB, then whole MB, and the leftover KB is divided by 1000: 1,572,864
        // bytes is 1536 KB, so 1 + 0.512 = 1.512.
        long kb = bytes >> 10;

        int mb = (int) (kb >> 10);
        float fraction = (kb % 1024) / 1000.0f;
        return mb + fraction;
    }

}
