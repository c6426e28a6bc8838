/*
 * Replaces the fragment in a container through one FragmentTransaction. Custom animations are
 * chosen from AnimationType, and on API 21 and up enter and exit transitions come from a numbered
 * transitionType, with shared-element transitions for any given views. replace is the public entry
 * and passes its arguments unchanged to replaceInternal. commit() only schedules the transaction,
 * so callers that need the new fragment at once must execute pending transactions afterwards, as
 * RootContainerFragment does. The method always returns true.
 */
package hamburg.appbase.lib.androidutilities;

import android.content.Context;
import android.os.Build;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.transition.Transition;
import android.transition.TransitionInflater;
import android.view.View;

public class FragmentReplacer {


    /**
     * SCALE_ANIMATION uses the scale resources; only NO_ANIMATION skips custom animations
     * entirely.
     */
    public enum AnimationType {NO_ANIMATION, SCALE_ANIMATION, SLIDE_ANIMATION}

    private static void log(Object... data) {
        DebugLog.log("FragmentReplacer", data);
    }

    /**
     * views are the shared elements. Each one is matched by its transition name, and null entries
     * are skipped.
     */
    public static boolean replace(int containerid, FragmentManager manager, Context context, Fragment frag, String tag, boolean addToBackStack, AnimationType animation, int transitionType, View... views) {
        return replaceInternal(containerid, manager, context, frag, tag, addToBackStack, animation, transitionType, views);
    }

    private static boolean replaceInternal(int containerid, FragmentManager manager, Context context, Fragment frag, String tag, boolean addToBackStack, AnimationType animation, int transitionType, View... views) {
        // frag must be non-null, or getClass throws before anything else happens.
        log("change", containerid, frag.getClass().getSimpleName(), tag, addToBackStack, animation, transitionType, context,Thread.currentThread().getName(),views);
        if (views != null && views.length > 0) {
            for (View v : views) {
                if (v != null) {
                    log("change", "view", v.getClass().getSimpleName(), "id", v.getId());
                } else {
                    log("change", "views contains null?!");
                }
            }
        }
        FragmentTransaction transaction = manager.beginTransaction();
        // Lets the FragmentManager reorder and merge the operations in this transaction, as
        // fragment shared-element transitions expect.
        transaction.setReorderingAllowed(true);

        if (animation == AnimationType.SLIDE_ANIMATION) {
            // The four animations are enter and exit, then popEnter and popExit, which are used
            // when the back stack is popped.
            transaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_left, R.anim.enter_from_right, R.anim.exit_to_right);
        } else {
            int in = R.anim.fragment_scale_animation;
            int out = R.anim.fragment_scale_animation_reverse;
            // NO_ANIMATION sets nothing here, so the manager's default behaviour applies.
            if (animation != AnimationType.NO_ANIMATION) {
                transaction.setCustomAnimations(in, out, in, out);
            }
        }
        // Transition objects need API 21; older devices get only the animations set above.
        if (Build.VERSION.SDK_INT >= 21) {
            Transition enterTransition = null;
            Transition exitTransition = null;
            // A value outside 0 to 9, such as the -1 passed by RootContainerFragment, matches no
            // case and leaves both transitions null, so none are set.
            switch (transitionType) {
                case 0:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.no_transition);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.no_transition);
                    break;
                case 1:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_bottom);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_top);
                    break;
                case 2:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_right);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_left);
                    break;
                case 3:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.fade);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.fade);
                    break;
                case 4:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.move);
                    break;
                case 5:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_bottom);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_bottom);
                    break;
                case 6:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_left);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_right);
                    break;
                case 7:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_top);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_bottom);
                    break;
                case 8:
                    enterTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.slide_bottom);
                    exitTransition = TransitionInflater.from(context).inflateTransition(android.R.transition.fade);
                    break;
                case 9:
                    enterTransition = TransitionInflater.from(context).inflateTransition(R.transition.img_transition);
                    exitTransition = TransitionInflater.from(context).inflateTransition(R.transition.img_transition_exit);
                    break;
            }
            // The exit transition goes on the fragment that is in the container now, found by id
            // before the replace runs. With overlap turned off, the enter transition waits for the
            // exit to finish.
            if (enterTransition != null && exitTransition != null) {
                frag.setEnterTransition(enterTransition);
                Fragment outFrag = manager.findFragmentById(containerid);
                if (outFrag != null) {
                    outFrag.setExitTransition(exitTransition);
                    outFrag.setAllowEnterTransitionOverlap(false);
                    outFrag.setAllowReturnTransitionOverlap(false);
                }
            }

            if (views != null && views.length > 0) {
                // The shared-element enter transition is set whenever views is non-empty, even if
                // every entry is null.
                frag.setSharedElementEnterTransition(TransitionInflater.from(context).inflateTransition(R.transition.change_image_transform));
                for (View view : views) {
                    if(view!=null){
                    try {
                        // addSharedElement throws for a null or repeated transition name. That
                        // view is then printed and skipped, and the remaining views are still
                        // added.
                        transaction.addSharedElement(view, view.getTransitionName());
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    }
                }
            }
        }

        // Removes whatever fragments the container holds and adds frag under the given tag.
        transaction.replace(containerid, frag, tag);
        if (addToBackStack) {
            // The back stack entry is named after the fragment's simple class name, not after the
            // tag.
            transaction.addToBackStack(frag.getClass().getSimpleName());
        }

        // commit throws if the host's state has already been saved.
        transaction.commit();
        return true;
    }
}
