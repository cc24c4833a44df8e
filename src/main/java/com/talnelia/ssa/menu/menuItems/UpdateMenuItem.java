/*
 * Builds a menu item that shows the version reported by the settings manager, any newer server
 * version, a status line, a check/download button and a progress bar, and drives the update flow.
 * create() lays out the rows, registers _statusChangedHandler with ServerRequestManager and runs
 * updateValue() once. Each refresh, from a button click or a status message, rewrites the texts;
 * then updateMask() turns the shared flags _updateAction, _rebooting and _statusString into a bit
 * mask of rows to show, kept in _currentMask. Rows missing from the mask are hidden in
 * updateValue() and the rest are shown in animationEnd(). animationEnd() also starts the server
 * check or download after a click, once the button has dropped out of the mask.
 */
package com.talnelia.ssa.menu.menuItems;

import com.talnelia.ssa.lib.data.Version;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.managers.DialogManager;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.enums.Colors;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JTextArea;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;

public class UpdateMenuItem extends MultiLineLabelValueMenuItem implements ActionListener {
    private String _statusString;
    /**
     * Set by a button click and cleared by status 3 or 5; while set, the button row is dropped
     * from the mask and the progress row is added.
     */
    private boolean _updateAction;
    /**
     * Set by status 3 and cleared by status 5 or by a version whose major is -1; it makes the
     * progress bar indeterminate and, like _updateAction, hides the button.
     */
    private boolean _rebooting;
    /**
     * One-shot request from a click; animationEnd() consumes it, so later refreshes during the
     * same update do not start the server action again.
     */
    private boolean _needStartCheck;
    /**
     * Row mask from the last updateValue(), using the bit values listed above changeLineVisible.
     * updateMask() reads it to detect that the version row has just appeared, and animationEnd()
     * shows rows from it.
     */
    private int _currentMask;

    private JTextArea _versionTitleTextArea;
    private JTextArea _versionValueTextArea;

    private JTextArea _newVersionTitleTextArea;
    private JTextArea _newVersionValueTextArea;

    private JTextArea _statusTitleTextArea;
    private JTextArea _statusValueTextArea;

    private KeyBoardButton _updateButton;

    private JProgressBar _progressBar;

    /**
     * Marks that the user asked for a check, so the "latest version" dialog appears only after a
     * user-started action, not after background status messages.
     */
    private boolean _needShowDialog = false;

    public UpdateMenuItem() {

    }

    @Override
    public void create(){
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;

        RoundedPanel container = new RoundedPanel(new GridBagLayout());
        container.setForeground(Colors.MENU_ITEM_COLOR);
        container.setBorder(BorderFactory.createEmptyBorder());
        container.setOpaque(false);

        // Top inset pads the title; only the title row uses it, and it is replaced before the
        // table row is added.
        gridBagConstraints.insets = new Insets(15, 0, 10, 0);
        JTextArea mainTitleTextArea = new JTextArea();
        JPanel mainTitlePanel = createPanel(mainTitleTextArea, StringManager.instance().getString("UpdateTitle"));
        container.add(mainTitlePanel, gridBagConstraints);

        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        gridBagConstraints.gridy = 1;
        JPanel statusTablePanel = createStatusTablePanel();
        container.add(statusTablePanel, gridBagConstraints);

        // Starting layout before the first updateValue(): only the status row is visible until a
        // mask is computed.
        hideLine(1);
        hideLine(2);
        showLine(8);
        hideLine(4);
        hideLine(16);

        _currentMask = 0;
        _statusString = StringManager.instance().getString("NoDevice");
        _updateAction = false;
        _needStartCheck = false;
        _rebooting = false;

        // The handler must be registered before updateValue() so that status messages sent after
        // creation refresh this item.
        ServerRequestManager.instance().initStatusChangedHandler(_statusChangedHandler);

        updateValue();

        add(container);
    }

