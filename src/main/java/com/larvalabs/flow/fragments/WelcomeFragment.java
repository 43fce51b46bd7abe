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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.larvalabs.AndroidUtils;
import com.larvalabs.flow.R;

/**
 * First onboarding page: the app's cube and welcome text, with a button that moves on. The host
 * activity must implement WelcomeFragmentListener.
 */
public class WelcomeFragment extends Fragment {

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

        ImageView cube = new ImageView(context);
        cube.setImageResource(R.drawable.ic_cube);
        root.addView(cube, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        TextView label = new TextView(context);
        label.setText(R.string.welcome_text);
        label.setTextColor(Color.WHITE);
        label.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        label.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, margin, 0, margin);
        root.addView(label, labelParams);

        Button next = new Button(context);
        next.setText("Get started");
        next.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onWelcomeFragmentDismiss();
                }
            }
        });
        root.addView(next, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return root;
    }
}
