/*
 * Finds and instantiates generated collector classes, either by scanning the app's dex entries or
 * by deriving one collector name from a given object's class. Both init overloads and collect go
 * through getOrBuildConstructor, which caches a public no-argument constructor per class in a
 * shared map. They then call newInstance and discard the object, so the collector's constructor is
 * the only effect. All cache access happens inside the class-synchronized init and collect
 * methods. Failures at each step are printed and skipped, except a missing no-argument
 * constructor, which is rethrown as a RuntimeException.
 */
package com.dalnorix.xulapp.router.core;

import android.content.Context;
import android.text.TextUtils;

import com.dalnorix.xulapp.utils.XulLog;

import dalvik.system.DexFile;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class AutoCollect {
    /**
     * The dots are unescaped, so each matches any character: a match needs "plugin" between two
     * characters, then a run of letters, digits or underscores, then one more character.
     */
    private static final Pattern PKG_REGEX = Pattern.compile("\\S*.plugin.[a-zA-Z0-9_]*.");
    private static final Map<Class<?>, Constructor<?>> COLLECTED = new
            LinkedHashMap<Class<?>, Constructor<?>>();
    private static final String TAG = AutoCollect.class.getSimpleName();
    /**
     * Used both to pick collector entries out of the dex scan and to build the collector name in
     * collect.
     */
    private static String SUFFIX = "_STC_Router$$AutoCollect";

    /**
     * 获取module 名称
     *
     * @param pkg
     * @return
     */
    private static String getTopPkg(String pkg) {
        // For "com.a.plugin.video.ui.Page" the match ends just after "video.", and dropping that
        // last character gives "com.a.plugin.video"; a name with no match comes back whole.
        Matcher matcher = PKG_REGEX.matcher(pkg);
        return matcher.find() ? pkg.substring(0, matcher.end() - 1) : pkg;
    }

    /**
     * 获取构造器
     *
     * @param cls
     * @return
     */
    private static Constructor<?> getOrBuildConstructor(Class<?> cls) {
        if (cls == null) return null;
        Constructor<?> collector = COLLECTED.get(cls);
        if (collector == null) {
            String clsName = cls.getName();
            // Platform classes end the superclass walk, so a class whose chain holds no loadable
            // collector resolves to null.
            if (clsName.startsWith("android.") || clsName.startsWith("java.")) {
                return null;
            }

            try {
                // Only a ClassNotFoundException climbs to the superclass; a found class without a
                // public no-argument constructor fails the whole call.
                Class<?> containerCls = cls.getClassLoader().loadClass(clsName);
                collector = containerCls.getConstructor();
            } catch (ClassNotFoundException e) { // 向父类追溯
                collector = getOrBuildConstructor(cls.getSuperclass());
            } catch (NoSuchMethodException e) {
                throw new RuntimeException("Unable to find collector constructor for " + clsName, e);
            }

            COLLECTED.put(cls, collector);
        }

        return collector;
    }

    /**
     * 初始化自动收集所有页面.
     *
     * @param filPath
     * @param packageName
     */
    public synchronized static void init(String filPath, String packageName) {
        List<String> clsList = null;
        try {
            clsList = getFileNameByPackageName(filPath, packageName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (clsList != null && !clsList.isEmpty()) {
            for (String clsName : clsList) {
                // Only entries whose name contains SUFFIX are loaded; a failed Class.forName
                // leaves cls null, getOrBuildConstructor returns null for it, and the entry is
                // skipped.
                if (clsName != null && !TextUtils.isEmpty(clsName) && clsName.contains(SUFFIX)) {
                    if (JumpRouter.DEBUG) {
                        XulLog.d(TAG, "init clsName :" + clsName);
                    }
                    Class<?> cls = null;
                    try {
                        cls = Class.forName(clsName);
                    } catch (ClassNotFoundException e) {
                        e.printStackTrace();
                    }
                    Constructor<?> c = getOrBuildConstructor(cls);
                    if (c != null) {
                        try {
                            // The new instance is discarded; only its constructor's effects
                            // remain.
                            c.newInstance();
                        } catch (InstantiationException e) {
                            e.printStackTrace();
                        } catch (IllegalAccessException e) {
                            e.printStackTrace();
                        } catch (InvocationTargetException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    public synchronized static void init(Context context) {
        // A null context does nothing; otherwise the APK code path and the app's package name
        // drive the scan.
        if (context != null) {
            init(context.getPackageCodePath(), context.getPackageName());
        }
    }

    /**
     * 收集单个对象.
     *
     * @param o
     */
    public synchronized static void collect(Object o) {
        // For "com.app.main.MainActivity" there is no plugin match, so the whole name returns;
        // className becomes "MainActivity", the package "com.app.main", and the collector sought
        // is "com.app.main.MainActivity" plus SUFFIX. For a plugin class the trimmed plugin
        // package is kept and its last segment is reused as the class name.
        String pkgName = getTopPkg(o.getClass().getName());

        int i = pkgName.lastIndexOf(".");
        String className = pkgName.substring(i + 1);
        if (!PKG_REGEX.matcher(pkgName).find()) {
            pkgName = pkgName.substring(0, i);
        }
        String real = pkgName + "." + className + SUFFIX;
        if (JumpRouter.DEBUG) {
            XulLog.d(TAG, "collect class :" + real + "," + o.getClass().getClassLoader());
        }
        Class<?> cls = null;
        try {
            // Loading through the object's own class loader lets collectors from a separately
            // loaded plugin resolve; a miss leaves cls null, and the method returns at the
            // null-constructor check.
            cls = Class.forName(real, true, o.getClass().getClassLoader());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }
        Constructor<?> c = getOrBuildConstructor(cls);
        if (c == null) {
            if (JumpRouter.DEBUG) {
                XulLog.d(TAG, "getOrBuildConstructor null :" + real);
            }
            return;
        }
        try {
            c.newInstance();
        } catch (InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    /**
     * 根据包名获取指定包名的前缀class文件.
     *
     * @param path        包路径
     * @param packageName 包名
     * @return
     */
    public static List<String> getFileNameByPackageName(String path, String packageName) {
        List<String> classNameList = new ArrayList<>();
        DexFile df;
        try {
            // Entries are matched by substring anywhere in the name, not by prefix; an unreadable
            // path yields an empty list, because the IOException is printed and swallowed.
            df = new DexFile(path);
            Enumeration<String> enumeration = df.entries();
            while (enumeration.hasMoreElements()) {
                String className = enumeration.nextElement();
                if (className.contains(packageName)) {
                    classNameList.add(className);
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return classNameList;
    }
}
