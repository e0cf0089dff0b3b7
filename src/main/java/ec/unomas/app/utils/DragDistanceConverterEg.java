package ec.unomas.app.utils;

/**
 * Pull curve of the list screens: the spinner follows the finger at half its speed and slows
 * down past the refresh distance, never going beyond twice that distance.
 */
public class DragDistanceConverterEg implements RecyclerRefreshLayout.DragDistanceConverter {

    @Override
    public float convert(float scrollDistance, float refreshDistance) {
        float moved = scrollDistance * 0.5f;
        if (moved <= refreshDistance) {
            return moved;
        }
        float extra = moved - refreshDistance;
        return refreshDistance + refreshDistance * (1f - (float) Math.exp(-extra / refreshDistance));
    }
}
