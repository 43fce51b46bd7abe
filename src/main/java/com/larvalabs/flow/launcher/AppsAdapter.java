/*
 * Backs a launcher list with every app in an AllAppsList. Each row's key is its position as a
 * decimal string. Rows show the app's icon and title, and apps marked hidden are drawn at half
 * opacity. filterAppList does not change this adapter's contents. It sorts a copy of the apps by
 * Smith-Waterman alignment against the filter on a single background thread and posts the result
 * as an AppSearchResultsEvent. Sorts that are still queued are dropped when a new filter arrives.
 * Two other comparators rank titles by edit distance and by substring position.
 */
package com.larvalabs.flow.launcher;

import android.content.Context;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larvalabs.flow.HeaderAdapter;
import com.larvalabs.flow.Identity;
import com.larvalabs.flow.IdentityList;
import com.larvalabs.flow.R;
import com.larvalabs.flow.SquareImageView;
import com.larvalabs.flow.Util;
import com.larvalabs.flow.event.AppSearchResultsEvent;
import com.larvalabs.flow.util.SmithWaterman;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppsAdapter extends HeaderAdapter {

    /**
     * Swapped by replaceAppsList; row count, items, ids and keys all read from it directly.
     */
    AllAppsList appsList;
    Context context;
    int highlightColor;
    /**
     * Kept as a field so filterAppList can discard sorts that have not started yet.
     */
    private BlockingDeque<Runnable> sortQueue = new LinkedBlockingDeque();
    /**
     * At most one thread and an unbounded queue, so sorts run one at a time in submission order.
     * With no core thread, the thread ends after an hour without sorts.
     */
    private Executor sortExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.HOURS, sortQueue);

    public AppsAdapter(Context context, AllAppsList appsList) {
        this.context = context;
        this.appsList = appsList;
        this.highlightColor = context.getResources().getColor(R.color.flow_highlighted_text_bg);
    }

    @Override
    public int getCount() {
        return appsList.size();
    }

    @Override
    public AppInfo getItem(int i) {
        return appsList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return appsList.get(i).id;
    }

    public void replaceAppsList(AllAppsList appsList) {
        // No change notification is sent here, so the list shows the new apps only when it is next
        // notified or redrawn.
        this.appsList = appsList;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        View view;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Passing the parent with attachToRoot false applies its layout params without adding
            // the view to it.
            view = inflater.inflate(R.layout.listitem_appentry, viewGroup, false);
        } else {
            view = convertView;
        }
        AppInfo app = getItem(position);
        // Update the image view
        SquareImageView appImageView = (SquareImageView) view.findViewById(R.id.appitem_imageview);
        appImageView.setImageBitmap(app.iconBitmap);
        // Update the text view
        TextView appLabelTextView = (TextView) view.findViewById(R.id.appitem_label);
        String label = app.title.toString();

        appLabelTextView.setText(label);

        // Both branches set alpha because a recycled row may still carry the previous app's
        // opacity.
        if (app.markedHiddenInDatabase) {
            appImageView.setAlpha(0.5f);
            appLabelTextView.setAlpha(0.5f);
        } else {
            appImageView.setAlpha(1f);
            appLabelTextView.setAlpha(1f);
        }
        return view;
    }

    @Override
    public View getViewByKey(View convertView, ViewGroup parent, String key) {
        // Keys come from getItemKey, so they parse back to positions. A non-numeric key throws
        // NumberFormatException.
        int position = Integer.parseInt(key);
        return getView(position, convertView, parent);
    }

    @Override
    public int getItemViewTypeByKey(String key) {
        return 0;
    }

    @Override
    public void setHeader(View headerView) {
    }

    @Override
    public boolean isHeader(int position) {
        return false;
    }

    @Override
    public String getItemKey(int position) {
        // Example: with 3 apps, position 2 gives "2" and position 3 gives null.
        return position >= appsList.size() ? null : "" + position;
    }

    /**
     * Linear scan over the position keys. Key "2" returns 2 when there are at least three apps,
     * otherwise -1. The key must not be null.
     */
    public int getIndexForKey(String key) {
        int size = getCount();
        for (int i = 0; i < size; i++) {
            if (key.equals(getItemKey(i))) {
                return i;
            }
        }
        return -1;
    }

    public void refillIdentityList(IdentityList identityList) {
        // Clearing first keeps repeated refills from duplicating entries.
        identityList.clear();
        fillIdentityList(identityList);
    }

    @Override
    public void fillIdentityList(IdentityList identityList) {
        for (int i = 0; i < appsList.size(); i++) {
            // One identity per app, keyed the same way as getItemKey.
            identityList.add(new Identity("" + i, 0));
        }
    }

    public void filterAppList(String filterString) {
        // A copy, so the background sort never reorders the list this adapter is displaying.
        final ArrayList<AppInfo> filteredList = new ArrayList<AppInfo>(appsList.data);
        AsyncTask task = new AsyncTask() {
            @Override
            protected Object doInBackground(Object[] objects) {
                // Best-aligned titles come first.
                Collections.sort(filteredList, new SmithWatermanComparator(filterString));

                // Posted from the sort thread, not the UI thread.
                EventBus.getDefault().post(new AppSearchResultsEvent(filteredList));
                return null;
            }

            @Override
            protected void onPostExecute(Object o) {
            }
        };
        Util.log("Queue length pre: "+sortQueue.size());
        // Only queued sorts are removed; a running one still finishes and posts. Example: typing
        // "c", "ch", "chr" quickly while "c" is sorting drops "ch", so only "c" and "chr" post
        // results.
        sortQueue.clear();
        task.executeOnExecutor(sortExecutor);
        Util.log("Queue length post: "+sortQueue.size());
    }

    /**
     * Pairs matched text with its start and end positions. toString gives, for example, "abc
     * (2,5)".
     */
    private class MatchRange {
        String match;
        int start, end;

        private MatchRange(String match, int start, int end) {
            this.match = match;
            this.start = start;
            this.end = end;
        }

        @Override
        public String toString() {
            return match + " (" + start + "," + end + ")";
        }
    }


    /**
     * Requires a non-empty searchOpts. With none, getBestMatch returns null and
     * compare dereferences it.
     */
    private static class EditDistanceComparator implements Comparator<AppInfo> {
        ArrayList<String> searchOpts = new ArrayList<String>();

        private EditDistanceComparator(ArrayList<String> searchOpts) {
            this.searchOpts = searchOpts;
        }

        @Override
        public int compare(AppInfo appInfo, AppInfo appInfo2) {
            String title1 = appInfo.title.toString().toLowerCase();
            String title2 = appInfo2.title.toString().toLowerCase();
            Util.MinEditSubStringResult result1 = getBestMatch(title1);
            Util.MinEditSubStringResult result2 = getBestMatch(title2);
            // Smaller levenshtein distance first, then earlier match, then title
            if (result1.minDistance != result2.minDistance) {
                return new Integer(result1.minDistance).compareTo(result2.minDistance);
            } else if (result1.bestIndex != result2.bestIndex) {
                return new Integer(result1.bestIndex).compareTo(result2.bestIndex);
            } else {
                return title1.compareTo(title2);
            }
        }

        private Util.MinEditSubStringResult getBestMatch(String title) {
            // Despite its name, maxMatch tracks the smallest distance seen so far.
            int maxMatch = Integer.MAX_VALUE;
            Util.MinEditSubStringResult bestResult = null;
            for (String filter : searchOpts) {
                Util.MinEditSubStringResult result = Util.computeMinimumSubstringLevenshteinDistance(filter, title);
                // The strict comparison keeps the first option on ties.
                if (result.minDistance < maxMatch) {
                    maxMatch = result.minDistance;
                    bestResult = result;
                }
            }
            return bestResult;
        }
    }

    /**
     * Orders titles by the earliest position at which any search option occurs as a substring,
     * then alphabetically. Example: with option "ma", "maps" (index 0) sorts before "gmail" (index
     * 1).
     */
    private static class FuzzySearchMatchComparator implements Comparator<AppInfo> {
        ArrayList<String> searchOpts = new ArrayList<String>();

        private FuzzySearchMatchComparator(ArrayList<String> searchOpts) {
            this.searchOpts = searchOpts;
        }

        @Override
        public int compare(AppInfo appInfo, AppInfo appInfo2) {
            String title1 = appInfo.title.toString().toLowerCase();
            String title2 = appInfo2.title.toString().toLowerCase();
            int matchIndex1 = getBestMatchingSearchOptIndex(title1);
            int matchIndex2 = getBestMatchingSearchOptIndex(title2);
            if (matchIndex1 != matchIndex2) {
                return new Integer(matchIndex1).compareTo(matchIndex2);
            } else {
                return title1.compareTo(title2);
            }
        }

        private int getBestMatchingSearchOptIndex(String title) {
            int maxMatch = Integer.MAX_VALUE;
            for (String filter : searchOpts) {
                int idx = title.indexOf(filter);
                // Options that do not occur are ignored. A title matching none stays at
                // Integer.MAX_VALUE and sorts last.
                if (idx < maxMatch && idx != -1) {
                    maxMatch = idx;
                }
            }
            return maxMatch;
        }
    }

    /**
     * Orders titles by higher alignment score first, then by earlier alignment start, then
     * alphabetically. Comparisons use lowercased titles.
     */
    private static class SmithWatermanComparator implements Comparator<AppInfo> {
        HashMap<String, SmithWaterman> alignments = new HashMap();
        private final String searchStr;

        private SmithWatermanComparator(String searchStr) {
            this.searchStr = searchStr;
        }

        @Override
        public int compare(AppInfo appInfo, AppInfo appInfo2) {
            String title1 = appInfo.title.toString().toLowerCase();
            String title2 = appInfo2.title.toString().toLowerCase();
            SmithWaterman alignment1 = getAlignment(title1);
            SmithWaterman alignment2 = getAlignment(title2);
            if (alignment1.getBestScore() != alignment2.getBestScore()) {
                // Negating reverses the order. Example: scores 8 and 5 give compareTo 1, negated
                // to -1, so the score-8 title comes first.
                return -new Integer(alignment1.getBestScore()).compareTo(alignment2.getBestScore());
            } else if (alignment1.getBestAlignmentStartIndex() != alignment2.getBestAlignmentStartIndex()) {
                return new Integer(alignment1.getBestAlignmentStartIndex()).compareTo(alignment2.getBestAlignmentStartIndex());
            } else {
                return title1.compareTo(title2);
            }
        }

        /**
         * A sort calls compare many times for each title, so each alignment is computed once and
         * cached for this comparator's lifetime. Titles that are equal after lowercasing share one
         * entry.
         */
        private SmithWaterman getAlignment(String title) {
            String key = searchStr+"-"+title;
            SmithWaterman alignment = alignments.get(key);
            if (alignment == null) {
                alignment = new SmithWaterman(searchStr, title);
                alignment.computeSmithWaterman();
                alignments.put(key, alignment);
            }
            return alignment;
        }
    }
}
