package hamburg.appbase.lib.androidutilities;

import android.view.View;

import org.json.JSONObject;

/**
 * Chainable bag of optional view settings. For ints, -1 means "not set", and for objects, null
 * does. copyTo relies on that, so -1 can never be passed on as a real value.
 */
public class ViewConfig {

    int titleImageRes = -1;
    int imageButtonIconRes = -1;
    int secondaryImageButtonIconRes = -1;
    int rightProfileImageRes = -1;
    View.OnClickListener fourthClickListener;
    View.OnClickListener thirdClickListener;
    JSONObject extras;
    JSONObject data;
    View.OnClickListener secondClickListener;
    String title;
    String subtitle;
    String message;
    View.OnClickListener clickListener;
    Boolean upperCaseTitle = null; //Must be null so that it is ignored
    int leftProfileImageRes = -1;
    int paddingLeft = -1;
    int paddingTop = -1;
    int paddingRight = -1;
    int paddingBottom = -1;
    View view;
    int textButtonColor = -1;
    int backButtonTint = -1;


    /**
     * Setters return this so calls can be chained.
     */
    public ViewConfig setTitleImageRes(int titleImageRes) {
        this.titleImageRes = titleImageRes;
        return this;
    }


    public ViewConfig setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
        return this;
    }

    public ViewConfig setTitle(String title) {
        this.title = title;
        return this;
    }
    public ViewConfig setData(JSONObject data) {this.data = data;return this;}


    /**
     * Copies only the fields set here onto copy; unset fields keep copy's values. JSONObjects,
     * listeners and the view are shared by reference. Example: this.title "A" and this.paddingTop
     * -1 onto copy.paddingTop 8 give copy.title "A" and copy.paddingTop 8.
     */
    public void copyTo(ViewConfig copy) {
        if(this.title!=null){copy.title = this.title;}
        if(this.upperCaseTitle!=null){copy.upperCaseTitle = this.upperCaseTitle;}
        if(this.subtitle!=null){copy.subtitle = this.subtitle;}
        if(this.message!=null){copy.message = this.message;}
        if(this.titleImageRes!=-1){copy.titleImageRes = this.titleImageRes;}
        if(this.imageButtonIconRes!=-1){copy.imageButtonIconRes = this.imageButtonIconRes;}
        if(this.secondaryImageButtonIconRes!=-1){copy.secondaryImageButtonIconRes = this.secondaryImageButtonIconRes;}
        if(this.clickListener!=null){copy.clickListener = this.clickListener;}
        if(this.fourthClickListener!=null){copy.fourthClickListener = this.fourthClickListener;}
        if(this.secondClickListener!=null){copy.secondClickListener = this.secondClickListener;}
        if(this.data!=null){copy.data = this.data;}
        if(this.extras!=null){copy.extras = this.extras;}
        if(this.thirdClickListener!=null){copy.thirdClickListener = this.thirdClickListener;}
        if(this.rightProfileImageRes!=-1){copy.rightProfileImageRes = this.rightProfileImageRes;}
        if(this.leftProfileImageRes!=-1){copy.leftProfileImageRes = this.leftProfileImageRes;}
        if(this.paddingLeft!=-1){copy.paddingLeft = this.paddingLeft;}
        if(this.paddingTop!=-1){copy.paddingTop = this.paddingTop;}
        if(this.paddingRight!=-1){copy.paddingRight = this.paddingRight;}
        if(this.paddingBottom!=-1){copy.paddingBottom = this.paddingBottom;}
        if(this.textButtonColor!=-1){copy.textButtonColor = this.textButtonColor;}
        if(this.backButtonTint!=-1){copy.backButtonTint = this.backButtonTint;}
        if(this.view!=null){copy.view = this.view;}
    }

    public ViewConfig setImageButtonIconRes(int imageButtonIconRes) {
        this.imageButtonIconRes = imageButtonIconRes;
        return this;
    }

    public ViewConfig setSecondClickListener(View.OnClickListener secondClickListener) {
        this.secondClickListener = secondClickListener;
        return this;
    }

    public ViewConfig setExtras(JSONObject extras) {
        this.extras = extras;
        return this;
    }

    public ViewConfig setLeftProfileImageRes(int leftProfileImageRes) {
        this.leftProfileImageRes = leftProfileImageRes;
        return this;
    }

    public ViewConfig setThirdClickListener(View.OnClickListener thirdClickListener) {
        this.thirdClickListener = thirdClickListener;
        return this;
    }

}
