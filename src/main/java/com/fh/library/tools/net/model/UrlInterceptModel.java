package com.fh.library.tools.net.model;

import java.util.LinkedHashMap;

/**
 * A URL intercept rule (GetWebViewH5), field by field as the server sends it.
 */
public class UrlInterceptModel extends LinkedHashMap<String, Object> {
}
