/*
 * Reassembles bytes from a device into messages and forwards each one to an IStreamDataManager.
 * Ordinary replies end at a CR LF pair and are passed on without it. During a stream command, the
 * first text reply switches the receiver into a binary phase that forwards two-byte frames until a
 * 0xFF 0xFF frame ends it. onSendRequest must run before each request to clear the buffer and set
 * whether the binary phase may occur.
 */
package com.talnelia.ssa.lib.managers.dataManager.receiver;

import com.talnelia.ssa.lib.managers.interfaces.IStreamDataManager;

public class StreamDataReceiver
{
    /**
     * May be null, in which case every forwarded message is dropped.
     */
    private IStreamDataManager _streamDataManager;

    private byte[] _message;
    private int _messageIndex;

    /**
     * Set by onSendRequest; only when true can a text reply start the binary phase.
     */
    private boolean _streamCommand;

    public StreamDataReceiver(IStreamDataManager streamDataManager)
    {
        _streamDataManager = streamDataManager;
        _message = new byte[8192];
        _messageIndex = -1;
        _streamCommand = false;
        _streamStarted = false;
        _response = false;
    }

    public void receive(byte[] data, int length)
    {
        // Each byte is stored first and the completion test for the current mode runs after it, so
        // a message is handled as soon as its last byte arrives.
        for (int i = 0; i < length; i += 1)
        {
            byte charData = data[i];

            addCharToMessage(charData);

            if (_streamCommand)
            {
                if (_response)
                {
                    boolean isMessageComplete = isBinaryStreamMessageComplete();

                    if (isMessageComplete)
                    {
                        byte[] message = getBinaryStreamResponse();
                        boolean isBreak = isResponseBreak(message);

                        // A 0xFF 0xFF frame is not forwarded; it returns the receiver to line
                        // mode, and because _streamStarted stays true the binary phase cannot
                        // restart until the next onSendRequest.
                        if (isBreak)
                        {
                            _response = false;
                        }
                        else
                        {
                            boolean isLevelUpMessage = isLevelUpMessage(message);

                            // A 0x00 0x00 frame is forwarded as the one-byte string "l" rather
                            // than as raw zeros.
                            if (isLevelUpMessage)
                            {
                                sendLevelUpMessageToStreamDataManager();
                            }
                            else
                            {
                                sendMessageToStreamDataManager(message);
                            }
                        }

                        clearMessageArray();
                    }
                }
                else
                {
                    boolean messageComplete = getMessageComplete();

                    if (messageComplete)
                    {
                        byte[] message = getMessage();

                        // A bare CR LF gives an empty message, which is neither forwarded nor
                        // allowed to start the stream.
                        if (message.length > 0)
                        {
                            sendMessageToStreamDataManager(message);

                            String stringData = new String(message, 0, message.length);

                            // The first non-empty reply other than "complete" starts the binary
                            // phase; a reply "ok" sets both flags, while "complete" leaves line
                            // mode in place.
                            if (!_streamStarted && !stringData.contentEquals("complete"))
                            {
                                _response = true;
                                _streamStarted = true;
                            }
                        }

                        clearMessageArray();
                    }
                }
            }
            else
            {
                boolean messageComplete = getMessageComplete();

                if (messageComplete)
                {
                    byte[] message = getMessage();

                    if (message.length > 0)
                    {
                        sendMessageToStreamDataManager(message);
                    }

                    clearMessageArray();
                }
            }
        }
    }

    private void addCharToMessage(byte data)
    {
        // Indices stop at 8190, so at most 8191 bytes are kept and later bytes are dropped,
        // leaving an overlong line unable to complete.
        if ((_messageIndex >= -1) && (_messageIndex < _message.length - 2))
        {
            _messageIndex += 1;
            _message[_messageIndex] = data;
        }
    }

    private boolean getMessageComplete()
    {
        if (_messageIndex >= 1)
        {
            return (_message[_messageIndex - 1] == 13 && _message[_messageIndex] == 10);
        }

        return false;
    }

    private void clearMessageArray()
    {
        for (int i = 0; i < _message.length; i += 1)
        {
            if (i < _messageIndex + 1)
            {
                _message[i] = 0;
            }
            else
            {
                break;
            }
        }

        _messageIndex = -1;
    }

    private byte[] getMessage()
    {
        // Drops the trailing CR LF: for o, k, CR, LF the index is 3, so the result holds the 2
        // bytes of "ok".
        byte[] result = new byte[_messageIndex - 1];

        System.arraycopy(_message, 0, result, 0, result.length);
        return result;
    }

    private void sendMessageToStreamDataManager(byte[] data)
    {
        if (_streamDataManager != null)
        {
            _streamDataManager.processDeviceResponse(data);
        }
    }

    private void sendLevelUpMessageToStreamDataManager()
    {
        if (_streamDataManager != null)
        {
            _streamDataManager.processDeviceResponse("l".getBytes());
        }
    }

    /**
     * True once a stream command's first reply has started the binary phase; reset only by
     * onSendRequest.
     */
    private boolean _streamStarted;
    /**
     * True while two-byte binary frames are expected instead of CR LF lines.
     */
    private boolean _response;

    private boolean isBinaryStreamMessageComplete()
    {
        return _messageIndex == 1;
    }

    private byte[] getBinaryStreamResponse()
    {
        byte[] result = new byte[_messageIndex + 1];

        System.arraycopy(_message, 0, result, 0, result.length);
        return result;
    }

    private boolean isLevelUpMessage(byte[] message)
    {
        return message.length == 2 && (message[0] == 0x00 && message[1] == 0x00);
    }

    private boolean isResponseBreak(byte[] message)
    {
        return message.length == 2 && (message[0] == (byte)0xFF && message[1] == (byte)0xFF);
    }

    public void onSendRequest(boolean streamCommand)
    {
        // Discards any partial message left from the previous request before the flags are reset.
        clearMessageArray();

        _response = false;
        _streamStarted = false;
        _streamCommand = streamCommand;
    }
}
