package hamburg.appbase.layover;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import hamburg.appbase.layover.activities.MainActivity;
import hamburg.appbase.layover.fragments.WelcomeFragment;
import hamburg.appbase.layover.model.SessionManager;

import org.junit.Test;

/** The program's start, through LayoverApplication and MainActivity as the program joins them. */
public class StartTest extends LayoverTestBase {

    @Test
    public void withoutStoredLoginWelcomeShows() {
        MainActivity activity = launch();
        WelcomeFragment welcome = awaitFragment(activity, WelcomeFragment.class);
        assertTrue(welcome.getView().findViewById(R.id.login).isShown());
        assertTrue(welcome.getView().findViewById(R.id.register).isShown());
        assertEquals(-1, SessionManager.instance.getUserId());
    }

    @Test
    public void withStoredLoginHomeShows() {
        Peer anna = new Peer("Anna", "Berg");
        MainActivity activity = launchAs(anna);
        assertEquals(anna.id, SessionManager.instance.getUserId());
        assertTrue(activity.isFullscreen());
        activity.closeFullscreen();
        assertFalse(activity.isFullscreen());
    }
}
