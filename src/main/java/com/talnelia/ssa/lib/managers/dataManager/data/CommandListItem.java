/*
 * Base command entry holding the request text, response lines, timing values and a fixed
 * completion handler. A new entry starts out not receiving a response, with an empty response list
 * and a zero loop counter.
 */
package com.talnelia.ssa.lib.managers.dataManager.data;

import com.talnelia.ssa.lib.data.ObjectListItem;
import com.talnelia.ssa.lib.events.Handler;

import java.util.ArrayList;

public class CommandListItem extends ObjectListItem {
    public String header;
    public String request;
    public String secret;
    public int deviceType;

    /**
     * removeStreamCommands keeps stream entries with this flag set.
     */
    public boolean inResponseReceiving;
    public long sendTime;
    public long lastResponseTime;
    public ArrayList<String> response;

    private final Handler _completeHandler;
    public int loopCounter;

    public CommandListItem(Handler completeHandler){
        inResponseReceiving = false;
        response = new ArrayList<>();
        _completeHandler = completeHandler;
        loopCounter = 0;
    }

    public Handler getCompleteHandler(){ return _completeHandler; }
}
