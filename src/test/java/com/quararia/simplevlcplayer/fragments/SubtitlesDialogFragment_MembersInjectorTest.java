/*
 * Checks that SubtitlesDialogFragment_MembersInjector, built from two providers, fills the base
 * class's childFragmentInjector and the fragment's own viewModel with exactly the provided
 * instances.
 */
package com.quararia.simplevlcplayer.fragments;

import static org.junit.Assert.assertSame;

import androidx.fragment.app.Fragment;

import com.quararia.simplevlcplayer.dagger.injectors.InjectableAppCompatDialogFragment;
import com.quararia.simplevlcplayer.viewmodels.SubtitlesDialogFragmentViewModel;

import dagger.android.DispatchingAndroidInjector;
import dagger.android.DispatchingAndroidInjector_Factory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class SubtitlesDialogFragment_MembersInjectorTest {
    @Test
    public void fillsChildInjectorAndViewModel() throws Exception {
        DispatchingAndroidInjector<Fragment> injector =
                DispatchingAndroidInjector_Factory.newInstance(Collections.emptyMap(), Collections.emptyMap());
        SubtitlesDialogFragmentViewModel viewModel = new SubtitlesDialogFragmentViewModel();
        SubtitlesDialogFragment fragment = new SubtitlesDialogFragment();

        SubtitlesDialogFragment_MembersInjector.create(() -> injector, () -> viewModel).injectMembers(fragment);

        // Read by reflection because the field is package-private in another package.
        Field child = InjectableAppCompatDialogFragment.class.getDeclaredField("childFragmentInjector");
        child.setAccessible(true);
        assertSame(injector, child.get(fragment));
        // viewModel is reachable directly, as the test shares the fragment's package.
        assertSame(viewModel, fragment.viewModel);
    }
}
