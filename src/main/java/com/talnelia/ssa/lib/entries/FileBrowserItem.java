/*
 * Holds five strings describing one browser entry and orders entries by name, ignoring case.
 */
package com.talnelia.ssa.lib.entries;

public class FileBrowserItem implements Comparable<FileBrowserItem>{
    private String _name;
    private String _data;
    private String _date;
    private String _path;
    private String _image;

    public FileBrowserItem(String n,String d, String dt, String p, String img) {
        _name      = n;
        _data      = d;
        _date = dt;
        _path      = p;
        _image      = img;
    }

    public String getName() {
        return _name;
    }

    public String getData() {
        return _data;
    }

    public String getDate() {
        return _date;
    }

    public String getPath() {
        return _path;
    }

    public String getImage() {
        return _image;
    }

    /**
     * Compares names lower-cased in the default locale, so "apple" sorts before "Banana"; a null
     * name on this item throws IllegalArgumentException, while a null name on the other item
     * throws NullPointerException.
     */
    @Override
    public int compareTo(FileBrowserItem o) {
        if(_name != null)
            return _name.toLowerCase().compareTo(o.getName().toLowerCase());
        else
            throw new IllegalArgumentException();
    }


}
