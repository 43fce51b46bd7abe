/*
 * Builds the first onboarding page from the shared onboarding_page layout, restyling its
 * background, label and button for this step, and reports a tap on the button to the host
 * activity. The host is stored as the listener in onAttach and released in onDetach, so a tap
 * reaches it only while the fragment is attached.
 */
package com.larvalabs.flow.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.larvalabs.flow.R;

/**
 * First onboarding page: the app's cube and welcome text, with a button that moves on. The host
 * activity must implement WelcomeFragmentListener.
 */
public class WelcomeFragment extends Fragment {

    /**
     * The host gets this callback when the user taps the page's button, and decides what follows.
     */
    public interface WelcomeFragmentListener {
        void onWelcomeFragmentDismiss();
    }

    private WelcomeFragmentListener mListener;

    public WelcomeFragment() {
        // Required empty public constructor
    }

    public static WelcomeFragment newInstance() {
        return new WelcomeFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Checking here makes a host without the interface fail as soon as the fragment attaches,
        // not later on the first tap.
        if (activity instanceof WelcomeFragmentListener) {
            mListener = (WelcomeFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement WelcomeFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Dropping the reference keeps a detached fragment from holding on to its old activity.
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.onboarding_page, container, false);
        root.setBackgroundResource(R.drawable.fragment_welcome_bg);
        TextView label = (TextView) root.findViewById(R.id.label);
        label.setText(R.string.welcome_text);
        // The cube goes in the top drawable slot, so it sits above the welcome text.
        label.setCompoundDrawablesWithIntrinsicBounds(0, R.drawable.ic_cube, 0, 0);
        Button next = (Button) root.findViewById(R.id.btn);
        next.setText("Get started");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap delivered after onDetach finds a null listener and is ignored.
                if (mListener != null) {
                    mListener.onWelcomeFragmentDismiss();
                }
            }
        });
        return root;
    }
}
