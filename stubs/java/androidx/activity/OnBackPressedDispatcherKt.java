package androidx.activity;

import androidx.lifecycle.LifecycleOwner;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

/**
 * Stand-in for activity-ktx's OnBackPressedDispatcherKt (activity-ktx is not among the served
 * libraries): the addCallback extension that the served cropper's CropImageActivity calls.
 */
public final class OnBackPressedDispatcherKt {

    private OnBackPressedDispatcherKt() {
    }

    public static OnBackPressedCallback addCallback(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
                                                    boolean enabled, final Function1<? super OnBackPressedCallback, Unit> onBackPressed) {
        OnBackPressedCallback callback = new OnBackPressedCallback(enabled) {
            @Override
            public void handleOnBackPressed() {
                onBackPressed.invoke(this);
            }
        };
        if (owner != null) dispatcher.addCallback(owner, callback); else dispatcher.addCallback(callback);
        return callback;
    }

    /** The form Kotlin callers use when they leave out owner (bit 1) or enabled (bit 2). */
    public static OnBackPressedCallback addCallback$default(OnBackPressedDispatcher dispatcher, LifecycleOwner owner,
                                                            boolean enabled, Function1<? super OnBackPressedCallback, Unit> onBackPressed,
                                                            int defaults, Object unused) {
        if ((defaults & 1) != 0) owner = null;
        if ((defaults & 2) != 0) enabled = true;
        return addCallback(dispatcher, owner, enabled, onBackPressed);
    }
}
