/*
 * Builds its layout in code: a label, a permission button and a dismiss button, each reporting to
 * the host through the listener. updatePermissionState sets all three from whether notification
 * access is granted. It runs once when the view is built and again on every resume, since access
 * can change in the system settings while this page is hidden.
 */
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
 * Last onboarding page: asks for notification access (the button hands over to the host, which
 * opens the system settings) and moves on with the second button. Once access is granted, checked
 * each time the page resumes, the request gives way to the all-set text. The host activity must
 * implement NotificationsFragmentListener.
 */
public class NotificationsFragment extends Fragment {

    /**
     * The host owns both actions: opening the system settings and leaving onboarding.
     */
    public interface NotificationsFragmentListener {
        /**
         * The tap is only reported; the label changes when the page resumes and finds access
         * granted.
         */
        void onNotificationBtnClick();

        /**
         * Reported from the second button, labelled "Skip" or "Done" depending on access.
         */
        void onNotificationsDismiss();
    }

    /**
     * Set in onAttach and cleared in onDetach; both click handlers check it for null.
     */
    private NotificationsFragmentListener mListener;
    /**
     * These three views are set in onCreateView and cleared in onDestroyView;
     * updatePermissionState uses mLabel being null as its sign that no view exists.
     */
    private TextView mLabel;
    private Button mPermissionBtn;
    private Button mDismissBtn;

    public NotificationsFragment() {
        // Required empty public constructor
    }

    public static NotificationsFragment newInstance() {
        return new NotificationsFragment();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (activity instanceof NotificationsFragmentListener) {
            mListener = (NotificationsFragmentListener) activity;
        } else {
            throw new ClassCastException(activity.toString()
                    + " must implement NotificationsFragmentListener");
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
        // 32dp converted to pixels is used both as the outer padding and as the space around the
        // label and buttons.
        int margin = Math.round(AndroidUtils.dipToPixels(context, 32));

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        root.setPadding(margin, margin, margin, margin);
        root.setBackgroundResource(R.drawable.fragment_welcome_bg);

        mLabel = new TextView(context);
        mLabel.setTextColor(Color.WHITE);
        mLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
        mLabel.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        labelParams.setMargins(0, 0, 0, margin);
        root.addView(mLabel, labelParams);

        mPermissionBtn = new Button(context);
        // Icon on the left side of the text only; the zeros leave the other sides without
        // drawables.
        mPermissionBtn.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_cube, 0, 0, 0);
        mPermissionBtn.setBackgroundResource(R.drawable.btn_intro_notifications);
        mPermissionBtn.setText(R.string.notification_permission);
        mPermissionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNotificationBtnClick();
                }
            }
        });
        root.addView(mPermissionBtn, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        mDismissBtn = new Button(context);
        mDismissBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mListener != null) {
                    mListener.onNotificationsDismiss();
                }
            }
        });
        LinearLayout.LayoutParams dismissParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dismissParams.setMargins(0, margin, 0, 0);
        root.addView(mDismissBtn, dismissParams);

        // Sets the texts and the permission button's visibility before the view is first shown.
        updatePermissionState();
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The user comes back here from the system settings screen.
        updatePermissionState();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        mLabel = null;
        mPermissionBtn = null;
        mDismissBtn = null;
    }

    /**
     * When access is granted, the label shows the all-set text, the permission button is GONE so
     * it takes no space, and the dismiss button reads "Done"; otherwise the request text, a
     * visible button and "Skip".
     */
    private void updatePermissionState() {
        // Returns early when onResume is called without a view.
        if (mLabel == null) {
            return;
        }
        // Checked each time instead of cached, because the user may grant or revoke access in the
        // system settings.
        boolean granted = AndroidUtils.hasUserGrantedNotificationPermission(getActivity());
        mLabel.setText(granted ? R.string.welcome_all_set : R.string.welcome_notifications);
        mPermissionBtn.setVisibility(granted ? View.GONE : View.VISIBLE);
        mDismissBtn.setText(granted ? "Done" : "Skip");
    }
}
