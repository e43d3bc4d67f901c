/*
 * Holds a client's identity headers and a Z-KEY token made of a hex timestamp, a dash and a
 * URL-encoded account, and checks an MD5 signature over them. An instance built from a request
 * starts as authenticated until verifySign decides. getConditionAuth is a separate static check
 * that signs the token together with the request URI and returns one of two shared constants.
 */
package com.norsato.web;

import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.util.Misc;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;

public class WebApiAuth 
	implements AuthInfo 
{
	public static final WebApiAuth TRUSTED = new WebApiAuth(true);
	public static final WebApiAuth UNTRUSTED = new WebApiAuth(false);
	
	public final String agent;
	public final String language;
	
	public final String zId;
	public final String zKey;
	public final String zSign;
	
	public final long timestamp;
	public final String account;
	
	protected boolean m_IsAuth;
	
	public WebApiAuth(HttpServletRequest request){
		agent = Misc.toString(request.getHeader("User-Agent"));
		language = Misc.toString(request.getHeader("Accept-Language"));

		zId = Misc.toString(request.getHeader("Z-ID"));
		zKey = Misc.toString(request.getHeader("Z-KEY"));
		zSign = Misc.toString(request.getHeader("Z-SIGN"));
		
		String timestampAndAccount;
		// A key such as "1A-bob" gives timestamp 26 and account "bob"; a key with no dash gives 0
		// and an empty account. A prefix that is not hex makes the constructor throw
		// NumberFormatException.
		int p = zKey.indexOf('-');
		if(-1 == p){
			timestamp = 0L;
			timestampAndAccount = "";
		}else{
			timestamp = Long.parseLong(zKey.substring(0,p),16);
			try{
				timestampAndAccount = URLDecoder.decode(zKey.substring(p+1),"utf-8");
			}catch (UnsupportedEncodingException e){
				timestampAndAccount = "";
				RemoteService.log.warn("无效帐号格式：" + zKey.substring(p+1));
			}	
		}
		account = timestampAndAccount;
		
		m_IsAuth = true;
	}
	
	private WebApiAuth(boolean auth){
		m_IsAuth = auth;
		
		agent = "";
		language = "";
		
		zId = "";
		zKey = "";
		zSign = "";
		
		timestamp = 0L;
		account = "";
	}
	
	public boolean verifySign(String clientId,String securityKey,long currentTimeMillis){
		// The timestamp must be later than the given time, so it acts as an expiry; passing 0
		// skips this check.
		if(0L != currentTimeMillis && timestamp <= currentTimeMillis){
			RemoteService.log.warn("时间戳无效(" + currentTimeMillis+")："+this);
			m_IsAuth = false;
			return false;
		}
		
		// Hashes the security key, the whole token and the client id in that order, and compares
		// the digest with Z-SIGN ignoring case.
		m_IsAuth = Misc.md5Hash(securityKey + zKey + clientId)
			.equalsIgnoreCase(zSign);
		return m_IsAuth;
	}
	
	@Override
	public String toString(){
		return new StringBuilder()
			.append(agent).append('|')
			.append(language).append('|')
			.append(zId).append('|')
			.append(zKey)
			.append('{').append(timestamp).append(',').append(account).append('}')
			.append('|')
			.append(zSign)
			.toString()
			;
	}
	
	public String getAccount(){
		return account;
	}
	
	public String getAgent(){
		return agent;
	}
	
	public String getId(){
		return zId;
	}
	
	public String getSign(){
		return zSign;
	}
	
	public long getTimestamp(){
		return timestamp;
	}
	
	public String getToken(){
		return zKey;
	}
	
	@Override
	public boolean isAuth(){
		return m_IsAuth;
	}
	
	/**
	 * <p>访问请求是否可信任</p>
	 * <ul>
	 * <li>检查时间戳及签名(<code>clientId</code>、<code>zKey</code>与<code>URI</code>拼接后签名<code>zSign</code>)；</li>
	 * </ul>
	 */
	public static WebApiAuth getConditionAuth(HttpServletRequest request, String clientId, long currentTimeMillis){
		String xKey = Misc.toString(request.getHeader("Z-KEY"));
		String xSign = Misc.toString(request.getHeader("Z-SIGN"));
		
		int p = xKey.indexOf('-');
		// Parses the token the same way as the constructor, but uses only the timestamp.
		long timestamp = (-1 == p) ? 0L : Long.parseLong(xKey.substring(0,p),16);
		if(0L != currentTimeMillis && timestamp <= currentTimeMillis){
			RemoteService.log.warn("时间戳无效(" + currentTimeMillis+")："+timestamp);
			return UNTRUSTED;
		}
		
		// Unlike verifySign, this digest covers the client id, the token and the request URI, with
		// no security key.
		String sign = clientId + xKey + request.getRequestURI();
		if(!Misc.md5Hash(sign).equalsIgnoreCase(xSign))
			return UNTRUSTED;
		return TRUSTED;
	}
}
