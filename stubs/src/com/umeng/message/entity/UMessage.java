package com.umeng.message.entity;

import java.util.Map;

/**
 * Stand-in for the push service's message: what the service delivers to the handlers.
 */
public class UMessage {
    /** "custom" for a message the app handles itself, "notification" for one shown to the user. */
    public String display_type;
    public String custom;
    public String title;
    public String text;
    public String ticker;
    public int builder_id;
    /** The message's extra key-value pairs, or null when it has none. */
    public Map<String, String> extra;
}
