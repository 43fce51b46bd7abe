/*
 * Shows the sorted results of an app search, with the first case-insensitive occurrence of the
 * filter in each title drawn in the highlight color. filterAppList ignores a filter equal to the
 * last one. Otherwise it records the filter and rebuilds or clears the shared identity list. It
 * then sorts a copy of all apps by Smith-Waterman alignment on a single background thread.
 * onPostExecute runs on the UI thread, installs the sorted list as the results and notifies the
 * view. Until the first sort finishes the results are null, and the adapter reports no rows.
 */
package com.larvalabs.flow.launcher;

import android.content.Context;
import android.os.AsyncTask;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.larvalabs.flow.HeaderAdapter;
import com.larvalabs.flow.Identity;
import com.larvalabs.flow.IdentityList;
import com.larvalabs.flow.R;
import com.larvalabs.flow.SquareImageView;
import com.larvalabs.flow.util.SmithWaterman;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.BlockingDeque;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class AppsSearchAdapter extends HeaderAdapter {

        /**
         * Null before the first sort completes or when the app list was empty. Every accessor
         * treats null as no rows.
         */
        private List<AppInfo> searchResults;
        private Context context;
        /**
         * Shared with the caller and rebuilt here whenever the filter changes.
         */
        private IdentityList identityList;
        private AllAppsList appsList;
        private int colorHighlight;
        /**
         * Stored before the sort finishes. Until then, the old results are highlighted with the
         * new filter.
         */
        private String filterString;
    /**
     * A field so filterAppList can drop sorts that are still waiting.
     */
    private BlockingDeque<Runnable> sortQueue = new LinkedBlockingDeque();
    private Executor sortExecutor = new ThreadPoolExecutor(0, 1, 1, TimeUnit.HOURS, sortQueue);

        public AppsSearchAdapter(Context context, AllAppsList appsList, IdentityList identityList) {
            this.context = context;
            this.appsList = appsList;
            this.identityList = identityList;
            this.colorHighlight = context.getResources().getColor(R.color.app_search_text_highlight);
        }

        @Override
        public int getCount() {
            return searchResults != null ? searchResults.size() : 0;
        }

        @Override
        public AppInfo getItem(int i) {
            return searchResults != null ? searchResults.get(i) : null;
        }

        @Override
        public long getItemId(int i) {
            // Reports id 0 when there are no results.
            return searchResults != null && searchResults.get(i) != null ? searchResults.get(i).id : 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            View view;
            if (convertView == null) {
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.listitem_appentry, viewGroup, false);
            } else {
                view = convertView;
            }
            // Populate the view with data.
            AppInfo app = getItem(position);
            // Update the image view
            SquareImageView appImageView = (SquareImageView) view.findViewById(R.id.appitem_imageview);
            appImageView.setImageBitmap(app.iconBitmap);
            // Set the text view
            TextView appLabelTextView = (TextView) view.findViewById(R.id.appitem_label);
            String label = app.title.toString();
            if (filterString != null) {
                // Example: label "Google Maps" with filter "map" gives start 7 and stop 10, so
                // "Map" is colored. With label "Chrome", start is -1 and the plain label is used.
                int startIndex = label.toLowerCase().indexOf(filterString.toLowerCase());
                int stopIndex = startIndex + filterString.length();
                if (startIndex != -1 && stopIndex != -1) {
                    Spannable wordtoSpan = new SpannableString(label);
                    wordtoSpan.setSpan(new ForegroundColorSpan(colorHighlight), startIndex, stopIndex, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                    appLabelTextView.setText(wordtoSpan);
                } else {
                    // Fallback if indices are -1 for some reason
                    appLabelTextView.setText(label);
                }
            } else {
                appLabelTextView.setText(label);
            }

            // Both branches set alpha, since recycled rows may carry the previous app's opacity.
            if (app.markedHiddenInDatabase) {
                appImageView.setAlpha(0.5f);
                appLabelTextView.setAlpha(0.5f);
            } else {
                appImageView.setAlpha(1f);
                appLabelTextView.setAlpha(1f);
            }
            return view;
        }

        public void refillIdentityList(IdentityList identityList) {
            identityList.clear();
            fillIdentityList(identityList);
        }

        /**
         * No re-sort happens here. Because repeated filters are skipped, the new apps appear only
         * after the filter string changes.
         */
        public void replaceAppsList(AllAppsList appsList) {
            this.appsList = appsList;
        }

        public void filterAppList(String filterString) {
            // The first call always proceeds, and so does any call whose filter differs from the
            // last one.
            if (this.filterString == null || !this.filterString.equals(filterString)) {
                this.filterString = filterString;

                final ArrayList<AppInfo> filteredList = new ArrayList<AppInfo>(appsList.data);

                // TextUtils.isEmpty treats null and "" alike. A non-empty filter gets one identity
                // per app in the whole list.
                if (!TextUtils.isEmpty(filterString)) {
                    refillIdentityList(identityList);
                } else {
                    identityList.clear();
                }

                AsyncTask task = new AsyncTask() {
                    @Override
                    protected Object doInBackground(Object[] objects) {
                        Collections.sort(filteredList, new SmithWatermanComparator(filterString));
                        return null;
                    }

                    @Override
                    protected void onPostExecute(Object o) {
                        // Runs on the UI thread, so the results are swapped and the view notified
                        // where the list reads them.
                        if (filteredList != null && filteredList.size() > 0) {
                            searchResults = filteredList;
                            notifyDataSetChanged();
                        } else {
                            searchResults = null;
                            notifyDataSetChanged();
                        }
                    }
                };
                // Discards queued sorts for older filters; a sort already running still completes
                // and installs its results.
                sortQueue.clear();
                task.executeOnExecutor(sortExecutor);
            }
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
            // Bounded by the result count rather than the app list.
            return position >= getCount() ? null : "" + position;
        }

        public int getIndexForKey(String key) {
            int size = getCount();
            for (int i = 0; i < size; i++) {
                if (key.equals(getItemKey(i))) {
                    return i;
                }
            }
            return -1;
        }

        @Override
        public void fillIdentityList(IdentityList identityList) {
            // One identity per app, keyed by position like getItemKey.
            for (int i = 0; i < appsList.size(); i++) {
                identityList.add(new Identity("" + i, 0));
            }
        }

    @Override
    public View getViewByKey(View convertView, ViewGroup parent, String key) {
        // Keys are decimal positions; a non-numeric key throws NumberFormatException.
        int position = Integer.parseInt(key);
        return getView(position, convertView, parent);
    }

        /**
         * Puts higher alignment scores first, then earlier alignment starts, then lowercased
         * titles in alphabetical order.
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
                    // Negation turns ascending into descending. Scores 8 and 5 give -1, so 8 sorts
                    // first.
                    return -new Integer(alignment1.getBestScore()).compareTo(alignment2.getBestScore());
                } else if (alignment1.getBestAlignmentStartIndex() != alignment2.getBestAlignmentStartIndex()) {
                    return new Integer(alignment1.getBestAlignmentStartIndex()).compareTo(alignment2.getBestAlignmentStartIndex());
                } else {
                    return title1.compareTo(title2);
                }
            }

        /**
         * Caches each title's alignment, because a sort compares each title many times.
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
