/*
 * Hosts a two-page ViewPager2 of the STD and PRO tabs from StandardProAdapter. It links the pager
 * to a TabLayout that is found in the activity's layout, not in this fragment's own view.
 */
package com.example.par.modules.main.view;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.example.par.R;
import com.example.par.modules.main.adapter.StandardProAdapter;
import com.google.android.material.tabs.TabLayout;
import com.google.android.material.tabs.TabLayoutMediator;

public class HomeTabFragment extends Fragment {

    private ViewPager2 viewPager;

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        View view = inflater.inflate(
                R.layout.fragment_home_tab,
                container,
                false
        );

        viewPager = view.findViewById(R.id.standard_pro_viewpagers);

        // Looked up through the activity, so the tabs work only when the activity layout holds
        // this id.
        TabLayout tabLayout = requireActivity().findViewById(R.id.standard_pro_tab_layout);

        // The adapter takes this fragment, so the pages live under its child fragment manager and
        // follow its lifecycle.
        viewPager.setAdapter(new StandardProAdapter(this));

        new TabLayoutMediator(
                tabLayout,
                viewPager,
                (tab, position) -> {
                    // Titles follow the adapter's order: position 0 is STD and position 1 is PRO.
                    tab.setText(position == 0 ? "STD" : "PRO");
                }
        ).attach();


        return view;
    }

    /** 给外部用（必要时） */
    public ViewPager2 getViewPager() {
        // Null until onCreateView has run, and it refers to the pager of the latest view.
        return viewPager;
    }
}
