package com.example.par.modules.main.adapter;

import androidx.annotation.NonNull;
import androidx.collection.SparseArrayCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.adapter.FragmentStateAdapter;

import com.example.par.modules.main.view.ProTabFragment;
import com.example.par.modules.main.view.StandardTabFragment;

/**
 * Two-page adapter for the STD and PRO tabs; keeps the fragments it creates so callers can reach a
 * page by position.
 */
public class StandardProAdapter extends FragmentStateAdapter {

    private final SparseArrayCompat<Fragment> fragmentMap = new SparseArrayCompat<>();
    private final FragmentManager fragmentManager;

    public StandardProAdapter(@NonNull Fragment fragment) {
        super(fragment);
        fragmentManager = fragment.getChildFragmentManager();
    }


    @NonNull
    @Override
    public Fragment createFragment(int position) {
        Fragment f;
        if (position == 1) {
            f = new ProTabFragment();
        } else {
            f = new StandardTabFragment();
        }
        // Only pages the pager has asked for are recorded; pages restored from saved state are
        // found by getFragment in the fragment manager.
        fragmentMap.put(position, f);
        return f;
    }

    @Override
    public int getItemCount() {
        // Must match the labels in HomeTabFragment: position 0 is STD, 1 is PRO.
        return 2; // STD + PRO
    }

    public Fragment getFragment(int position) {
        // FragmentStateAdapter adds each page under the tag "f" + its item id.
        Fragment f = fragmentMap.get(position);
        return f != null ? f : fragmentManager.findFragmentByTag("f" + getItemId(position));
    }
}
