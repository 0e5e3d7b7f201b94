/*
 * Retrofit GET that fetches grouped market apps for a user id, filtered by a keyword.
 */
package com.zj.appframework.service;

import com.zj.appframework.model.MarketGroupEntity;

import java.util.List;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Query;

public interface MarketService
{
	@GET("grid/appframework/gisAppMarket.action?method=doGetApplist")
	public Call<List<MarketGroupEntity>> getAppGroups(@Query("userid") long userid, @Query("keyword") String keyword);
}
