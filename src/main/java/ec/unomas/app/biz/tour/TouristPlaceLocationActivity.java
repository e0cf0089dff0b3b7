package ec.unomas.app.biz.tour;

import com.mapbox.mapboxsdk.geometry.LatLng;

import ec.unomas.app.biz.events.EventLocationActivity;

/**
 * Map to pick where a tourist place is: the event map, handing the point on to
 * AddTouristPlaceActivity or EditTouristPlaceActivity through its field on UNOMAS.
 */
public class TouristPlaceLocationActivity extends EventLocationActivity {

    @Override
    protected void handOn(String activity, LatLng location) {
        if ("AddTouristPlaceActivity".equals(activity) && unomas.addTouristPlaceActivity != null) {
            unomas.addTouristPlaceActivity.setPlaceLocation(location);
        } else if ("EditTouristPlaceActivity".equals(activity) && unomas.editTouristPlaceActivity != null) {
            unomas.editTouristPlaceActivity.setPlaceLocation(location);
        }
    }
}
