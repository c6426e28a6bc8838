/*
 * Caches typefaces loaded from the fonts asset folder, keyed by style, and applies them to text
 * views. loadFont must run for a style before applyFont looks that style up.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.util.SparseArray;
import android.widget.TextView;

import java.util.Locale;

public class FontHelper {

    private static final SparseArray<Typeface> typefaces = new SparseArray<>();
    /**
     * Read once, at class load, from the default locale's three-letter ISO language code.
     */
    static final boolean isChinese = Locale.getDefault().getISO3Language().toLowerCase().contains("zho") ;

    public static void loadFont(AssetManager assetManager,int style,String path){
        typefaces.put(style,Typeface.createFromAsset(assetManager,"fonts/"+path));
    }

    static void applyFont(TextView textView, int style) {
        // NORMAL sets the cached face as it is; other styles pass the style along so TextView can
        // fake bold or italic the face lacks.
        if(style==Typeface.NORMAL){
            textView.setTypeface(typefaces.get(style));
        }else{
            textView.setTypeface(typefaces.get(style), style);
        }
    }



}
