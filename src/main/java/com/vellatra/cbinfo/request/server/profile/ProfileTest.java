/*
 * Declares an empty class in the profile package, with no members.
 */
package com.vellatra.cbinfo.request.server.profile;

public class ProfileTest {
}
