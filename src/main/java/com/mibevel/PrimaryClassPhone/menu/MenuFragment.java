/*
 * Builds the left menu, whose user-centre entry opens UserCenterActivity through the activity
 * handed to newInstance. releaseResources drops that activity, and after that clicks do nothing.
 */
package com.mibevel.PrimaryClassPhone.menu;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.mibevel.PrimaryClassPhone.R;
import com.mibevel.PrimaryClassPhone.main.ui.BaseMainActivity;
import com.mibevel.PrimaryClassPhone.user.UserCenterActivity;

/**
 * The main screen's left menu: 家长中心 (the parent centre, where the user logs in).
 */
public class MenuFragment extends Fragment implements View.OnClickListener {

    /**
     * Set only by newInstance and cleared by releaseResources. It is a plain field, not a fragment
     * argument.
     */
    private BaseMainActivity activity;

    public static MenuFragment newInstance(BaseMainActivity activity) {
        MenuFragment fragment = new MenuFragment();
        fragment.activity = activity;
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.main_menu, container, false);
        view.findViewById(R.id.menuUserCenter).setOnClickListener(this);
        return view;
    }

    @Override
    public void onClick(View v) {
        // After releaseResources the field is null, so the click is ignored rather than starting
        // the screen.
        if (activity != null) {
            activity.startActivity(new Intent(activity, UserCenterActivity.class));
        }
    }

    public void releaseResources() {
        activity = null;
    }
}
