/*
 * Abstract base activity that gates setup on the app status. In normal status it registers itself
 * with RoobotApplication and runs setUpContentView, setUpView and setUpData in that order, so
 * subclasses can look up views in setUpView. After a forced kill it clears the shared singletons
 * and restarts at HelloActivity. In kick-out status no setup is done, and onDestroy still removes
 * the activity from the registry.
 */
package com.evrino.hugo;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evrino.hugo.server.util.ServerGroup;
import com.evrino.hugo.util.AppStatusConstant;
import com.evrino.hugo.util.AppStatusManager;
import com.readystatesoftware.systembartint.SystemBarTintManager;

import www.glinkwin.com.glink.database.DeviceList;

/**
 * Activity基类
 */
public abstract class BaseActivity extends FragmentActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		switch (AppStatusManager.getInstance().getAppStatus()) {
			case AppStatusConstant.STATUS_FORCE_KILLED:
				protectApp();
				break;
			case AppStatusConstant.STATUS_NORMAL:
				// Registration happens only here, so an activity in the other branches is never
				// added to the registry.
				RoobotApplication.addActivity(this);
				setUpContentView();
				setUpView();
				setUpData(savedInstanceState);				
				break;
			case AppStatusConstant.STATUS_KICK_OUT:
				break;
			default:
				break;
		}
	}
	@SuppressLint("MissingSuperCall")
	@Override
	protected void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * app 重启。
	 */
	protected void protectApp() {
        System.out.println("系统静态变量收回，重启程序");
        // 收回所有静态变量，清除对应数据
        ServerGroup.getInstance().destroy();
        DeviceList.getInstance().destroyGlinkGroup(); // 清空数据变量。
        Global.getInstance().destroyGlobal();
        // Shared data is cleared before HelloActivity starts, so the restart begins from empty
        // singletons.
        RoobotApplication.finishActivity();
        startActivity(new Intent(this, HelloActivity.class));
        this.finish();
	}

	public void setStatuColor() {
		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		// 激活状态栏设置
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setTintColor(android.graphics.Color.parseColor("#60D0C2"));
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		RoobotApplication.removeActivity(this);
	}

	protected abstract void setUpContentView();

	protected abstract void setUpView();

	protected abstract void setUpData(Bundle savedInstanceState);

}
