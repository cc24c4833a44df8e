/*
 * Menu page data; its strings default to empty and the item list starts empty.
 */
package com.talnelia.ssa.lib.menu.models;

import java.util.ArrayList;

public class PageModel {
    public String id = "";
    public String title = "";
    public String root = "";
    public ArrayList<PageItemModel> items = new ArrayList<>();
}
