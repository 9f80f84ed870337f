package com.weltadex.news.data;

/**
 * Marks the classes that describe a table of the news database.
 */
public interface SimplyTable {
}
