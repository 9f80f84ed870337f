/*
 * Holds one article's id together with its category and cluster ids; only the position within the
 * category can change after construction.
 */
package com.weltadex.news.tools;

public class ArticleTag
{
    public final String articleId;
    public final String categoryId;
    public final String clusterId;
    public int posInCategory;

    public ArticleTag(String articleId, String categoryId, String clusterId, int posInCategory)
    {
        this.articleId = articleId;
        this.categoryId = categoryId;
        this.clusterId = clusterId;
        this.posInCategory = posInCategory;
    }
}
