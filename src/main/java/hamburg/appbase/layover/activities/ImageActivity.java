/*
 * Shows one or more images full screen, with the status bar, navigation bar and action bar hidden.
 * onCreate reads the launching intent's extras. A "uriArray" list with more than one entry goes to
 * showImages, which fills the slider with one page per URL and hides the single image view. A
 * one-entry list, or a "uri" path joined to a fixed media host, hides the slider and loads that
 * one image into the single image view with Picasso. With neither extra, nothing is loaded.
 */
package hamburg.appbase.layover.activities;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.daimajia.slider.library.Indicators.PagerIndicator;
import com.daimajia.slider.library.SliderLayout;
import com.daimajia.slider.library.SliderTypes.BaseSliderView;
import com.daimajia.slider.library.SliderTypes.TextSliderView;

import hamburg.appbase.layover.R;
import hamburg.appbase.layover.model.SessionManager;

import java.util.ArrayList;

public class ImageActivity extends AppCompatActivity {

  private SliderLayout slider;
  private ImageView singleImage;
  /**
   * Debug logging tagged with this class's name; call logCall(); or logCall("msg");
   */
  private void logCall(Object... params) {
    SessionManager.log(getClass().getSimpleName(), params);
  }

  /**
   * Used only for the multi-image case. Auto-cycling is stopped and the page indicator is hidden,
   * so the user pages through the images by hand.
   */
  private void showImages(ArrayList<String> imageUrls) {
    logCall(imageUrls.toString());
    singleImage.setVisibility(View.GONE);
    slider.setPresetTransformer(SliderLayout.Transformer.Default);
    slider.setIndicatorVisibility(PagerIndicator.IndicatorVisibility.Invisible);
    slider.stopAutoCycle();

    // Each URL becomes one slide, scaled to fit inside the view without cropping, in list order.
    for (int i = 0; i < imageUrls.size(); i++) {
      TextSliderView textSliderView = new TextSliderView(this);
      textSliderView
              .image(imageUrls.get(i))
              .setScaleType(BaseSliderView.ScaleType.CenterInside);

      slider.addSlider(textSliderView);
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_image);

    View decorView = getWindow().getDecorView();
    decorView.setSystemUiVisibility(
        // Hide the nav bar and status bar
        View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                // Immersive mode
                | View.SYSTEM_UI_FLAG_IMMERSIVE
    );

    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.hide();
    }

    // Set up the full screen image view.
    singleImage = (ImageView) findViewById(R.id.single_imageView);
    slider = (SliderLayout) findViewById(R.id.slider_header_location);

    String imageUrl;

    if (getIntent().hasExtra("uriArray")) {
      // The list is read from the intent again on each use rather than kept in a local variable.
      // The early return skips the Picasso load below, which only serves the single-image view.
      if (getIntent().getStringArrayListExtra("uriArray").size() > 1) {
        showImages(getIntent().getStringArrayListExtra("uriArray"));
        return;
      } else {
        slider.setVisibility(View.GONE);
        imageUrl = getIntent().getStringArrayListExtra("uriArray").get(0);
        logCall(imageUrl);
      }
    } else if (getIntent().hasExtra("uri")) {
      slider.setVisibility(View.GONE);
      // The "uri" extra is a path on the media host, not a full URL. MessageAdapter passes a
      // picture's "original" size value here.
      imageUrl = "https://media.example" + getIntent().getStringExtra("uri");
    } else {
      // With no image extra, both views stay as inflated and nothing is loaded.
      return;
    }

    Picasso.with(this)
            .load(imageUrl)
            .into(singleImage);
  }
}
