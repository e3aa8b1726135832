package com.nordanix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import com.nordanix.plugins.AUnityInstaller.UnityLauncher;
import com.nordanix.servlet.All_ActivityCode_Servlet;

import mrgsserver.MRGSServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start example: plays the Unity host's part under Robolectric. It launches the
 * manifest's launcher activity as the platform would, follows the activities it starts to
 * UnityLauncher, then hands UnityLauncher.InCommand each command of the system property
 * start.commands ("Command argument;Command argument;...") and names each screen a command opens.
 * It starts the stand-ins of the gift-code redemption server and of the MRGS server at the
 * addresses of their settings (raw/properties GOODS_SERVER, the manifest's MRGS_SERVER_URL).
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MRGSServer.start(app.getPackageManager().getApplicationInfo(app.getPackageName(),
                PackageManager.GET_META_DATA).metaData.getString("MRGS_SERVER_URL"), "stubs/mrgs_campaigns.json");
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = launch(intent);
        long deadline = System.currentTimeMillis() + 60000;
        while (!(activity instanceof UnityLauncher) && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(app).getNextStartedActivity();
            if (next != null && next.getComponent() != null) {
                activity = launch(next);
            } else {
                Thread.sleep(100);
            }
        }
        System.out.println("Running: " + activity.getClass().getName());
        All_ActivityCode_Servlet.start(((UnityLauncher) activity).GetProperty("GOODS_SERVER"),
                "stubs/activity_codes.properties");
        for (String command : System.getProperty("start.commands", "").split(";")) {
            if (command.trim().isEmpty()) {
                continue;
            }
            String[] parts = command.trim().split(" ", 2);
            System.out.println("InCommand " + command.trim());
            UnityLauncher.InCommand(parts[0], parts.length > 1 ? parts[1] : "");
            shadowOf(Looper.getMainLooper()).idle();
            for (Intent next; (next = shadowOf(app).getNextStartedActivity()) != null; ) {
                System.out.println("Screen opened: " + next.getComponent().getClassName());
            }
        }
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        System.out.println("Starting: " + intent.getComponent().getClassName());
        Class<? extends Activity> type =
                Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
