package com.fh.library.tools.net.model;

import java.util.LinkedHashMap;

/**
 * An ad as the server sends it (GetAllAdList_v3), field by field.
 */
public class AdvertModel extends LinkedHashMap<String, Object> {
}
