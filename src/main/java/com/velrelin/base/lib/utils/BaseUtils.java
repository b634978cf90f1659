/*
 * Stores the Application passed to init in a static field that lasts for the whole process; each
 * later call to init replaces the earlier value.
 */
package com.velrelin.base.lib.utils;

import android.app.Application;

/**
 * 基础库入口: 应用启动时保存 Application, 供库内工具取全局 Context
 */
public class BaseUtils {

    private static Application sApplication;

    public static void init(Application application) {
        sApplication = application;
    }
}
