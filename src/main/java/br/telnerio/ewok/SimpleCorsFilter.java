/*
 * Adds CORS headers to every response. At init it reads the allowed origins from the properties
 * file as a comma-separated list. An entry of "*" allows every origin. Otherwise the request's
 * Origin is echoed back only when it is on the list. OPTIONS requests get 200 at once and never
 * reach the servlets.
 */
package br.telnerio.ewok;

import br.telnerio.ewok.model.EwokProperties;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class SimpleCorsFilter implements Filter {

    private List<String> origens;

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {

        HttpServletResponse response = (HttpServletResponse) res;
        HttpServletRequest request = (HttpServletRequest) req;

        if (origens.contains("*")) {
            response.setHeader("Access-Control-Allow-Origin", "*");
        } else if (origens.contains(request.getHeader("Origin"))) {
            response.setHeader("Access-Control-Allow-Origin", request.getHeader("Origin"));
        }
        response.setHeader("Access-Control-Allow-Methods", "GET, POST, PUT, DELETE, OPTIONS");
        response.setHeader("Access-Control-Allow-Headers", "Origin, X-Requested-With, Content-Type, Accept, Authorization");
        response.setHeader("Access-Control-Max-Age", "3600");

        // Every OPTIONS request stops here with the headers above, so Jersey and the printer
        // servlet never receive OPTIONS.
        if("OPTIONS".equalsIgnoreCase(request.getMethod())) {
            response.setStatus(HttpServletResponse.SC_OK);
        } else {
            chain.doFilter(req, res);
        }
    }

    @Override
    public void init(FilterConfig filterConfig) {
        origens = Arrays.asList(new EwokProperties().getProperty(EwokProperties.EWOK_ORIGENS).split("\\s*,\\s*"));
    }

    @Override
    public void destroy() { }

}
