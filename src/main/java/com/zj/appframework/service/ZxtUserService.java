/*
 * Retrofit endpoints for staff accounts: IMEI binding and unbinding, password reset and recovery,
 * profile edits, login and server-state checks, and a branch lookup. Most take an auth value and
 * return the reply as a String. checkLogin and checkRunningState return an untyped Map.
 */
package com.zj.appframework.service;

import java.util.List;
import java.util.Map;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.GET;
import retrofit2.http.POST;
import retrofit2.http.Query;

public interface ZxtUserService
{

	@FormUrlEncoded
	@POST("sys/staff/bind_imei")
	Call<String> bindImei(@Field("auth") String auth, @Field("imei") String imei);

	/**
	 * Needs the unbind code issued by obtainUnbindCode.
	 */
	@FormUrlEncoded
	@POST("sys/staff/un_bind_imei")
	Call<String> unbindImei(@Field("auth") String auth, @Field("imei") String imei, @Field("unbindcode") String unbindCode);

	@GET("sys/staff/resetpasswd")
	Call<String> resetpasswd(@Query("auth") String auth);

	@FormUrlEncoded
	@POST("sys/staff/get_unbind_imei_code")
	Call<String> obtainUnbindCode(@Field("auth") String auth);

	/**
	 * Takes a boxed Long, so a null user id is left out of the form.
	 */
	@FormUrlEncoded
	@POST("sys/staff/is_bind_imei")
	Call<String> isBindImei(@Field("userid") Long userid, @Field("imei") String imei);

	@GET("auth/login")
	Call<Map> checkLogin(@Query("auth") String auth);
	
	/**
	 * The field value names which attribute to change; value2 carries a second value alongside it.
	 */
	@GET("sys/staff/edit")
	Call<String> editInfo(@Query("auth") String auth, @Query("field") String field, @Query("value") String value,
			@Query("value2") String value2);
	
	@GET("sys/state/running")
	Call<Map> checkRunningState();

	@FormUrlEncoded
	@POST("sys/staff/forget_password")
	Call<String> forgetPassword(@Field("account") String account, @Field("mobile") String mobile, @Field("pcCode") String pcCode);

		/**
		 * Returns the branch's valid bossno strings as a list.
		 */
		@GET("sys/staff/branch/bossno")
		Call<List<String>> getValidBossnoByBranchCode(@Query("branchCode") String branchCode);
}
