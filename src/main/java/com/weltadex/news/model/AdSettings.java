/*
 * Holds one ad configuration behind getters only, so code holding an AdSettings can read it but
 * not change it. more nests entries of the same shape, and each entry can carry its own more list.
 */
package com.weltadex.news.model;

import java.util.List;

/**
 * The ad configuration the server sends; more lists further ad servers to mix in.
 */
public class AdSettings {
	private String adtype;
	private String adservertype;
	private int adpref;
	private int adbanner;
	private String adbannerid;
	private int adreader;
	private int adsummary;
	private String adsummaryid;
	private int adsummarypos;
	private int adsummarydis;
	/**
	 * Null when the answer has no further entries, so code walking it must check for null at each
	 * level.
	 */
	private List<AdSettings> more;

	public String getAdtype() { return adtype; }
	public String getAdservertype() { return adservertype; }
	public int getAdpref() { return adpref; }
	public int getAdbanner() { return adbanner; }
	public String getAdbannerid() { return adbannerid; }
	public int getAdreader() { return adreader; }
	public int getAdsummary() { return adsummary; }
	public String getAdsummaryid() { return adsummaryid; }
	public int getAdsummarypos() { return adsummarypos; }
	public int getAdsummarydis() { return adsummarydis; }
	public List<AdSettings> getMore() { return more; }
}
