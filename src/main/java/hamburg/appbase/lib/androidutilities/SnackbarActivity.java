/*
 * Activity base that shows snackbars in the view chosen through setContainerId. The message is
 * centered and set in the bold cached font unless the locale's language is Chinese. When called
 * off the main thread, showing is posted to the UI thread, so the returned Snackbar may not be on
 * screen yet.
 */
package hamburg.appbase.lib.androidutilities;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Looper;
import android.support.design.R;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AppCompatActivity;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

public class SnackbarActivity extends AppCompatActivity {
    /**
     * -1 until setContainerId runs; makeSnackbar returns null whenever this id matches no view.
     */
    private int containerId = -1;

    private Snackbar makeSnackbar(String message, int length,String actionText,View.OnClickListener actionCallback) {
        View container = findViewById(containerId);
        if (container == null) {
            return null;
        }
        final Snackbar bar = Snackbar.make(container, message, length);
        // An action is added only when both the text and the callback are given; the show methods
        // here pass neither.
        if(actionText!=null && actionCallback!=null){
            bar.setAction(actionText,actionCallback);
        }
        Runnable runner = new Runnable() {

            @Override
            public void run() {
                View snackbarView = bar.getView();

                // R here is the design library's, so snackbar_text is that library's id for the
                // message view.
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                // The bold face comes from FontHelper's cache, so loadFont for BOLD has to run
                // first.
                if(!FontHelper.isChinese) {
                    FontHelper.applyFont(textView, Typeface.BOLD);
                }
                if (Build.VERSION.SDK_INT >= 17) {
                    textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
                }
                textView.setGravity(Gravity.CENTER_HORIZONTAL);
                bar.show();
            }
        };
        // Off the main thread, styling and show are posted to the UI thread; on the main thread
        // they run now.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(runner);
        } else {
            runner.run();
        }
        return bar;
    }


    public Snackbar showShortSnackbar(String text) {
        return makeSnackbar(text, Snackbar.LENGTH_SHORT,null,null);
    }

    public Snackbar showSnackbar(String text) {
        return makeSnackbar(text, Snackbar.LENGTH_LONG,null,null);
    }

    public void setContainerId(int containerId) {
        this.containerId = containerId;
    }
}
