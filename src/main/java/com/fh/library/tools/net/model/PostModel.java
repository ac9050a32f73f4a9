package com.fh.library.tools.net.model;

/**
 * One record for InfoView_v2: its type (an API tag for automatic error reports), position (-1 for
 * those) and content.
 */
public class PostModel {
    private final String type;
    private final int position;
    private final String content;

    public PostModel(String type, int position, String content) {
        this.type = type;
        this.position = position;
        this.content = content;
    }
}
