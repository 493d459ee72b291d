package com.mivenex.demo;

import com.mivenex.Utils.MyApplication;

/** The "demo" distribution: its configuration is in the assets' demo folder. */
public class DemoApplication extends MyApplication {
    @Override
    public String distribute() {
        return "demo";
    }
}
