package com.larvalabs.flow.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.R;

/**
 * Second onboarding page: what the home screen holds and what the next steps set up, with a button
 * that moves on to connecting services. The host activity must implement IntroFragmentListener.
 */
public class IntroFragment extends Fragment {

    public interface IntroFragmentListener {
        void onIntroFragmentDismiss();
    }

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
        Context context = getActivity();
        int margin = Math.round(AndroidUtils.dipToPixels(context, 32));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(margin, margin, margin, margin);
        root.setBackgroundResource(R.drawable.fragment_welcome_bg);

        TextView label = new TextView(context);
        label.setText("Your home screen shows a feed of posts from the services you follow, "
                + "with your apps one swipe away.\n\n"
                + "Next, connect your services and pick a look for the feed.");
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, margin);
        root.addView(label, labelParams);

        Button next = new Button(context);
        next.setText("Next");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onIntroFragmentDismiss();
                }
            }
        });
        root.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }
}
