/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), which no package registry
 * serves: a support-v4 Fragment with a blank view that holds a stand-in GoogleMap (see GoogleMap).
 * getMap() is null until the fragment's view has been created, as with the real fragment; once the
 * activity is created the map reports its first camera position, as the real one does once loaded.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap();
		}
		return new FrameLayout(getActivity());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		if (mMap != null) {
			// the map is "loaded": report the initial camera (subclasses set their listener after this call)
			mMap.reportCameraChange();
		}
	}

	/** The map, or null before the fragment's view exists. */
	public GoogleMap getMap() {
		return mMap;
	}
}
