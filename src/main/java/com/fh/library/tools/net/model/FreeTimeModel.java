package com.fh.library.tools.net.model;

import java.util.LinkedHashMap;

/**
 * The app config (GetAppSet_v3): free time, sign-in interval, rating config, agreement links and
 * the like, field by field as the server sends them.
 */
public class FreeTimeModel extends LinkedHashMap<String, Object> {
}
