/*
 * A fragment that shows only the static fragment_week_day_rest layout. The layout is inflated
 * without attaching it to the container, because the fragment manager adds the returned view
 * itself.
 */
package com.privoza.client.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.privoza.client.R;

public class WeekDayRestFragment extends BaseFragment {
    public WeekDayRestFragment() {
    }
    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        View view = layoutInflater.inflate(R.layout.fragment_week_day_rest, viewGroup, false);
        return view;
    }
}
