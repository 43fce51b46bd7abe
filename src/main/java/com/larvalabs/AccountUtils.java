/*
 * Collects one person's candidate e-mail addresses, names and phone numbers, each list in
 * first-seen order with no duplicates, and picks a primary e-mail and phone number as values
 * arrive. The package-private adders fill it while loading. The public getters return the live
 * lists, so a caller that edits them changes the profile itself.
 */
package com.larvalabs;

import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Information about the phone's owner, read from the contacts profile by UserProfileLoader.
 */
public class AccountUtils {

    /**
     * What is known about the phone's owner. The lists are never null, only possibly empty; the
     * primary values and the photo may be null.
     */
    public static class UserProfile {
        private final List<String> possibleEmails = new ArrayList<String>();
        private final List<String> possibleNames = new ArrayList<String>();
        private final List<String> possiblePhoneNumbers = new ArrayList<String>();
        private String primaryEmail;
        private String primaryPhoneNumber;
        private Uri possiblePhoto;

        /**
         * Duplicates are dropped by equals, yet a duplicate can still take the primary slot. The
         * first e-mail becomes primary, and a later one replaces it only when flagged, so adding
         * (a, false), (b, true), (c, false) leaves b as primary.
         */
        void addPossibleEmail(String email, boolean primary) {
            if (!possibleEmails.contains(email)) {
                possibleEmails.add(email);
            }
            if (primary || primaryEmail == null) {
                primaryEmail = email;
            }
        }

        void addPossibleName(String name) {
            if (!possibleNames.contains(name)) {
                possibleNames.add(name);
            }
        }

        /**
         * Follows the same rule as addPossibleEmail: a number already listed is not added twice,
         * but it can still become primary if flagged.
         */
        void addPossiblePhoneNumber(String phoneNumber, boolean primary) {
            if (!possiblePhoneNumbers.contains(phoneNumber)) {
                possiblePhoneNumbers.add(phoneNumber);
            }
            if (primary || primaryPhoneNumber == null) {
                primaryPhoneNumber = phoneNumber;
            }
        }

        void setPossiblePhoto(Uri photo) {
            possiblePhoto = photo;
        }

        /**
         * Returns the backing list itself, not a copy.
         */
        public List<String> possibleEmails() {
            return possibleEmails;
        }

        public List<String> possibleNames() {
            return possibleNames;
        }

        public List<String> possiblePhoneNumbers() {
            return possiblePhoneNumbers;
        }

        public String primaryEmail() {
            return primaryEmail;
        }

        public String primaryPhoneNumber() {
            return primaryPhoneNumber;
        }

        public Uri possiblePhoto() {
            return possiblePhoto;
        }
    }
}
