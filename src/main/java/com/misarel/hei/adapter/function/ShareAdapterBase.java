package com.misarel.hei.adapter.function;

/**
 * Default share adapter: a channel without its own share functions uses this one.
 */
public class ShareAdapterBase {
}
