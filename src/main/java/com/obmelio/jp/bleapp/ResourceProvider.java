/*
 * Supplies drawables, strings and colors from the app's resources, picking images by light style,
 * light level or volume step. One lazily created instance holds a single Context, and setContext
 * must run before any lookup because every method reads resources through that Context. Volume
 * images are found by building a resource name from the step number and looking it up by name,
 * while the other images use fixed resource IDs.
 */
package com.obmelio.jp.bleapp;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;

import com.obmelio.jp.bleapp.control.LightStatusHandler;
import com.obmelio.pioneer.scsapp.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class ResourceProvider{
    /**
     * Created on the first getInstance call and reused after that.
     */
    private static ResourceProvider     instance;

    /**
     * Null until setContext is called; every resource method dereferences it.
     */
    private Context context;
    /**
     * Highest volume step with its own image; larger requested steps are clamped to it.
     */
    private static int  maxVolume = 50;

    /** Constructor */
    private ResourceProvider(){}
    private Drawable getDrawableByName(String drawableResourceName) {
        Resources resources = this.context.getResources();
        final int resourceId = resources.getIdentifier( drawableResourceName, "drawable", this.context.getPackageName() );
        // getIdentifier gives 0 when the package has no drawable with that name, so an unknown
        // name yields null instead of an exception.
        if(resourceId != 0){
            return getDrawable(resourceId);
        }else{
            return null;
        }
    }
    /** singleton */
    public static ResourceProvider getInstance(){
        if(instance == null){
            instance = new ResourceProvider();
        }
        return instance;
    }

    /**
     * Gives light_chill_off when style is not kChill or the level has no case of its own; for
     * example, kRave with kHi still yields the chill off image.
     */
    public Drawable getChillLightDrawable(final LightStatusHandler.LightStyle style,final LightStatusHandler.LightLevel level) {
        if(style == LightStatusHandler.LightStyle.kChill) {
            int resourceId;
            // Switching on a null level throws NullPointerException.
            switch (level) {
                case kHi:
                    resourceId = R.drawable.light_chill_high;
                    break;
                case kMid:
                    resourceId = R.drawable.light_chill_mid;
                    break;
                case kLo:
                    resourceId = R.drawable.light_chill_low;
                    break;
                default:
                    return getDrawable(R.drawable.light_chill_off);
            }
            return getDrawable(resourceId);
        }
        else{
            return getDrawable(R.drawable.light_chill_off);
        }
    }

    /**
     * Rave counterpart of getChillLightDrawable: any other style, or an unmatched level, gives
     * light_rave_off.
     */
    public Drawable getRaveLightDrawable(final LightStatusHandler.LightStyle style,final LightStatusHandler.LightLevel level) {
        if(style == LightStatusHandler.LightStyle.kRave) {
            int resourceId;
            switch (level) {
                case kHi:
                    resourceId = R.drawable.light_rave_high;
                    break;
                case kMid:
                    resourceId = R.drawable.light_rave_mid;
                    break;
                case kLo:
                    resourceId = R.drawable.light_rave_low;
                    break;
                default:
                    return getDrawable(R.drawable.light_rave_off);
            }
            return getDrawable(resourceId);
        }
        else{
            return getDrawable(R.drawable.light_rave_off);
        }
    }

    public Drawable getLoudVolumeDrawable(boolean bRave, int _volume){
        int volume = _volume;
        // Steps above 50 are clamped and zero or negative steps give null; for example, 7 with
        // bRave builds volume_loud_rave_07 and 80 builds volume_loud_rave_50.
        if(volume > maxVolume) volume = maxVolume;
        else if(volume <= 0) return null;
			/*
		    Set the volume image according to the number representing the volume step.
			 */
        String fileName;
        if(bRave) fileName  = "volume_loud_rave_%02d";
        else 	  fileName  = "volume_loud_chill_%02d";
        return getDrawableByName(String.format(Locale.getDefault(), fileName, volume));
    }

    /**
     * Same clamping and two-digit naming as getLoudVolumeDrawable, using the volume_rave_ and
     * volume_chill_ prefixes; a step without a matching drawable yields null.
     */
    public Drawable getVolumeDrawable(boolean bRave, int _volume) {
        int volume = _volume;
        if(volume > maxVolume) volume = maxVolume;
        else if(volume <= 0) return null;
			/*
		    Set the volume image according to the number representing the volume step.
			 */
        String fileName;
        if(bRave) fileName  = "volume_rave_%02d";
        else 	  fileName  = "volume_chill_%02d";
        return getDrawableByName(String.format(Locale.getDefault(), fileName, volume));
    }

    public Drawable getSleepTimerCircle(final LightStatusHandler.LightStyle style) {
        // Any style other than kChill, null included, falls through to the rave circle.
        if(style == LightStatusHandler.LightStyle.kChill) return getDrawable(R.drawable.sleeptimer_circle_chill);
        return getDrawable(R.drawable.sleeptimer_circle_rave);
    }

    public Drawable getListBackground(final LightStatusHandler.LightStyle style){
        // As with the sleep timer circle, every non-kChill style gets the rave background.
        if(style == LightStatusHandler.LightStyle.kChill) return getDrawable(R.drawable.list_bg_chill);
        else return getDrawable(R.drawable.list_bg_rave);
    }


    /** Drawable */
    public Drawable getDrawable(int id) {
        // An id that does not exist makes Resources throw NotFoundException rather than return
        // null.
        return context.getResources().getDrawable(id);
    }
    /** String */
    public String getString(int id){
        return context.getResources().getString(id);
    }
    public int getColor(int id){ return context.getResources().getColor(id);}

    /**
     * Return the default room names.
     * @return default room names.
     */
    public List<String> getRoomNames() {
        // Builds a new list on each call, in the fixed order of the four rename_ strings, resolved
        // through the current Context.
        List<String> roomList = new ArrayList<String>();
        roomList.add(getString(R.string.rename_livingroom));
        roomList.add(getString(R.string.rename_bedroom));
        roomList.add(getString(R.string.rename_bathroom));
        roomList.add(getString(R.string.rename_kitchen));
        return roomList;
    }

    /**
     * Set context
     * @param ctx context
     */
    public void setContext(Context ctx){
        // Replaces the Context for all later lookups, so resources always come from the context
        // set last.
        context = ctx;
    }
}
