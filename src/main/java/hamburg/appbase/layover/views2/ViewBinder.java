package hamburg.appbase.layover.views2;

import android.view.View;

import hamburg.appbase.layover.model.User;

/**
 * Fills itemView with data taken from the given user.
 */
public interface ViewBinder {
    void bindView(User user, View itemView);
}
