/*
 * Reports whether a service with the given fully qualified class name appears among the running
 * services from ActivityManager. Null or empty names return false without querying.
 */
package com.dalvovel.shop.keep_alive;

import android.app.ActivityManager;
import android.content.Context;
import android.text.TextUtils;

import java.util.List;

public class ServiceUtils {

    /**
     * 获取当前服务是否在运行中
     *
     * @param context     上下文
     * @param serviceName 服务的完整类名
     * @return true -- 正在运行。false -- 未运行
     */
    public static boolean isServiceRunning(Context context, String serviceName){
        if (TextUtils.isEmpty(serviceName)){
            return false;
        }
        ActivityManager myManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // At most 200 entries are checked; since Android O this list holds only the caller's own
        // services.
        List<ActivityManager.RunningServiceInfo> runningService = myManager.getRunningServices(200);
        for (int i = 0; i < runningService.size(); i++) {
            // An exact class-name match; TextUtils.equals also tolerates null.
            if (TextUtils.equals(runningService.get(i).service.getClassName(), serviceName)) {
                return true;
            }
        }
        return false;
    }
}
