/*
 * Animates single views: collapse and expand rewrite LayoutParams.height on each frame of an
 * Animation and request a layout, while the fade, slide and rotate helpers drive the view's
 * ViewPropertyAnimator. Height animations last one millisecond per density-independent pixel of
 * height. No state is kept between calls.
 */
package app.format;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class AnimUtils {
    /**
     * Shrinks the view from its measured height, so the view must already be measured. At an
     * interpolated time of 0.5, a 400 px view is laid out at 200 px.
     */
    public static void collapse(final View view) {
        final int initialHeight = view.getMeasuredHeight();

        final Animation anim = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation transformation) {
                // The last frame hides the view instead of writing height 0, so the last partial
                // height stays in the params. createExpandAnimation overwrites that height before
                // it shows the view again.
                if (interpolatedTime == 1) {
                    view.setVisibility(View.GONE);
                } else {
                    view.getLayoutParams().height = initialHeight - (int) (initialHeight * interpolatedTime);
                    view.requestLayout();
                }
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };

        // Height in dp becomes milliseconds: 480 px at density 3 gives 160 ms.
        int duration = (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density);
        anim.setDuration(duration);
        view.startAnimation(anim);
    }

    public static void expand(final View view) {
        Animation a = createExpandAnimation(view);
        view.startAnimation(a);
    }

    /**
     * Measures the content at the parent's width, so the view needs a laid-out parent. It then
     * starts the grow animation itself and returns it.
     */
    public static Animation createExpandAnimation(final View view) {
        // measured at the parent's width, with the height left free to wrap the content
        view.measure(View.MeasureSpec.makeMeasureSpec(((View) view.getParent()).getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        final int initialHeight = view.getMeasuredHeight();

        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        // Setting the height to zero before making the view visible keeps it from showing at full
        // size before the first frame.
        layoutParams.height = 0;
        view.setVisibility(View.VISIBLE);

        Animation a = new Animation() {
            @Override
            public void applyTransformation(float interpolatedTime, Transformation t) {
                // The end restores WRAP_CONTENT instead of keeping a fixed pixel height, so later
                // content changes can still resize the view.
                view.getLayoutParams().height = interpolatedTime == 1
                        ? ViewGroup.LayoutParams.WRAP_CONTENT
                        : (int) (initialHeight * interpolatedTime);
                view.requestLayout();
            }

            @Override
            public boolean willChangeBounds() {
                return true;
            }
        };
        int duration = (int) (initialHeight / view.getContext().getResources().getDisplayMetrics().density);
        a.setDuration(duration);

        view.startAnimation(a);
        return a;
    }

    public interface AnimationCallback {
        void onAnimationEnd();
    }

    public static void fadeOut(final View view) {
        fadeOutWithCallback(view, null);
    }

    /**
     * Resets alpha to 1, then fades to 0 over 500 ms without changing visibility. The callback
     * runs at the end only if it is not null.
     */
    public static void fadeOutWithCallback(final View view, final AnimationCallback callback) {
        view.setAlpha(1f);
        view.animate()
                .setDuration(500)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (callback != null) {
                            callback.onAnimationEnd();
                        }
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(0f);
    }

    /**
     * Sets, without animating, the GONE, shifted-down and transparent state that slideIn starts
     * from.
     */
    public static void hide(final View view) {
        view.setVisibility(View.GONE);
        view.setTranslationY(view.getHeight()); // Start off-screen
        view.setAlpha(0f);
    }

    /**
     * Rotation is absolute, to 135 or 0 degrees over 200 ms. isShowing is returned unchanged for
     * the caller to store.
     */
    public static boolean rotateIcon(final View iv, boolean isShowing) {
        iv.animate().setDuration(200)
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .rotation(isShowing ? 135 : 0);
        return isShowing;
    }

    public static void slideIn(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(0f);
        // getHeight is 0 before the first layout, and then only the fade is seen.
        view.setTranslationY(view.getHeight()); // Start off-screen
        view.animate()
                .setDuration(200)
                .translationY(0) // Slide up
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(1f)
                .start();
    }

    public static void slideOut(final View view) {
        view.setVisibility(View.VISIBLE);
        view.setAlpha(1f);
        view.setTranslationY(0); // Start at current position
        view.animate()
                .setDuration(200)
                .translationY(view.getHeight()) // Slide down
                .setListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Setting GONE at the end frees the view's layout space, which slideIn
                        // gives back by setting VISIBLE.
                        view.setVisibility(View.GONE); // Hide after animation
                        super.onAnimationEnd(animation);
                    }
                })
                .alpha(0f)
                .start();
    }
}
