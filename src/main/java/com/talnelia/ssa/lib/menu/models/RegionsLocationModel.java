package com.talnelia.ssa.lib.menu.models;

import java.util.ArrayList;

public class RegionsLocationModel {
    public String id = "";
    public String title = "";
    public RegionsLocationModel parent;
    public ArrayList<RegionsLocationModel> items = new ArrayList<>();
    public ArrayList<Band> bands = new ArrayList<>();

    /**
     * Frequency band of a region location, frequencies in MHz, color as ARGB
     */
    public static class Band {
        public String title = "";
        public double startFrequency;
        public double stopFrequency;
        public int color;
    }

    /**
     * @return "/"-joined ids from the top-level location down to this one
     */
    public String getPath() {
        if (parent == null) {
            return id;
        }
        return parent.getPath() + "/" + id;
    }

    @Override
    public String toString() {
        return title;
    }
}
