/*
 * Builds a "lat,lng" string from two data fields, named by format.lat and format.lng or defaulting
 * to lat and lng; the incoming val is ignored.
 */
package com.mivenex.Formatter;

import com.mivenex.Utils.TreeNode;

public class FormatterLatLng implements IFormatter {

    @Override
    public String type() {
        return null;
    }

    public String format(TreeNode node, TreeNode data, String val) {
        String lat_field = node.get("format.lat");
        String lng_field = node.get("format.lng");
        if (lat_field.isEmpty()) {
            lat_field = "lat";
        }
        if (lng_field.isEmpty()) {
            lng_field = "lng";
        }
        String lat = data.get(lat_field);
        String lng = data.get(lng_field);
        // An empty latitude gives an empty result, while an empty longitude still gives "lat,".
        if (lat.isEmpty()) {
            val = "";
        } else {
            val = lat + "," + lng;
        }
        return val;
    }

    public String parser(TreeNode node, TreeNode data, String val) {
        return null;
    }

}
