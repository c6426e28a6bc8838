// Part of the host stand-in (see Launcher): launches LayoverApplication and MainActivity under
// Robolectric as a device would, optionally with a stored login (-Dapp.login=mail:password,
// registered first if new) and clicks on views by id name (-Dapp.clicks=login,forgot_password),
// then draws the window into target/screen.png and prints that path. Drawing needs Robolectric's
// native graphics, which Launcher turns on where its library exists (not on Linux on Arm).
package hamburg.appbase.host;

import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.auth.CredentialAuthProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.jdeferred.Promise;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Screen {

    @Test
    public void start() throws Exception {
        String login = System.getProperty("app.login", "");
        if (login.contains(":")) {
            String mail = login.substring(0, login.indexOf(':'));
            String password = login.substring(login.indexOf(':') + 1);
            CredentialAuthProvider provider = SessionManager.instance.authManager.getDefaultProvider();
            JSONObject data = new JSONObject();
            data.put("mail", mail);
            data.put("firstname", mail.substring(0, mail.indexOf('@')));
            data.put("lastname", "");
            settle(provider.register(mail, password, data));
            settle(provider.loginWithCredentials(mail, password, null));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        run(3000);
        for (String name : System.getProperty("app.clicks", "").split(",")) {
            if (!name.trim().isEmpty()) {
                View view = activity.findViewById(R.id.class.getField(name.trim()).getInt(null));
                view.performClick();
                run(2000);
            }
        }
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File file = new File("target/screen.png").getAbsoluteFile();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + file);
    }

    /** Runs the main looper with its clock for about ms of real time. */
    private static void run(long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(20);
        }
    }

    private static void settle(Promise<?, ?, ?> promise) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        while (promise.isPending() && System.currentTimeMillis() < end) {
            run(50);
        }
    }
}
