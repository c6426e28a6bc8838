package hamburg.appbase.layover.views2;

import android.view.View;

import hamburg.appbase.layover.model.User;

/**
 * Receives the user tapped in a contact list, with the view that shows its picture.
 */
public interface ViewBinder {
    void onUserChosen(User user, View pictureView);
}
