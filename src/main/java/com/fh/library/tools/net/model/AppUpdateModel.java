package com.fh.library.tools.net.model;

import java.util.LinkedHashMap;

/**
 * An app update's details (GetAppUpdate), field by field as the server sends them.
 */
public class AppUpdateModel extends LinkedHashMap<String, Object> {
}
