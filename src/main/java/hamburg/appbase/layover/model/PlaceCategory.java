/*
 * Maps place category ids to image resources in three styles, and holds a category's id and name
 * read from a response. The two static methods take a typeId from elsewhere, such as Place.typeId,
 * while getIconRes uses the instance's own id. All three recognise the same eight ids: 0, 1, 61,
 * 63, 64, 65, 75 and 77.
 */
package hamburg.appbase.layover.model;

import hamburg.appbase.layover.R;
import hamburg.appbase.lib.data.ApiResponses;

public class PlaceCategory implements ApiResponses.JsonModel {
    public int id = -1;
    public String name = "";

    /**
     * Builds a category from known values without a response; the no-argument constructor below
     * leaves id at -1 and name at "" for deserialize to fill.
     */
    public PlaceCategory(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public PlaceCategory() {

    }

    /**
     * Any id outside the eight known ones falls back to the bar marker, so typeId 42 or -1, for
     * example, draws the same pin as category 1.
     */
    public static int getMapIconRes(int typeId) {
        int markerIcon;
        switch (typeId) {
            case 0:
                markerIcon = R.mipmap.map_crashpad;
                break;
            case 1:
                markerIcon = R.mipmap.map_bar;
                break;
            case 61:
                markerIcon = R.mipmap.map_hotel;
                break;
            case 63:
                markerIcon = R.mipmap.map_gym;
                break;
            case 64:
                markerIcon = R.mipmap.map_sightseeing;
                break;
            case 75:
                markerIcon = R.mipmap.map_music;
                break;
            case 65:
                markerIcon = R.mipmap.map_coffee_shop;
                break;
            case 77:
                markerIcon = R.mipmap.map_wellness;
                break;
            default:
                markerIcon = R.mipmap.map_bar;
                break;
        }
        return markerIcon;
    }

    /**
     * Unknown ids, including the initial -1, fall back to the generic locations icon rather than
     * to a category icon.
     */
    public int getIconRes() {
        switch (id) {
            case 0:
                return R.drawable.ic_crashpad_clipped;
            case 1:
                return R.drawable.ic_bar_clipped;
            case 61:
                return R.drawable.ic_hotel_clipped;
            case 63:
                return R.drawable.ic_gym_clipped;
            case 64:
                return R.drawable.ic_sightseeing_clipped;
            case 75:
                return R.drawable.ic_music_clipped;
            case 65:
                return R.drawable.ic_coffee_shop_clipped;
            case 77:
                return R.drawable.ic_wellness_clipped;
            default:
                return R.drawable.ic_nav_locations_clipped;
        }
    }


    /**
     * Static like getMapIconRes, but with its own fallback, ic_location_dark, for ids that have no
     * dark icon.
     */
    public static int getDarkIconRes(int typeId) {
        switch (typeId) {
            case 0:
                return R.drawable.ic_crashpad_dark_clipped;
            case 1:
                return R.drawable.ic_bar_dark_clipped;
            case 61:
                return R.drawable.ic_hotel_dark_clipped;
            case 63:
                return R.drawable.ic_gym_dark_clipped;
            case 64:
                return R.drawable.ic_sightseeing_dark_clipped;
            case 75:
                return R.drawable.ic_music_dark_clipped;
            case 65:
                return R.drawable.ic_coffee_shop_dark_clipped;
            case 77:
                return R.drawable.ic_wellness_dark_clipped;
            default:
                return R.drawable.ic_location_dark;
        }
    }

    @Override
    public void deserialize(ApiResponses json) {
        id = json.read(id, "_id");
        name = json.read(name, "name");
    }
}
