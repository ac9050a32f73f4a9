package com.fh.library.tools.net.model;

import java.util.LinkedHashMap;

/**
 * The privacy agreement's update (Agreement), field by field as the server sends it.
 */
public class PolicyModel extends LinkedHashMap<String, Object> {
}
