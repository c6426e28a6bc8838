package hamburg.appbase.lib.picturetools;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Request;
import com.squareup.picasso.RequestCreator;

import hamburg.appbase.lib.data.ApiClient;

import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;

/**
 * An ImageView that loads pictures through Picasso. A picture is the JSON
 * {"id":n,"size":{"original":path,"tiny":path,...}}; the view loads the configured size that fits
 * its width, from the media URL.
 */
public class PictureView extends ImageView {
    private static final TreeMap<Integer, String> sizeNames = new TreeMap<>();
    private static String baseUrl = "";
    private static boolean picassoInstalled = false;

    public PictureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        installPicasso(context);
    }

    /**
     * widthToSizeName maps a width in pixels to the size name the server has for it; baseUrl is
     * put before host-relative paths. The flag's meaning is not known (AppSetup passes false); it
     * is not used.
     */
    public static void configure(Map<Integer, String> widthToSizeName, String baseUrl, boolean flag) {
        sizeNames.clear();
        sizeNames.putAll(widthToSizeName);
        PictureView.baseUrl = baseUrl;
    }

    /**
     * Makes, once, the Picasso singleton that sends every request URL through
     * ApiClient.resolveUrl, so that all Picasso loads (also ImageActivity's and the sliders') go
     * to the server the setting names. If Picasso was already made elsewhere, it is left as it is.
     */
    private static synchronized void installPicasso(Context context) {
        if (picassoInstalled) {
            return;
        }
        picassoInstalled = true;
        try {
            Picasso.setSingletonInstance(new Picasso.Builder(context.getApplicationContext())
                    .requestTransformer(new Picasso.RequestTransformer() {
                        @Override
                        public Request transformRequest(Request request) {
                            if (request.uri == null) {
                                return request;
                            }
                            return request.buildUpon()
                                    .setUri(Uri.parse(ApiClient.resolveUrl(request.uri.toString())))
                                    .build();
                        }
                    })
                    .build());
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public void loadJson(JSONObject picture) {
        loadJson(picture, 0);
    }

    /**
     * Shows placeholderRes (0 = none) while loading, on failure, and when the picture or its size
     * is missing. The size is the one for the view's width, else "original".
     */
    public void loadJson(JSONObject picture, int placeholderRes) {
        JSONObject sizes = picture == null ? null : picture.optJSONObject("size");
        String path = sizes == null ? null : sizes.optString(sizeName(), sizes.optString("original", null));
        if (path == null) {
            Picasso.with(getContext()).cancelRequest(this);
            if (placeholderRes != 0) {
                setImageResource(placeholderRes);
            } else {
                setImageDrawable(null);
            }
            return;
        }
        load(Uri.parse(path).isAbsolute() ? path : baseUrl + path, placeholderRes);
    }

    public void loadUrl(String url) {
        load(url, 0);
    }

    public void loadResource(int res) {
        Picasso.with(getContext()).cancelRequest(this);
        setImageResource(res);
    }

    /**
     * A local file or content URI, e.g. the preview of a picked picture.
     */
    public void loadUri(Uri uri) {
        Picasso.with(getContext()).load(uri).into(this);
    }

    public void reset() {
        Picasso.with(getContext()).cancelRequest(this);
        setImageDrawable(null);
    }

    private void load(String url, int placeholderRes) {
        RequestCreator request = Picasso.with(getContext()).load(url);
        if (placeholderRes != 0) {
            request.placeholder(placeholderRes).error(placeholderRes);
        }
        request.into(this);
    }

    /**
     * The name of the smallest configured width that is at least the view's width, or of the
     * largest. Before layout the width comes from the layout params, or else is the screen width.
     */
    private String sizeName() {
        int width = getWidth();
        ViewGroup.LayoutParams params = getLayoutParams();
        if (width <= 0 && params != null) {
            width = params.width;
        }
        if (width <= 0) {
            width = getResources().getDisplayMetrics().widthPixels;
        }
        Map.Entry<Integer, String> entry = sizeNames.ceilingEntry(width);
        if (entry == null) {
            entry = sizeNames.lastEntry();
        }
        return entry == null ? "original" : entry.getValue();
    }
}
