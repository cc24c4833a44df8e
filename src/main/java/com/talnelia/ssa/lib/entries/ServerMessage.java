/*
 * Holds a message's id, title and text, plus two long values named sended and readed.
 */
package com.talnelia.ssa.lib.entries;

public class ServerMessage {
    public int id;
    public String title;
    public String text;
    public long sended;
    public long readed;
}
