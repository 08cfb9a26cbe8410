/*
 * Holds branding state in static fields and turns it into colors, strings, drawables and a cached
 * logo. applyBranding reads the response stored by setBranding. It builds the color override map,
 * keyed by color resource id, and a per-language text table, then calls setBaseUrl, which starts a
 * logo load. resolveColor and getLocalizedString check those tables before falling back to app
 * resources, and helpers such as tintDrawableStates and the style methods get their colors through
 * resolveColor, so they only reflect branding applied before they run. Logos live in an Images
 * folder under the cache directory and are downloaded with Glide when absent, using a dark-mode
 * file name when the dark mode preference is on.
 */
package org.belrito.iris.util;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableContainer;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;

import com.access4.connect.android.R;
import com.belrito.android.logging.Logger;
import com.belrito.android.umslibrary.response.DynamicBrandingResponse;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;

public class ColorUtils {

    private static final String logTag = "ColorUtils";
    /**
     * Maps color resource ids to branded ARGB values; setColorOverrides replaces it as a whole,
     * and resolveColor consults it before the app's own resources.
     */
    private static Map<Integer, Integer> colorOverrides = new HashMap<>();
    /**
     * Branded strings keyed first by text name, then by language code, as grouped in
     * applyBranding.
     */
    private static Map<String, Map<String, String>> textStrings = new HashMap<>();

    /**
     * Keeps the caller's map itself rather than a copy, so a later reset empties that same map.
     */
    public static void setColorOverrides(Map<Integer, Integer> colorOverrides) {
        ColorUtils.colorOverrides = colorOverrides;
    }

    /**
     * Drops the first character, the leading marker such as '#', and parses the rest as hex. Six
     * digits get an opaque alpha added; longer values keep their own alpha. For example "#336699"
     * gives 0xFF336699 and "#80336699" gives 0x80336699. Null or empty input returns -1.
     */
    public static int parseHexColor(String hex) {
        if (!TextUtils.isEmpty(hex)) {
            String tail = hex.substring(1);
            // parsed as long so that 8-digit values with a high alpha byte do not overflow
            int hexVal = (int) Long.parseLong(tail, 16);
            // A six-digit value has a zero alpha byte, so adding 0xFF000000 sets full opacity
            // without touching the RGB bits.
            hexVal += tail.length() > 6 ? 0x0 : 0xFF000000;
            return hexVal;
        } else {
            return -1;
        }
    }

    /**
     * Returns the branded override for a color resource when there is one, otherwise the
     * resource's own color. In dark mode only the PrimaryButton override is honored. AccentText,
     * MenuIcon and WidgetOn are first redirected to PrimaryButton, so all four share one color
     * there, while every other id comes from resources.
     */
    public static int resolveColor(Context context, int resourceId) {
        //dark mode related changes
        if (PreferenceUtil.getBoolean("key_dark_mode", false)) {
            if (resourceId == R.color.AccentText || resourceId == R.color.MenuIcon || resourceId == R.color.WidgetOn) {
                resourceId = R.color.PrimaryButton;
            }
            if (resourceId == R.color.PrimaryButton) {
                if (colorOverrides.containsKey(resourceId)) {
                    return colorOverrides.get(resourceId);
                }
            }
        } else {
            if (colorOverrides.containsKey(resourceId)) {
                return colorOverrides.get(resourceId);
            }
        }
        // Reached when no override applies; ContextCompat.getColor returns the value for the
        // context's current configuration.
        return ContextCompat.getColor(context, resourceId);
    }

    /**
     * Replaces the branded string table read by getLocalizedString and getTextString.
     */
    public static void setTextStrings(Map<String, Map<String, String>> textStrings) {
        ColorUtils.textStrings = textStrings;
    }

    /**
     * Only the BroadWorks Anywhere string can be branded here. It uses the entry for the user's
     * language, then the English entry, skipping empty values, and otherwise falls back to the
     * string resource. Every other id goes straight to resources.
     */
    public static String getLocalizedString(Context context, int resourceId) {
        if (resourceId == R.string.broadworks_anywhere) {
            if (textStrings.containsKey("BroadWorks Anywhere")) {
                String userLanguage = AppHelper.getLanguage();
                String bwaString = textStrings.get("BroadWorks Anywhere").get(userLanguage);
                if (!TextUtils.isEmpty(bwaString)) {
                    return bwaString;
                } else {
                    String englishString = textStrings.get("BroadWorks Anywhere").get("en");
                    if (!TextUtils.isEmpty(englishString)) {
                        return englishString;
                    }
                }
            }
        }
        return context.getResources().getString(resourceId);
    }

