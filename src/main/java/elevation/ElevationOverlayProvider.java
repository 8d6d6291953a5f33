/*
 * Computes colours for surfaces at an elevation. calculateOverlayFraction turns an elevation into
 * an overlay opacity, and compositeOverlay mixes overlayColor and accentColor into a background by
 * that opacity while carrying over the background's own alpha. overlayIfSurfaceColor applies this
 * only when the provider is enabled and the colour matches surfaceColor. The WithElevation
 * variants first add the view's elevation from getViewElevation. All state is fixed at
 * construction.
 */
package elevation;

import android.content.Context;
import android.graphics.Color;
import android.view.View;

import androidx.annotation.l_2;
import androidx.annotation.n0_2;
import androidx.core.graphics.r1_2;

import com.google.android.material.R;
import com.google.android.material.color.q;
import com.google.android.material.internal.b0_2;
import com.google.android.material.resources.b_2;

public class ElevationOverlayProvider {

    private static final float LOG_SCALE = 4.5f;

    private static final float LOG_OFFSET = 2f;

    /**
     * Evaluates to 5; it is passed with accentColor to r1_2.package__2 for the accent layer.
     */
    private static final int OVERLAY_ALPHA = (int) Math.round(5.1d);

    private final boolean enabled;
    private final int overlayColor;
    private final int accentColor;
    private final int surfaceColor;
    /**
     * Pixels per dp. Elevations are divided by it, and a value of 0 or below turns the overlay
     * off.
     */
    private final float density;

    public ElevationOverlayProvider(@n0_2 Context context){
        this(b_2.if__3(context, R.attr.elevationOverlayEnabled, false),
                q.if__3(context, R.attr.elevationOverlayColor, 0),
                q.if__3(context, R.attr.elevationOverlayAccentColor, 0),
                q.if__3(context, R.attr.colorSurface, 0),
                context.getResources().getDisplayMetrics().density
                );
    }

    @l_2
    public int overlayIfSurfaceColorWithElevation(@l_2 int backgroundColor, float elevation, @n0_2 View view){
        float elevationSum = elevation + getViewElevation(view);
        return overlayIfSurfaceColor(backgroundColor, elevationSum);
    }

    @l_2
    public int compositeOverlay(@l_2 int backgroundColor, float elevation){
        float overlayAlphaFraction = calculateOverlayFraction(elevation);
        // Color.alpha reads the background's own alpha, which the last line passes back through
        // the same call together with the composite result.
        int backgroundOpaqueColor = r1_2.package__2(backgroundColor, 255);
        int backgroundAlpha = Color.alpha(backgroundColor);

        // Layer the overlay color over the opaque background, then the faint accent color on top
        int compositeBackgroundColor = q.const__2(backgroundOpaqueColor, overlayColor, overlayAlphaFraction);
        // The accent layer is skipped when the fraction is 0, so an elevation or density of 0 or
        // below yields only the first layering step's result.
        if(overlayAlphaFraction > 0f && accentColor != Color.TRANSPARENT){
            compositeBackgroundColor = q.class__2(compositeBackgroundColor, r1_2.package__2(accentColor, OVERLAY_ALPHA));
        }
        return r1_2.package__2(compositeBackgroundColor, backgroundAlpha);
    }

    @l_2
    public int getSurfaceOverlayColorWithElevation(float elevation, @n0_2 View view){
        float elevationSum = elevation + getViewElevation(view);
        return getSurfaceOverlayColor(elevationSum);
    }

    public float calculateOverlayFraction(float elevation){
        // Opacity in percent grows logarithmically with the elevation in dp
        float overlayAlphaFraction = 0f;
        // Example: density 2 and elevation 8 give dp 4 and opacity 4.5 * ln 5 + 2 ≈ 9.24, so the
        // fraction is about 0.092; Math.min caps very high elevations at 1.
        if(!(density <= 0) && !(elevation <= 0)){
            float dp = elevation / density;
            float opacity = (LOG_SCALE * ((float) Math.log1p(dp))) + LOG_OFFSET;
            overlayAlphaFraction = opacity / 100f;
            overlayAlphaFraction = Math.min(overlayAlphaFraction, 1f);

        }
        return overlayAlphaFraction;
    }
    @l_2
    public int compositeOverlayWithElevation(@l_2 int backgroundColor, float elevation, @n0_2 View view){
        float elevationSum = elevation + getViewElevation(view);
        return compositeOverlay(backgroundColor, elevationSum);
    }

    @l_2
    public int overlayIfSurfaceColor(@l_2 int backgroundColor, float elevation){
        // A disabled provider, or a background that does not match surfaceColor, returns the input
        // colour untouched.
        return (enabled && isSurfaceColor(backgroundColor))
                ? compositeOverlay(backgroundColor, elevation) : backgroundColor;
    }

    public ElevationOverlayProvider(
            boolean enabled,
            @l_2 int overlayColor,
            @l_2 int accentColor,
            @l_2 int surfaceColor,
            float density
    ){
        this.enabled = enabled;
        this.overlayColor = overlayColor;
        this.accentColor = accentColor;
        this.surfaceColor = surfaceColor;
        this.density = density;

    }

    private boolean isSurfaceColor(@l_2 int color){
        return r1_2.package__2(color, 255) == surfaceColor;
    }

    @l_2
    public int getOverlayColor(){
        return  overlayColor;
    }

    @l_2
    public int getSurfaceColor(){
        return surfaceColor;
    }

    public boolean isEnabled(){
        return enabled;
    }

    public int calculateOverlayAlpha(float elevation){
        // Scales the fraction to the 0 to 255 range; the example fraction of 0.092 gives
        // round(23.6) = 24.
        return Math.round(calculateOverlayFraction(elevation) * 255f);
    }

    @l_2
    public int getSurfaceOverlayColor(float elevation){
        // Starts from surfaceColor itself, so the result still depends on the enabled flag and on
        // the surface check for that same colour.
        return overlayIfSurfaceColor(surfaceColor, elevation);
    }

    public float getViewElevation(@n0_2 View view){
        return b0_2.break__2(view);
    }
}
