package com.misarel.hei.adapter.function;

/**
 * Default extra adapter: a channel without its own extra functions uses this one.
 */
public class ExtraAdapterBase {
}
