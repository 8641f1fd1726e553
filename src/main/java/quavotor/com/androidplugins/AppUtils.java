/*
 * Exposes device, memory, storage, locale, permission and store helpers to a Unity game through a
 * lazily created singleton. init must run first: it reads UnityPlayer.currentActivity by
 * reflection into mActivity, and many instance methods use that field without a null check. Other
 * methods take the activity or context as a parameter instead, and GetAppList and InstallApk are
 * static. Results come back as plain numbers, strings or log output. Several calls start other
 * activities: the store, the share sheet, the installer and the app's own relaunch.
 */
package quavotor.com.androidplugins;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Debug;
import android.os.Environment;
import android.os.LocaleList;
import android.os.StatFs;
import android.telephony.TelephonyManager;
import android.util.Log;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AppUtils {
    /**
     * Created by getInstance on its first call and then reused.
     */
    private static AppUtils mInstance;
    public Activity mActivity;

    /**
     * init reads the field only while mUnityPlayerClass is null, so later init calls do not
     * refresh mActivity.
     */
    private Class<?> mUnityPlayerClass;
    private Field mUnityPlayerActivityField;

    public static AppUtils getInstance(){
        if(mInstance == null){
            mInstance = new AppUtils();
        }

        return mInstance;
    }

    public void init(){
        try {
            if(null == mUnityPlayerClass){
                // Looked up by name through reflection. Any failure, such as a missing class or
                // field or a wrong type, is logged and leaves mActivity unchanged.
                mUnityPlayerClass = Class.forName("com.unity3d.player.UnityPlayer");
                mUnityPlayerActivityField = mUnityPlayerClass.getField("currentActivity");
                // currentActivity is a static field, so the object passed to get is ignored.
                mActivity = (Activity) mUnityPlayerActivityField.get(mUnityPlayerClass);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }
    }

    static final String TAG = "Unity";

    //返回外部存储可用空间
    public long GetExternalAvailableSize(){
        // Free bytes are block size times available blocks. For example, 4096-byte blocks with
        // 1,000,000 free gives 4,096,000,000; long arithmetic keeps large volumes from
        // overflowing.
        String path = Environment.getExternalStorageDirectory().getPath();
        Log.d(TAG, "External Storage Path:" + path);
        StatFs sf = new StatFs(path);

        return sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
    }

    //返回内部存储可用空间
    public long GetInternalAvailableSize()
    {
        // Same calculation as the external case, applied to the data partition.
        String path = Environment.getDataDirectory().getPath();
        StatFs sf = new StatFs(path);
        Log.d(TAG, "Internal Storage Path:" + path);
        return sf.getBlockSizeLong() * sf.getAvailableBlocksLong();
    }


    /**
     * Buffer shared by GetTotalPSS and GetUSS; each call refills it for the current process before
     * reading it.
     */
    Debug.MemoryInfo mMemoryInfo;
    //获取内存使用情况
    public int GetTotalPSS(){
        // The logged figure comes from a separate Debug.getPss call; the returned total comes from
        // the refilled MemoryInfo, in kilobytes.
        Log.d(TAG, "Current Progress:" + Debug.getPss());
        if(mMemoryInfo == null)
        {
            mMemoryInfo = new Debug.MemoryInfo();
        }

        Debug.getMemoryInfo(mMemoryInfo);
        return mMemoryInfo.getTotalPss();
    }

    public int GetUSS(){
        if(mMemoryInfo == null)
        {
            mMemoryInfo = new Debug.MemoryInfo();
        }

        Debug.getMemoryInfo(mMemoryInfo);
        // Returns total private dirty memory as the USS figure, in kilobytes.
        return mMemoryInfo.getTotalPrivateDirty();
    }

    public long GetAvailableMemory(){

        // GetAvailableMemory, GetLowThreshold and IsLowMemory each fill a fresh
        // ActivityManager.MemoryInfo and return one field. They return -1, or false for
        // IsLowMemory, when the service lookup yields null.
        ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            return mi.availMem;
        }
        return -1;
    }

    public long GetLowThreshold(){
        ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null){

            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            // threshold is the level of available memory at which the system treats memory as low.
            return mi.threshold;
        }
        return -1;
    }

    public boolean IsLowMemory(){
        ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null){
            ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
            am.getMemoryInfo(mi);

            return mi.lowMemory;
        }

        return false;
    }

    //枚举进程
    public void EnumerateProcess() {
        // Logs each running process the API returns, querying memory one pid at a time; nothing is
        // returned to the caller.
        ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);
        if(am != null){
            List<ActivityManager.RunningAppProcessInfo> runningAppProcessInfo = am.getRunningAppProcesses();
            if(runningAppProcessInfo != null)
            {
                for(ActivityManager.RunningAppProcessInfo info : runningAppProcessInfo) {
                    Log.d(TAG, "Package Name:" + info.processName);
                    Log.d(TAG, "PID:" + info.pid);
                    Log.d(TAG, "UID:" + info.uid);
                    Debug.MemoryInfo[] memInfoList =  am.getProcessMemoryInfo(new int[] {info.pid});
                    // Guards against an empty result before reading the first entry.
                    if(memInfoList.length > 0 ){
                        Debug.MemoryInfo mi = memInfoList[0];
                        Log.d(TAG, "private dirty:" + mi.getTotalPrivateDirty());
                        Log.d(TAG, "total pss:" + mi.getTotalPss());

                        Log.d(TAG, "dalvik pss:" + mi.dalvikPss);
                        Log.d(TAG, "dalvik Private Dirty:" + mi.dalvikPrivateDirty);

                        Log.d(TAG, "native pss:" + mi.nativePss);
                        Log.d(TAG, "native Private Dirty:" + mi.nativePrivateDirty);
                    }
                    for(String pn: info.pkgList){
                        Log.d(TAG, "package name:" + pn);
                    }
                }
            }
        }
    }

    /**
     * The heap limit is converted from bytes to whole megabytes by integer division, e.g.
     * 268,435,456 bytes gives 256. The memory class values are already in megabytes, and the three
     * lines are joined with newlines.
     */
    public String GetMaxHeapMemoryInfo() {
        long maxHeapMem = Runtime.getRuntime().maxMemory() / (1024 * 1024);
        ActivityManager am = (ActivityManager)mActivity.getSystemService(Context.ACTIVITY_SERVICE);

        return "MaxHeapMemory:" + maxHeapMem + "\n" +
                "MemoryClass:" + am.getMemoryClass() + "\n" +
                "LargeMemoryClass:" + am.getLargeMemoryClass();
    }

    public void OpenStoreApp() {
        // Tries the Play Store app first: among activities that can open the market link, the one
        // whose package is com.android.vending is targeted explicitly.
        Uri uri = Uri.parse("market://details?id=" + mActivity.getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        PackageManager manager = mActivity.getPackageManager();

        boolean hasInstalled = false;
        List<ResolveInfo> infos = manager.queryIntentActivities(intent, 0);
        for (ResolveInfo info:infos) {
            if(info.activityInfo.applicationInfo.packageName.equals("com.android.vending"))
            {
                try {
                    ComponentName comp = new ComponentName(info.activityInfo.applicationInfo.packageName, info.activityInfo.name);
                    // These flags are set only on this branch; the web fallback builds a new
                    // intent without them.
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.setComponent(comp);
                    mActivity.startActivity(intent);
                    hasInstalled = true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // break also runs when startActivity throws, so hasInstalled stays false and the
                // web fallback below is used.
                break;
            }
        }

        // Fall back to the web store page when the Play Store app could not be opened
        if(!hasInstalled){
            intent = new Intent(Intent.ACTION_VIEW,  Uri.parse("https://play.google.com/store/apps/details?id="+mActivity.getPackageName()));
            mActivity.startActivity(intent);
        }
    }

    public void RestartApplication() {
        // The relaunch runs on a new thread while the calling thread finishes the current activity
        // right away; after starting the launch intent, the thread kills its own process.
        new Thread() {
            public void run() {
                Intent intent = mActivity.getBaseContext().getPackageManager()
                        .getLaunchIntentForPackage(mActivity.getBaseContext().getPackageName());
                // With no launch intent, the app is only finished, not restarted.
                if (intent != null) {
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    mActivity.startActivity(intent);
                    android.os.Process.killProcess(android.os.Process.myPid());
                }else{
                    Log.e(TAG, "重启应用失败=>没有默认的入口Activit");
                }
            }
        }.start();
        mActivity.finish();
    }

    public long GetCurrentMillis()
    {
        return System.currentTimeMillis();
    }

    /**
     * Returns false for null or empty input, otherwise true only when every listed permission is
     * granted. On Android 11 (R) and above, WRITE_EXTERNAL_STORAGE is skipped and never checked.
     */
    public boolean HasPermissions(String[] permissions)
    {
        if(permissions != null && permissions.length > 0)
        {
            for(String permission:permissions)
            {
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE))
                {
                    continue;
                }
                
                if(ContextCompat.checkSelfPermission(mActivity, permission) != PackageManager.PERMISSION_GRANTED)
                    return false;
            }
            return true;
        }

        return false;
    }

    /**
     * Requests only the ungranted subset, with request code 1, and below Android 6.0 (M) does
     * nothing. The result arrives later through the activity's permission callback, not as a
     * return value.
     */
    public void RequestPermission(String[] permissions)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            List<String> needRequestPermissionList = new ArrayList<>();

            for (String permission:permissions) {
                Log.d(TAG, "申请权限:" + permission);
                if(mActivity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED)
                {
                    Log.d(TAG, "申请权限还未授权：" + permission);
                    needRequestPermissionList.add(permission);
                }
            }

            if(!needRequestPermissionList.isEmpty())
            {
                Log.d(TAG, "开始申请权限");
                mActivity.requestPermissions(needRequestPermissionList.toArray(new String[needRequestPermissionList.size()]), 1);
            }
        }
    }

    /**
     * Returns the SIM's country code, or an empty string when the lookup throws.
     */
    public String GetSimCountryIso(final Activity activity) {
    	String strCountry = "";
    	try {
    		final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    		strCountry = tm.getSimCountryIso();
    		Log.d(TAG, "GetSimCountryIso: " + strCountry);
    	} catch (Exception e) {
    		Log.e("GetSimCountryIso", e.getMessage());
    	}
    	
    	return strCountry;
    }

    /**
     * Same pattern for the registered network's country code, with an empty string on exception.
     */
    public String GetNetworkCountryIso(final Activity activity) {
    	String strCountry = "";
    	try {
    		final TelephonyManager tm = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
    		strCountry = tm.getNetworkCountryIso();
    		Log.d(TAG, "GetNetworkCountryIso: " + strCountry);
    	} catch (Exception e) {
    		Log.e("GetNetworkCountryIso", e.getMessage());
    	}
    	
    	return strCountry;
    }

    /**
     * On Android 7.0 (N) and above, uses the first locale in the user's list. The country is
     * lower-cased, e.g. US becomes us, and any exception gives an empty string.
     */
    public String GetLocaleCountryCode(final Activity activity) {
        String country = null;
    	try {
            Locale locale = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                locale = LocaleList.getDefault().get(0);
            } else {
                locale = Locale.getDefault();
            }
            country = locale.getCountry();
            Log.d(TAG, "GetLocaleCountryCode: " + country);
            country = country.toLowerCase();
    	} catch (Exception e) {
            country = "";
    		Log.e("CountryCode", e.getMessage());
    	}
    	
    	return country;
    }

    public void SetClipboardText(final Activity activity,final String text) {
        ClipboardManager cmb = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first argument is the clip's label, not its content.
        ClipData clipData = ClipData.newPlainText("clipboard",text);
        cmb.setPrimaryClip(clipData);
    }

    public void ShowSystemShareTextUI(final Activity activity,final String text) {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");

        //每次都显示分享列表
        activity.startActivity(Intent.createChooser(shareIntent, null));
    }

    /**
     * Collects labels of non-system installed apps. count caps how many are added, so a count of 0
     * or less returns an empty string.
     */
    public static String GetAppList(Context context,final int count) {
        int index = 0;
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = pm.getInstalledPackages(0);
        StringBuilder appListStr = new StringBuilder();

        for (PackageInfo packageInfo : packages) {
            // FLAG_SYSTEM is the lowest flag bit, so comparing the masked value with 1 tests that
            // bit.
            if ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 1) {
                continue;
            }

            String str = packageInfo.applicationInfo.loadLabel(pm).toString();
            // At most count labels are added, each followed by a comma. For example, count 3
            // gives "A,B,C,".
            index++;
            if (index > count) {
                break;
            }
            appListStr.append(str);
            appListStr.append(',');
        }

        return appListStr.toString();
    }

    /**
     * Builds a view intent for the APK file and starts it. From Android 7.0 (N), a FileProvider
     * content URI is used with authority name.xmaxc.provider, where name is pkgname if non-empty
     * and otherwise the app's package; for example, an empty pkgname with package p gives
     * p.xmaxc.provider. Older versions use a file URI.
     */
    public static void InstallApk(Context context, String path, String pkgname) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // setFlags replaces any earlier flags before NEW_TASK is added; the read grant lets the
        // installer open the content URI.
        intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        try {
            // Reflection probe: if the constant N is absent, the first catch falls back to a file
            // URI.
            Build.VERSION_CODES.class.getField("N");
            int sdkVersion = Build.VERSION.SDK_INT;
            if (sdkVersion >= Build.VERSION_CODES.N) {
                Log.d(TAG, "InstallApk: package name:" + context.getPackageName() + "apk path: " + path);
                String providerPackage = pkgname.length() > 0 ? pkgname : context.getPackageName();
                Uri uri = FileProvider.getUriForFile(context, providerPackage + ".xmaxc.provider", new File(path));
                intent.setDataAndType(uri, "application/vnd.android.package-archive");

                // Asks for install-package permission when it is not granted, without waiting for
                // the answer. The cast requires context to be an Activity; otherwise the general
                // catch logs and returns without starting the installer.
                if(sdkVersion > Build.VERSION_CODES.LOLLIPOP &&
                        ActivityCompat.checkSelfPermission(context, Manifest.permission.REQUEST_INSTALL_PACKAGES) != PackageManager.PERMISSION_GRANTED ) {
                    ActivityCompat.requestPermissions((Activity)context,
                            new String[]{Manifest.permission.REQUEST_INSTALL_PACKAGES}, 1);
                }
            } else {
                intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
            }

        } catch (NoSuchFieldException e) {
            Log.e("PKQ", "no such field: Build.VERSION_CODES.N");
            intent.setDataAndType(Uri.fromFile(new File(path)), "application/vnd.android.package-archive");
        } catch (Exception e) {
            Log.e(TAG, "InstallApk: " + e.getMessage());
            return;
        }

        context.startActivity(intent);
    }
}
