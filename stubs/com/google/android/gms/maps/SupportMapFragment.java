/*
 * Stand-in for Google Maps' SupportMapFragment (com.google.android.gms.maps), which no package registry
 * serves: a support-v4 Fragment whose view shows a stand-in GoogleMap (see GoogleMap). getMap() is null
 * until the fragment's view has been created, as with the real fragment.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {

	private GoogleMap mMap;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (mMap == null) {
			mMap = new GoogleMap(getActivity());
		}
		return new MapCanvasView(getActivity(), mMap);
	}

	/** The map, or null before the fragment's view exists. */
	public GoogleMap getMap() {
		return mMap;
	}
}
