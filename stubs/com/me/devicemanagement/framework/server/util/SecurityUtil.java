/* Stand-in for the host server framework: only the members the RMM code calls. */
package com.me.devicemanagement.framework.server.util;

import java.util.ArrayDeque;
import java.util.Deque;

import javax.servlet.http.HttpServletRequest;

public class SecurityUtil
{
    /** The request URI with empty and "." segments dropped, ".." resolved and ";" parameters cut off. */
    public static String getNormalizedRequestURI(HttpServletRequest request)
    {
        Deque<String> segments = new ArrayDeque<>();
        for (String segment : request.getRequestURI().split("/")) {
            int paramStart = segment.indexOf(';');
            segment = (paramStart >= 0) ? segment.substring(0, paramStart) : segment;
            if (segment.equals("..")) {
                segments.pollLast();
            }
            else if (!segment.isEmpty() && !segment.equals(".")) {
                segments.addLast(segment);
            }
        }
        return "/" + String.join("/", segments);
    }
}
