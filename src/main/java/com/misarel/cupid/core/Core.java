/*
 * Holds the application Context in a static field and builds on it static helpers for storage
 * locations, package details and the expected expansion (OBB) file. Init must run first: until
 * then most getters return null, and GetVersionCode returns 1. The OBB helpers chain together:
 * GetObbFilePath joins GetObbDir with a name built from GetVersionCode and GetPackageName, and
 * HasObbFile checks that path on disk. The constructor keeps nothing, so currentCore carries no
 * state of its own.
 */
package com.misarel.cupid.core;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.util.Log;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Core {
    //Tag
    public final static String TAG = "Unity";
    //Application context
    public static Context applicationContext;
    //Current instance
    public static Core currentCore;

    public static void Init(Context applicationContext) {
        Log.i(TAG, "Core.Init: Start to init core !");
        // The static context is stored before the instance is built; calling Init again replaces
        // both.
        Core.applicationContext = applicationContext;
        currentCore = new Core(applicationContext);
        Log.i(TAG, "Core.Init: End to init core !");
    }

    //External storage mounted
    public static boolean HasPermissionExternalReadWrite() {
        // Only the mount state of shared storage is checked; no permission query is made.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            return true;
        } else {
            return false;
        }
    }

    //Get files dir
    public static String GetFilesDir() {
        if (applicationContext == null) {
            return null;
        }

        // Prefers the app-specific external files directory and falls back to internal storage
        // when the external one is null, for example when shared storage is not mounted.
        return applicationContext.getExternalFilesDir("") != null ? applicationContext.getExternalFilesDir("").getAbsolutePath() : applicationContext.getFilesDir().getAbsolutePath();
    }

    //Get cache dir
    public static String GetCacheDir() {
        if (applicationContext == null) {
            return null;
        }

        // Same external-first, internal-fallback rule as GetFilesDir, applied to the cache
        // directory.
        return applicationContext.getExternalCacheDir() != null ? applicationContext.getExternalCacheDir().getAbsolutePath() : applicationContext.getCacheDir().getAbsolutePath();
    }

    //Get application dir
    public static String GetApplicatoinDir() {
        if (applicationContext == null) {
            return null;
        }

        // This is the path of the installed package archive, a file rather than a directory.
        return applicationContext.getPackageCodePath();
    }

    //Get obb dir
    public static String GetObbDir() {
        if (applicationContext == null) {
            return null;
        }

        File dir = applicationContext.getObbDir();
        // Gives an empty string rather than null when the platform returns no OBB directory.
        return dir != null ? dir.toString() : "";
    }

    //Has obb dir
    public static boolean HasObbDir() {
        String dirPath = GetObbDir();
        File dir = new File(dirPath);

        // Only checks for existence; nothing is created here.
        if (!dir.exists()) {
            return false;
        }

        return true;
    }

    //Make obb dir
    public static boolean MakeObbDir() {
        String dirPath = GetObbDir();
        File dir = new File(dirPath);

        if (!dir.exists()) {
            // mkdirs also creates missing parent directories; an existing directory counts as
            // success without a call.
            return dir.mkdirs() ? true : false;
        }

        return true;
    }

    //Get package name
    public static String GetPackageName() {
        if (applicationContext == null) {
            return null;
        }

        return applicationContext.getPackageName();
    }

    public static String GetVersionName() {
        if (applicationContext == null) {
            return null;
        }

        try {
            PackageInfo pi=applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);

            return pi.versionName;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // This fallback is reached only when the package lookup throws.
        return "1.0.0";
    }

    public static int GetVersionCode() {
        if (applicationContext == null) {
            return 1;
        }

        try {
            PackageInfo pi=applicationContext.getPackageManager().getPackageInfo(applicationContext.getPackageName(), 0);

            // From API 28 (P) the long version code is read and cast to int, keeping its low 32
            // bits; older releases read the int field.
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.P ? (int) pi.getLongVersionCode() : pi.versionCode;
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Same fallback value as when no context is set.
        return 1;
    }

    //Get obb file name
    public static String GetObbFileName() {
        String versionCode = Integer.toString(GetVersionCode());
        String packageName = GetPackageName();
        // Example: version code 42 and package a.b give "main.42.a.b.obb".
        return "main." + versionCode +"." + packageName + ".obb";
    }

    //Get obb file path
    public static String GetObbFilePath() {
        return GetObbDir() + "/" + GetObbFileName();
    }

    //Has obb file
    public static boolean HasObbFile() {
        String filePath = GetObbFilePath();
        File file = new File(filePath);

        if (!file.exists()) {
            return false;
        }

        return true;
    }

    /**
     * Gets the volume list and each volume's path and removable flag through reflection, returning
     * the first removable volume's path, or null.
     */
    public static String getExtendedMemoryPath() {
        if (applicationContext == null) {
            return null;
        }

        StorageManager storageManager = (StorageManager) applicationContext.getSystemService(Context.STORAGE_SERVICE);
        try {
            Class<?> storageVolumeClazz = Class.forName("android.os.storage.StorageVolume");
            Method getVolumeList = storageManager.getClass().getMethod("getVolumeList");
            Method getPath = storageVolumeClazz.getMethod("getPath");
            Method isRemovable = storageVolumeClazz.getMethod("isRemovable");
            Object result = getVolumeList.invoke(storageManager);

            // Array.getLength works whatever array type getVolumeList returns.
            final int length = Array.getLength(result);
            Log.i(TAG, "Core.getExtendedMemoryPath: Storage count: " + length);
            for (int i = 0; i < length; i++) {
                Object storageVolumeElement = Array.get(result, i);
                String path = (String) getPath.invoke(storageVolumeElement);
                boolean removable = (Boolean) isRemovable.invoke(storageVolumeElement);
                // The first removable volume wins; later volumes are not examined.
                if (removable) {
                    Log.i(TAG, "Core.getExtendedMemoryPath: Path: " + path);
                    return path;
                }
            }
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }

        // Reached when no volume is removable or a reflective step throws one of the caught
        // exceptions.
        Log.e(TAG, "Core.getExtendedMemoryPath: get extended memory path failed !");
        return null;
    }

    //Constructor
    public Core(Context context) {
    }
}
