/*
 * Plain holder of five string fields for one watch attention entry, each read and written through
 * its own getter and setter with no checks or conversion, so any field stays null until it is set.
 */
package com.zenrivo.watchcontrol.item;

public class AttentionInfoItem
{
	private String watchid;
	private String attentiontype;
	private String attentiontime;
	private String attentioncontent;
	private String attentioncontenttwo;
	public String getWatchid() {
		return watchid;
	}
	public void setWatchid(String watchid) {
		this.watchid = watchid;
	}
	public String getAttentiontype() {
		return attentiontype;
	}
	public void setAttentiontype(String attentiontype) {
		this.attentiontype = attentiontype;
	}
	public String getAttentiontime() {
		return attentiontime;
	}
	public void setAttentiontime(String attentiontime) {
		this.attentiontime = attentiontime;
	}
	public String getAttentioncontent() {
		return attentioncontent;
	}
	public void setAttentioncontent(String attentioncontent) {
		this.attentioncontent = attentioncontent;
	}
	/**
	 * The accessor pair for the second content field is spelled with a capital Two, unlike the
	 * field itself.
	 */
	public String getAttentioncontentTwo() {
		return attentioncontenttwo;
	}
	public void setAttentioncontentTwo(String attentioncontenttwo) {
		this.attentioncontenttwo = attentioncontenttwo;
	}
}
