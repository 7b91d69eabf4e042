/*
 * Starts FloatingWindowService once the app may draw overlays, sending the user first to the
 * system overlay permission screen if needed. Request code 1111 links that screen to
 * onActivityResult. onActivityResult checks the permission again rather than trusting the result
 * code, then finishes.
 */
package com.evrino.hugo.look;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.RequiresApi;
import android.widget.Toast;

import com.evrino.hugo.R;
import com.evrino.hugo.look.service.FloatingWindowService;

public class Test2Activity extends Activity {

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // canDrawOverlays needs API 23, which the RequiresApi annotations declare.
        if (!Settings.canDrawOverlays(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + getPackageName()));
            startActivityForResult(intent, 1111);
        } else {
            startService(new Intent(Test2Activity.this, FloatingWindowService.class));
            // Without a screen of its own, it finishes once the window is started or the
            // permission answered.
            finish();
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.M)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1111) {
            if(!Settings.canDrawOverlays(this)) {
                // The permission is still refused, so only a hint is shown and no service is
                // started.
                Toast.makeText(Test2Activity.this, R.string.pemission_tips2, Toast.LENGTH_SHORT).show();
            }else{
                //启用悬浮窗
                startService(new Intent(Test2Activity.this, FloatingWindowService.class));
            }
        }
        finish();
    }

}
