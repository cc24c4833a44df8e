package com.talnelia.ssa.menu.menuFragments;

import com.talnelia.ssa.lib.entries.ServerMessage;
import com.talnelia.ssa.lib.events.Handler;
import com.talnelia.ssa.lib.managers.ServerRequestManager;
import com.talnelia.ssa.lib.managers.SettingsManager;
import com.talnelia.ssa.lib.menu.models.PageItemModel;
import com.talnelia.ssa.lib.menu.models.PageModel;
import com.talnelia.ssa.menu.FragmentManager;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;

/**
 * The server messages (type 35, ServerMessageInfoFragment: shows one and sends its read state), with the dates
 * they were sent. Each time the page is shown it asks the server for them again; the page lists them again when
 * ServerRequestManager reports new or read messages.
 */
public class MessagesMenuFragment extends ListMenuFragment {
    static final int SERVER_MESSAGE_ITEM_TYPE = 35;

    private static final int SERVER_MESSAGES_REFRESHED_MESSAGE = 7;

    // The page is left (MenuManager closes its input panel then) before it is shown again
    private boolean _isLeft = true;

    @Override
    public void init(PageModel model, FragmentManager fragmentManager, SettingsManager settingsManager) {
        super.init(model, fragmentManager, settingsManager);

        ServerRequestManager.instance().initServerMessageHandler(_serverMessageHandler);
    }

    @Override
    public void onAnimationEnd() {
        super.onAnimationEnd();

        if (_isLeft && !inInputMode()) {
            _isLeft = false;
            ServerRequestManager.instance().refreshMessages(true);
        }
    }

    @Override
    public void closeInputPanel() {
        super.closeInputPanel();

        _isLeft = true;
    }

    @Override
    protected boolean isListItemType(int type) {
        return type == SERVER_MESSAGE_ITEM_TYPE;
    }

    @Override
    protected ArrayList<PageItemModel> getListItemModels() {
        ArrayList<PageItemModel> models = new ArrayList<>();
        ArrayList<ServerMessage> serverMessages = ServerRequestManager.instance().getServerMessages();
        if (serverMessages == null) {
            return models;
        }

        for (ServerMessage serverMessage : serverMessages) {
            models.add(createItemModel(String.valueOf(serverMessage.id), SERVER_MESSAGE_ITEM_TYPE, serverMessage.title));
        }

        return models;
    }

    @Override
    protected String getValueText(PageItemModel itemModel) {
        ServerMessage serverMessage = ServerRequestManager.instance().getServerMessageById(Integer.parseInt(itemModel.id));
        if (serverMessage == null || serverMessage.sended <= 0) {
            return "";
        }

        return DateFormat.getDateInstance(DateFormat.SHORT).format(new Date(serverMessage.sended * 1000));
    }

    private final Handler _serverMessageHandler = new Handler(message -> {
        if (message.what == SERVER_MESSAGES_REFRESHED_MESSAGE) {
            update();
        }

        return true;
    });
}
