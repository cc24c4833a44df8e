/*
 * Lists frequency merge files and keeps the file of the merge being edited in step with the
 * editor. Each update first saves the edited merge if the settings manager flags it as changed,
 * clears the flag, and sets the active merge file again when it is the same file. It then rebuilds
 * the list. Replies from the info fragment are handled here: each closes the input, and load, edit
 * and unload go on with their data through sendMessage.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.renderers.data.FrequencyMerge;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.inputsFragments.InfoFragment;

import org.apache.commons.io.FilenameUtils;

import java.io.File;
import java.io.IOException;

/**
 * The frequency merges (".fmf" files) of the frequency merges root directory (type 49, FrequencyMergeInfoFragment:
 * load, unload, edit). update() first writes back the merge edited on the merge page if it changed (and loads it again
 * when it is the loaded one), then lists the files again.
 */
public class FrequencyMergesMenuFragment extends FileListMenuFragment {
    private static final String TAG = FrequencyMergesMenuFragment.class.getSimpleName();

    static final int FREQUENCY_MERGE_ITEM_TYPE = 49;
    /**
     * Compared without regard to case, so "a.FMF" is listed too.
     */
    private static final String FREQUENCY_MERGE_EXTENSION = "fmf";

    @Override
    protected void initInputs() {
        super.initInputs();

        // Routes the info fragment's replies to the handler defined at the end of this class.
        _frequencyMergeInfoFragment.setHandler(_frequencyMergeInfoHandler);
    }

    @Override
    protected int getFileItemType() {
        return FREQUENCY_MERGE_ITEM_TYPE;
    }

    @Override
    protected String getRootDirectory() {
        return _settingsManager.getFrequencyMergesRootDirectory();
    }

    @Override
    protected int getRemoveFileMessage() {
        // -1 turns removal off, so entries are not removable and no remove message is sent.
        return -1;
    }

    @Override
    protected boolean acceptFile(File file) {
        return FREQUENCY_MERGE_EXTENSION.equalsIgnoreCase(FilenameUtils.getExtension(file.getName()));
    }

    @Override
    public void update() {
        // Saving before listing means the listed dates already include the fresh save.
        saveEditedFrequencyMerge();

        super.update();
    }

    private void saveEditedFrequencyMerge() {
        if (_settingsManager == null || !_settingsManager.getIsEditableFrequencyMergeChanged()) {
            return;
        }

        FrequencyMerge frequencyMerge = _settingsManager.getEditableFrequencyMerge();
        File file = _settingsManager.getEditableFrequencyMergeFile();
        if (frequencyMerge == null || file == null) {
            return;
        }

        try {
            frequencyMerge.save(file);
            // The flag is cleared only after a successful save, so a failed write is tried again
            // on the next update.
            _settingsManager.setIsEditableFrequencyMergeChanged(false);
            // the loaded merge is built again from its file
            if (file.equals(_settingsManager.getActiveFrequencyMergeFile())) {
                _settingsManager.setActiveFrequencyMergeFile(file);
            }
        } catch (IOException exception) {
            // Only logged; the changed flag stays set.
            Log.e(TAG, exception);
        }
    }

    private final Handler _frequencyMergeInfoHandler = new Handler(message -> {
        switch (message.what) {
            case InfoFragment.CLOSE_MESSAGE:
                setInputMode(null);

                break;
            case MESSAGE_LOAD_FILE:
            case JUMP_TO_FREQUENCY_MERGE_EDIT_MESSAGE:
            case MESSAGE_UNLOAD_FREQUENCY_MERGE_FILE:
                // The info input is closed first, then the request goes on with its original what
                // and data.
                setInputMode(null);
                sendMessage(message.what, message.getData());

                break;
        }

        return true;
    });
}
