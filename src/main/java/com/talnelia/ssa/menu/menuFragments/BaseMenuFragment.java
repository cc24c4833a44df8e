/*
 * Base Swing panel for one menu page, laid out as a 300 px menu column and a second input column
 * to its right that starts hidden. model must be assigned before createUI, since building the menu
 * column reads model.id and model.title. The page talks outward only through the Handler given to
 * initMessageHandler: jumpTo, jumpBackTo and the sendMessage overloads put their data in a Bundle
 * under the key constants and post it with one of the message id constants. update,
 * actionPerformed and onKeyPress do nothing here and are left for subclasses.
 */
package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.MainActivity;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.menu.models.PageModel;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.components.AdvancedScrollPane;
import com.talnelia.ssa.menu.enums.Colors;
import com.talnelia.ssa.menu.menuItems.BackMenuImageButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Image;
import java.awt.Insets;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.border.Border;
import javax.swing.border.CompoundBorder;
import javax.swing.border.EmptyBorder;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class BaseMenuFragment extends JPanel implements ActionListener
{
    private static final String TAG = BaseMenuFragment.class.getSimpleName();

    /**
     * What codes for messages posted to _messageHandler; the receiver picks its action from these
     * numbers.
     */
    public static final int JUMP_TO_FRAGMENT_MESSAGE = 0;
    public static final int SET_MAIN_MESSAGE = 1;
    public static final int SET_MAIN_QUICKLY_MESSAGE = 2;
    public static final int SET_INPUT_MESSAGE = 3;
    public static final int BUTTON_MESSAGE = 4;
    public static final int CLOSE_MENU_MESSAGE = 5;
    public static final int JUMP_TO_REGION_EDIT_MESSAGE = 6;
    public static final int SAVE_FILE_MESSAGE = 7;
    public static final int MESSAGE_LOAD_FILE = 8;
    public static final int MESSAGE_UNLOAD_FILE = 9;
    public static final int SAVE_REGIONS_FILE_MESSAGE = 10;
    public static final int RESET_REGIONS_MESSAGE = 11;
    public static final int REMOVE_ALL_REGIONS_MESSAGE = 12;
    public static final int SAVE_PRESETS_FILE_MESSAGE = 13;
    public static final int RESET_SETTINGS_MESSAGE = 14;
    public static final int UPDATE_REGIONS_MESSAGE = 15;
    public static final int REFERENCE_CLOCK_CALIBRATION_RESET_MESSAGE = 17;
    public static final int ADC_CALIBRATION_RESET_MESSAGE = 18;
    public static final int BATTERY_CALIBRATION_RESET_MESSAGE = 19;
    public static final int MESSAGE_REMOVE_DATA_FILE = 20;
    public static final int MESSAGE_REMOVE_REGION_FILE = 21;
    public static final int MESSAGE_REMOVE_PRESET_FILE = 22;
    public static final int JUMP_TO_FREQUENCY_MERGE_EDIT_MESSAGE = 23;
    public static final int MESSAGE_UNLOAD_FREQUENCY_MERGE_FILE = 24;
    public static final int JUMP_BACK_TO_FRAGMENT_MESSAGE = 25;

    /**
     * Bundle keys; jumpTo and jumpBackTo use NEW_FRAGMENT_NAME, and the string sendMessage
     * overloads use MESSAGE and STATE.
     */
    public static final String NEW_FRAGMENT_NAME = "NewFragmentName";
    public static final String ITEM_ID = "ItemId";
    public static final String ITEM_NAME = "ItemName";
    public static final String MESSAGE = "Message";
    public static final String STATE = "State";

    public static final String FILE_TYPE = "fileType";
    public static final String FILE_NAME = "fileName";

    /**
     * Null until initMessageHandler is called; while it is null sendMessage drops every message.
     */
    Handler _messageHandler;

    protected JTextPane _titleTextPane;
    AdvancedScrollPane _scrollPane;
    JPanel _menuPanel;
    private JPanel _menuContainerPanel;
    JPanel _inputPanel;
    JPanel _inputContainerPanel;

    /**
     * Must be set before createUI, because createMenuPanel reads model.id and the title bar reads
     * model.title; the back button also receives it.
     */
    public PageModel model;

    BaseMenuFragment(LayoutManager layoutManager)
    {
        super(layoutManager);
    }

    public void initMessageHandler(Handler messageHandler)
    {
        _messageHandler = messageHandler;
    }

    public void update()
    {
    }

    /**
     * Both columns are built before fillMenuUI adds them, and the input column is hidden only
     * after it has been added.
     */
    protected void createUI()
    {
        setBackground(Colors.MENU_BACKGROUND_COLOR);

        createMenuPanel();
        createInputPanel();

        fillMenuUI();

        _inputContainerPanel.setVisible(false);
    }

    private void createMenuPanel()
    {
        _menuContainerPanel = new JPanel(new BorderLayout());
        _menuPanel = new JPanel(new GridBagLayout());

        // Every page except the one whose id is "Root" gets the title bar with a back button.
        createContainerPanel(_menuContainerPanel, _menuPanel, !model.id.contentEquals("Root"), Colors.MENU_BACKGROUND_COLOR);
    }

    private void createTopPanel(JPanel parentPanel)
    {
        JPanel panel = new JPanel(new BorderLayout());

        panel.setBackground(Color.WHITE);

        // Wraps whatever border the panel already has in a 10 px margin on every side.
        Border border = panel.getBorder();
        Border margin = new EmptyBorder(10, 10, 10, 10);
        panel.setBorder(new CompoundBorder(border, margin));

        JPanel labelPanel = new JPanel(new GridBagLayout());
        JPanel buttonPanel = new JPanel(new BorderLayout());

        labelPanel.setBackground(Color.WHITE);
        buttonPanel.setBackground(Color.WHITE);

        _titleTextPane = new JTextPane();

        _titleTextPane.setBackground(Color.WHITE);

        // A 20 pt, non-editable, non-focusable text pane acts as the title, using paragraph
        // attributes to centre its text.
        _titleTextPane.setFont(_titleTextPane.getFont().deriveFont(20.0f));
        _titleTextPane.setEditable(false);
        _titleTextPane.setFocusable(false);

        SimpleAttributeSet attrs = new SimpleAttributeSet();
        StyleConstants.setAlignment(attrs, StyleConstants.ALIGN_CENTER);
        _titleTextPane.setParagraphAttributes(attrs, false);

        border = labelPanel.getBorder();
        // Leaves a 30 px gap on the left side of the title area.
        margin = new EmptyBorder(0, 30, 0, 0);
        labelPanel.setBorder(new CompoundBorder(border, margin));

        labelPanel.add(_titleTextPane);

        BackMenuImageButton button = new BackMenuImageButton();

        // The button shows only its icon, with no text, border or filled background.
        button.setText("");

        setButtonIcon(button, "res/drawable/ic_back_.png");

        button.setBorder(BorderFactory.createEmptyBorder());
        button.setContentAreaFilled(false);
        button.setFocusable(false);

        // Clicks arrive at this class's actionPerformed, which is empty here, so a subclass has to
        // override it for the back button to do anything.
        button.model = model;
        button.addActionListener(this);

        buttonPanel.add(button);

        panel.add(labelPanel, BorderLayout.CENTER);
        panel.add(buttonPanel, BorderLayout.EAST);

        parentPanel.add(panel, BorderLayout.NORTH);
    }

    private void setButtonIcon(JButton button, String path)
    {
        try
        {
            // The image is loaded from the classpath relative to MainActivity and scaled to 30x30
            // px; an IOException is logged and the button is left without an icon.
            Image img = ImageIO.read(MainActivity.class.getResource(path));

            img = img.getScaledInstance(30, 30, Image.SCALE_SMOOTH);

            button.setIcon(new ImageIcon(img));
        }
        catch (IOException exception)
        {
            Log.e(TAG, exception);
        }
    }

    private void setTitle(String title)
    {
        // Does nothing when no title bar was created, as on the Root page.
        if (_titleTextPane != null)
        {
            _titleTextPane.setText(title);
        }
    }

    private void createInputPanel()
    {
        _inputContainerPanel = new JPanel(new GridBagLayout());
        _inputPanel = new JPanel(new GridBagLayout());

        Border border = _inputPanel.getBorder();
        Border margin = new EmptyBorder(0, 0, 0, 0);
        _inputPanel.setBorder(new CompoundBorder(border, margin));

        // The input column never gets a title bar and uses the selected-item colour.
        createContainerPanel2(_inputContainerPanel, _inputPanel, false, Colors.MENU_ITEM_SELECTED_COLOR);
    }

    /**
     * Builds a scrolling column: the panel is pinned to NORTH of a BorderLayout wrapper so its
     * items stack at the top instead of stretching, and the wrapper goes into a scroll pane placed
     * in CENTER under any title bar at NORTH, so containerPanel needs a BorderLayout.
     */
    private void createContainerPanel
            (
                    JPanel containerPanel,
                    JPanel panel,
                    boolean topPanel,
                    Color backgroundColor
            )
    {
        if (topPanel)
        {
            createTopPanel(containerPanel);
            setTitle(model.title);
        }

        // Fixes the column at 300 px wide; the -1 height is replaced with 300 in onAnimationEnd.
        containerPanel.setMinimumSize(new Dimension(300, -1));
        containerPanel.setMaximumSize(new Dimension(300, -1));
        containerPanel.setPreferredSize(new Dimension(300, -1));

        panel.setBackground(backgroundColor);
        panel.setOpaque(true);
        panel.setBorder(null);

        // The border was just set to null, so the compound border here amounts to a 15 px top
        // margin alone.
        Border border = panel.getBorder();
        Border margin = new EmptyBorder(15, 0,0,0);
        panel.setBorder(new CompoundBorder(border, margin));

        JPanel wrapperPanel = new JPanel(new BorderLayout());

        wrapperPanel.setBackground(backgroundColor);
        wrapperPanel.setBorder(null);
        wrapperPanel.add(panel, BorderLayout.NORTH);

        JPanel tempPanel = new JPanel(new BorderLayout());

        tempPanel.setBackground(backgroundColor);
        tempPanel.setBorder(null);

        border = tempPanel.getBorder();
        margin = new EmptyBorder(0, 0,0,0);
        tempPanel.setBorder(new CompoundBorder(border, margin));

        tempPanel.add(wrapperPanel, BorderLayout.CENTER);

        // _scrollPane is replaced on each call; only createMenuPanel calls this method, so it
        // holds the menu column's scroll pane.
        _scrollPane = new AdvancedScrollPane(tempPanel);

        _scrollPane.getViewport().setBackground(backgroundColor);

        containerPanel.add(_scrollPane, BorderLayout.CENTER);
    }

    /**
     * Builds a non-scrolling column: the panel sits inside two nested GridBagLayout panels that
     * each fill their cell, so containerPanel needs a GridBagLayout.
     */
    private void createContainerPanel2
            (
                    JPanel containerPanel,
                    JPanel panel,
                    boolean topPanel,
                    Color backgroundColor
            )
    {
        if (topPanel)
        {
            createTopPanel(containerPanel);
            setTitle(model.title);
        }

        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        gridBagConstraints.weightx = 1;
        gridBagConstraints.weighty = 1;

        containerPanel.setBackground(backgroundColor);
        containerPanel.setOpaque(true);
        containerPanel.setBorder(null);

        containerPanel.setMinimumSize(new Dimension(300, -1));
        containerPanel.setMaximumSize(new Dimension(300, -1));
        containerPanel.setPreferredSize(new Dimension(300, -1));

        panel.setBackground(backgroundColor);
        panel.setOpaque(true);
        panel.setBorder(null);

        JPanel temp2 = new JPanel(new GridBagLayout());

        temp2.setBackground(backgroundColor);
        temp2.setOpaque(true);
        temp2.setBorder(null);

        temp2.add(panel, gridBagConstraints);

        JPanel temp = new JPanel(new GridBagLayout());

        temp.setBackground(backgroundColor);
        temp.setOpaque(true);
        temp.setBorder(null);

        temp.add(temp2, gridBagConstraints);

        // GridBagLayout copies the constraints when a component is added, so this inset gives a 15
        // px top gap only to temp inside containerPanel and leaves the two earlier adds without
        // one.
        gridBagConstraints.insets = new Insets(15, 0, 0,0);

        containerPanel.add(temp, gridBagConstraints);
    }

    private void fillMenuUI()
    {
        GridBagConstraints gridBagConstraints = new GridBagConstraints();

        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 0;
        // weightx stays 0, so both columns keep their 300 px preferred widths, while weighty 1
        // stretches them to the full height.
        gridBagConstraints.weighty = 1;

        add(_menuContainerPanel, gridBagConstraints);

        // The input column goes in the next cell to the right; reusing the constraints object is
        // allowed because GridBagLayout copied it on the previous add.
        gridBagConstraints.gridx = 1;

        add(_inputContainerPanel, gridBagConstraints);

    }

    /**
     * Gives the menu column a fixed 300x300 size in place of the -1 height and lays it out again.
     */
    public void onAnimationEnd()
    {
        _menuContainerPanel.setMinimumSize(new Dimension(300, 300));
        _menuContainerPanel.setMaximumSize(new Dimension(300, 300));
        _menuContainerPanel.setPreferredSize(new Dimension(300, 300));

        _menuContainerPanel.validate();
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
    }

    public void onKeyPress(char keyChar)
    {
    }

    /**
     * Example: jumpTo("Settings") posts what 0 with NewFragmentName set to "Settings"; jumpBackTo
     * does the same with what 25.
     */
    void jumpTo(String newFragmentName)
    {
        Bundle bundle = new Bundle();

        bundle.putString(NEW_FRAGMENT_NAME, newFragmentName);

        sendMessage(JUMP_TO_FRAGMENT_MESSAGE, bundle);
    }

    void jumpBackTo(String backFragmentName)
    {
        Bundle bundle = new Bundle();

        bundle.putString(NEW_FRAGMENT_NAME, backFragmentName);

        sendMessage(JUMP_BACK_TO_FRAGMENT_MESSAGE, bundle);
    }

    /**
     * Posts BUTTON_MESSAGE (4) with only MESSAGE set; the overload below also sets STATE.
     */
    protected void sendMessage(String message)
    {
        Bundle bundle = new Bundle();

        bundle.putString(MESSAGE, message);

        sendMessage(BUTTON_MESSAGE, bundle);
    }

    protected void sendMessage(String message, int state)
    {
        Bundle bundle = new Bundle();

        bundle.putString(MESSAGE, message);
        bundle.putInt(STATE, state);

        sendMessage(BUTTON_MESSAGE, bundle);
    }

    protected void sendMessage(int messageId, Bundle bundle)
    {
        // With no handler the message is dropped and no Bundle is delivered.
        if (_messageHandler == null)
        {
            return;
        }

        Message message = _messageHandler.obtainMessage(messageId);

        message.setData(bundle);

        _messageHandler.sendMessage(message);
    }
}
