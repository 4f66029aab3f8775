package com.quararia.simplevlcplayer.viewmodels;

import androidx.lifecycle.ViewModel;

/**
 * State of the subtitles dialog.
 */
public class SubtitlesDialogFragmentViewModel extends ViewModel {
}
