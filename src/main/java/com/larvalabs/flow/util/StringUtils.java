/*
 * String helpers for display text. insertSpaces spreads characters apart, and the shortenLastName
 * variants cut a name down to its leading words plus an initial, without abbreviating around the
 * words in IGNORE_WHEN_SHORTENING. The TextProcessor implementations wrap these helpers so a
 * caller can choose a transform. TextSpacerAndLastNameShorter shortens first and spaces
 * afterwards, so the added spaces never affect how the name is split into words.
 */
package com.larvalabs.flow.util;

public class StringUtils {

    /**
     * Puts the given number of spaces between each pair of characters, none after the last: "abc"
     * with 2 gives "a  b  c". Null or empty input is returned as is, and zero or negative counts
     * return a plain copy.
     */
    public static String insertSpaces(String originalString, int spaces) {
        if (originalString != null && originalString.length() != 0) {
            StringBuilder sb = new StringBuilder();

            int i;
            for (i = 0; i < originalString.length() - 1; ++i) {
                sb.append(originalString.charAt(i));

                for (int x = 0; x < spaces; ++x) {
                    sb.append(' ');
                }
            }

            sb.append(originalString.charAt(originalString.length() - 1));
            return sb.toString();
        } else {
            return originalString;
        }
    }

    /**
     * Compared after lowercasing the word, so "The" and "A" also count.
     */
    public static final String[] IGNORE_WHEN_SHORTENING = new String[] { "the", "a"};

    private static boolean inIgnoreList(String word) {
        word = word.toLowerCase();
        for (String s : IGNORE_WHEN_SHORTENING) {
            if (s.equals(word)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the first word and the initial of the second, dropping the rest: "JANE DOE SMITH"
     * gives "JANE D.". If either of the first two words is ignorable, both are kept whole: "The
     * Band X" gives "The Band". Splitting on single spaces means "JANE  DOE" yields an empty
     * second part and is returned unchanged.
     */
    public static String shortenLastName(String name) {
        if (name == null) {
            return null;
        }
        int idx = name.indexOf(" ");
        if (idx == -1) { // No space
            return name;
        }
        String[] parts = name.split(" ");
        if (parts.length < 2 || parts[1].length() == 0) {  // Ends with space.
            return name;
        } else {
            if (!inIgnoreList(parts[0]) && !inIgnoreList(parts[1])) {
                return parts[0] + " " + parts[1].substring(0, 1) + ".";
            } else {
                return parts[0] + " " + parts[1];
            }
        }
    }

    /**
     * Walks adjacent word pairs and abbreviates the first pair where the first word is not
     * ignorable and both words are longer than one character. Earlier words are kept: "A B Smith
     * Jones" gives "A B Smith J.". If no pair qualifies, the whole name is returned.
     */
    public static String shortenLastNameGenerous(String name) {
        if (name == null) {
            return null;
        }
        int idx = name.indexOf(" ");
        if (idx == -1) { // No space
            return name;
        }
        String[] parts = name.split(" ");
        if (parts.length < 2 || parts[1].length() == 0) {  // Ends with space.
            return name;
        } else {
            String partial = "";
            for (int i = 0; i < parts.length - 1; i++) {
                if (!inIgnoreList(parts[i]) && parts[i].length() > 1 && parts[i+1].length() > 1) {
                    return partial + parts[i] + " " + parts[i + 1].substring(0, 1) + ".";
                } else {
                    // Empty parts produced by repeated spaces are left out of the prefix.
                    if (!org.apache.commons.lang3.StringUtils.isEmpty(parts[i])) {
                        partial += parts[i].trim() + " ";
                    }
                }
            }
            return name;
        }
    }

    /**
     * Prints sample shortenLastName results to standard output.
     */
    public static void main(String[] param) {
        System.out.println("JANE DOE: " + shortenLastName("JANE DOE"));
        System.out.println("JOHN ROE: " + shortenLastName("JOHN ROE"));
        System.out.println("EXAMPLEUSER: " + shortenLastName("EXAMPLEUSER"));
        System.out.println("TRAILING: " + shortenLastName("TRAILING  "));
    }

    public interface TextProcessor {
        public String process(String in);
    }

    public static class LastNameShorter implements TextProcessor {
        @Override
        public String process(String in) {
            return shortenLastName(in);
        }
    }

    public static class TextSpacer implements TextProcessor {
        private int spaceCount = 0;

        public TextSpacer(int spaceCount) {
            this.spaceCount = spaceCount;
        }

        @Override
        public String process(String in) {
            return insertSpaces(in, spaceCount);
        }
    }

    public static class TextSpacerAndLastNameShorter implements TextProcessor {
        private int spaceCount = 0;

        public TextSpacerAndLastNameShorter(int spaceCount) {
            this.spaceCount = spaceCount;
        }

        @Override
        public String process(String in) {
            return insertSpaces(shortenLastName(in), spaceCount);
        }
    }

}
