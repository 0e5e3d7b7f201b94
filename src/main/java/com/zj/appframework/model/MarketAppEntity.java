/*
 * Market listing entry filled from JSON, where @JsonProperty maps server keys to these fields and
 * unannotated fields use their own names. Identity rests on pkgname alone.
 */
package com.zj.appframework.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.http.impl.cookie.DateUtils;

public class MarketAppEntity implements Serializable
{
	public int appid;
	public int id;
	public Integer icon;

	@JsonProperty("objectname")
	public String name;

	@JsonProperty("objectmemo")
	public String memo;

	@JsonProperty("objectdesc")
	public String desc;

	@JsonProperty("pubdept")
	public String department;

	@JsonProperty("downnum")
	public int downcount;

	@JsonProperty("users")
	public String targetUsers;

	public int type = 1;
	public int status = 0;

	@JsonProperty("versionname")
	public String versionName;

	@JsonProperty("apk")
	public String apkUrl;

	@JsonProperty("packagename")
	public String pkgname;

	@JsonProperty("appnewestversion")
	public int appLastVersionNo;

	public int appCurrentVersionNo;

	@JsonProperty("appsize")
	public String size;

	/**
	 * Set to today's date as yyyy-MM-dd when the object is created; a value read in later replaces
	 * it.
	 */
	public String updatetime = DateUtils.formatDate(new Date(), "yyyy-MM-dd");

	@JsonProperty("objecticourl")
	public String iconUrl;

	/**
	 * Transient, so Java serialization drops it and a deserialized copy reads false.
	 */
	public transient boolean isDownloading = false;

	public List<String> pics = new ArrayList<String>();

	public String getTypeName()
	{
		// Only 1 and 3 get their own labels; 2 and every other value, such as 0 or 5, give the
		// label used for 2.
		return type == 1 ? "应用包" : type == 2 ? "普通应用" : type == 3 ? "功能点" : "普通应用";
	}

	@Override
	public int hashCode()
	{
		final int prime = 31;
		int result = 1;
		// Only pkgname feeds the hash, matching equals; a null pkgname hashes to 31 * 1 + 0 = 31.
		result = prime * result + ((pkgname == null) ? 0 : pkgname.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MarketAppEntity other = (MarketAppEntity) obj;
		// Two entries with null package names count as equal, and entries sharing a package name
		// are equal whatever their other fields hold, so a set keeps only one per package.
		if (pkgname == null)
		{
			if (other.pkgname != null)
				return false;
		}
		else if (!pkgname.equals(other.pkgname))
			return false;
		return true;
	}
}
