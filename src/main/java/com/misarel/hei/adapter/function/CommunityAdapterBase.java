package com.misarel.hei.adapter.function;

/**
 * Default community adapter: a channel without its own community functions uses this one.
 */
public class CommunityAdapterBase {
}
