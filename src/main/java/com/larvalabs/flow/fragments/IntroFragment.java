/*
 * Builds its view from the shared onboarding_page layout, puts the intro text into its label and
 * names its button "Next". A tap reports onIntroFragmentDismiss to the host, attached in onAttach
 * and released in onDetach; what follows the tap is up to the host.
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
 * Second onboarding page: what the home screen holds and what the next steps set up, with a button
 * that moves on to connecting services. The host activity must implement IntroFragmentListener.
 */
public class IntroFragment extends Fragment {

    /**
     * The host decides what follows the intro; the fragment only reports the tap.
     */
    public interface IntroFragmentListener {
        void onIntroFragmentDismiss();
    }

    /**
     * Null before onAttach and after onDetach, hence the check in the click handler.
     */
    private IntroFragmentListener mListener;

    public IntroFragment() {
        // Required empty public constructor
    }

    public static IntroFragment newInstance() {
        return new IntroFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Failing at attach time exposes a host without the interface at once rather than at the
        // first tap.
        if (activity instanceof IntroFragmentListener) {
            mListener = (IntroFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement IntroFragmentListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is shared with other onboarding pages: this fragment fills its R.id.label and
        // R.id.btn views and sets the welcome background itself.
        View root = inflater.inflate(R.layout.onboarding_page, container, false);
        root.setBackgroundResource(R.drawable.fragment_welcome_bg);
        TextView label = (TextView) root.findViewById(R.id.label);
        label.setText("Your home screen shows a feed of posts from the services you follow, "
                + "with your apps one swipe away.\n\n"
                + "Next, connect your services and pick a look for the feed.");
        Button next = (Button) root.findViewById(R.id.btn);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap arriving after detach is ignored.
                if (mListener != null) {
                    mListener.onIntroFragmentDismiss();
                }
            }
        });
        return root;
    }
}
