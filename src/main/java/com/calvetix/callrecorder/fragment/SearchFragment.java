/*
 * Hosts a search box over a CallListFragment child and sends every query change or submit to the
 * child's phone number filter. The child is created in onViewCreated, so the public methods
 * forward to it only after it exists and otherwise do nothing. Back collapses the search view
 * before leaving.
 */
package com.calvetix.callrecorder.fragment;

import android.app.SearchManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;

import com.media.auto.callrecorder.R;

public class SearchFragment extends BaseDialogFragment {
    private SearchView searchView;
    private CallListFragment recordListFragment;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_search, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Toolbar toolbar = view.findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                popBackStack();
            }
        });
        searchView = view.findViewById(R.id.search);
        // Expanded at once, so the field is open and ready for input when the screen appears.
        searchView.onActionViewExpanded();

        SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
        // Ties the view to the activity's searchable configuration through SearchManager.
        searchView.setSearchableInfo(searchManager.getSearchableInfo(getActivity().getComponentName()));
        // Both callbacks return true, marking the event handled, and filter the same way, so
        // results follow each keystroke as well as a submit.
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                applyQuery(query);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                applyQuery(newText);
                return true;
            }
        });

        // The child starts in the search filter mode with an empty query; replace ensures only
        // this list sits in content_layout.
        recordListFragment = CallListFragment.newInstance("filter_search_call", "");
        getChildFragmentManager().beginTransaction().replace(R.id.content_layout, recordListFragment).commit();
    }

    private void applyQuery(String query) {
        recordListFragment.setPhoneNumberFilter(query);
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();
    }

    @Override
    public void popBackStack() {
        // Collapsing first closes the open search field before the fragment leaves.
        searchView.onActionViewCollapsed();
        super.popBackStack();
    }

    public void clearSearchFocus() {
        if (searchView != null)
            searchView.clearFocus();
    }

    public void clearSelection() {
        if (recordListFragment != null)
            recordListFragment.clearSelection();
    }

    public void deleteSelectedCalls() {
        if (recordListFragment != null)
            recordListFragment.deleteSelectedCalls();
    }

    /**
     * Returns false when the child has not been created yet, and otherwise the child's result.
     */
    public boolean toggleSelectAll() {
        return recordListFragment != null && recordListFragment.toggleSelectAll();
    }

    public void setRefreshEnabled(boolean enable) {
        if (recordListFragment != null)
            recordListFragment.setRefreshEnabled(enable);
    }
}
