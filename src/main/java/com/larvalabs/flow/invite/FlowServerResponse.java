/*
 * Holds one reply from the invite server, as filled in by the Retrofit calls of the invite
 * service. Its text form for logging shows the error message on error, and otherwise the email,
 * the access flag and the available invite codes.
 */
package com.larvalabs.flow.invite;

import java.util.List;

public class FlowServerResponse {

    public static final int ERROR_EXPIRED_OR_USED = 5;
    public static final int ERROR_NOT_FOUND = 4;
    public static final int ERROR_INPUT_MALFORMED = 3;

    public boolean error = false;

    public String errorMessage;

    public int errorCode = 0;

    public String email;

    public boolean hasAccess;

    public List<String> invitesAvailable;

    @Override
    public String toString() {
        String toString;
        if (error) {
            toString = "Error: " + errorMessage;
        } else {
            // On success invitesAvailable must be non-null because its size is read here. Each
            // code is followed by a space, so the result ends with one.
            toString = email + " / " + hasAccess + " / " + invitesAvailable.size() + " invites: ";
            for (String invite : invitesAvailable) {
                toString += invite + " ";
            }
        }
        return toString;
    }

}
