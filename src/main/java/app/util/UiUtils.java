/*
 * Collects stateless UI helpers: themed alert dialogs whose buttons dismiss after a short delay
 * and then notify one listener, snackbars on the top activity, main-thread dispatch, integer array
 * searches, and comma-separated list parsing. It also covers keyboard control, drawable-to-bitmap
 * conversion for image spans, and text formatting of colors, times and bit flags. Most helpers
 * read shared state from App, such as the locale, night mode, main handler and SDK version. The
 * dialog variants that take a message resource resolve it through App.getString and delegate to
 * the CharSequence variant.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.VectorDrawable;
import android.os.Build;
import android.os.Looper;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.format.DateFormat;
import android.text.style.ImageSpan;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.TextView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.MainThread;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import app.core.App;
import app.core.BaseActivity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.galrovia.bible.R;
import org.galrovia.topsnackbar.TopSnackbar;

import static android.content.Context.INPUT_METHOD_SERVICE;
import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static java.lang.Integer.parseInt;
import static java.util.Collections.emptyList;

/**
 * Miscellaneous UI utility methods
 */

public class UiUtils {

    /**
     * On API 22 and below each label gets two trailing spaces in a new list; on newer versions the
     * same list instance is returned unchanged.
     */
    public static List<String> padItems(List<String> labels) {
        if (App.sdkVersion <= Build.VERSION_CODES.LOLLIPOP_MR1) {
            List<String> padded = new ArrayList<>(labels.size());
            for (String s: labels) padded.add(s + "  ");
            return padded;
        }
        return labels;
    }

    /**
     * Builds a number from a dotted three-part version: "1.2.3" gives 100 + 20 + 3 = 123, and
     * "1.2.10" gives 121. Null or any other part count gives 0, and non-numeric parts make
     * parseInt throw NumberFormatException.
     */
    public static int versionToCode(String versionName) {
        if (versionName == null) return 0;
        String[] parts = versionName.split("\\.");
        return parts.length != 3 ? 0
                : parseInt(parts[0]) * 100
                + parseInt(parts[1]) *  10
                + parseInt(parts[2].substring(0, 1)); // first character of the last part only
    }

    @SuppressWarnings("unused")
    public static AlertDialog showDialogRes(
            @NonNull Context context,
                             int title,
                             int message,
                             int button,
            DialogInterface.OnClickListener listener) {

        return showDialog(context, title, App.getString(message), button, listener);
    }

