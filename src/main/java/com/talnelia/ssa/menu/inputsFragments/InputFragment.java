package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;

import java.awt.GridBagLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JPanel;

/**
 * Panel shown beside the menu page to edit one item (the model). Its UI is built by createUI when the fragment is
 * first shown (addNotify), not in a constructor, so subclass fields exist by then and the pages do not build the UI
 * of every fragment at start; the model set before is then set again, so the new UI shows it.
 */
public class InputFragment extends JPanel implements ActionListener {
    protected PageItemModel _pageItemModel;
    protected SettingsManager _settingsManager;
    protected Handler _setNewValueFragmentMessageCallback;

    private boolean _isUICreated;

    public InputFragment() {
        this(new GridBagLayout());
    }

    protected InputFragment(LayoutManager layoutManager) {
        super(layoutManager);
    }

    protected void createUI() {
    }

    /**
     * Builds the UI once; called when the fragment is first shown.
     */
    protected final void ensureUI() {
        if (_isUICreated) {
            return;
        }

        _isUICreated = true;
        createUI();

        if (_pageItemModel != null) {
            setModel(_pageItemModel);
        }
    }

    @Override
    public void addNotify() {
        ensureUI();
        super.addNotify();
    }

    public void setSettingsManager(SettingsManager settingsManager) {
        _settingsManager = settingsManager;
    }

    public void initSetNewValueFragmentMessageCallback(Handler handler) {
        _setNewValueFragmentMessageCallback = handler;
    }

    public void setModel(PageItemModel pageItemModel) {
        _pageItemModel = pageItemModel;
    }

    public PageItemModel getModel() {
        return _pageItemModel;
    }

    public void onKeyPress(char keyChar) {
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
    }
}
