package com.larvalabs.flow.service;

import android.content.Context;

import com.larvalabs.flow.job.UpdateNewsJob;

/**
 * The service of the NEWS type. RSS feeds need no account; they are fetched by UpdateNewsJob,
 * which DataService queues for NEWS. This class supplies the per-type answers (defaults of
 * FlowService: no liking, plain text content, open directly in app).
 */
public class NewsService extends FlowService {

    @Override
    public void loadItemsFromService(Context context) {
        warn("News feeds are loaded by " + UpdateNewsJob.class.getSimpleName() + ", not by a service update.");
    }

    @Override
    public int getLoginWelcomeStringResource() {
        // No sign-in page for news
        return 0;
    }

    @Override
    public int getLoginButtonImageResource() {
        return 0;
    }

    @Override
    public int getServiceMainColor() {
        return 0;
    }
}
