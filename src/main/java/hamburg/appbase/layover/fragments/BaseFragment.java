/*
 * Runs server queries through the shared session connection and shows a delayed loading indicator
 * on the fragment's view while they run. load() sets the loading flag before it queries and clears
 * it in the result or error callback, and it keeps each query's handle so onDestroy can dispose
 * it. setLoading() hides the loader at once, but shows it only through a 500 ms TimerTask, and it
 * does this only when the root view implements Loadable. onViewCreated re-applies the stored flag
 * for a view created after a load began, and onDestroyView cancels any pending task.
 */
package hamburg.appbase.layover.fragments;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.View;

import hamburg.appbase.layover.model.SessionManager;
import hamburg.appbase.lib.androidutilities.Loadable;
import hamburg.appbase.lib.data.ApiClient;
import hamburg.appbase.lib.data.ApiRequest;
import hamburg.appbase.lib.data.ApiResponses;
import hamburg.appbase.lib.data.QueryListener;
import hamburg.appbase.lib.data.RequestOptions;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BaseFragment extends Fragment {

    /**
     * At most one show-loader task is pending, because setLoading cancels the previous one before
     * it schedules another.
     */
    private TimerTask loaderTask;
    /**
     * Only adds are shown and nothing is removed, so finished queries are disposed too.
     */
    private final List<ApiClient.Disposable> pendingRequests = new ArrayList<>();
    /**
     * Recorded even when there is no view yet, so onViewCreated can apply it later.
     */
    private boolean loading = false;

    /**
     * Each request is kept in pendingRequests so onDestroy can dispose it. An exception from the
     * listener's onResult is caught and printed, but one from onError is not.
     */
    public void load(final QueryListener listener, RequestOptions options, ApiRequest... requests) {
        setLoading(true);
        pendingRequests.add(SessionManager.instance.connection.query(new QueryListener() {
            @Override
            public void onResult(ApiResponses object) {
                setLoading(false);
                try {
                    listener.onResult(object);
                } catch (Exception e){
                    e.printStackTrace();
                }
            }

            @Override
            public void onError(Exception e) {
                setLoading(false);
                listener.onError(e);
            }
        }, options, requests));
    }

    /**
     * Same as the full overload, with null options.
     */
    public void load(final QueryListener listener, ApiRequest... requests) {
        load(listener, null, requests);
    }

    public void setLoading(boolean loading){
        this.loading = loading;
        final View view = getView();

        if (loaderTask != null) {
            loaderTask.cancel();
            loaderTask =null;
        }

        // Without a Loadable root view only the flag is stored; instanceof is already false for
        // null.
        if (view == null ||  !(view instanceof Loadable))
            return;

        if (!this.loading)
            ((Loadable)view).setLoader(false);
        else {
            // show the loader only if loading takes longer than half a second
            loaderTask = new TimerTask() {
                @Override
                public void run() {
                    // The TimerTask runs on the Timer's own thread, so the change is posted to the
                    // view's UI thread, and the flag is read when that runs. If a query ends after
                    // 300 ms, setLoading(false) cancels the task and no loader appears; if it ends
                    // after 800 ms, the loader shows at 500 ms and hides at 800 ms.
                    view.post(new Runnable() {
                        @Override
                        public void run() {
                            ((Loadable) view).setLoader(BaseFragment.this.loading);
                        }
                    });
                }
            };
            // Each call creates a new Timer.
            new Timer().schedule(loaderTask, 500);

        }
    }

    /**
     * Unlike load, this neither toggles the loader nor adds the handle to pendingRequests, so the
     * caller must dispose it.
     */
    public ApiClient.Disposable request(final QueryListener listener, ApiRequest... requests) {
        return SessionManager.instance.connection.query(listener, null, requests);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        for (ApiClient.Disposable disposable: pendingRequests)
            disposable.dispose();
    }

    @Override
    public void onDestroyView() {
        // Keeps a pending task from posting to a view that is being torn down.
        if (loaderTask != null) {
            loaderTask.cancel();
            loaderTask = null;
        }

        super.onDestroyView();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Shows or hides the loader on the new view for a load that started before the view
        // existed.
        setLoading(loading);
    }


}