    public static AlertDialog showDialog(@NonNull Context context,
                                                  int title,
                              CharSequence message,
                                             int btnYesResId,
                       DialogInterface.OnClickListener listener) {

        // The theme follows App.nightMode, and a button resource of 0 falls back to the default
        // label. A title of 0 leaves the title unset.
        AlertDialog.Builder builder = new AlertDialog.Builder(context, App.nightMode
                ? R.style.DarkAppTheme_Dialog_NoTitle
                : R.style.AppTheme_Dialog_NoTitle)
                .setMessage(message)
                .setPositiveButton(btnYesResId == 0 ? R.string.gotIt : btnYesResId, listener);
        if (title != 0) builder.setTitle(title);

        // The button dismisses the dialog after a short delay and then notifies the listener
        AlertDialog dialog = builder.create();
        dialog.show(); // must be called before any UI manipulation with the dialog!

        // Replacing the button's click listener overrides the dialog's built-in handler, so the
        // listener given to the builder is not called directly. It runs only from this delayed
        // task, 333 ms after the click and after the dismissal.
        Button btnYes = dialog.getButton(BUTTON_POSITIVE);
        btnYes.setOnClickListener(clicked -> App.mainHandler.postDelayed(() -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(dialog, BUTTON_POSITIVE);
        }, 333L));
        return dialog;
    }

    @SuppressWarnings("unused")
    public static AlertDialog showTripleDialogRes(
            @NonNull Context context,
                             int title,
                             int message,
                             int buttonYes,
                             int buttonLater,
                             int buttonNo,
            DialogInterface.OnClickListener listener) {

        return showTripleDialog(context, title, App.getString(message), buttonYes, buttonLater, buttonNo, listener);
    }

    /**
     * Works like showDialog with three buttons, defaulting to yes, later and no. The listener
     * receives BUTTON_POSITIVE, BUTTON_NEUTRAL or BUTTON_NEGATIVE to tell which one was pressed.
     */
    public static AlertDialog showTripleDialog(@NonNull Context context,
                                                    int title,
                                 CharSequence message,
                                                    int btnYesResId,
                                                    int btnLaterResId,
                                                    int btnNoResId,
                         DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, App.nightMode
                ? R.style.DarkAppTheme_Dialog_NoTitle
                : R.style.AppTheme_Dialog_NoTitle)
                .setMessage(message)
                .setPositiveButton(btnYesResId == 0 ? R.string.yes : btnYesResId, listener)
                .setNeutralButton(btnLaterResId == 0 ? R.string.later : btnLaterResId, listener)
                .setNegativeButton(btnNoResId == 0 ? R.string.no : btnNoResId, listener);
        if (title != 0) builder.setTitle(title);

        // The buttons dismiss the dialog after a short delay and then notify the listener
        AlertDialog dialog = builder.create();
        dialog.show(); // must be called before any UI manipulation with the dialog!

        dialog.getButton(BUTTON_POSITIVE).setOnClickListener(clicked -> App.mainHandler.postDelayed(() -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(dialog, BUTTON_POSITIVE);
        }, 333L));
        dialog.getButton(BUTTON_NEUTRAL).setOnClickListener(clicked -> App.mainHandler.postDelayed(() -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(dialog, BUTTON_NEUTRAL);
        }, 333L));
        dialog.getButton(BUTTON_NEGATIVE).setOnClickListener(clicked -> App.mainHandler.postDelayed(() -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(dialog, BUTTON_NEGATIVE);
        }, 333L));
        return dialog;
    }

    public static AlertDialog showDoubleDialogRes(
            @NonNull Context context,
                             int title,
                             int message,
                             int buttonYes,
                             int buttonNo,
            DialogInterface.OnClickListener listener) {

        return showDoubleDialog(context, title, App.getString(message), buttonYes, buttonNo, listener);
    }

    /**
     * The two-button form of showTripleDialog, without the neutral button; the defaults are yes
     * and no.
     */
    public static AlertDialog showDoubleDialog(@NonNull Context context,
                                                    int title,
                                 CharSequence message,
                                                    int btnYesResId,
                                                    int btnNoResId,
                         DialogInterface.OnClickListener listener) {

        AlertDialog.Builder builder = new AlertDialog.Builder(context, App.nightMode
                ? R.style.DarkAppTheme_Dialog_NoTitle
                : R.style.AppTheme_Dialog_NoTitle)
                .setMessage(message)
                .setPositiveButton(btnYesResId == 0 ? R.string.yes : btnYesResId, listener)
                .setNegativeButton(btnNoResId == 0 ? R.string.no : btnNoResId, listener);
        if (title != 0) builder.setTitle(title);

        // The buttons dismiss the dialog after a short delay and then notify the listener
        AlertDialog dialog = builder.create();
        dialog.show(); // must be called before any UI manipulation with the dialog!

        dialog.getButton(BUTTON_POSITIVE).setOnClickListener(clicked -> App.mainHandler.postDelayed(() -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(dialog, BUTTON_POSITIVE);
        }, 333L));
        dialog.getButton(BUTTON_NEGATIVE).setOnClickListener(clicked -> App.mainHandler.postDelayed(() -> {
            dialog.dismiss();
            if (listener != null) listener.onClick(dialog, BUTTON_NEGATIVE);
        }, 333L));
        return dialog;
    }

    @MainThread
    @NonNull
    private static TopSnackbar makeSnackbar(@NonNull CharSequence message, int duration) {
        // With no top activity the snackbar is made with a null view, so its behaviour then
        // depends on TopSnackbar.make.
        BaseActivity activity = App.getTopActivity();
        View view = activity == null ? null : activity.getTopView();
        TopSnackbar snack = TopSnackbar.make(view, message, duration);
        snack.setMaxWidth(0);
        return snack;
    }

    @MainThread
    @NonNull
    public static TopSnackbar showSnackbar(@NonNull CharSequence message, int duration) {
        return UiUtils.makeSnackbar(message, duration);
    }

    @NonNull
    public static TopSnackbar showSnackbarAction(@NonNull CharSequence message,
                                                    int duration,
                                               String actionTag) {

        // Same as showSnackbar, with actionTag stored through setTag, whose result is returned.
        return UiUtils.makeSnackbar(message, duration).setTag(actionTag);
    }

    public static void runOnMainThread(Runnable task) {
        // On the main thread the task runs synchronously before this returns. From any other
        // thread it is queued on App.mainHandler and runs later, so callers cannot rely on its
        // effects right after the call.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // Already on the Main thread
            task.run();
        } else App.mainHandler.post(task);
    }

    /**
     * A linear scan that returns the index of the first element equal to value, or -1 when none
     * matches or the array is empty.
     */
    public static int findIndexOfInt(int[] array, int value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Requires a non-empty array sorted ascending; an empty array throws on array[0]. It returns
     * -1 below the first element, the last index above the last element, a matching index on an
     * exact hit, and otherwise the index of the largest element below value. Example [10, 20, 30]
     * with 25: mid 1 (20) moves low to 2, mid 2 (30) moves high to 1, and 1 is returned.
     */
    public static int binarySearchFloor(int[] array, int value) {
        if (value < array[0])   return -1;
        if (value > array[array.length - 1]) return array.length - 1;
        int mid, low = 0, high = array.length - 1;
        while (low <= high)
            if (value < array[mid = (high + low) / 2])
                high = mid - 1;
            else if (value > array[mid])
                low = mid + 1;
            else return mid;
        // displays the position of the regular element before which the 'value' could be
        return high;
    }

    /**
     * An immutable pair of ints; parseRange builds one from text such as "3-7".
     */
    public static class IntRange {
        public final int start;
        public final int end;

        public IntRange(int start, int end) {
            this.start = start;
            this.end = end;
        }

        @Nullable
        public static IntRange parseRange(String source, int separator) {
            IntRange result = null;
            // The separator is a character code and must be found after the first character, so a
            // missing separator or one at index 0 yields null. With '-', the text "3-7" gives
            // start 3 and end 7, and non-numeric halves make parseInt throw NumberFormatException.
            int divider = source.indexOf(separator);
            if (divider > 0) result = new IntRange(
                    parseInt(source.substring(0, divider)),
                    parseInt(source.substring(divider + 1)));
            return result;
        }
    }

    /**
     * Passing true clears FLAG_KEEP_SCREEN_ON so the screen may turn off again; false adds the
     * flag.
     */
    public static void setKeepScreenOn(Activity activity, boolean disable) {
        Window window = activity.getWindow();
        if (disable) window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Gives the same result as findIndexOfInt: the post-increment has already moved i past the
     * match, hence i - 1.
     */
    public static int indexOfInt(int[] array, int value) {
        int i = 0;
        while (i < array.length) if (array[i++] == value) return i - 1;
        return -1;
    }

    public static void makeStatusBarTransparent(Activity act) {
        Window window = act.getWindow();
        // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS must be set and FLAG_TRANSLUCENT_STATUS cleared for
        // setStatusBarColor to take effect. The color comes from the app theme through
        // App.getThemeColor.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
        window.setStatusBarColor(App.getThemeColor(11));
    }

    /**
     * Requests the soft keyboard for the given view
     */

    public static void showKeyboard(View location) {
        // Uses the application context, so no activity is needed; when the service is unavailable
        // the request is skipped.
        InputMethodManager imm = (InputMethodManager) App.appContext.getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        imm.showSoftInput(location, 0);
    }

    @SuppressWarnings("SameParameterValue")
    public static int dpToPx(Context context, int dp) {
        // Scales by the horizontal physical density over 160 dpi and rounds: with xdpi 320, 10 dp
        // gives 20 px.
        return Math.round(dp * (context.getResources().getDisplayMetrics().xdpi / DisplayMetrics.DENSITY_DEFAULT));
    }

    /**
     * Null stays null and an empty list gives an empty string. Otherwise the values are
     * comma-joined without spaces, so [1, 2, 3] gives "1,2,3", the format parseIntList reads back.
     */
    public static String joinInts(List<Integer> items) {
        if (items == null) return null;
        int itemsNum = items.size();
        if (itemsNum == 0) return "";
        StringBuilder result = new StringBuilder();
        int i = 0;
        do {
            result.append(items.get(i++));
            if (i == itemsNum) break;
            result.append(',');
        } while (true);
        return result.toString();
    }

    @NonNull
    public static List<Integer> parseIntList(@Nullable String source) {
        List<Integer> result;
        // Null or empty text gives Collections.emptyList, which rejects additions, so callers must
        // not modify the result in that case.
        if (source == null || source.length() == 0) result = emptyList();
        else {
            // String.split drops trailing empty pieces, so "1,2," gives [1, 2]. An empty piece
            // elsewhere, or any space, makes parseInt throw NumberFormatException.
            String[] items = source.split(",");
            int itemsNum = items.length;
            result = new ArrayList(itemsNum);
            for (int i = 0; i < itemsNum; i++) result.add(i, parseInt(items[i]));
        }
        return result;
    }

    // Drawable helper methods

    public static Drawable tintDrawable(Drawable source, int tint) {
        // The tint is applied to the passed drawable itself, which is returned for chaining; any
        // other holder of the same instance sees the tint too.
        source.setTint(tint);
        return source;
    }

    public static Bitmap loadBitmap(
        Context cx,
        @DrawableRes int resource,
        // height <= 0 uses the intrinsic size, width <= 0 keeps the aspect ratio
        int height,
        int width
    ) {
        // A bitmap drawable is returned as its own bitmap regardless of the requested size; only
        // vector drawables are rendered at the requested size. A missing resource or any other
        // drawable type ends in IllegalArgumentException.
        Drawable source = AppCompatResources.getDrawable(cx, resource);
        Bitmap bitmap;
        if (source instanceof BitmapDrawable)
            bitmap = ((BitmapDrawable) source).getBitmap();
        else if ((source instanceof VectorDrawableCompat) || (source instanceof VectorDrawable)) {
            if (height <= 0) {
                height = source.getIntrinsicHeight();
                width = source.getIntrinsicWidth();
            } else if (width <= 0) {
                // The width follows the intrinsic aspect ratio: a 24 by 24 vector asked for height
                // 48 gets width 48.
                width = (int) (source.getIntrinsicWidth() * ((double) height / source.getIntrinsicHeight()));
            }
            bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            source.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
            source.draw(canvas);
        } else throw new IllegalArgumentException("unsupported drawable type");
        return bitmap;
    }

    public static String colorToHex(@ColorInt int color) {
        // Masking drops the alpha byte and leaves six uppercase hex digits: 0xFF336699 gives
        // "#336699".
        return String.format(App.locale, "#%06X", (0xFFFFFF & color));
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(INPUT_METHOD_SERVICE);
        if (imm == null) return;
        View view = activity.getCurrentFocus();
        // With no focused view, a new unattached view stands in so that getWindowToken is not
        // called on null; its token is null because it is not attached.
        if (view == null) view = new View(activity);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static SpannableStringBuilder setIconAtChar(Context context, CharSequence source, char marker, @DrawableRes int iconId, int height) {
        // The icon replaces the first occurrence of marker. If marker is absent the offset is -1,
        // which setSpan rejects.
        return setIconAt(context, source, source.toString().indexOf(marker), iconId, height);
    }

    public static SpannableStringBuilder setIconAt(Context context, CharSequence source, int offset, @DrawableRes int iconId, int height) {
        // A height of 0 means one line of a default TextView, and loadBitmap then derives the
        // width from the icon's aspect ratio.
        if (height == 0) height = new TextView(context).getLineHeight();
        Bitmap icon = loadBitmap(context, iconId, height, 0);
        SpannableStringBuilder sb = new SpannableStringBuilder(source);
        sb.setSpan(new ImageSpan(context, icon), offset, offset + 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        return sb;
    }

    public static void setMenuIconTitle(MenuItem mi, Context context, int iconId, String text, @Nullable Integer tint) {
        ImageSpan imageSpan = new ImageSpan(context, iconId);
        if (tint != null) tintDrawable(imageSpan.getDrawable(), tint);
        // The span covers the first of three leading spaces, so the icon replaces that space and
        // the other two separate it from the text.
        SpannableString sTitle = new SpannableString("   " + text);
        sTitle.setSpan(imageSpan, 0, 1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        mi.setTitle(sTitle);
    }

    public static void sleepMillis(long millis) {
        // Non-positive durations return at once. An interrupt ends the sleep early and is
        // swallowed, and since Thread.sleep clears the interrupt status when it throws, the thread
        // no longer shows as interrupted.
        if (millis > 0L) try {
            Thread.sleep(millis);
        } catch (InterruptedException ignored) {}
    }

    public static String formatTimestamp(long timestamp) {
        // 'HH' is a 24-hour clock, so morning and evening times differ.
        Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
        // Only the Calendar locale is fixed, so the time is shown in the device's default time
        // zone.
        calendar.setTimeInMillis(timestamp);
        return DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString();
    }

    /**
     * Bit i of flags selects names[i], and the names of set bits are joined with '|' inside
     * braces: names [A, B, C] with flags 5 give "{A|C}". Flags 8 leave residual 1 after three
     * shifts and give "ILLEGAL(00000008)", as does any negative value, because the arithmetic
     * shift keeps the sign bit.
     */
    public static String flagsToString(int flags, String[] names) {
        if (flags == 0) return "{}";
        StringBuilder buf = new StringBuilder("{");
        // the lowest bit of 'residual' belongs to the current name
        int residual = flags;
        for (String name : names) {
            if ((residual & 1) == 1) buf.append(name).append('|');
            residual >>= 1;
        }

        if (residual != 0) return String.format(App.locale, "ILLEGAL(%08x)", flags);
        // A non-zero flag with no residual left had a set bit inside names, so at least one name
        // and its '|' were appended and removing the last character is always possible.
        return buf.deleteCharAt(buf.length() - 1).append('}').toString();
    }
}
