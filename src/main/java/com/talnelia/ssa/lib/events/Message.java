/*
 * A message with a code, two int arguments, an object and a lazily created Bundle; sendToTarget
 * passes it to the Handler that obtained it.
 */
package com.talnelia.ssa.lib.events;

public class Message {
    public int what;

    public int arg1;

    public int arg2;

    public Object obj;

    private Bundle _data;

    private Handler _target;

    public Bundle getData() {
        if (_data == null) {
            _data = new Bundle();
        }
        return _data;
    }

    public void setData(Bundle data) {
        _data = data;
    }

    void setTarget(Handler target) {
        _target = target;
    }

    /**
     * Does nothing for a message not obtained from a Handler.
     */
    public void sendToTarget() {
        if (_target != null) {
            _target.sendMessage(this);
        }
    }
}
