/*
 * Turns raw http URLs in text into short host-name forms. shortenUrlsAsText rewrites each URL as
 * bracketed host text, and replaceSquareBracketsWithColoredSpans later removes the brackets and
 * colours the text inside them. linkifyWithShortUrls instead replaces URLs with clickable
 * host-name spans. linkifyTwitterStyleUsernames adds profile-link spans to words that start with
 * @.
 */
package com.larvalabs.flow.util;

import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.URLSpan;

import com.larvalabs.flow.Util;
import com.larvalabs.flow.service.FlowService;
import com.larvalabs.flow.theme.ColorSet;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LinkUtils {
    public static class LinkSpec {
        String linkText;
        String url;
        int start;
        int end;
    }

    /**
     * The lazy match takes the shortest bracket pair, so nested brackets are not handled as a
     * unit.
     */
    private static String squareBracketUrlRegex = "\\[.*?\\]";
    private static Pattern squareBracketPattern = Pattern.compile(squareBracketUrlRegex);

    /**
     * Matches from "http" up to the next whitespace, so https URLs and any trailing punctuation
     * are included in the match.
     */
    private static String simpleUrlRegex = "http\\S+";
    private static Pattern pattern = Pattern.compile(simpleUrlRegex);

    public static String shortenUrlsAsText(String content) {
        String newContent = new String(content);
        Matcher matcher = pattern.matcher(content);
        while(matcher.find()) {
            String url = matcher.group();
            Uri uri = Uri.parse(url);
            // URLs whose host cannot be parsed are left unchanged.
            if (uri != null && uri.getHost() != null) {
                newContent = newContent.replace(url, "[" + uri.getHost().replace("www.", "") + "]");
            }
        }
        return newContent;
    }

    public static Spannable replaceSquareBracketsWithColoredSpans(String content, ColorSet colorSet) {
        SpannableStringBuilder sb = new SpannableStringBuilder(content);
        Matcher matcher;
        try {
            matcher = squareBracketPattern.matcher(sb);
            while (matcher.find()) {
                // After the edit the matcher is stale, so a new builder and matcher are made and
                // the search restarts from the beginning. The span ends at end minus 2 to account
                // for the two removed brackets: "[example.com]" at 4..17 becomes "example.com"
                // coloured over 4..15.
                sb.replace(matcher.start(), matcher.end(), matcher.group().replace("[", "").replace("]", ""));
                sb.setSpan(new ForegroundColorSpan(colorSet.getLinkColor()), matcher.start(), (matcher.end() - 2), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                sb = new SpannableStringBuilder(sb);
                matcher = squareBracketPattern.matcher(sb);
            }
        } catch (Exception e) {
            // On any exception, the error is logged and the text built so far is returned.
            Util.error(e);
        }
        return sb;
    }

    public static Spannable linkifyWithShortUrls(CharSequence text) {
        final SpannableStringBuilder str = new SpannableStringBuilder(text);
        int count = 0;
        // replaceFirstLink runs before the count check, so up to six links are replaced. A URL
        // with no host stops the loop, even if more URLs follow it.
        while (replaceFirstLink(str, pattern) && count < 5) {
            count++;
        }
        return str;
    }

    public static Spannable linkifyTwitterStyleUsernames(Spanned text, FlowService service) {
        final SpannableStringBuilder sb = new SpannableStringBuilder(text);
        int startPos = 0;
        // Positions advance by word length plus one, which matches single-space separators. Runs
        // of spaces produce empty words that still advance by one, but tabs and newlines are not
        // treated as separators.
        String[] words = text.toString().split(" ");
        for (int wordIdx = 0; wordIdx < words.length; wordIdx++) {
            String word = words[wordIdx];
            if (word.startsWith("@")) {
                // Stripping all non-alphanumerics also removes the @. The span length
                // cleanName.length() + 1 covers the @ and the name, so "@bob," links "@bob" and
                // leaves the comma out.
                String cleanName = word.replaceAll("[^a-zA-Z0-9\\s]", "");
                sb.setSpan(new URLSpan(service.getLinkToUserProfile(cleanName).getWebUrl()), startPos, startPos + cleanName.length() + 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            startPos += word.length() + 1;
        }
        return sb;
    }

    private static boolean replaceFirstLink(final SpannableStringBuilder s, Pattern pattern) {
        final Matcher m = pattern.matcher(s);
        if (m.find()) {
            int start = m.start();
            int end = m.end();
            Uri uri = Uri.parse(m.group());
            LinkSpec spec = new LinkSpec();
            if (uri.getHost() != null) {
                spec.linkText = uri.getHost();
                spec.url = m.group();
                spec.start = start;
                spec.end = spec.linkText.length() + start;
                s.replace(start, end, spec.linkText);
                s.setSpan(new URLSpan(spec.url), spec.start, spec.end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                return true;
            } else {
                return false;
            }
        } else {
            return false;
        }

    }

}
