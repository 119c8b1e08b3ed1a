package com.torviro.troopim.activity.chat.singleChat.adapter.holder;

import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.MarkerOptions;
import com.torviro.troopim.R;
import com.torviro.troopim.activity.chat.singleChat.adapter.MessageClickListner;
import com.torviro.troopim.activity.chat.singleChat.model.SharedLocationObject;

/**
 * A shared location: its name, its address and a small map with a marker on the point.
 */
public class LocationMessage extends BaseHolder implements OnMapReadyCallback {
    public View locationHolder;
    public TextView locationName;
    public TextView locationAddress;
    public MapView sharedLocationMap;
    GoogleMap googleMap;
    SharedLocationObject sharedLocationObject;

    public LocationMessage(View itemView, MessageClickListner listener) {
        super(itemView, listener);
        locationHolder = itemView.findViewById(R.id.locationHolder);
        locationName = itemView.findViewById(R.id.locationName);
        locationAddress = itemView.findViewById(R.id.locationAddress);
        sharedLocationMap = itemView.findViewById(R.id.sharedLocationMap);
        clickable(locationHolder, sharedLocationMap);
        if (sharedLocationMap != null) {
            // The map lives in a list row, so its lifecycle is driven here.
            sharedLocationMap.onCreate(null);
            sharedLocationMap.onResume();
            sharedLocationMap.getMapAsync(this);
        }
    }

    /**
     * Shows the point on the row's map, at once when the map is ready, otherwise when it gets so.
     */
    public void setMapLocation(SharedLocationObject sharedLocationObject) {
        this.sharedLocationObject = sharedLocationObject;
        if (googleMap != null)
            updateMapContents();
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        MapsInitializer.initialize(itemView.getContext());
        googleMap.getUiSettings().setMapToolbarEnabled(false);
        if (sharedLocationObject != null)
            updateMapContents();
    }

    private void updateMapContents() {
        googleMap.clear();
        if (sharedLocationObject.points != null) {
            googleMap.addMarker(new MarkerOptions().position(sharedLocationObject.points));
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(sharedLocationObject.points, 15));
        }
    }
}
