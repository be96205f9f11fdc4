package com.talreria.cuthalf.resources;

public final class R {
    public static final class string {
        public static final int app_id       = 2130968602;
    }
}
