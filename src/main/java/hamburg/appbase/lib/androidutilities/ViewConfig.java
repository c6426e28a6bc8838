/*
 * Mutable, chainable set of display settings for a title area: texts, images, colors, sizes,
 * listeners and a custom view. Objects are unset when null, and int resources, sizes and colors
 * are unset at -1. copyTo overlays only the set fields onto another config, so a partial config
 * can refine a base one. Setters return this for chaining; fields without setters are
 * package-private and assigned directly.
 */
package hamburg.appbase.lib.androidutilities;

import android.view.View;

import org.json.JSONObject;

public class ViewConfig {

    /**
     * A value of -1 reads as unset, so copyTo never passes it on.
     */
    int titleImageRes = -1;
    int imageButtonIconRes = -1;
    int secondaryImageButtonIconRes = -1;
    int rightProfileImageRes = -1;
    View.OnClickListener titleClickListener;
    View.OnClickListener profileImageClickListener;
    JSONObject rightProfilePicture;
    JSONObject leftProfilePicture;
    View.OnClickListener secondaryImageButtonClickListener;
    String title;
    String subtitle;
    String message;
    View.OnClickListener clickListener;
    Boolean upperCaseTitle = null; //Must be null so that it is ignored
    int leftProfileImageRes = -1;
    int titleTextSize = -1;
    int subtitleTextSize = -1;
    /**
     * As a color int, -1 is 0xFFFFFFFF, which is opaque white, so copyTo treats white as unset and
     * does not copy it.
     */
    int titleTextColor = -1;
    int subtitleTextColor = -1;
    View view;
    int textButtonColor = -1;
    int backButtonTint = -1;


    /**
     * Passing -1 leaves the field reading as unset.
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
    /**
     * Stored by reference, so changes made later to the JSONObject show in every config that holds
     * it.
     */
    public ViewConfig setLeftProfilePicture(JSONObject leftProfilePicture) {this.leftProfilePicture = leftProfilePicture;return this;}


    /**
     * Copies only the fields set here onto copy; unset fields keep copy's values. JSONObjects,
     * listeners and the view are shared by reference. Example: this.title "A" and this.subtitleTextSize
     * -1 onto copy.subtitleTextSize 8 give copy.title "A" and copy.subtitleTextSize 8.
     */
    public void copyTo(ViewConfig copy) {
        // A set title replaces copy's title; a null one never clears it.
        if(this.title!=null){copy.title = this.title;}
        // Being a Boolean, unset is null, so both true and false are copied.
        if(this.upperCaseTitle!=null){copy.upperCaseTitle = this.upperCaseTitle;}
        if(this.subtitle!=null){copy.subtitle = this.subtitle;}
        if(this.message!=null){copy.message = this.message;}
        if(this.titleImageRes!=-1){copy.titleImageRes = this.titleImageRes;}
        if(this.imageButtonIconRes!=-1){copy.imageButtonIconRes = this.imageButtonIconRes;}
        if(this.secondaryImageButtonIconRes!=-1){copy.secondaryImageButtonIconRes = this.secondaryImageButtonIconRes;}
        if(this.clickListener!=null){copy.clickListener = this.clickListener;}
        if(this.titleClickListener!=null){copy.titleClickListener = this.titleClickListener;}
        if(this.secondaryImageButtonClickListener!=null){copy.secondaryImageButtonClickListener = this.secondaryImageButtonClickListener;}
        if(this.leftProfilePicture!=null){copy.leftProfilePicture = this.leftProfilePicture;}
        if(this.rightProfilePicture!=null){copy.rightProfilePicture = this.rightProfilePicture;}
        if(this.profileImageClickListener!=null){copy.profileImageClickListener = this.profileImageClickListener;}
        if(this.rightProfileImageRes!=-1){copy.rightProfileImageRes = this.rightProfileImageRes;}
        if(this.leftProfileImageRes!=-1){copy.leftProfileImageRes = this.leftProfileImageRes;}
        if(this.titleTextSize!=-1){copy.titleTextSize = this.titleTextSize;}
        if(this.subtitleTextSize!=-1){copy.subtitleTextSize = this.subtitleTextSize;}
        if(this.titleTextColor!=-1){copy.titleTextColor = this.titleTextColor;}
        if(this.subtitleTextColor!=-1){copy.subtitleTextColor = this.subtitleTextColor;}
        if(this.textButtonColor!=-1){copy.textButtonColor = this.textButtonColor;}
        if(this.backButtonTint!=-1){copy.backButtonTint = this.backButtonTint;}
        if(this.view!=null){copy.view = this.view;}
    }

    public ViewConfig setImageButtonIconRes(int imageButtonIconRes) {
        this.imageButtonIconRes = imageButtonIconRes;
        return this;
    }

    public ViewConfig setSecondaryImageButtonClickListener(View.OnClickListener secondaryImageButtonClickListener) {
        this.secondaryImageButtonClickListener = secondaryImageButtonClickListener;
        return this;
    }

    public ViewConfig setRightProfilePicture(JSONObject rightProfilePicture) {
        this.rightProfilePicture = rightProfilePicture;
        return this;
    }

    /**
     * leftProfilePicture is a separate field, and copyTo copies it and this resource
     * independently.
     */
    public ViewConfig setLeftProfileImageRes(int leftProfileImageRes) {
        this.leftProfileImageRes = leftProfileImageRes;
        return this;
    }

    /**
     * One listener serves the profile images, and copyTo copies it whether or not any picture
     * field is set.
     */
    public ViewConfig setProfileImageClickListener(View.OnClickListener profileImageClickListener) {
        this.profileImageClickListener = profileImageClickListener;
        return this;
    }

}
