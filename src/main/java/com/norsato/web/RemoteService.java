/*
 * Servlet base that reads a hex-serialized Request from the body, picks the authorized or
 * unauthorized method table from the subclass's auth info, and hands the result to the subclass's
 * caller. Unreadable or empty bodies get 501, and unauthorized calls with no public table get 403.
 * Subclasses supply getAuthInfo and getCaller. The Response is delivered through onResult, or
 * through waitResult when it is asynchronous.
 */
package com.norsato.web;

import com.norsato.tern.MapperSet;
import com.norsato.tern.ext.SimpleMapperSet;
import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Methods;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.RequestMapper;
import com.norsato.tern.remote.Response;
import com.norsato.tern.remote.ResponseMapper;
import com.norsato.tern.serialize.HexUnserializer;
import com.norsato.tern.serialize.Unpacker;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.InputStream;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <PRE>
 * 接口服务调用
 * </PRE>
 */
@SuppressWarnings("serial")
public abstract class RemoteService<C extends Caller,A extends AuthInfo> extends HttpServlet {

    static final Logger log = LoggerFactory.getLogger(RemoteService.class);
    /**
     * Read once when the class loads, so later changes to the log level do not affect the debug
     * line in service.
     */
    protected static final boolean _DebugEnabled = log.isDebugEnabled();

    protected Methods<? super C> m_NotAuthMethods;
    protected Methods<? super C> m_AuthMethods;
    protected MapperSet m_Mappers;

    public RemoteService(//
        Methods<? super C> noAuthCmds//
        , Methods<? super C> authCmds//
        , MapperSet mappers//
    ) {
        m_NotAuthMethods = noAuthCmds;
        m_AuthMethods = authCmds;
        // Without a given mapper set, builds one that knows only how to map Request and Response.
        if(mappers == null){
        	m_Mappers = new SimpleMapperSet();
	        m_Mappers.regsiter(new RequestMapper(m_Mappers), Request.class);
	        m_Mappers.regsiter(new ResponseMapper(m_Mappers), Response.class);
        }else{
        	m_Mappers = mappers;
        }
    }

    /**
     * 返回授权对象
     * @param request
     * @return
     */
    protected abstract A getAuthInfo(HttpServletRequest request);

    /**
     * 提供调用者
     * @param authInfo
     * @param request
     * @param response
     * @return
     */
    protected abstract C getCaller(A authInfo,HttpServletRequest request,HttpServletResponse response);

    public void service(HttpServletRequest request,HttpServletResponse response) throws IOException{
        // Runs before the try block, so an exception here propagates instead of producing 501.
        A authInfo = getAuthInfo(request);
        Request req;
        try{
	        response.setCharacterEncoding("utf-8");
	        request.setCharacterEncoding("utf-8");
	        req = readRequest(request);
        } catch (Exception e) {
            log.error(e.getMessage(), e);
            response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            response.setContentType("text/html");
            response.getOutputStream().close();
            return;
        }
        // readRequest returns null only when Content-Length is 0.
        if (req == null) {
            log.warn("无请求内容：" + SimpleAuthorizer.getRealIp(request) + '\t'
                    + Misc.toString(request.getHeader("User-Agent")));
            response.setStatus(HttpServletResponse.SC_NOT_IMPLEMENTED);
            response.setContentType("text/html");
            response.getOutputStream().close();
            return;
        }
        if (_DebugEnabled) log.debug(req.toString() +" "+ authInfo);
        Response res;
        C caller = getCaller(authInfo,request,response);
        // A null m_NotAuthMethods means unauthenticated callers may call nothing and get 403.
        if(!authInfo.isAuth()){//未授权
        	if(m_NotAuthMethods == null){
                log.warn("拒绝访问：" + authInfo );
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
                response.setContentType("text/html");
                response.getOutputStream().close();
                return;
        	}else{
        		res = m_NotAuthMethods.execute(req, caller);
        	}
        }else{
        	res = m_AuthMethods.execute(req, caller);
        }
        // A null result leaves the response as the method table left it.
        if(res == null){
         return;
        }
        // An asynchronous result leaves delivery to the caller, which waits for it instead of
        // being handed res.
        if(res.isAsync()){//异步请求模式
        	caller.waitResult();
        }else{
        	//处理同步请求结果
        	caller.onResult(res,req);
        }
    }

    protected Request readRequest(HttpServletRequest request) throws IOException{
    	InputStream in = request.getInputStream();
    	// An unknown length is reported as -1, so reading still goes ahead.
    	int length = request.getContentLength(); // available() 在请求体未到达时为 0
    	if(length == 0) return null;
        Unpacker unpacker = Unpacker.getInstance(m_Mappers);
        unpacker.begin(new HexUnserializer(in));
        // The cast and the begin/get/commit order run inside service's try block, so a body that
        // is not a Request gets 501.
        Request req = (Request) unpacker.get();
        unpacker.commit();
        in.close();
        return req;
    }

}
