/*
 * Sends a remote call's Response back over the servlet response, linking the thread that produces
 * the result with the request thread that waits for it. waitResult either blocks the request
 * thread for up to 30 seconds or suspends an AsyncHttpResponse. onResult writes the result, marks
 * it done, and wakes or completes the waiter. The m_State bit flags, guarded by this object's
 * monitor, coordinate the two sides.
 */
package com.norsato.web;

import com.norsato.tern.MapperSet;
import com.norsato.tern.remote.AuthInfo;
import com.norsato.tern.remote.Caller;
import com.norsato.tern.remote.Request;
import com.norsato.tern.remote.Response;
import com.norsato.tern.serialize.HexSerializer;
import com.norsato.tern.serialize.Packer;
import com.norsato.tern.util.Misc;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.channels.ClosedChannelException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @see RemoteService
 */
public class WebCaller<A extends AuthInfo>
	implements Caller 
{
	private static Logger logger = LoggerFactory.getLogger(WebCaller.class);
	
	/**
	 * Bit flags in m_State: a result has arrived, the response was suspended asynchronously, and
	 * response headers have been set up.
	 */
	protected static final int STATE_RESULT = 0x01;
	protected static final int STATE_SUSPEND = 0x10;
	protected static final int STATE_RESPONSE = 0x20;
	
	protected final HttpServletRequest m_Request;
	protected final HttpServletResponse m_Response;

	protected final A m_AuthInfo;
	protected final MapperSet m_Mappers;

	protected int m_State;

	public WebCaller(A authInfo,HttpServletRequest req,HttpServletResponse rsp,MapperSet maps){
		m_AuthInfo = authInfo;
		m_Request = req;
		m_Response = rsp;
		m_Mappers = maps;
	}
	
	public A getAuthInfo(){
		return m_AuthInfo;
	}

	/* (non-Javadoc)
	 * @see com.norsato.tern.remote.Caller#onResult(com.norsato.tern.remote.Response, com.norsato.tern.remote.Request)
	 */
	@Override
	public boolean onResult(Response response,Request request) {
		// This status is answered with the single byte 'Z' and skips normal packing; a failure to
		// write returns false without logging.
		if (response != null && -24576 == response.status) {
			try{
				beginResponse();
				OutputStream out = m_Response.getOutputStream();
				out.write('Z');
				out.flush();
				return true;
			}catch(Exception ex){
				return false;
			}
		}
		boolean suspended = false;
		boolean result = true;
		try {
			if (response == null || -32768 == response.status) {
				// 忽略该状态的处理
			} else {
				writeResponse(response);
			}
		} catch (Exception e) {
			result = false;
			Throwable te = e.getCause();
			// A failure caused by a closed channel is not logged, but it still marks the call
			// failed with a 500.
			if(te == null || !(te instanceof ClosedChannelException))
				logger.warn(e.getMessage(), e);
			m_Response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
		} finally{
			synchronized (this) {
				// The result flag is set and the suspend flag read under the same lock as
				// waitResult. So either the waiter sees the result and returns, or it has already
				// suspended and is completed below.
				m_State |= STATE_RESULT;
				notifyAll();
				// 放入异步等待过程中
				if (STATE_SUSPEND == (STATE_SUSPEND & m_State))
					suspended = true;
			}
		}
		if (suspended) {
			try{
				((AsyncHttpResponse) m_Response).complete();
			}catch(IOException e){
				Throwable te = e.getCause();
				if(te == null || !(te instanceof ClosedChannelException))
					logger.warn(e.getMessage(), e);
				m_Response.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);
				return false;
			}
		}
		return result;
	}
	
	/**
	 * Clearing the flag lets the same caller wait for another result.
	 */
	public synchronized void resetResult(){
		m_State &= ~STATE_RESULT;
	}

	/* (non-Javadoc)
	 * @see com.norsato.tern.remote.Caller#waitResult()
	 */
	@Override
	public void waitResult() 
		throws IOException 
	{
		synchronized (this){
			if (STATE_RESULT == (STATE_RESULT & m_State)){
				return;
			}
			if (m_Response instanceof AsyncHttpResponse) { // 异步阻塞
				((AsyncHttpResponse) m_Response).suspend();
				m_State |= STATE_SUSPEND;
			} else {// 同步阻塞
				try{
					// Returns once the timeout passes even if no result came, and the method gives
					// no sign of which case happened.
					wait(30*1000L);
				}catch(InterruptedException e){
					RemoteService.log.error(Misc.printStackTrace(e));
					Thread.currentThread().interrupt();
				}
			}
		}
	}
	
	protected void writeResponse(Response response) throws IOException{
		beginResponse();
		if(response == null)
			return;
		OutputStream out = m_Response.getOutputStream();
		// Packs the Response with the caller's mappers as hex text on the servlet stream; closing
		// the stream ends the body.
		Packer packer = Packer.getInstance(m_Mappers);
		packer.begin(new HexSerializer(out));
		packer.push(response);
		packer.commit();
		out.close();
	}
	
	protected void beginResponse(){
		synchronized(this){
			// Only the first call resets the buffer and sets status and headers, so a repeated
			// call does not clear output already written.
			if(STATE_RESPONSE == (STATE_RESPONSE & m_State))
				return;
			m_State |= STATE_RESPONSE;
		}
		m_Response.resetBuffer();
		m_Response.setStatus(HttpServletResponse.SC_OK);
		m_Response.setHeader("Expires", "-1");
		m_Response.setHeader("Cache-Control", "private");
		m_Response.setContentType("x-omni/hex");
	}
}
