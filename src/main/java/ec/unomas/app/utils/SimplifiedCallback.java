package ec.unomas.app.utils;

import android.util.Log;

import com.mapbox.api.directions.v5.models.DirectionsResponse;

import retrofit2.Call;
import retrofit2.Callback;

/**
 * A directions callback where only the answer needs handling; a failure is logged.
 */
public abstract class SimplifiedCallback implements Callback<DirectionsResponse> {

    @Override
    public void onFailure(Call<DirectionsResponse> call, Throwable throwable) {
        Log.e("DIRECTIONS", "No se pudo obtener la ruta", throwable);
    }
}
