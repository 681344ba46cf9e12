/*
 * Answers, for one servlet request, whether the container places its signed-in user in the
 * superuser role.
 */
package org.dorrorix.repository;

import javax.servlet.http.HttpServletRequest;

public class Access {

    /**
     * True when the signed-in user holds the container role "superuser".
     */
    public static boolean isSuperuser(HttpServletRequest request) {
        return request.isUserInRole("superuser");
    }
}
