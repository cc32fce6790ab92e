/*
 * Holds the website base address and the donation page built from it.
 */
package com.bribetor.misc;

public class GlobalConstants {
    public static final String WEBSITE_BASE_URL = "http://www.website.example";
    public static final String WEBSITE_DONATE_URL = WEBSITE_BASE_URL + "/donate.html";
}
