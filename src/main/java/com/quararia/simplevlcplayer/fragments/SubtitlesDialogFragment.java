/*
 * Dialog fragment whose view model is field-injected, alongside the child fragment injector held
 * by its base class.
 */
package com.quararia.simplevlcplayer.fragments;

import com.quararia.simplevlcplayer.dagger.injectors.InjectableAppCompatDialogFragment;
import com.quararia.simplevlcplayer.viewmodels.SubtitlesDialogFragmentViewModel;

import javax.inject.Inject;

/**
 * Dialog for the subtitle settings of the player.
 */
public class SubtitlesDialogFragment extends InjectableAppCompatDialogFragment {
    @Inject
    SubtitlesDialogFragmentViewModel viewModel;
}
