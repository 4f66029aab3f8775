package com.quararia.simplevlcplayer.dagger.injectors;

import androidx.fragment.app.Fragment;

import dagger.android.DispatchingAndroidInjector;

/**
 * Fills the field of InjectableAppCompatDialogFragment; the injectors of its subclasses call it
 * before filling their own fields.
 */
public final class InjectableAppCompatDialogFragment_MembersInjector {
    /**
     * Writes the field directly, so childFragmentInjector must not be private in
     * InjectableAppCompatDialogFragment.
     */
    public static void injectChildFragmentInjector(
            InjectableAppCompatDialogFragment instance,
            DispatchingAndroidInjector<Fragment> childFragmentInjector) {
        // Subclasses in other packages cannot reach the field, so their injectors set it through
        // this method.
        instance.childFragmentInjector = childFragmentInjector;
    }
}
