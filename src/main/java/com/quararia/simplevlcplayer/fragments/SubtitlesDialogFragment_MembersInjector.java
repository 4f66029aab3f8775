/*
 * Injects a SubtitlesDialogFragment's dependencies. injectMembers first sets the child fragment
 * injector through the base dialog fragment's injector, then sets the view model, and it takes
 * each value from its Provider on every call. The constructor and create only store the two
 * providers. injectViewModel writes straight into the fragment's viewModel field, so that field
 * must be reachable from this package.
 */
package com.quararia.simplevlcplayer.fragments;

import androidx.fragment.app.Fragment;

import com.quararia.simplevlcplayer.dagger.injectors.InjectableAppCompatDialogFragment_MembersInjector;
import com.quararia.simplevlcplayer.viewmodels.SubtitlesDialogFragmentViewModel;

import dagger.MembersInjector;
import dagger.android.DispatchingAndroidInjector;

import javax.inject.Provider;

public final class SubtitlesDialogFragment_MembersInjector
        implements MembersInjector<SubtitlesDialogFragment> {
    private final Provider<DispatchingAndroidInjector<Fragment>> childFragmentInjectorProvider;
    private final Provider<SubtitlesDialogFragmentViewModel> viewModelProvider;

    public SubtitlesDialogFragment_MembersInjector(
            Provider<DispatchingAndroidInjector<Fragment>> childFragmentInjectorProvider,
            Provider<SubtitlesDialogFragmentViewModel> viewModelProvider) {
        this.childFragmentInjectorProvider = childFragmentInjectorProvider;
        this.viewModelProvider = viewModelProvider;
    }

    public static MembersInjector<SubtitlesDialogFragment> create(
            Provider<DispatchingAndroidInjector<Fragment>> childFragmentInjectorProvider,
            Provider<SubtitlesDialogFragmentViewModel> viewModelProvider) {
        return new SubtitlesDialogFragment_MembersInjector(
                childFragmentInjectorProvider, viewModelProvider);
    }

    @Override
    public void injectMembers(SubtitlesDialogFragment instance) {
        // Superclass members go in before the subclass's own field, so the base dialog fragment is
        // set up before viewModel is.
        InjectableAppCompatDialogFragment_MembersInjector.injectChildFragmentInjector(
                instance, childFragmentInjectorProvider.get());
        injectViewModel(instance, viewModelProvider.get());
    }

    public static void injectViewModel(
            SubtitlesDialogFragment instance,
            SubtitlesDialogFragmentViewModel viewModel) {
        instance.viewModel = viewModel;
    }
}
