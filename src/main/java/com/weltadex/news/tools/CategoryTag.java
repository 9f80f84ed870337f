/*
 * Immutable record of one category's remote id and name, and whether it is local or a search,
 * fixed at construction and read through its public fields.
 */
package com.weltadex.news.tools;

/**
 * The category a row's delete button stands for.
 */
public class CategoryTag
{
    public final String remoteid;
    public final String name;
    public final boolean isLocal;
    public final boolean isSearch;

    public CategoryTag(String remoteid, String name, boolean isLocal, boolean isSearch)
    {
        this.remoteid = remoteid;
        this.name = name;
        this.isLocal = isLocal;
        this.isSearch = isSearch;
    }
}
