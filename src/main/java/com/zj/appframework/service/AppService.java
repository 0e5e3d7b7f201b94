/*
 * Retrofit endpoints for login, SMS codes, the user's app list, app checks and the verification
 * image, each relative to the Retrofit base URL. Form posts send their arguments as url-encoded
 * fields, and GET arguments are appended as query parameters next to the method already in the
 * path. Each call runs only when executed or enqueued.
 */
package com.zj.appframework.service;

import com.zj.appframework.model.AppCheckEntity;
import com.zj.appframework.model.AppEntity;
import com.zj.appframework.model.SuccessEntity;
import com.zj.appframework.model.UserEntity;
import com.zj.appframework.model.UserListEntity;

import java.util.List;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface AppService
{
	@FormUrlEncoded
	@POST("grid/appframework/gisAppMarket.action?method=dologin")
	public Call<UserEntity> login(@Field("username") String username,@Field("pwd") String pwd);
	
	/**
	 * Unlike login, replies with a user list wrapper and also sends the device IMEI and the typed
	 * verification code.
	 */
	@FormUrlEncoded
	@POST("grid/appframework/gisAppMarket.action?method=applogin")
	public Call<UserListEntity> loginV2(@Field("username") String username,@Field("pwd") String pwd,@Field("imei") String imei,@Field("vcode") String vcode);
	
	@FormUrlEncoded
	@POST("grid/appframework/gisAppMarket.action?method=sendsms")
	public Call<SuccessEntity> sendSms(@Field("username") String username);

	/**
	 * Takes the code texted by sendSms along with the IMEI.
	 */
	@FormUrlEncoded
	@POST("grid/appframework/gisAppMarket.action?method=appsmslogin")
	public Call<UserListEntity> loginBySms(@Field("username") String username,
			@Field("sms") String sms, @Field("imei") String imei);
	
	@GET("grid/appframework/gisAppMarket.action?method=getappinfolist")
	public Call<List<AppEntity>> listApp(@Query("userid") long userid);
	
	@GET("grid/appframework/gisAppMarket.action?method=chkapp")
	public Call<AppCheckEntity> checkApp(@Query("userid") long userid, @Query("appid") long appid);

	/**
	 * Raw image bytes from a path outside grid/appframework; a changing time value keeps each
	 * request URL distinct.
	 */
	@GET("util.action?method=appauthimg")
	public Call<ResponseBody> getVcodeImage(@Query("_") long time);
}
