package com.galsatro.app.ui.fragment;

import androidx.fragment.app.Fragment;

/** Base of the tab fragments and the hotspot pages. */
public class BaseFragment extends Fragment {
}