    /**
     * Nests the text area in a FlowLayout panel inside a BorderLayout panel, so the title stays at
     * its preferred size and is centered across the GridBag cell.
     */
    private JPanel createPanel(JTextArea textArea, String text){
        JPanel container = new JPanel(new GridBagLayout());
        container.setBorder(BorderFactory.createEmptyBorder());
        container.setOpaque(false);

        initTextArea(textArea, text, 18f);

        JPanel temp = new JPanel();
        temp.setBorder(BorderFactory.createEmptyBorder());
        temp.setOpaque(false);
        temp.add(textArea);

        JPanel temp2 = new JPanel(new BorderLayout());
        temp2.setBorder(BorderFactory.createEmptyBorder());
        temp2.setOpaque(false);
        temp2.add(temp, BorderLayout.CENTER);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;

        container.add(temp2, gridBagConstraints);

        return container;
    }

    private JPanel createStatusTablePanel(){
        JPanel container = new JPanel(new GridBagLayout());
        container.setBorder(BorderFactory.createEmptyBorder());
        container.setOpaque(false);

        Border containerBorder = container.getBorder();
        Border containerMargin = new EmptyBorder(0,15,0,15);
        // Wraps the empty border with 15-pixel left and right margins, keeping the table rows off
        // the rounded edges.
        container.setBorder(new CompoundBorder(containerBorder, containerMargin));

        _versionTitleTextArea = new JTextArea();
        _versionValueTextArea = new JTextArea();

        _newVersionTitleTextArea = new JTextArea();
        _newVersionValueTextArea = new JTextArea();

        _statusTitleTextArea = new JTextArea();
        _statusValueTextArea = new JTextArea();

        _updateButton = new KeyBoardButton();

        _progressBar = new JProgressBar();

        _updateButton.setText(StringManager.instance().getString("CheckUpdate"));
        _updateButton.setFont(_updateButton.getFont().deriveFont(18f));
        _updateButton.addActionListener(this);

        initTextArea(_versionTitleTextArea, StringManager.instance().getString("Version") + ":", 18f);
        initTextArea(_versionValueTextArea, "", 18f);

        initTextArea(_newVersionTitleTextArea, StringManager.instance().getString("NewVersion") + ":", 18f);
        initTextArea(_newVersionValueTextArea, "", 18f);

        initTextArea(_statusTitleTextArea, StringManager.instance().getString("Status") + ":", 18f);
        initTextArea(_statusValueTextArea, "", 18f);

        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.weighty = 1.0;

        // Title cells take no extra width (weightx 0) and keep a 10-pixel right gap, so the value
        // column absorbs all spare width.
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        container.add(_versionTitleTextArea, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        container.add(_versionValueTextArea, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        container.add(_newVersionTitleTextArea, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        container.add(_newVersionValueTextArea, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 0.0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 10);
        container.add(_statusTitleTextArea, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.weightx = 1.0;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        container.add(_statusValueTextArea, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 3;
        // The button and the progress bar span both columns; gridwidth stays 2 for the progress
        // bar because the constraints object is reused.
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(10, 0, 10, 0);
        container.add(_updateButton, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 4;
        gridBagConstraints.gridwidth = 2;
        gridBagConstraints.insets = new Insets(0, 0, 10, 0);
        container.add(_progressBar, gridBagConstraints);

        return container;
    }

    private void initTextArea(JTextArea textArea, String text, float fontSize){
        textArea.setFont(textArea.getFont().deriveFont(fontSize));
        textArea.setFocusable(false);
        textArea.setEditable(false);
        textArea.setText(text);
        textArea.setBorder(BorderFactory.createEmptyBorder());
        textArea.setOpaque(false);
    }

    /**
     * Takes a single row flag, not a combined mask; callers test each bit separately.
     */
    private void hideLine(int line){
        changeLineVisible(line, false);
    }

    private void showLine(int line){
        changeLineVisible(line, true);
    }

    // Line flags: 1 version, 2 new version, 4 update button, 8 status, 16 progress bar
    private void changeLineVisible(int line, boolean visible){
        // Values other than the five single-bit flags match no case and change nothing.
        switch (line){
            case 1:
                changeComponentVisible(_versionTitleTextArea, visible);
                changeComponentVisible(_versionValueTextArea, visible);
                break;
            case 2:
                changeComponentVisible(_newVersionTitleTextArea, visible);
                changeComponentVisible(_newVersionValueTextArea, visible);
                break;
            case 4:
                changeComponentVisible(_updateButton, visible);
                break;
            case 8:
                changeComponentVisible(_statusTitleTextArea, visible);
                changeComponentVisible(_statusValueTextArea, visible);
                break;
            case 16:
                changeComponentVisible(_progressBar, visible);
                break;
            default:
                break;
        }
    }

    private void changeComponentVisible(JComponent component, boolean visible){
        // Fields are null until createStatusTablePanel() runs, so calls made before create() do
        // nothing.
        if (component != null)
            component.setVisible(visible);
    }

    @Override
    public void setSelected(boolean isSelected){
        // Only stores the flag; selection changes no layout or text here.
        if(_isSelected == isSelected)
            return;
        _isSelected = isSelected;
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent) {
        JComponent view = (JComponent)actionEvent.getSource();
        // Matches only the exact KeyBoardButton class, so subclasses of it do not trigger the
        // update flow.
        if(view != null && (view.getClass().equals(KeyBoardButton.class))){
            _needShowDialog = true;
            _updateAction = true;
            _needStartCheck = true;
            if(_progressBar != null) _progressBar.setValue(0);
            // With _updateAction set, the mask loses the button row, so animationEnd() takes the
            // branch that calls the server.
            updateValue();
        }
    }

    @Override
    protected void updateValue() {
        // Without a settings manager nothing is read or redrawn, and the rows keep their current
        // visibility.
        if(_settingsManager == null) return;

        // A default Version is used when the value area is missing, so the major check below still
        // has a value.
        Version version = new Version();
        if(_versionValueTextArea != null){
            version = _settingsManager.getVersion();
            _versionValueTextArea.setText(version.getStringValueShort());
        }

        // A major of -1 clears the status and reboot flag; with no version row, a non-empty status
        // and no update under way, the mask becomes 0 and the item is hidden.
        if(version.getMajor() == -1){
            _statusString = "";
            _rebooting = false;
        }

        // The new-version text is written only while one is available; otherwise the old text
        // stays, but the row is hidden because bit 2 is not set.
        if(_newVersionValueTextArea != null && ServerRequestManager.instance().haveNewVersion()){
            Version newVersion = ServerRequestManager.instance().newVersion();
            _newVersionValueTextArea.setText(newVersion.getStringValue());
        }

        if(_statusValueTextArea != null) _statusValueTextArea.setText(_statusString);
        if(_updateButton != null){
            // The same button starts a download when a new version is known and a check otherwise;
            // animationEnd() makes the same choice.
            if(ServerRequestManager.instance().haveNewVersion())
                _updateButton.setText(StringManager.instance().getString("DownloadUpdate"));
            else
                _updateButton.setText(StringManager.instance().getString("CheckUpdate"));
        }
        // Indeterminate only while rebooting; otherwise the bar shows values from status 4
        // messages.
        if(_progressBar != null) _progressBar.setIndeterminate(_rebooting);

        int currentMask = updateMask(version);

        _currentMask = currentMask;

        // An empty mask hides the whole item and skips animationEnd(), so no server action can
        // start from this call.
        if(currentMask == 0){
            setVisible(false);
            return;
        }

        // Rows absent from the mask are hidden here, and animationEnd() shows the present ones, so
        // rows that stay in the mask are not hidden and shown again.
        if((currentMask & 1) == 0) hideLine(1);
        if((currentMask & 2) == 0) hideLine(2);
        if((currentMask & 8) == 0) hideLine(8);
        if((currentMask & 16) == 0) hideLine(16);
        if((currentMask & 4) == 0) hideLine(4);

        animationEnd();
    }

    /**
     * Example: with a known version, no update running and a new version available, bits 1, 4 and
     * 2 give 7, plus 8 if the status is non-empty. During a download with status text, bits 1, 8
     * and 16 give 25.
     */
    private int updateMask(Version version){
        int newMask = 0;

        if(version.getMajor() != -1) {
            newMask |= 1;
            // When the version row was absent last time and now appears, the old status text is
            // dropped.
            if((_currentMask & 1) == 0)
                _statusString = "";
            if(_updateAction || _rebooting) {
                //do nothing
            }else{
                newMask |= 4;
                if(ServerRequestManager.instance().haveNewVersion()){
                    newMask |= 2;
                }
            }
        }

        // Status and progress rows depend only on the flags and text, so they can show even when
        // no version is known.
        if(!_statusString.contentEquals(""))
            newMask |= 8;

        if(_updateAction || _rebooting) {
            newMask |= 16;
        }

        return newMask;
    }

    @Override
    public int getValueLabelOffset() {
        return 0;
    }

    @Override
    public void setValueLabelOffset(int valueLabelOffset) {

    }

    @Override
    public int getRightValueLabelOffset() {
        return 0;
    }

    @Override
    protected void animationEnd() {
        // Rows cannot appear while the item itself is hidden, so a non-empty mask makes it visible
        // first.
        if((_currentMask != 0) && !isVisible())
            setVisible(true);

        if((_currentMask & 1) != 0)
            showLine(1);
        if((_currentMask & 2) != 0)
            showLine(2);
        // The progress bar is shown only together with the status row, even if bit 16 is set.
        if((_currentMask & 8) != 0){
            showLine(8);
            if((_currentMask & 16) != 0)
                showLine(16);
        }
        // The server call runs only once the button has left the mask, as after a click; while the
        // button is in the mask, the pending request waits.
        if((_currentMask & 4) != 0) {
            if (!_updateButton.isVisible()) {
                showLine(4);
            }
        }else if(_needStartCheck){
            _needStartCheck = false;
            if(!ServerRequestManager.instance().haveNewVersion())
                ServerRequestManager.instance().checkForUpdate();
            else
                ServerRequestManager.instance().downloadNewVersion();
        }
    }

    // Status codes: 0 checking, 1 downloading, 2 installing, 3 rebooting, 4 progress, 5 finished
    private Handler _statusChangedHandler = new Handler(new Handler.Callback(){
        @Override
        public boolean handleMessage(Message msg){
            // Status messages are ignored until a settings manager exists; returning true still
            // marks the message as handled.
            if(_settingsManager == null)
                return true;

            switch(msg.what){
                case 0:
                    _statusString = StringManager.instance().getString("Checking");
                    break;
                case 1:
                    _statusString = StringManager.instance().getString("Downloading");
                    break;
                case 2:
                    _statusString = StringManager.instance().getString("Installing");
                    break;
                case 3:
                    _statusString = StringManager.instance().getString("Rebooting");
                    // Clearing _updateAction while _rebooting is set keeps bit 16, so the progress
                    // bar stays, now indeterminate.
                    _updateAction = false;
                    _rebooting = true;
                    break;
                case 4:
                    if(_progressBar != null) {
                        // Progress messages carry an int under "Progress"; the status text is
                        // unchanged, but updateValue() still runs below.
                        int progress = msg.getData().getInt("Progress");
                        _progressBar.setValue(progress);
                    }
                    break;
                case 5:
                    _statusString = "";
                    _updateAction = false;
                    _rebooting = false;
                    // The stored version is reloaded before updateValue() runs, so the version row
                    // shows the installed version.
                    _settingsManager.updateVersion();
                    // The dialog appears only when the user started the action and no new version
                    // remains; otherwise _needShowDialog stays set for a later finish.
                    if(_needShowDialog && !ServerRequestManager.instance().haveNewVersion()) {
                        DialogManager.instance().showDialog(
                                StringManager.instance().getString("latest_version_using_dialog_title"),
                                StringManager.instance().getString("latest_version_using_dialog_message"),
                                StringManager.instance().getString("latest_version_using_dialog_button_text"),
                                null);
                        _needShowDialog = false;
                    }
                    break;
                default:
                    break;
            }

            // Every handled code, including unknown ones, ends with a full refresh of texts and
            // rows.
            updateValue();

            return true;
        }
    });
}
