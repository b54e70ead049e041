/*
 * Fetches tokens from an authentication center over HTTP, using fastjson to parse the replies.
 * getUserCenterAccessToken signs its request and reuses a cached reply while it is inside its
 * expires_in window. Otherwise it stores the fresh reply in the three static maps, which all use
 * the key clientId+uid. getAuthCodeInfo posts an access token to get an auth code and returns the
 * reply only when it carries non-empty data. Both methods return an empty map instead of throwing
 * when input is blank, the HTTP call fails or the reply does not parse.
 */
package kd.bos.sec.user.service;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.login.utils.SHAUtils;
import kd.bos.util.HttpClientUtils;

public class UserAuthCenterHelper {
	private static Log logger = LogFactory.getLog(UserAuthCenterHelper.class);
	/**
	 * 认证中心，access_token 缓存
	 */
	private static ConcurrentHashMap<String,Map<String,Object>> accessTokenMap = new ConcurrentHashMap<>();
	/**
	 * 认证中心，access_token 过期时长
	 */
	private static ConcurrentHashMap<String,Integer> accessTokenExpiresMap = new ConcurrentHashMap<>();
	/**
	 * 认证中心，access_token 缓存时间
	 */
	private static ConcurrentHashMap<String,Long> accessTokenTimeMap = new ConcurrentHashMap<>();
	
	/**
	 * 获取认证中心，access_token
	 * 根据提供的参数，向认证中心请求得到 access_token 数据
	 * @param clientId 开发者信息
	 * @param secret 开发者信息
	 * @param uid 用户编号
	 * @param userCenterHost 认证服务地址
	 * @return
	 */
	public static Map<String,Object> getUserCenterAccessToken(String clientId,String secret,String uid,String prodInstCode,String userCenterHost){
		if(StringUtils.isBlank(clientId)){
			return Collections.emptyMap();
		}
		if(StringUtils.isBlank(secret)){
			return Collections.emptyMap();
		}
		if(StringUtils.isBlank(prodInstCode)){
			return Collections.emptyMap();
		}
		if(StringUtils.isBlank(userCenterHost)){
			return Collections.emptyMap();
		}
		// uid is never checked for blank and only becomes part of the cache key; a null uid is
		// concatenated as the text "null".
		String key = clientId+uid;
		Integer accessTokenExpires = accessTokenExpiresMap.get(key);//凭证过期时长
		Long accessTokenTime = accessTokenTimeMap.get(key);//凭证获取时间
		if(Objects.isNull(accessTokenExpires)){
			accessTokenExpires = 0;
		}
		if(Objects.isNull(accessTokenTime)){
			accessTokenTime = 0L;
		}
		long currentTime = System.currentTimeMillis();
		//凭证还在有效期，直接返回凭证
		if(!accessTokenMap.isEmpty() && (currentTime-accessTokenTime)<accessTokenExpires*1000){
			return accessTokenMap.get(key);
		}
		// The same timestamp goes into the signed string and into the request body, so both must
		// use this one value.
		String timestamp = String.valueOf(System.currentTimeMillis());
		StringBuilder sb = new StringBuilder(clientId);
		sb.append(secret).append(uid).append(prodInstCode).append(timestamp);
		String signature = SHAUtils.sha(sb.toString());
		
		Map<String,String> mpHeader = new HashMap<>();
		mpHeader.put("Content-Type","application/x-www-form-urlencoded");
		Map<String,Object> mpBody = new HashMap<>();
		mpBody.put("client_id",clientId);
		mpBody.put("uid",uid);
		mpBody.put("prod_inst_code",prodInstCode);
		mpBody.put("timestamp",timestamp);
		mpBody.put("method","sha1");
		mpBody.put("signiture",signature);
		String sURL = userCenterHost+"clouderp/access_token";
		String accessTokenInfo = "";
		
		try{
			accessTokenInfo = HttpClientUtils.get(sURL,mpHeader,mpBody);
		}catch(Exception e){
			logger.error("UserAuthCenterHelper.getUserCenterAccessToken:",e);
			return Collections.emptyMap();
		}
		if(StringUtils.isBlank(accessTokenInfo)){
			return Collections.emptyMap();
		}
		JSONObject object;
		try{
			 object = JSON.parseObject(accessTokenInfo);
		}catch(Exception e){
			logger.error("UserAuthCenterHelper.getUserCenterAccessToken.cast",e);
			return Collections.emptyMap();
		}
		Map<String,Object> data = (Map<String, Object>) object.get("data");
		if(Objects.isNull(data)||(data.isEmpty())){
			// A reply without data is returned as it is but never cached, so the next call
			// requests again.
			return object;
		}
		// Only replies carrying both access_token and expires_in are cached, and expires_in must
		// parse as an Integer for the cast below.
		if(Objects.nonNull(data.get("access_token")) && Objects.nonNull(data.get("expires_in"))){
			accessTokenMap.put(key,object);//key:clientId+uid <==> value:accessTokenInfo
			accessTokenExpiresMap.put(key,(Integer)data.get("expires_in"));//key:clientId+uid <==> value:accessTokenExpires
			// The time is taken after the request returns, so the validity window starts when the
			// reply arrived.
			accessTokenTimeMap.put(key,System.currentTimeMillis());//key:clientId+uid <==> value:accessTokenTime
		}
		return object;
	}
	
	
	/**
	 * 获取auth_code
	 */
	public static Map<String,Object> getAuthCodeInfo(String accessToken,String userCenterHost,String clientId,String uid,String refer_url){
		if(StringUtils.isBlank(accessToken)){
			return Collections.emptyMap();
		}
		if(StringUtils.isBlank(userCenterHost)){
			return Collections.emptyMap();
		}
		if(StringUtils.isBlank(clientId)){
			return Collections.emptyMap();
		}
		if(Objects.isNull(uid)){
			return Collections.emptyMap();
		}
		// refer_url is appended to the query string as given, while the access token travels in
		// the form body.
		String sURL = userCenterHost+"auth/user/auth_code";
		StringBuilder sb = new StringBuilder(sURL);
		sb.append("?refer_url=").append(refer_url);
		Map<String,String> mpHeader = new HashMap<>();
		mpHeader.put("Content-Type","application/x-www-form-urlencoded");
		Map<String,Object> mpBody = new HashMap<>();
		mpBody.put("access_token",accessToken);
		String authCodeInfoCallBack = "";
		try{
			authCodeInfoCallBack = HttpClientUtils.post(sb.toString(), mpHeader, mpBody);
		}catch(IOException e){
			logger.error("UserAuthCenterHelper.getAuthCodeInfo",e);
			return Collections.emptyMap();
		}
		
		if(StringUtils.isBlank(authCodeInfoCallBack)){
			return Collections.emptyMap();
		}
		JSONObject object;
		try{
		 object = JSON.parseObject(authCodeInfoCallBack);
		 if(Objects.isNull(object)){
			 return Collections.emptyMap();
		}
		}catch(Exception e){
			logger.error("UserAuthCenterHelper.getAuthCodeInfo.error",e);
			return Collections.emptyMap();
		}
		// Unlike getUserCenterAccessToken, a reply without non-empty data gives an empty map
		// rather than the reply itself.
		if(Objects.isNull(object)||(object.isEmpty())){
			return Collections.emptyMap();
		}
		Map<String,Object> data = (Map<String, Object>) object.get("data");
		if(Objects.isNull(data)||(data.isEmpty())){
			return  Collections.emptyMap();

		}
		return object;
	}

}
