/*
 * Servlet filter that wraps each request. It stores the start time as a request attribute, applies
 * a default character encoding and runs the optional UriAuthorizer before passing the request down
 * the chain, then calls the optional Flusher. The collaborators and the attribute name come in
 * through setters, and init only captures the servlet context. A request the authorizer rejects
 * never reaches the chain or the flusher. A request that takes over one second is logged as a
 * warning.
 */
package com.norsato.web;

import com.norsato.tern.util.Flusher;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TernFilter 
	implements Filter 
{
	private static Logger logger = LoggerFactory.getLogger(TernFilter.class);
	
	/**
	 * Both levels are read once when the class loads, so later changes to the logger level do not
	 * affect this filter.
	 */
	private static boolean warnEnabled = logger.isWarnEnabled();
	private static boolean debugEnabled = logger.isDebugEnabled();
	
	protected ServletContext m_ServletContext;
	protected String m_Encoding;
	
	protected Flusher m_Flusher;
	protected UriAuthorizer m_Authorizer;
	
	/**
	 * Name of the request attribute in which doFilter stores the start time as a Long; a null or
	 * empty name skips storing it.
	 */
	protected String m_TimestampName;
		
	public void setFlusher(Flusher flusher){
		m_Flusher = flusher;
	}
	
	public void setAuthorizer(UriAuthorizer authorizer){
		m_Authorizer = authorizer;
	}
	
	public void setCharsetEncoding(String encoding){
		m_Encoding = encoding;
	}
	
	public void setTimestampName(String name){
		m_TimestampName = name;
	}

	@Override
	public void init(FilterConfig filterConfig) 
		throws ServletException 
	{
		m_ServletContext = filterConfig.getServletContext();
	}

	@Override
	public void destroy() {
		m_ServletContext = null;
		m_Flusher = null;
		m_Authorizer = null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) 
		throws ServletException, IOException 
	{
		long start = System.currentTimeMillis();
		
		if(m_TimestampName != null && m_TimestampName.length() > 0)
			request.setAttribute(m_TimestampName, start);
		
		if(m_Encoding != null && m_Encoding.length() > 0){
			// Only fills in an encoding the client did not send; the servlet API ignores this call
			// once parameters or the body have been read, so it must come before the chain.
			if(request.getCharacterEncoding() == null)
				request.setCharacterEncoding(m_Encoding);
		}
		
		if(m_Authorizer != null){
			try{
				// On a false result the request stops here, and this filter sets no status and
				// writes nothing to the response.
				if(!m_Authorizer.auth((HttpServletRequest)request, (HttpServletResponse)response)){
					if(debugEnabled){
						HttpServletRequest hsr = (HttpServletRequest)request;
						String query = hsr.getQueryString();
						String source = (query != null && query.length() > 0)
							? new StringBuilder(String.valueOf(hsr.getRequestURI())).append('?').append(query).toString()
							: hsr.getRequestURI();
						logger.debug(new StringBuilder("Unauthorized ").append(source).toString());
					}
					return;
				}
			}catch(AuthorizeException ae){
				// An exception, unlike a false result, is answered with 403 Forbidden.
				if(debugEnabled){
					HttpServletRequest hsr = (HttpServletRequest)request;
					String query = hsr.getQueryString();
					String source = (query != null && query.length() > 0)
						? new StringBuilder(String.valueOf(hsr.getRequestURI())).append('?').append(query).toString()
						: hsr.getRequestURI();
					logger.debug(new StringBuilder("Denied ").append(source).toString(), ae);
				}
				((HttpServletResponse)response).sendError(HttpServletResponse.SC_FORBIDDEN);
				return;
			}
		}
		
		chain.doFilter(request, response);
		
		// Runs only after the chain returns normally; if the chain throws, the flush and the
		// slow-request warning are both skipped.
		if(m_Flusher != null)
			m_Flusher.flush();
		
		if(warnEnabled){
			long used;
			// The elapsed time covers authorization, the chain and the flush; a start of 5000 and
			// an end of 6200 gives 1200 ms, which is over the 1000 ms limit and is logged with the
			// URI and query.
			if((used=(System.currentTimeMillis() - start)) > 1000L){
				HttpServletRequest hsr = (HttpServletRequest)request;
				String query = hsr.getQueryString();
				String source = (query != null && query.length() > 0)
					? new StringBuilder(String.valueOf(hsr.getRequestURI())).append('?').append(query).toString()
					: hsr.getRequestURI();
				logger.warn(new StringBuilder("Use up too much ").append(used)
						.append("(ms) => ").append(source).toString());
			}
		}
	}

}
