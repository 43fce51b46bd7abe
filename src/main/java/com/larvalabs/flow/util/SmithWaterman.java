package com.larvalabs.flow.util;

/**
 * Smith-Waterman local alignment of a search query against a title, ignoring case. After
 * computeSmithWaterman, getBestScore is the score of the best-matching part (higher is better,
 * 0 when nothing matches) and getBestAlignmentStartIndex is where that part starts in the title
 * (-1 when nothing matches). Of equally good alignments the one starting earliest is kept.
 */
public class SmithWaterman {
    private static final int MATCH_SCORE = 2;
    private static final int MISMATCH_SCORE = -1;
    private static final int GAP_SCORE = -1;

    private final String query;
    private final String title;

    private int bestScore = 0;
    private int bestAlignmentStartIndex = -1;

    public SmithWaterman(String query, String title) {
        this.query = query.toLowerCase();
        this.title = title.toLowerCase();
    }

    public void computeSmithWaterman() {
        int n = query.length();
        int m = title.length();
        // Scores and alignment start indexes of the previous and current query rows.
        int[] prevScore = new int[m + 1];
        int[] prevStart = new int[m + 1];
        int[] curScore = new int[m + 1];
        int[] curStart = new int[m + 1];

        bestScore = 0;
        bestAlignmentStartIndex = -1;
        for (int i = 1; i <= n; i++) {
            char queryChar = query.charAt(i - 1);
            curScore[0] = 0;
            curStart[0] = 0;
            for (int j = 1; j <= m; j++) {
                int score = 0;
                int start = j - 1;

                int diagonal = prevScore[j - 1] + (queryChar == title.charAt(j - 1) ? MATCH_SCORE : MISMATCH_SCORE);
                if (diagonal > score) {
                    score = diagonal;
                    // A match after nothing starts a new alignment at this title character.
                    start = prevScore[j - 1] > 0 ? prevStart[j - 1] : j - 1;
                }
                int skipQueryChar = prevScore[j] + GAP_SCORE;
                if (skipQueryChar > score) {
                    score = skipQueryChar;
                    start = prevStart[j];
                }
                int skipTitleChar = curScore[j - 1] + GAP_SCORE;
                if (skipTitleChar > score) {
                    score = skipTitleChar;
                    start = curStart[j - 1];
                }

                curScore[j] = score;
                curStart[j] = start;
                if (score > bestScore || (score > 0 && score == bestScore && start < bestAlignmentStartIndex)) {
                    bestScore = score;
                    bestAlignmentStartIndex = start;
                }
            }
            int[] swap = prevScore;
            prevScore = curScore;
            curScore = swap;
            swap = prevStart;
            prevStart = curStart;
            curStart = swap;
        }
    }

    public int getBestScore() {
        return bestScore;
    }

    public int getBestAlignmentStartIndex() {
        return bestAlignmentStartIndex;
    }
}
