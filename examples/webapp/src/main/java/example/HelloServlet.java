package example;

import java.io.IOException;

import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.StringUtils;

/**
 * Greets the name given in the request, using commons-lang3 from WEB-INF/lib.
 */
public class HelloServlet extends HttpServlet {

    /**
     * Writes the greeting.
     *
     * @param req  the request, with an optional name parameter
     * @param resp the response
     * @throws IOException
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp)
            throws IOException {
        // A missing, empty or whitespace-only parameter becomes nobody.
        String name = StringUtils.defaultIfBlank(req.getParameter("name"), "nobody");
        // Set before getWriter, because the writer's encoding is fixed when it is obtained.
        resp.setContentType("text/plain");
        // Only the first letter is upper-cased: ann gives Hello, Ann!
        resp.getWriter().println("Hello, " + StringUtils.capitalize(name) + "!");
    }
}
