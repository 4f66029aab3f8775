package com.quararia.simplevlcplayer.dagger.injectors;

import androidx.appcompat.app.AppCompatDialogFragment;
import androidx.fragment.app.Fragment;

import dagger.android.DispatchingAndroidInjector;

import javax.inject.Inject;

/**
 * Dialog fragment base that holds the injector for its child fragments.
 */
public abstract class InjectableAppCompatDialogFragment extends AppCompatDialogFragment {
    /**
     * Not private, so InjectableAppCompatDialogFragment_MembersInjector in this package can set it
     * directly.
     */
    @Inject
    DispatchingAndroidInjector<Fragment> childFragmentInjector;
}
