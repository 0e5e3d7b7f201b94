// Stand-in for the phone that hosts the app: Robolectric plays the device, the stand-in server plays the app-market server.
package host;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zj.appframework.AppConfig;
import com.zj.appframework.activity.LoginActivity;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import appserver.AppMarketServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app from its launcher activity as a phone would and prints what the screen shows;
 * with -Drobolectric.graphicsMode=NATIVE it also saves target/screen.png.
 */
@RunWith(RobolectricTestRunner.class)
public class PhoneHost {

    @Test
    public void run() throws Exception {
        AppMarketServer server = AppMarketServer.start(Integer.getInteger("port", 0));
        AppConfig.SERVER_ZXT_URLS[0] = server.zxtUrl();
        AppConfig.SERVER_ZXT_URLS[1] = server.zxtUrl();
        Application app = RuntimeEnvironment.getApplication();
        // The permission is granted up front, so no prompt appears, whereas on a real phone from
        // Android 6 on the user must grant READ_PHONE_STATE at run time.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        // The device id is fixed, so every run the app reads this same IMEI, unlike a real phone,
        // which reports its own.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setDeviceId("861234567890123");
        Activity activity = Robolectric.buildActivity(LoginActivity.class).setup().get();
        for (int i = 0; i < 200 && !server.outbox.containsKey("vcode"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        shadowOf(Looper.getMainLooper()).idle();
        View root = activity.getWindow().getDecorView();
        print(root.findViewById(android.R.id.content), "");
        if ("NATIVE".equals(System.getProperty("robolectric.graphicsMode"))) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(new File("target", "screen.png"))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screen saved to target/screen.png");
        }
        server.stop();
    }

    private static void print(View view, String indent) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        String id = view.getId() > 0 ? view.getResources().getResourceEntryName(view.getId()) : "";
        CharSequence hint = view instanceof TextView ? ((TextView) view).getHint() : null;
        String text = view instanceof TextView ? " \"" + ((TextView) view).getText() + "\"" : "";
        text += hint != null ? " hint \"" + hint + "\"" : "";
        System.out.println(indent + view.getClass().getSimpleName() + " " + id + text);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i), indent + "  ");
            }
        }
    }
}
