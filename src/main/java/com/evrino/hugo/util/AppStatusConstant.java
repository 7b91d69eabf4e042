/*
 * Integer codes for app status (kicked out, normal, force-killed) and for home-screen actions,
 * plus the string key under which an action is passed around.
 */
package com.evrino.hugo.util;

public class AppStatusConstant {
	
    // 动作相关
    public static final String KEY_HOME_ACTION = "key_home_action"; // 动作

    // 被挤下线
    public static final int STATUS_KICK_OUT = 1;

    // 正常
    public static final int STATUS_NORMAL = 2;

    // 强制关闭
    public static final int STATUS_FORCE_KILLED = -1;
    
    // 回到首页
    public static final int ACTION_BACK_TO_HOME = 6;
    
    // 重启应用
    public static final int ACTION_RESTART_APP = 9;

    // 收到被挤包消息
    public static final int ACTION_KICK_OUT = 10;
}
