/*
 * Spring controller that returns the view name "/login" for every request matched by the "*"
 * mapping.
 */
package com.dalrevel.pinsafe.server.ui;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
public class DefaultPage {

    @RequestMapping(value={"*"})
    public String redirectToLoginPage(HttpServletRequest request) {
        return "/login";
    }
    
}
