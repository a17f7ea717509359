/*
 * Servlet filter that adds the same four headers to every response. It then either answers a
 * request with one particular HTTP method itself, with status 200, or passes the request on to the
 * servlets.
 */
package br.telnerio.ewok;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class SimpleCorsFilter implements Filter {

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain filterChain) throws IOException, ServletException {

        HttpServletResponse response = (HttpServletResponse) res;
        HttpServletRequest request = (HttpServletRequest) req;

        // The headers are set before the branch, so both the short-circuited answer and the
        // servlet responses carry them.
        response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));
        response.setHeader(StringDecoder.decode(""), StringDecoder.decode(""));

        // The method comparison ignores case. A matching request gets status 200 and never reaches
        // the chain, so it never reaches the Jersey resources or ImpressoraController.
        if (StringDecoder.decode("").equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            filterChain.doFilter(req, res);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        // Nada a fazer na inicialização do filtro.
    }

    @Override
    public void destroy() {
        // Nada a fazer na destruição do filtro.
    }
}
