/*
 * Shows the info page for one feature model: its title, an inert "available" marker or a row of
 * buy and trial controls, and an HTML description with clickable links. onModelUpdated looks the
 * model up by the page item's numeric id, fillRoundedPanel builds the components, and updateValues
 * decides which ones are visible from the model's flags. A click on buy or get-trial marks that
 * request as sent on the shared model, refreshes the view and posts a message carrying the feature
 * id to the handler given by setFeatureInfoHandler. A settings-manager event with code 16 re-runs
 * updateValues so the trial count follows the manager.
 */
package com.talnelia.ssa.menu.inputsFragments;

import com.talnelia.ssa.lib.entries.FeatureModel;
import com.talnelia.ssa.lib.events.Bundle;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.events.Message;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.managers.StringManager;
import com.talnelia.ssa.lib.utils.log.Log;
import com.talnelia.ssa.menu.components.KeyBoardButton;
import com.talnelia.ssa.menu.components.RoundedPanel;
import com.talnelia.ssa.menu.enums.Colors;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Desktop;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.net.URL;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.text.SimpleAttributeSet;
import javax.swing.text.StyleConstants;

public class FeatureInfoFragment extends InfoFragment
{
    private static final String TAG = FeatureInfoFragment.class.getSimpleName();

    /**
     * Message codes that actionPerformed passes to obtainMessage; the receiving handler tells a
     * trial request from a purchase by these values.
     */
    public static final int FEATURE_GET_TRIAL_MESSAGE = 1;
    public static final int FEATURE_BUY_MESSAGE = 2;
    /**
     * Bundle key under which actionPerformed stores the int id of the feature the request is for.
     */
    public static final String FEATURE_MODEL_ID = "FeatureModelId";

    /**
     * Null until onModelUpdated runs; updateValues returns early while it is null, so nothing is
     * shown or filled before a model is assigned.
     */
    private FeatureModel _featureModel;
    private JTextPane _featureTitleTextView;
    private JPanel _featureAvailablePanel;
    private JPanel _featureBuyPanel;
    private KeyBoardButton _featureBuyButton;
    private KeyBoardButton _featureGetTrialButton;
    private JTextPane _featureTrialLeftTitleTextPane;
    private JTextPane _featureTrialLeftValueTextPane;
    private JTextPane _featureDescriptionTextView;

    /**
     * Receiver of buy and trial requests; while null, actionPerformed drops every click without
     * changing the model.
     */
    private Handler _featureInfoHandler;

    @Override
    public void setSettingsManager(SettingsManager settingsManager)
    {
        super.setSettingsManager(settingsManager);
        // Subscribes this fragment to the manager's trial-left events through the handler declared
        // at the end of the class, so updateValues runs again when the manager reports a change.
        _settingsManager.addFeaturesTrialLeftUpdatedEventHandler(_featuresTrialLeftUpdatedEventHandler);
    }

    public void setFeatureInfoHandler(Handler handler)
    {
        _featureInfoHandler = handler;
    }

    /**
     * Stacks four rows in one column with gridy 0 to 3: title, available marker, buy row,
     * description. Each row has weight 1 in both directions, so extra space is split evenly
     * between them.
     */
    @Override
    protected void fillRoundedPanel(RoundedPanel roundedPanel)
    {
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;

        // Only the title row gets a top inset (25); the later rows use a 20-pixel bottom inset as
        // their spacing.
        c.insets = new Insets(25, 10, 20, 10);
        c.gridy = 0;
        JPanel temp = createTitlePanel();
        roundedPanel.add(temp, c);

        c.insets = new Insets(0, 10, 20, 10);
        c.gridy = 1;
        // The available panel and the buy panel share no row and are never both visible:
        // updateValues shows exactly one of them depending on featureEnabled.
        _featureAvailablePanel = createFeatureAvailablePanel();
        roundedPanel.add(_featureAvailablePanel, c);

        c.insets = new Insets(0, 10, 20, 10);
        c.gridy = 2;
        _featureBuyPanel = createFeatureBuyPanel();
        roundedPanel.add(_featureBuyPanel, c);

        c.insets = new Insets(0, 10, 20, 10);
        c.gridy = 3;
        temp = createDescriptionPanel();
        roundedPanel.add(temp, c);
    }