    /**
     * Tints {@link SwitchCompat} appropriately
     */
    public static void tintSwitch(SwitchCompat switchCompat, int checkedColor) {
        // The checked track is the brand color pushed 70% toward white; for example, a channel of
        // 0 becomes 178.
        int trackChecked = lighten(checkedColor, 0.7f);
        // The unchecked colors derive from WidgetOff, which is itself subject to branding
        // overrides.
        int uncheckedBase = resolveColor(AppHelper.getAppContext(), R.color.WidgetOff);
        int thumbDisabled = lighten(uncheckedBase, 0.9f);
        int trackUnchecked = lighten(uncheckedBase, 0.7f);
        // The disabled thumb keeps 30% of its alpha; from a fully opaque 255 that is round(76.5) =
        // 77.
        int thumbDisabledAlpha = withAlpha(thumbDisabled, 0.30f);

        // Thumb
        ColorStateList thumbTint = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                thumbDisabledAlpha,
                checkedColor,
                thumbDisabled
        });

        // Track
        ColorStateList trackTint = new ColorStateList(new int[][]{
                new int[]{-android.R.attr.state_enabled},
                new int[]{android.R.attr.state_checked},
                new int[]{}
        }, new int[]{
                trackUnchecked,
                trackChecked,
                uncheckedBase
        });

        // ColorStateList uses the first row whose states match. The disabled row therefore comes
        // before the checked row, so a disabled but checked switch shows the disabled colors, and
        // the empty row catches enabled unchecked switches.
        switchCompat.setThumbTintList(thumbTint);
        switchCompat.setTrackTintList(trackTint);
    }

    /**
     * Scales the existing alpha by the factor and keeps the RGB channels; for example, alpha 200
     * with 0.5 gives 100.
     */
    public static int withAlpha(int baseColor, float alpha) {
        return Color.argb(Math.round(Color.alpha(baseColor) * alpha), Color.red(baseColor), Color.green(baseColor), Color.blue(baseColor));
    }

    /**
     * Returns a color with opacity
     */
    public static int colorWithOpacity(Context context, int opacityResourceId, int color) {
        // The opacity is an integer percent from the resource, capped at 100. It is mapped onto
        // 0–255 and truncated, so 50 gives alpha 127. The input color's own alpha is discarded.
        int opacity = Math.min(context.getResources().getInteger(opacityResourceId), 100);
        int alpha = (int) ((255.0f / 100.0f) * opacity);
        return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
    }

    /**
     * Lightens a color by {@code fraction}
     *
     * @param color    Color to be lightened
     * @param fraction Amount to lighten (0 to 1)
     * @return Lightened value of {@code color}
     */
    public static int lighten(int color, float fraction) {
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        // Mixes each channel with white as c × (1 − fraction) + 255 × fraction, truncated. With
        // fraction 0.7 a channel of 0 becomes 178 and 255 stays 255. Alpha is kept unchanged.
        red = (int) ((red * (1 - fraction) / 255.0f + fraction) * 255.0f);
        green = (int) ((green * (1 - fraction) / 255.0f + fraction) * 255.0f);
        blue = (int) ((blue * (1 - fraction) / 255.0f + fraction) * 255.0f);
        return Color.argb(Color.alpha(color), red, green, blue);
    }

    /**
     * Scales each RGB channel by fraction with rounding and keeps alpha, so 0.85 turns 200 into
     * 170. Fractions above 1 brighten instead, capped at 255 per channel.
     */
    public static int darken(int color, float fraction) {
        int alpha = Color.alpha(color);
        int red = Math.round(Color.red(color) * fraction);
        int green = Math.round(Color.green(color) * fraction);
        int blue = Math.round(Color.blue(color) * fraction);
        return Color.argb(alpha, Math.min(red, 255), Math.min(green, 255), Math.min(blue, 255));
    }

    /**
     * Tints the view's selector background: every child except the last gets selector_color, and
     * the last gets AvatarBackground.
     */
    public static void tintViewBackground(Context context, View view) {
        tintDrawable(context, view.getBackground(), R.color.selector_color, R.color.AvatarBackground);
    }

    public static void tintButtonBackground(Context context, Button button) {
        // Mutate so that background drawables used by multiple views are not tinted
        Drawable background = button.getBackground();
        background.mutate();
        // With both stroke and pressed ids given, child 1 gets selector_color unless it is the
        // last child. The other inner children get ContentBackground and the last gets
        // AvatarBackground, each with a 1dp AvatarBackground stroke.
        tintDrawableStates(context, background, R.color.ContentBackground, R.color.AvatarBackground, R.color.AvatarBackground, R.color.selector_color);
    }

    /**
     * Reverse styling: inner states take PrimaryButtonReverse and the last state takes
     * PrimaryButton.
     */
    public static void tintReverseButton(Context context, Button button) {
        tintDrawable(context, button.getBackground(), R.color.PrimaryButtonReverse, R.color.PrimaryButton);
    }

    /**
     * The background must be a GradientDrawable or the cast throws ClassCastException; a view with
     * no background is left alone.
     */
    public static void setGradientColor(Context context, View view, int resourceId) {
        GradientDrawable drawable = (GradientDrawable) view.getBackground();
        if (drawable != null) {
            drawable.setColor(resolveColor(context, resourceId));
        }
    }

    /**
     * Passes -1 for the stroke and pressed ids, so no stroke is drawn and child 1 is colored like
     * the other inner children.
     */
    public static void tintDrawable(Context context, Drawable drawable, int midResourceId, int edgeResourceId) {
        // drawable must be a selector
        tintDrawableStates(context, drawable, midResourceId, edgeResourceId, -1, -1);
    }

    /**
     * Changes the color of the {@link Button} to primary button color and leaves the drawable shape as is.
     */
    public static void tintPrimaryButton(Context context, Button button) {
        // A null button, or a background that is not a GradientDrawable, is left untouched, so
        // selectors and images keep their colors.
        if (button != null) {
            Drawable background = button.getBackground();
            if (background instanceof GradientDrawable) {
                GradientDrawable shape = (GradientDrawable) background;
                shape.setColor(resolveColor(context, R.color.PrimaryButton));
            }
        }
    }

    /**
     * Recolors each child of a DrawableContainer in place through its constant state, and every
     * child must be a GradientDrawable or the cast throws. The last child gets edgeResourceId, and
     * child 1 gets pressedResourceId when that id is not -1 and the child is not last. Every other
     * child gets midResourceId, so three children with a pressed id come out mid, pressed, edge. A
     * strokeResourceId of -1 skips the stroke.
     */
    public static void tintDrawableStates(Context context, Drawable drawable, int midResourceId, int edgeResourceId, int strokeResourceId, int pressedResourceId) {
        // Changes go to the children held by the constant state, which drawables loaded from the
        // same resource share unless the drawable was mutated first.
        DrawableContainer.DrawableContainerState selectorState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();
        if (selectorState != null) {
            int count = selectorState.getChildCount();
            Drawable[] selectorChildren = selectorState.getChildren();

            for (int i = 0; i < count; i++) {
                GradientDrawable shape = (GradientDrawable) selectorChildren[i];
                if (shape != null) {
                    if (i != count - 1) {    // regular selector
                        // Index 1 is the pressed slot only when a pressed id is given; with two
                        // children, index 1 is the last child and takes the edge color instead.
                        if (pressedResourceId != -1 && i == 1) {
                            shape.setColor(resolveColor(context, pressedResourceId));
                        } else {
                            shape.setColor(resolveColor(context, midResourceId));
                        }
                    } else {    // last child
                        shape.setColor(resolveColor(context, edgeResourceId));
                    }

                    if (strokeResourceId != -1) {
                        // The stroke width is 1dp converted with the system density and truncated,
                        // so a density of 2.75 gives 2px.
                        float density = Resources.getSystem().getDisplayMetrics().density;
                        shape.setStroke((int) (1 * density), resolveColor(context, strokeResourceId));
                    }
                }
            }
        }
    }

    /**
     * Hands the image's current drawable and the raw color resource id to AppHelper.tintDrawable;
     * resolveColor is not called here.
     */
    public static void tintImage(ImageView imageView, int colorResourceId) {
        Drawable drawable = imageView.getDrawable();
        AppHelper.tintDrawable(drawable, colorResourceId);
    }

    /**
     * Follows the same index rule as tintDrawableStates without the pressed or stroke options: all
     * children but the last get midResourceId and the last gets edgeResourceId. Children must be
     * ColorDrawables, otherwise the cast throws.
     */
    public static void tintColorDrawables(Context context, Drawable drawable, int midResourceId, int edgeResourceId) {
        //drawable is stateListDrawable
        DrawableContainer.DrawableContainerState selectorState = (DrawableContainer.DrawableContainerState) drawable.getConstantState();

        int count = selectorState.getChildCount();
        Drawable[] selectorChildren = selectorState.getChildren();

        for (int i = 0; i < count; i++) {
            ColorDrawable colordrawable = (ColorDrawable) selectorChildren[i];
            if (colordrawable != null) {
                if (i != count - 1) {    // regular selector
                    colordrawable.setColor(resolveColor(context, midResourceId));
                } else {    // last child
                    colordrawable.setColor(resolveColor(context, edgeResourceId));
                }
            }
        }
    }

    // dark mode related methods
    public static String getLogoFileName(int id) {
        // Only logo_top has a cached file name; any other id returns null, which loadLogo treats
        // as a signal to show the bundled drawable. In dark mode the name gains a darkmode-
        // prefix, giving darkmode-logo-top.
        String lname;
        if (id == R.drawable.logo_top) {
            lname = "logo-top";
        } else {
            return null;
        }

        if (PreferenceUtil.getBoolean("key_dark_mode", false)) {
            lname = "darkmode-" + lname;
        }
        return lname;
    }

    /**
     * Prefix for logo downloads; when null or empty, loadLogo calls with a view show the bundled
     * drawable instead.
     */
    public static String baseUrl;
    /**
     * Cache root, filled lazily from AppHelper.getCacheDirPath by loadLogo and deleteCachedLogos.
     */
    public static String cacheDir;
    /**
     * Subfolder under cacheDir where downloaded logos are saved as PNG data, under names with no
     * file extension.
     */
    public static String imageDir = "/Images/";

    /**
     * Shows the logo for defaultResourceId. It uses the bundled drawable when there is no base URL
     * or no logo file name, otherwise a decodable cached file, otherwise a download. A null
     * imageView turns the call into a cache warm-up, which is how setBaseUrl uses it.
     */
    public static void loadLogo(Context context, final ImageView imageView, final int defaultResourceId) {
        if (cacheDir == null) {
            cacheDir = AppHelper.getCacheDirPath();
        }

        // Makes sure the Images folder exists before files are read there or later written by the
        // download.
        AppHelper.ensureDirectory(cacheDir, imageDir);

        if (TextUtils.isEmpty(baseUrl) && imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, defaultResourceId));
            return;
        }

        // Dark mode is read here, so the same call can load a different file after the preference
        // changes.
        String logo_file_name = getLogoFileName(defaultResourceId);
        //loading logo
        if (logo_file_name == null && imageView != null) {
            imageView.setImageDrawable(ContextCompat.getDrawable(context, defaultResourceId));
            return;
        }
        File root = new File(cacheDir, imageDir);
        File logo_file = new File(root, logo_file_name);
        // A cached file wins over the network. A changed remote logo only appears after
        // deleteCachedLogos removes the cached copies. If decoding throws or gives no bitmap, the
        // method falls through to a download.
        if (logo_file.exists()) {
            try {
                Bitmap b = BitmapFactory.decodeFile(logo_file.getAbsolutePath());
                if (b != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(b);
                    }
                    return;
                }
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage(), e);
            }
        }

        downloadLogo(context, logo_file_name, imageView, defaultResourceId);
    }

    /**
     * Follows the same cache-then-download order as loadLogo, but for an explicit file name and
     * without the base URL or dark-mode checks. It uses cacheDir as already set and does not
     * initialize it.
     */
    public static void loadLogoFile(Context context, final ImageView imageView, final int defaultResourceId, final String fileName) {
        File root = new File(cacheDir, imageDir);
        File logo_file = new File(root, fileName);
        // A file that fails to decode falls through to a download, just like a missing file.
        if (logo_file.exists()) {
            try {
                Bitmap b = BitmapFactory.decodeFile(logo_file.getAbsolutePath());
                if (b != null) {
                    if (imageView != null) {
                        imageView.setImageBitmap(b);
                    }
                    return;
                }
            } catch (Exception e) {
                Logger.error(logTag, e.getMessage(), e);
            }
        }

        downloadLogo(context, fileName, imageView, defaultResourceId);
    }

    /**
     * Defers the Glide request to the main thread and returns at once, so callers on any thread
     * can start a download; the result arrives later through the target callbacks.
     */
    public static void downloadLogo(final Context context, final String fileName, final ImageView imageView, final int defaultResourceId) {
        Handler mainHandler = new Handler(Looper.getMainLooper());
        // Post a Runnable to the main thread
        mainHandler.post(() -> startLogoDownload(context, fileName, imageView, defaultResourceId));
    }

    /**
     * Starts the download with no completion callback.
     */
    private static void startLogoDownload(final Context context, final String fileName, final ImageView imageView, final int defaultResourceId) {
        downloadLogoImage(context, fileName, imageView, defaultResourceId, null);
    }

    /**
     * Loads fileName from baseUrl with Glide, shows it in imageView if one is given, and saves it
     * to the cache. On failure it falls back to the plain logo name or the bundled drawable. A
     * non-null onDownloadComplete runs after either callback; it does not run if the Glide call
     * itself throws.
     */
    public static void downloadLogoImage(final Context context, final String fileName, final ImageView imageView, final int defaultResourceId, final Runnable onDownloadComplete) {
        com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable> target = new com.bumptech.glide.request.target.SimpleTarget<BitmapDrawable>() {
            @Override
            public void onResourceReady(BitmapDrawable resource, com.bumptech.glide.request.transition.Transition<? super BitmapDrawable> transition) {
                Logger.debug(logTag, "onResource ready");
                final Bitmap bitmap = resource.getBitmap();
                if (imageView != null) {
                    imageView.setImageBitmap(bitmap);
                }

                // Handler on the calling thread, used to report completion
                final Handler mainHandler = new Handler();

                // Encoding and writing the PNG happen on a separate thread, keeping file I/O off
                // the callback thread; the bitmap already shown is the one saved.
                final Thread t = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        File root = new File(cacheDir, imageDir);
                        File logoFile = new File(root, fileName);
                        if (logoFile.exists()) {
                            // Any older copy is removed first, so the stream writes a fresh file.
                            logoFile.delete();
                        }
                        try (FileOutputStream out = new FileOutputStream(logoFile)) {
                            // PNG is lossless, so the quality argument has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                            out.flush();
                        } catch (Exception e) {
                            Logger.error(logTag, e.getMessage(), e);
                        } finally {
                            if (null != onDownloadComplete) {
                                // Completion is posted back to the handler's thread even when
                                // writing failed, so callers waiting on it always continue.
                                mainHandler.post(onDownloadComplete);
                            }
                        }
                    }
                });
                t.start();
            }

            @Override
            public void onLoadFailed(Drawable errorDrawable) {
                Logger.warn(logTag, "onLoadFailed: Glide error");
                // A missing dark-mode logo falls back to the regular logo-top name, taken from the
                // cache or fetched by a further download, before the bundled drawable is used.
                if (fileName.contains("darkmode")) {
                    loadLogoFile(context, imageView, defaultResourceId, "logo-top");
                } else if (imageView != null) {
                    imageView.setImageDrawable(ContextCompat.getDrawable(context, defaultResourceId));
                }
                // Runs directly here, whereas the success path posts it through a handler.
                if (null != onDownloadComplete) {
                    onDownloadComplete.run();
                }
            }
        };

        // The URL is base + name + "-" + density bucket + ".png", plus a query holding the current
        // time so every request has a distinct URL. For example, a base ending in "/" with
        // logo-top at density 3.0 yields "logo-top-xxhdpi.png?timestamp" followed by the
        // millisecond count.
        String imageHref = baseUrl + fileName + "-" + getDensityBucket(context) + ".png?timestamp" + System.currentTimeMillis();

        Logger.debug(logTag, "Downloading logo image " + imageHref);
        try {
            // Glide.with can throw when the context's activity is already destroyed; the exception
            // is logged and no callback runs.
            com.bumptech.glide.Glide.with(context).as(BitmapDrawable.class).load(imageHref)
                    .into(target);
        } catch (Exception exception) {
            Logger.debug(logTag, "Glide Exception(Activity might be destroyed)");
            Logger.error(logTag, exception.getMessage(), exception);
        }
    }

    /**
     * Storing the base URL triggers an immediate logo load with no view, so the logo is cached, or
     * downloaded, ahead of display.
     */
    public static void setBaseUrl(String baseUrl) {
        ColorUtils.baseUrl = baseUrl;
        ColorUtils.loadLogo(AppHelper.getAppContext(), null, R.drawable.logo_top);
    }

    /**
     * Without a base URL the bundled info page is shown unchanged. Otherwise the page gets a
     * script that points its first img at the cached logo file, preferring the name from
     * getLogoFileName and falling back to logo-top. If neither file exists, the page keeps its own
     * image.
     */
    public static void loadInfoPage(WebView webView, Context context) {
        if (TextUtils.isEmpty(baseUrl)) {
            webView.loadDataWithBaseURL("file:///android_res/raw/", readRawResource(R.raw.info, context), "text/html", null, null);
        } else {
            //dark mode related changes
            webView.getSettings().setAllowFileAccess(true);
            webView.getSettings().setAllowFileAccessFromFileURLs(true);
            webView.getSettings().setAllowContentAccess(true);

            webView.getSettings().setJavaScriptEnabled(true);
            String rootPath = AppHelper.getCacheDirPath();
            File root = new File(rootPath, imageDir);
            // getLogoFileName returns the darkmode- name only in dark mode, so the fallback below
            // matters only then.
            File logo_file = new File(root, getLogoFileName(R.drawable.logo_top));
            if (!logo_file.exists()) {
                logo_file = new File(root, "logo-top");
            }
            // The script is appended after the page markup, so it runs once the first img element
            // has been parsed.
            String loadData = "<script>document.getElementsByTagName('img')[0].src = 'file://" + logo_file.getAbsolutePath() + "';</script>";
            String infoPage = readRawResource(R.raw.info, context);
            if (logo_file.exists()) {
                infoPage += loadData;
            }
            webView.loadDataWithBaseURL("file:///android_res/raw/", infoPage, null, null, null);
        }
    }

    /**
     * Reads a raw resource fully and decodes the bytes with the platform default charset.
     */
    public static String readRawResource(int id, Context context) {
        InputStream inputStream = context.getResources().openRawResource(id);
        String result = null;
        if (inputStream != null) {
            result = new String(AppHelper.readBytes(inputStream));
        }
        return result;
    }

    /**
     * Maps the display density to the nearest lower standard bucket name used in logo file names:
     * 2.75 gives xhdpi, 3.5 gives xxhdpi, and anything below 1.0 gives ldpi. Every branch assigns
     * the bucket, so the initial value is always replaced.
     */
    public static String getDensityBucket(Context context) {
        String bucket = "xxxhdpi";
        double dpi = context.getResources().getDisplayMetrics().density;
        if (dpi >= 4.0) {
            bucket = "xxxhdpi";
        } else if (dpi >= 3.0) {
            bucket = "xxhdpi";
        } else if (dpi >= 2.0) {
            bucket = "xhdpi";
        } else if (dpi >= 1.5) {
            bucket = "hdpi";
        } else if (dpi >= 1.0) {
            bucket = "mdpi";
        } else {
            bucket = "ldpi";
        }
        return bucket;
    }

    /**
     * Deletes both the regular and the dark-mode cached logo, so the next loadLogo downloads fresh
     * copies.
     */
    public static void deleteCachedLogos(Context context) {
        if (cacheDir == null) {
            cacheDir = AppHelper.getCacheDirPath();
        }

        // Only logo_top is listed, so the loop deletes exactly two files.
        int[] ids = new int[]{
                R.drawable.logo_top};
        for (int id : ids) {
            if (id == R.drawable.logo_top) {
                deleteCachedImage("logo-top");
                deleteCachedImage("darkmode-logo-top");
            }
        }
    }

    /**
     * A null name is ignored and a missing file is a no-op.
     */
    public static void deleteCachedImage(String fileName) {
        File root = new File(cacheDir, imageDir);
        File file = null;

        if (fileName != null) {
            file = new File(root, fileName);
            if (file.exists()) {
                file.delete();
            }
        }
    }

    /**
     * Last response given to setBranding; read by applyBranding and the endpoint getters.
     */
    private static DynamicBrandingResponse branding;

    /**
     * Does nothing until setBranding has supplied a response with branding data. Otherwise it
     * rebuilds the color overrides and the text table from scratch, so values absent from this
     * response are dropped. It then records the paste preference and finally sets the logo base
     * URL, which starts a logo load.
     */
    public static void applyBranding(Context context) {
        if (branding == null || branding.getBranding() == null) {
            return;
        }

        Map<Integer, Integer> overrides = new HashMap<>();
        Map<String, Map<String, String>> text = new HashMap<>();

        for (DynamicBrandingResponse.Color color : branding.getBranding().getColors()) {
            // Color names are matched to app color resources by name; unknown names return 0 and
            // are skipped.
            int resId = context.getResources().getIdentifier(color.getName(), "color", context.getPackageName());
            if (resId != 0) {
                int hex = parseHexColor(color.getHex());
                // Empty hex values are skipped, so the -1 that parseHexColor returns for them is
                // never stored.
                if (!TextUtils.isEmpty(color.getHex())) {
                    overrides.put(resId, hex);
                }
            }
        }
        // Derived defaults: colors the response leaves unset copy PrimaryBackground, and below
        // PrimaryButton, so one brand color themes the related elements. Values given explicitly
        // in the response win.
        if (overrides.containsKey(R.color.PrimaryBackground)) {
            if (!overrides.containsKey(R.color.ChatPrimaryText)) {
                overrides.put(R.color.ChatPrimaryText, overrides.get(R.color.PrimaryBackground));
            }
            if (!overrides.containsKey(R.color.SecondaryGradient)) {
                overrides.put(R.color.SecondaryGradient, overrides.get(R.color.PrimaryBackground));
            }
        }

        if (overrides.containsKey(R.color.PrimaryButton)) {
            if (!overrides.containsKey(R.color.AccentText)) {
                overrides.put(R.color.AccentText, overrides.get(R.color.PrimaryButton));
            }

            if (!overrides.containsKey(R.color.MenuIcon)) {
                overrides.put(R.color.MenuIcon, overrides.get(R.color.PrimaryButton));
            }

            if (!overrides.containsKey(R.color.WidgetOn)) {
                overrides.put(R.color.WidgetOn, overrides.get(R.color.PrimaryButton));
            }
        }


        ColorUtils.setColorOverrides(overrides);

        //Set text
        for (DynamicBrandingResponse.Text textItem : branding.getBranding().getText()) {
            // Texts are grouped by name and then language; a repeated name and language keeps the
            // last string.
            Map<String, String> textItems = text.get(textItem.getName());
            if (textItems == null) {
                textItems = new HashMap<>();
                text.put(textItem.getName(), textItems);
            }
            textItems.put(textItem.getLanguage(), textItem.getString());
        }
        ColorUtils.setTextStrings(text);

        DynamicBrandingResponse.Image image = branding.getBranding().getImages();
        // A response without an image section gives a null base URL, so later loadLogo calls with
        // a view show the bundled drawable.
        String baseUrl = image != null ? image.getSrc() : null;

        // The resource value is the default, which the branding response may override; the result
        // is stored under secureInputText.
        boolean usernameAndPasswordPasteEditActionEnabled = context.getResources().getBoolean(R.bool.usernameAndPasswordPasteEditActionEnabled);
        usernameAndPasswordPasteEditActionEnabled = branding.getBranding().isUsernameAndPasswordPasteEditActionEnabled(usernameAndPasswordPasteEditActionEnabled);
        PreferenceUtil.putBoolean("secureInputText", usernameAndPasswordPasteEditActionEnabled);

        // Runs last, after the overrides and texts are in place.
        setBaseUrl(baseUrl);
    }

    public static void setBranding(DynamicBrandingResponse branding) {
        ColorUtils.branding = branding;
    }

    public static DynamicBrandingResponse getBranding() {
        return branding;
    }

    /**
     * Without branding, the value comes from the stored uServerAdd preference; with branding, it
     * comes only from the response.
     */
    public static String getEndpointUrl() {
        if (branding == null) {
            return PreferenceUtil.getString("uServerAdd", null);
        } else {
            return branding.getXsiEndpointUrl();
        }
    }

    /**
     * Without branding, the value comes from the stored uAction preference; with branding, it
     * comes only from the response.
     */
    public static String getActionsPath() {
        if (branding == null) {
            return PreferenceUtil.getString("uAction", null);
        } else {
            return branding.getXsiActionsPath();
        }
    }

    /**
     * Looks up a branded string by name for the user's language, falling back to English, and
     * returns null when the name is unknown. Unlike getLocalizedString, an empty string for the
     * user's language is returned as it is.
     */
    public static String getTextString(Context context, String name) {
        Map<String, String> stringLanguages = textStrings.get(name);
        if (stringLanguages != null) {
            String text = stringLanguages.get(AppHelper.getLanguage());
            return text != null ? text : stringLanguages.get("en");
        }
        return null;
    }

    /**
     * Resets any colours and the logo base URL that have been previously set via {@link #applyBranding(Context)}
     */
    public static void reset() {
        // Clears the map in place, which also empties any map the caller passed to
        // setColorOverrides; textStrings and branding are left as they are.
        if (null != colorOverrides) {
            colorOverrides.clear();
        }
        ColorUtils.baseUrl = null;
    }

    /**
     * CellSelectedBackground with its alpha taken from the vm_normal percentage.
     */
    public static int getVoicemailNormalColor(Context context) {
        return ColorUtils.colorWithOpacity(context, R.integer.vm_normal, ColorUtils.resolveColor(context, R.color.CellSelectedBackground));
    }

    /**
     * Creates dynamic drawable of voicemail in selected state
     */
    public static LayerDrawable createVoicemailSelectedDrawable(Context context) {
        // A rounded rectangle filled at the vm_selected opacity and outlined in
        // SecondaryBackground, wrapped in a single-layer LayerDrawable.
        GradientDrawable gradientDrawable = new GradientDrawable();
        gradientDrawable.setShape(GradientDrawable.RECTANGLE);
        gradientDrawable.setCornerRadius(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_corner_radius));
        gradientDrawable.setColor(colorWithOpacity(context, R.integer.vm_selected, resolveColor(context, R.color.CellSelectedBackground)));
        // The stroke width and corner radius come from dimension resources in pixels, so they
        // scale with the device density.
        gradientDrawable.setStroke(context.getResources().getDimensionPixelSize(R.dimen.vm_selected_stroke_width), resolveColor(context, R.color.SecondaryBackground));

        return new LayerDrawable(new Drawable[] { gradientDrawable });
    }

    /**
     * A single-layer LayerDrawable around a rounded rectangle; a radius of 0 gives square corners.
     */
    private static LayerDrawable createRoundedDrawable(int fillColor, float radius) {
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.RECTANGLE);
        shape.setCornerRadius(radius);
        shape.setColor(fillColor);
        return new LayerDrawable(new Drawable[]{shape});
    }

    /**
     * Both states use the same fill: PrimaryContentText at alpha 20 of 255, about 8% opacity. The
     * StateListDrawable picks the first entry whose states match, so the order of the entries
     * decides which drawable is used.
     */
    private static StateListDrawable createSearchBackground(Context context, int cornerRadiusPx) {
        StateListDrawable states = new StateListDrawable();

        int base = resolveColor(context, R.color.PrimaryContentText);
        int fill = Color.argb(20, Color.red(base), Color.green(base), Color.blue(base));

        LayerDrawable normal = createRoundedDrawable(fill, cornerRadiusPx);
        LayerDrawable selected = createRoundedDrawable(fill, cornerRadiusPx);

        states.addState(new int[]{android.R.attr.state_focused}, selected);
        states.addState(new int[]{-android.R.attr.state_focused}, normal);
        states.addState(new int[]{android.R.attr.state_pressed}, selected);
        states.addState(new int[]{android.R.attr.enabled}, normal);
        states.addState(new int[]{-android.R.attr.enabled}, normal);
        states.addState(StateSet.WILD_CARD, normal); // fallback

        return states;
    }

    /**
     * Gives the EditText a fully rounded background and a cursor tinted with cursorColorRes,
     * resolved through the branding overrides.
     */
    public static void applyEditTextStyle(EditText editText,
                                          int cursorColorRes) {
        Context context = editText.getContext();

        // Ensure height is known for rounding
        editText.measure(0, 0);
        // measure(0, 0) passes UNSPECIFIED for both sides, so this is the view's natural height,
        // which can differ from its laid-out height.
        int measuredHeight = editText.getMeasuredHeight();
        // Half the height makes the ends semicircles, so 96px gives a 48px radius; a zero height
        // gives square corners.
        int measuredRadius = measuredHeight > 0 ? (measuredHeight >> 1) : measuredHeight; // height / 2

        Drawable background = createSearchBackground(context, measuredRadius);
        editText.setBackground(background);

        // Cursor color
        int color = resolveColor(context, cursorColorRes);

        // API 29+ allows setting the cursor drawable directly
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Drawable cursorDrawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (cursorDrawable != null) {
                // SRC_IN keeps the cursor's shape and replaces its color.
                cursorDrawable.setColorFilter(new PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(cursorDrawable);
        }
        // Older versions: replace the editor's cursor drawables via reflection
        else {
            try {
                // Get the cursor resource id
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                // Private TextView fields are read by reflection. If a field is absent or access
                // fails, the exception is caught and logged, and the default cursor remains.
                field.setAccessible(true);
                int drawableResId = field.getInt(editText);

                // Get the editor
                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                Object editor = field.get(editText);

                // Get the drawable and set a color filter
                Drawable[] drawables = new Drawable[2];
                // Fills the editor's two cursor drawables, each a separate instance tinted with
                // the same color.
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, drawableResId);
                    drawables[i].setColorFilter(color, PorterDuff.Mode.SRC_IN);
                }
                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                field.set(editor, drawables);
            } catch (Exception e) {
                Logger.error("DynamicBranding", "applyEditTextBranding() failed", e);
            }
        }
    }

    /**
     * The first matching row wins, so the disabled row must come before the empty default row.
     */
    private static ColorStateList createDisabledColorStates(int disabledColor, int enabledColor) {
        return new ColorStateList(
                new int[][]{
                        new int[]{-android.R.attr.state_enabled},
                        new int[]{}     // default (state_enabled)
                },
                new int[]{
                        disabledColor,
                        enabledColor
                }
        );
    }

    /**
     * Rows are tried in order, so a disabled button shows the disabled color even while pressed.
     * The pressed state uses the normal color darkened to 85%, turning a channel of 200 into 170.
     */
    private static StateListDrawable createRoundedStateDrawable(int normalColor, int disabledColor, int cornerRadiusPx) {
        StateListDrawable states = new StateListDrawable();

        // DISABLED
        states.addState(new int[]{-android.R.attr.state_enabled},
                createRoundedRect(disabledColor, cornerRadiusPx));

        // PRESSED
        states.addState(new int[]{android.R.attr.state_pressed},
                createRoundedRect(darken(normalColor, 0.85f), cornerRadiusPx));

        // DEFAULT
        states.addState(new int[]{}, createRoundedRect(normalColor, cornerRadiusPx));

        return states;
    }

    /**
     * A plain rounded rectangle; each state row gets its own instance.
     */
    private static GradientDrawable createRoundedRect(int fillColor, float radius) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.RECTANGLE);
        d.setColor(fillColor);
        d.setCornerRadius(radius);
        return d;
    }

    /**
     * Oval backgrounds in which the disabled and pressed states both use pressedColor and every
     * other state uses normalColor.
     */
    private static StateListDrawable createStateDrawable(int normalColor, int pressedColor) {
        StateListDrawable states = new StateListDrawable();

        // Disabled
        states.addState(new int[]{-android.R.attr.state_enabled},
                createOvalDrawable(pressedColor));

        // Pressed
        states.addState(new int[]{android.R.attr.state_pressed},
                createOvalDrawable(pressedColor));

        // Default
        states.addState(new int[]{}, createOvalDrawable(normalColor));

        return states;
    }

    private static GradientDrawable createOvalDrawable(int color) {
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        d.setColor(color);
        return d;
    }

    /**
     * Enabled buttons get a SymbolicGreen pill with PrimaryButtonReverse text. Disabled buttons
     * use SymbolicBlack and SecondaryContentText, each reduced to the opacity percentage from an
     * integer resource.
     */
    public static void styleDisabledButton(Context c, Button button) {
        // Half the button height as the radius gives a pill shape.
        int radiusPx = c.getResources().getDimensionPixelSize(R.dimen.button_height) / 2;

        int buttonBg = resolveColor(c, R.color.SymbolicGreen);
        int disabledBg = resolveColor(c, R.color.SymbolicBlack);
        int disabledText = resolveColor(c, R.color.SecondaryContentText);

        // TEXT COLORS
        ColorStateList textStates = createDisabledColorStates(
                colorWithOpacity(c, R.integer.loginbutton_disabled_text_opacity, disabledText),
                resolveColor(c, R.color.PrimaryButtonReverse)
        );
        button.setTextColor(textStates);

        // BACKGROUND DRAWABLE
        StateListDrawable bgStates = createRoundedStateDrawable(
                buttonBg,
                colorWithOpacity(c, R.integer.loginbutton_disabled_background_opacity, disabledBg),
                radiusPx
        );
        button.setBackground(bgStates);
    }

    public static void styleDialpadButton(Context c, ImageButton imageButton) {
        int normalColor = resolveColor(c, R.color.TertiaryBackground);
        // The pressed color is the same color at the dialpad_button_presses_state opacity, so a
        // lower percent gives a more transparent press effect.
        int pressedColor     = colorWithOpacity(c, R.integer.dialpad_button_presses_state, normalColor);

        StateListDrawable drawable = createStateDrawable(normalColor, pressedColor);
        imageButton.setBackground(drawable);
    }

    /**
     * Applies the selected and unselected text colors to the button.
     */
    public static void applyButtonTextColors(Context context, Button button) {

        // Selected or focused text uses PrimaryButton. Rows are tried in order, so any selected
        // state takes the first row and every other state falls through to SecondaryText.
        int stateSelected = resolveColor(context, R.color.PrimaryButton);
        int stateUnselectedBlur = resolveColor(context, R.color.SecondaryText);

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_selected},                         // Selected
                new int[]{android.R.attr.state_focused},                         // Highlighted
                new int[]{android.R.attr.state_pressed, -android.R.attr.state_selected},   // Pressed, not selected
                new int[]{android.R.attr.state_selected, -android.R.attr.state_pressed},      // Selected, not pressed
                new int[]{}                                                       // Default
        };

        int[] colors = new int[]{
                stateSelected,
                stateSelected,
                stateUnselectedBlur,
                stateUnselectedBlur,
                stateUnselectedBlur
        };

        button.setTextColor(new ColorStateList(states, colors));
    }

    /**
     * Enabled text uses PrimaryButton and disabled text uses the same color at half its alpha, so
     * 255 becomes 128. The wildcard row supplies transparent for any other case.
     */
    public static ColorStateList getButtonTextColorStateList(Context c) {
        int primary = resolveColor(c, R.color.PrimaryButton);
        int transparent = resolveColor(c, android.R.color.transparent);

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},   // enabled
                new int[]{-android.R.attr.state_enabled},  // disabled
                StateSet.WILD_CARD                    // default fallback
        };

        int[] colors = new int[]{
                primary,
                withAlpha(resolveColor(c, R.color.PrimaryButton), 0.5f),
                transparent
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Same as getButtonTextColorStateList, but based on PrimaryButtonReverse.
     */
    public static ColorStateList getReverseButtonTextColorStateList(Context c) {
        int primaryReverse = resolveColor(c, R.color.PrimaryButtonReverse);
        int transparent = resolveColor(c, android.R.color.transparent);

        int[][] states = new int[][]{
                new int[]{android.R.attr.state_enabled},
                new int[]{-android.R.attr.state_enabled},
                StateSet.WILD_CARD
        };

        int[] colors = new int[]{
                primaryReverse,
                withAlpha(resolveColor(c, R.color.PrimaryButtonReverse), 0.5f),
                transparent
        };

        return new ColorStateList(states, colors);
    }

    /**
     * Menu rows use MenuBackground normally and the translucent cell-selected color when focused,
     * pressed or selected. The empty state set comes last as the fallback.
     */
    public static StateListDrawable createMenuItemBackground(Context context) {
        // Normal state color
        LayerDrawable normalDrawable = createRoundedDrawable(
                resolveColor(context, R.color.MenuBackground),
                0f  // no rounded corners
        );

        // Focused / Pressed / Selected state color
        LayerDrawable selectedDrawable = createRoundedDrawable(
                getCellSelectedColor(context),
                0f
        );

        StateListDrawable states = new StateListDrawable();
        states.addState(new int[]{ android.R.attr.state_focused }, selectedDrawable);
        states.addState(new int[]{ android.R.attr.state_pressed }, selectedDrawable);
        states.addState(new int[]{ android.R.attr.state_selected }, selectedDrawable);
        states.addState(new int[0], normalDrawable); // default

        return states;
    }

    /**
     * CellSelectedBackground at the cell_selected opacity percentage.
     */
    public static int getCellSelectedColor(Context context) {
        return ColorUtils.colorWithOpacity(
                context,
                R.integer.cell_selected,
                resolveColor(context, R.color.CellSelectedBackground));
    }

    /**
     * Tints only the cursor and leaves the background as it is; the steps match the cursor part of
     * applyEditTextStyle.
     */
    public static void applyEditTextCursorColor(EditText editText, int cursorColorRes) {
        Context context = editText.getContext();

        // Cursor color
        int cursorColor = resolveColor(context, cursorColorRes);

        // API 29+ allows setting the cursor drawable directly
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.P) {
            Drawable cursorDrawable = ContextCompat.getDrawable(context, R.drawable.cursor_searchdrawable);
            if (cursorDrawable != null) {
                cursorDrawable.setColorFilter(new PorterDuffColorFilter(cursorColor, PorterDuff.Mode.SRC_IN));
            }
            editText.setTextCursorDrawable(cursorDrawable);
        }
        // Older versions: replace the editor's cursor drawables via reflection
        else {
            try {
                // Get the cursor resource id
                Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
                field.setAccessible(true);
                int drawableResId = field.getInt(editText);

                // Get the editor
                field = TextView.class.getDeclaredField("mEditor");
                field.setAccessible(true);
                Object editor = field.get(editText);

                // Get the drawable and set a color filter
                Drawable[] drawables = new Drawable[2];
                for (int i = 0; i < drawables.length; i++) {
                    drawables[i] = ContextCompat.getDrawable(context, drawableResId);
                    drawables[i].setColorFilter(cursorColor, PorterDuff.Mode.SRC_IN);
                }
                field = editor.getClass().getDeclaredField("mCursorDrawable");
                field.setAccessible(true);
                field.set(editor, drawables);
            } catch (Exception e) {
                // A reflection failure leaves the default cursor in place; it is only logged.
                Logger.error("Cursor Color", "applyEditTextCursorColor() failed", e);
            }
        }
    }

}
