package hamburg.appbase.lib.androidutilities;

import android.text.TextUtils;
import android.util.Patterns;

public class EmailValidator {

    /**
     * False for null or empty. Callers trim and lowercase first.
     */
    public static boolean isValid(String mail) {
        return !TextUtils.isEmpty(mail) && Patterns.EMAIL_ADDRESS.matcher(mail).matches();
    }
}
