package com.lorsavia.webreader.view.data.response;

/**
 * Reply of a search; it carries only the status and message.
 */
public class SearchMetadata extends WSBase {
}