    private JPanel createTitlePanel()
    {
        _featureTitleTextView = new JTextPane();
        JPanel container = createPanel(_featureTitleTextView, 16F, 0);
        // Font style is derived after createPanel has set the 16pt size, and deriveFont(int) keeps
        // the current size, so the title ends up 16pt bold.
        _featureTitleTextView.setFont(_featureTitleTextView.getFont().deriveFont(Font.BOLD));
        _featureTitleTextView.setOpaque(false);

        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_CENTER);
        _featureTitleTextView.setParagraphAttributes(attributeSet, false);

        // The colored backgrounds flag only paints containers in fixed colors so their bounds can
        // be seen; it changes no layout.
        if(_coloredBackgrounds)
        {
            _featureTitleTextView.setOpaque(true);
            _featureTitleTextView.setBackground(Color.GRAY);
        }

        return container;
    }

    private JPanel createFeatureAvailablePanel()
    {
        JPanel container = new JPanel(new BorderLayout());
        container.setBorder(BorderFactory.createEmptyBorder());
        container.setOpaque(false);

        if(_coloredBackgrounds)
        {
            container.setOpaque(true);
            container.setBackground(Color.CYAN);
        }

        KeyBoardButton featureAvailableButton = new KeyBoardButton();
        featureAvailableButton.setFont(featureAvailableButton.getFont().deriveFont(16F));
        featureAvailableButton.setText(StringManager.instance().getString("feature_available_button_label"));
        // The button is disabled and has no listener, so it only serves as a label saying the
        // feature is available.
        featureAvailableButton.setEnabled(false);
        featureAvailableButton.setOpaque(true);
        container.add(featureAvailableButton, BorderLayout.WEST);

        return container;
    }

    private JPanel createFeatureBuyPanel()
    {
        JPanel container = new JPanel(new BorderLayout());
        container.setBackground(Colors.MENU_ITEM_COLOR);
        container.setOpaque(true);

        JPanel temp = new JPanel(new GridBagLayout());
        temp.setBorder(BorderFactory.createEmptyBorder());
        temp.setOpaque(false);

        if(_coloredBackgrounds)
        {
            temp.setOpaque(true);
            temp.setBackground(Color.MAGENTA);
        }

        String featureBuyButtonTitleSource = StringManager.instance().getString("feature_buy_button_label");
        // HTML button text does not break on plain newlines, so each newline in the localized
        // label becomes a <br/>; the single centered table cell then centers every resulting line.
        String featureBuyButtonTitle = featureBuyButtonTitleSource.replaceAll("\n", "<br/>");

        _featureBuyButton = new KeyBoardButton();

        _featureBuyButton.setFont(_featureBuyButton.getFont().deriveFont(15F));
        _featureBuyButton.setMargin(new Insets(0, 10, 0, 10));
        _featureBuyButton.setText(
                "<html>" +
                        "  <table>\n" +
                        "   <tr>\n" +
                        "    <td align=\"center\">" + featureBuyButtonTitle + "</td>\n" +
                        "   </tr> \n" +
                        "  </table>" +
                        "</html>");

        String featureGetTrialButtonTitleSource = StringManager.instance().getString("feature_get_trial_button_label");
        String featureGetTrialButtonTitle = featureGetTrialButtonTitleSource.replaceAll("\n", "<br/>");

        _featureGetTrialButton = new KeyBoardButton();

        _featureGetTrialButton.setFont(_featureGetTrialButton.getFont().deriveFont(15F));
        _featureGetTrialButton.setMargin(new Insets(0, 10, 0, 10));
        _featureGetTrialButton.setText(
                "<html>" +
                        "  <table>\n" +
                        "   <tr>\n" +
                        "    <td align=\"center\">" + featureGetTrialButtonTitle + "</td>\n" +
                        "   </tr> \n" +
                        "  </table>" +
                        "</html>");

        // Both buttons report to actionPerformed, which tells them apart by comparing the event
        // source with these fields.
        _featureBuyButton.addActionListener(this);
        _featureGetTrialButton.addActionListener(this);

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.WEST;
        c.gridy = 0;
        c.gridx = 1;
        c.insets = new Insets(0, 0, 0, 10);
        temp.add(_featureBuyButton, c);

        c.gridx = 2;
        c.insets = new Insets(0, 0, 0, 0);
        temp.add(_featureGetTrialButton, c);

        // The "trial left" caption and its value are two panes so the value can be bold and its
        // text replaced on each refresh while the caption stays fixed.
        _featureTrialLeftTitleTextPane = new JTextPane();
        JPanel featureTrialLeftPanel = createPanel(_featureTrialLeftTitleTextPane, 16F, 0);
        _featureTrialLeftTitleTextPane.setFont(_featureTrialLeftTitleTextPane.getFont().deriveFont(Font.PLAIN));
        _featureTrialLeftTitleTextPane.setOpaque(false);
        _featureTrialLeftTitleTextPane.setText(StringManager.instance().getString("feature_trial_left_title_text_view_label"));
        c.gridx = 2;
        c.insets = new Insets(0, 0, 0, 0);
        temp.add(featureTrialLeftPanel, c);

        _featureTrialLeftValueTextPane = new JTextPane();
        JPanel featureTrialLeftValuePanel = createPanel(_featureTrialLeftValueTextPane, 16F, 0);
        _featureTrialLeftValueTextPane.setFont(_featureTrialLeftValueTextPane.getFont().deriveFont(Font.BOLD));
        _featureTrialLeftValueTextPane.setOpaque(false);
        c.gridx = 3;
        c.insets = new Insets(0, 5, 0, 0);
        temp.add(featureTrialLeftValuePanel, c);

        container.add(temp, BorderLayout.WEST);

        // Starts hidden; only updateValues makes the trial button visible, and only while a trial
        // is available and either not started or used up.
        _featureGetTrialButton.setVisible(false);

        return container;
    }

    private JPanel createDescriptionPanel()
    {
        _featureDescriptionTextView = new JTextPane();
        JPanel container = createPanel(_featureDescriptionTextView, 16F, 0);
        _featureDescriptionTextView.setFont(_featureDescriptionTextView.getFont().deriveFont(Font.BOLD));
        _featureDescriptionTextView.setOpaque(false);
        // With HTML content and the pane made non-editable by createPanel, links in the
        // description raise HyperlinkEvents; an editable pane would not deliver them.
        _featureDescriptionTextView.setContentType("text/html");

        SimpleAttributeSet attributeSet = new SimpleAttributeSet();
        StyleConstants.setAlignment(attributeSet, StyleConstants.ALIGN_LEFT);
        _featureDescriptionTextView.setParagraphAttributes(attributeSet, false);

        _featureDescriptionTextView.addHyperlinkListener(e ->
        {
            HyperlinkEvent.EventType eventType = e.getEventType();

            // Only clicks open a link; hover enter and exit events are ignored.
            if(eventType == HyperlinkEvent.EventType.ACTIVATED)
            {
                // Where the desktop API is unsupported, a click does nothing. Any failure from a
                // malformed URL or the browser launch is logged and swallowed so the UI thread
                // keeps running.
                if(Desktop.isDesktopSupported())
                {
                    try
                    {
                        URL url = e.getURL();
                        Desktop.getDesktop().browse(url.toURI());
                    }
                    catch(Exception ignored)
                    {
                        Log.e(TAG, ignored);
                    }
                }
            }
        });

        return container;
    }

    /**
     * Every field check tolerates a call before fillRoundedPanel has built the components. All
     * state-dependent parts are hidden first, then only those matching the model are shown again.
     * Title and description are refreshed in every case.
     */
    @Override
    protected void updateValues()
    {
        if(_featureModel == null)
        {
            return;
        }

        hideAllComponents();

        if(_featureModel.featureEnabled)
        {
            if(_featureAvailablePanel != null)
            {
                _featureAvailablePanel.setVisible(true);
            }
        }
        else
        {
            if(_featureBuyPanel != null)
            {
                _featureBuyPanel.setVisible(true);

                if(_featureBuyButton != null)
                {
                    // After a purchase request has been sent the button stays disabled and gray,
                    // so a second request cannot be issued until featureBuySended is cleared on
                    // the model.
                    if(!_featureModel.featureBuySended)
                    {
                        _featureBuyButton.setEnabled(true);
                        _featureBuyButton.setForeground(Color.BLACK);
                    }
                    else
                    {
                        _featureBuyButton.setEnabled(false);
                        _featureBuyButton.setForeground(Color.GRAY);
                    }
                }
            }

            if(_featureModel.featureTrialAvailable)
            {
                // Trial offered but not running: show the request button, disabled once a request
                // has gone out.
                if(!_featureModel.featureTrial)
                {
                    if(_featureGetTrialButton != null)
                    {
                        _featureGetTrialButton.setVisible(true);

                        if(!_featureModel.featureGetTrialSended)
                        {
                            _featureGetTrialButton.setEnabled(true);
                            _featureGetTrialButton.setForeground(Color.BLACK);
                        }
                        else
                        {
                            _featureGetTrialButton.setEnabled(false);
                            _featureGetTrialButton.setForeground(Color.GRAY);
                        }
                    }
                }
                else
                {
                    // Negative featureTrialLeft counts as 0. Example: max 10, featureTrialLeft 3
                    // gives 7, so the caption and "7" are shown; featureTrialLeft -2 gives 10. If
                    // featureTrialLeft exceeds max the result is negative, and neither the panes
                    // nor the button below are shown.
                    int left = _featureModel.featureTrialMax - (_featureModel.featureTrialLeft >= 0 ? _featureModel.featureTrialLeft : 0);

                    if(_featureTrialLeftTitleTextPane != null)
                    {
                        if(left > 0)
                        {
                            _featureTrialLeftTitleTextPane.setVisible(true);
                        }
                        else
                        {
                            _featureTrialLeftTitleTextPane.setVisible(false);
                        }
                    }

                    if(_featureTrialLeftValueTextPane != null)
                    {
                        if(left > 0)
                        {
                            _featureTrialLeftValueTextPane.setVisible(true);
                            // The localized string is used as a format pattern and receives the
                            // computed int as its single argument.
                            _featureTrialLeftValueTextPane.setText(String.format(StringManager.instance().getString("feature_trial_left_label"), left));
                        }
                        else
                        {
                            _featureTrialLeftValueTextPane.setVisible(false);
                        }
                    }

                    // When the count reaches exactly 0 the request button appears again, with the
                    // same enabled or gray rule as for a trial not yet started.
                    if(_featureGetTrialButton != null && left == 0)
                    {
                        _featureGetTrialButton.setVisible(true);

                        if(!_featureModel.featureGetTrialSended)
                        {
                            _featureGetTrialButton.setEnabled(true);
                            _featureGetTrialButton.setForeground(Color.BLACK);
                        }
                        else
                        {
                            _featureGetTrialButton.setEnabled(false);
                            _featureGetTrialButton.setForeground(Color.GRAY);
                        }
                    }
                }
            }
        }

        if(_featureTitleTextView != null)
        {
            _featureTitleTextView.setText(_featureModel.getTitle());
        }

        if(_featureDescriptionTextView != null)
        {
            _featureDescriptionTextView.setText(_featureModel.getDescription());
        }
    }

    /**
     * Resets only the parts whose visibility depends on the model; title and description panes are
     * left as they are.
     */
    private void hideAllComponents()
    {
        if(_featureAvailablePanel != null)
        {
            _featureAvailablePanel.setVisible(false);
        }

        if(_featureBuyPanel != null)
        {
            _featureBuyPanel.setVisible(false);
        }

        if(_featureGetTrialButton != null)
        {
            _featureGetTrialButton.setVisible(false);
        }

        if(_featureTrialLeftTitleTextPane != null)
        {
            _featureTrialLeftTitleTextPane.setVisible(false);
        }

        if(_featureTrialLeftValueTextPane != null)
        {
            _featureTrialLeftValueTextPane.setVisible(false);
        }
    }

    @Override
    protected void onModelUpdated()
    {
        // The page item's id must be a decimal integer string; Integer.parseInt throws
        // NumberFormatException otherwise. Whatever the manager returns for that id becomes the
        // model, and a null result makes updateValues do nothing.
        _featureModel = _settingsManager.getFeatureModelById(Integer.parseInt(_pageItemModel.id));
    }

    @Override
    public void actionPerformed(ActionEvent actionEvent)
    {
        JComponent source = (JComponent)actionEvent.getSource();

        if(source == null)
        {
            return;
        }

        if(_featureInfoHandler == null)
        {
            return;
        }

        // For each button the sent flag is set and the view refreshed before the message goes out,
        // so the button is already disabled and gray when the handler receives the request.
        if(source.equals(_featureGetTrialButton))
        {
            Message message = _featureInfoHandler.obtainMessage(FEATURE_GET_TRIAL_MESSAGE);
            Bundle data = new Bundle();
            data.putInt(FEATURE_MODEL_ID, _featureModel.id);
            message.setData(data);
            _featureModel.featureGetTrialSended = true;
            updateValues();
            _featureInfoHandler.sendMessage(message);
        }
        else if(source.equals(_featureBuyButton))
        {
            Message message = _featureInfoHandler.obtainMessage(FEATURE_BUY_MESSAGE);
            Bundle data = new Bundle();
            data.putInt(FEATURE_MODEL_ID, _featureModel.id);
            message.setData(data);
            _featureModel.featureBuySended = true;
            updateValues();
            _featureInfoHandler.sendMessage(message);
        }
        else
        {
            // Any other source yields a message with code 0 and no data.
            _featureInfoHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Wraps a read-only, unfocusable, borderless text pane in nested panels and sets its font
     * size. The center argument places it: 0 fills the width, a negative value aligns it left, a
     * positive value aligns it right. Callers then adjust style and opacity of the returned pane's
     * contents.
     */
    private JPanel createPanel(JTextPane textView, float textSize, int center)
    {
        JPanel container = new JPanel(new GridBagLayout());
        container.setBorder(BorderFactory.createEmptyBorder());
        container.setOpaque(false);
        textView.setFont(textView.getFont().deriveFont(textSize));
        textView.setFocusable(false);
        textView.setEditable(false);
        textView.setBorder(BorderFactory.createEmptyBorder());
        textView.setOpaque(false);

        JPanel temp = new JPanel(new BorderLayout());
        temp.setBorder(BorderFactory.createEmptyBorder());
        temp.setOpaque(false);
        temp.add(textView, BorderLayout.CENTER);

        JPanel temp2 = new JPanel(new BorderLayout());
        temp2.setBorder(BorderFactory.createEmptyBorder());
        temp2.setOpaque(false);

        if(center == 0)
        {
            temp2.add(temp, BorderLayout.CENTER);
        }
        else if(center < 0)
        {
            temp2.add(temp, BorderLayout.WEST);
        }
        else
        {
            temp2.add(temp, BorderLayout.EAST);
        }

        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.BOTH;
        c.gridx = 0;
        c.gridy = 0;
        c.weightx = 1;
        c.weighty = 1;
        container.add(temp2, c);

        return container;
    }

    /**
     * Message codes other than 16 are ignored. The callback returns true for every message,
     * whatever its code.
     */
    private Handler _featuresTrialLeftUpdatedEventHandler = new Handler((Message message) ->
    {
        switch(message.what)
        {
            // features trial left updated
            case 16:
            {
                updateValues();
                break;
            }
            default:
            {
                break;
            }
        }

        return true;
    });
}
